/*
 * Gathers file helpers: a dialog to choose a source, intents for the system pickers, copying URI
 * content into app folders, and checks on paths. A path may be a plain file path or a URI:
 * UriHelpers.isPathUri picks the branch, and file names for URIs come from UriHelpers.getFileName.
 * The documents folder comes from the documents_directory preference and is where
 * copyFileToSetlistHelperDirectory writes.
 */
package com.app.slh.utility;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import com.app.slh.MyApplication;
import com.app.slh.fileExplorer.UriHelpers;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class FileUtilities {

	// Sources handed to IFileSelector.onSelect: the index of the option chosen in promptForSelectFile
	public static final int SOURCE_DROPBOX = 0;
	public static final int SOURCE_SYSTEM_PICKER = 1;
	public static final int SOURCE_DEVICE_FOLDER = 2;

	/**
	 * The list is lowercase, and getExtension lowercases before the lookup, so "PHOTO.JPG"
	 * matches.
	 */
	private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");

	public interface IFileSelector {
		void onSelect(int source, int requestCode);
	}

	// Asks where the file or folder comes from and passes the answer and requestCode to the selector.
	public static void promptForSelectFile(Context context, final int requestCode, final IFileSelector selector) {
		// The array is filled through the SOURCE_ constants, so the clicked index equals the
		// constant passed to onSelect.
		String[] sources = new String[3];
		sources[SOURCE_DROPBOX] = "Dropbox";
		sources[SOURCE_SYSTEM_PICKER] = "System file picker";
		sources[SOURCE_DEVICE_FOLDER] = "Device folder";

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Choose a location");
		builder.setItems(sources, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog closes before the callback runs.
				dialog.dismiss();
				selector.onSelect(which, requestCode);
			}
		});
		builder.create().show();
	}

	public static Intent selectAnyFile(Context context) {
		return openDocumentIntent("*/*");
	}

	public static Intent selectDocument(Context context) {
		return openDocumentIntent("*/*");
	}

	public static Intent selectAudio(Context context) {
		return openDocumentIntent("audio/*");
	}

	public static Intent selectDirectory(Context context) {
		// The folder picker returns a tree URI, not a file path.
		return new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
	}

	public static Intent selectPhotoFromCameraRoll(Context context) {
		// Picks from the MediaStore image collection; the result is a content URI.
		return new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	}

	private static Intent openDocumentIntent(String mimeType) {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		// CATEGORY_OPENABLE limits the results to documents that can be opened as a stream.
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(mimeType);
		return intent;
	}

	public static String getStringFromRawResource(Context context, int resourceId) throws IOException {
		// The stream is closed even when reading fails; the contents are read as UTF-8.
		try (InputStream in = context.getResources().openRawResource(resourceId)) {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}

	// The documents folder from the preferences (the default ends with '/')
	static String getDocumentsDirectory(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Callers append names directly to this path; getDropboxRootPath, for example, adds
		// "Dropbox".
		return prefs.getString("documents_directory", MyApplication.getSetlistHelperDirectory(context) + "/SetlistHelper/");
	}

	// Copies the content behind uri into the documents folder and returns the copy's path ("" on failure).
	public static String copyFileToSetlistHelperDirectory(Context context, Uri uri) {
		File folder = new File(getDocumentsDirectory(context));
		// Creates the folder and any missing parents; an existing folder is left as it is.
		folder.mkdirs();
		// A file of the same name in the folder is overwritten by the copy.
		File file = new File(folder, UriHelpers.getFileName(context, uri));
		return copyUriToFile(context, uri, file) ? file.getAbsolutePath() : "";
	}

	// A file to read the content behind uri from: the file itself for file:// uris, otherwise a copy in the cache folder.
	public static File uriToFile(Context context, Uri uri) {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
			return new File(uri.getPath());
		File file = new File(context.getCacheDir(), UriHelpers.getFileName(context, uri));
		// Whether the copy succeeded is not reported; after a failure the returned file may not
		// exist.
		copyUriToFile(context, uri, file);
		return file;
	}

	private static boolean copyUriToFile(Context context, Uri uri, File file) {
		// Both streams are closed automatically. Any exception, including the one raised when the
		// resolver returns a null stream, is logged and ends in false.
		try (InputStream in = context.getContentResolver().openInputStream(uri);
			 OutputStream out = new FileOutputStream(file)) {
			IOUtils.copy(in, out);
			return true;
		} catch (Exception e) {
			Log.e("FileUtilities", String.format("Could not copy %s: %s", uri, e.getMessage()));
			return false;
		}
	}

	public static Boolean doesFileExist(Context context, String path) {
		if (path == null || path.isEmpty())
			return false;
		// Plain paths are checked on disk; URIs are checked by trying to open them through the
		// content resolver.
		if (!UriHelpers.isPathUri(path))
			return new File(path).exists();
		try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(path))) {
			return in != null;
		} catch (Exception e) {
			return false;
		}
	}

	public static String getFileNameFromPath(String path) {
		if (path == null)
			return "";
		// With no slash, lastIndexOf gives -1, so the whole path is returned; "a/b.pdf" gives
		// "b.pdf", and a trailing slash gives "".
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static boolean isFileAnImage(Context context, String path) {
		return IMAGE_EXTENSIONS.contains(getExtension(context, path));
	}

	public static boolean isFileAPDF(Context context, String path) {
		return "pdf".equals(getExtension(context, path));
	}

	private static String getExtension(Context context, String path) {
		if (path == null || path.isEmpty())
			return "";
		// For URIs the resolved file name is used, since the URI text itself may carry no
		// extension.
		String name = UriHelpers.isPathUri(path) ? UriHelpers.getFileName(context, Uri.parse(path)) : path;
		// FilenameUtils returns "" when there is no extension, which matches neither the image
		// list nor "pdf".
		return FilenameUtils.getExtension(name).toLowerCase();
	}
}
