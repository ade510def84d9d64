/*
 * Brings local copies of linked Dropbox files up to date while a progress dialog is shown. For
 * each DbxFile, doInBackground maps the Dropbox path to a file under the documents directory and
 * asks Dropbox for the file's current revision. It downloads when that revision differs from the
 * stored one or the local file is missing, then records the new revision for the song. A failed
 * file does not stop the loop: its message is kept and the overall result becomes false.
 * onPostExecute closes the dialog and then either calls delegate or shows the last error as a
 * toast.
 */
package com.app.slh.fileExplorer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.app.slh.MyApplication;
import com.app.slh.data.SongDBAdapter;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class DropboxFileDownloader extends AsyncTask<Void, Long, Boolean> {

    private final DbxClientV2 mDbxClient;

    private ArrayList<DbxFile> mPaths;

    private Context mContext;

    private final ProgressDialog mDialog;

    private Long mFileLen;

    private String mErrorMsg;

    private boolean mCanceled;

    // callback into main activity
    public DropboxFileDownloader.IDropboxDownloader delegate = null;

    /**
     * On success the second argument is mErrorMsg, which is still null then, because every path
     * that sets it also makes the result false.
     */
    public interface IDropboxDownloader {
        void onFinishDownloading(Boolean result, String dirName);
    }

    /**
     * The dialog is shown here, before execute, and is closed only in onPostExecute.
     */
    public DropboxFileDownloader(Context context, DbxClientV2 dbxClient, ArrayList<DbxFile> filePaths) {
        // The given context shows the progress dialog; the application context
        // is kept for toasts and database access.
        mContext = context.getApplicationContext();

        mDbxClient = dbxClient;
        mPaths = filePaths;

        mDialog = new ProgressDialog(context);
        mDialog.setMessage("Downloading dropbox files");

        mDialog.show();

    }

    @Override
    protected Boolean doInBackground(Void... params) {

        // Checks only that a token is saved, not whether it has expired.
        String accessToken = MyApplication.getAccessToken(mContext);
        if (accessToken == null) {
            mErrorMsg = "Dropbox session is not linked";
            return false;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // With no preference set and a base directory D, dropDir is "D/SetlistHelper/Dropbox"; a
        // stored preference is used as given, so it needs a trailing slash to produce the same
        // layout.
        String dropDir = prefs.getString("documents_directory", MyApplication.getSetlistHelperDirectory(mContext) + "/SetlistHelper/") + "Dropbox";

        String dbxRevision;
        boolean downloaded = true;

        for (DbxFile f : mPaths) {

            dbxRevision = f.getFileRevision();
            String filePath = f.getFilePath();

            // removing [DROPBOX] from path if its there
            if (StringUtils.contains(filePath, "[DROPBOX")) {
                // For example, "[DROPBOX]/Songs/a.pdf" splits into "[DROPBOX" and "/Songs/a.pdf",
                // and the second piece becomes the Dropbox path.
                String[] dirs = filePath.split("]");
                if (dirs.length > 1)
                    filePath = dirs[1];
            }

            // The Dropbox path keeps its leading slash, so "/Songs/a.pdf" is saved at dropDir +
            // "/Songs/a.pdf".
            String lPath = dropDir + filePath;

            File file = new File(lPath);
            String fPath = file.getParent();
            File parentDirectory = new File(fPath);

            try {

                // The server's revision is fetched for every file, including unchanged ones,
                // because it is needed for the comparison below.
                FileMetadata dbxFile = ((FileMetadata) mDbxClient.files().getMetadata(filePath));
                String dbxLatestRevision = dbxFile.getRev();
                // An existing local file whose stored revision matches the server is left
                // untouched, and no request beyond the metadata lookup is made for it.
                if (!dbxRevision.equals(dbxLatestRevision) || !file.exists()) {
                    if (!file.exists()) {
                        // Creates any missing parent folders before the empty file, so a new
                        // subfolder path on Dropbox gets a matching local tree.
                        parentDirectory.mkdirs();
                        file.createNewFile();
                    }
                    // FileOutputStream truncates an existing file before writing, and
                    // try-with-resources closes it even when the download throws.
                    try ( OutputStream dout = new FileOutputStream(file)) {
                        // download using existing revision
                        if (!dbxRevision.isEmpty()) {
                            // Requests the exact revision just read, so the revision written to
                            // the database matches the downloaded content.
                            mDbxClient.files().download(filePath, dbxLatestRevision).download(dout);
                            // update revision in database
                            SongDBAdapter.updateSongRevision(mContext.getContentResolver(), dbxLatestRevision, f.getSongId(), f.getFileType());
                        } else {
                            // first download probably doesn't have a revision number
                            mDbxClient.files().download(filePath).download(dout);
                        }
                    }
                }
            } catch (DbxException | IOException e) {
                // Only the last failure's message survives for the toast; earlier ones appear only
                // in the log.
                mErrorMsg = String.format("Problem importing dropbox file: %s", e.getMessage());
                downloaded = false;
                Log.e(getClass().toString(), mErrorMsg);
            }
        }
        return downloaded;
    }

    @Override
    protected void onProgressUpdate(Long... progress) {

    }

    @Override
    protected void onPostExecute(Boolean result) {
        mDialog.dismiss();
        // delegate must be set before execute, because this branch calls it without a null check.
        if (result) {
            // update app
            delegate.onFinishDownloading(result, mErrorMsg);
        } else {
            showToast(mErrorMsg);
        }
    }

    private void showToast(String errorMessage) {
        Toast error = Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG);
        error.show();
    }
}
