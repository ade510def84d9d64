/*
 * Uploads a local file to a Dropbox folder under a time-stamped name while a progress dialog is
 * shown. doInBackground tries the given paths in order and stops at the first one that uploads,
 * keeping only the last error message. onPostExecute closes the dialog and shows that message when
 * nothing was uploaded.
 */
package com.app.slh.fileExplorer;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

public class DropboxFileUploader extends AsyncTask<Void, Long, Boolean> {
    private final DbxClientV2 mDbxClient;

    private ArrayList<String> mPaths;

    private Context mContext;

    private final ProgressDialog mDialog;

    private String mErrorMsg;

    /**
     * The remote folder, joined with "/setlistHelper" to form each upload's name.
     */
    String mDropboxDirectory;

    // callback into main activity
    public DropboxFileUploader.IDropboxDownloader delegate = null;

    public interface IDropboxDownloader {
        void onFinishDownloading(Boolean result, String dirName);
    }

    public DropboxFileUploader(Context context, DbxClientV2 dbxClient, ArrayList<String> filePaths, String dropboxDir) {
        // The given context shows the progress dialog; the application context
        // is kept for toasts.
        mContext = context.getApplicationContext();

        mDbxClient = dbxClient;
        mPaths = filePaths;

        mDropboxDirectory = dropboxDir;

        mDialog = new ProgressDialog(context);
        mDialog.setMessage("Uploading to dropbox");

        mDialog.show();

    }

    @Override
    protected Boolean doInBackground(Void... params) {


        for (String fileName : mPaths) {

            Date now = new Date();
            // With folder "/Backups" the name is "/Backups/setlistHelper" plus the Date.toString()
            // text plus ".db", so it changes every second; the local file name is never used, and
            // OVERWRITE replaces a file only when two uploads fall in the same second.
            String filePath = mDropboxDirectory + "/setlistHelper" + now.toString()  + ".db" ;

            try ( InputStream is = new FileInputStream(fileName)) {
                mDbxClient.files()
                        .uploadBuilder(filePath)
                        .withMode(WriteMode.OVERWRITE)
                        .uploadAndFinish(is);
                // stop after the first successful upload
                return true;

            } catch (DbxException | IOException e) {
                mErrorMsg = String.format("Error uploading file: %s", e.getMessage());
            }
        }
        // Reached only when no upload succeeded; every failure sets mErrorMsg, so this is true
        // only for an empty path list.
        return mErrorMsg == null;
    }

    @Override
    protected void onProgressUpdate(Long... progress) {

    }

    @Override
    protected void onPostExecute(Boolean result) {
        mDialog.dismiss();
        // On success nothing more happens here, and delegate is not called by this class.
        if (!result) {
            showToast(mErrorMsg);
        }
    }

    private void showToast(String errorMessage) {
        Toast error = Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG);
        error.show();
    }
}
