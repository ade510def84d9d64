package com.app.slh.utility;

import android.content.Context;

import org.apache.commons.lang3.StringUtils;

public class DropboxUtil {

	// Local folder that holds the downloaded copies of Dropbox files (as DropboxFileDownloader writes them).
	public static String getDropboxRootPath(Context context) {
		return FileUtilities.getDocumentsDirectory(context) + "Dropbox";
	}

	public static boolean isDropboxFile(String path) {
		return StringUtils.contains(path, "[DROPBOX");
	}

	// "[DROPBOX]/folder/file" -> "/folder/file"
	public static String removeDropboxFromPath(String path) {
		if (!isDropboxFile(path))
			return path;
		String[] parts = path.split("]", 2);
		return parts.length > 1 ? parts[1] : "";
	}

	// Maps a Dropbox location to its local copy; any other location is returned unchanged ("" for null).
	public static String getDropboxPath(Context context, String path) {
		if (path == null)
			return "";
		if (!isDropboxFile(path))
			return path;
		return getDropboxRootPath(context) + removeDropboxFromPath(path);
	}
}
