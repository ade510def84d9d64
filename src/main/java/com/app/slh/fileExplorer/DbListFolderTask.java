/*
 * Lists a Dropbox folder off the UI thread and passes the entries back through Callback.
 * doInBackground takes the folder path as its first argument and pages through the listing with
 * the cursor until the server reports no more pages. If any of those calls fails, it runs the same
 * paging from the root folder. Only when the root listing also fails is the exception kept in
 * mException, which onPostExecute, on the UI thread, uses to choose onError over onDataLoaded.
 */
package com.app.slh.fileExplorer;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import java.util.List;

class DbListFolderTask extends AsyncTask<String, Void, List<Metadata>> {

        private final DbxClientV2 mDbxClient;
        private final Callback mCallback;
        /**
         * Written on the background thread and read in onPostExecute; it stays null when either
         * listing succeeds.
         */
        private Exception mException;

        public interface Callback {
            void onDataLoaded(List<Metadata> result);
            void onError(Exception e);
        }

        public DbListFolderTask(DbxClientV2 dbxClient, Callback callback) {
            mDbxClient = dbxClient;
            mCallback = callback;
        }

        @Override
        protected void onPostExecute(List<Metadata> result) {
            super.onPostExecute(result);
            if (mException != null) {
                // doInBackground returned null in this case, since mException is set only on the
                // path that ends in return null.
                mCallback.onError(mException);
            } else {
                mCallback.onDataLoaded(result);
            }
        }

        @Override
        protected List<Metadata> doInBackground(String... params) {
            try {
                ListFolderResult result = mDbxClient.files().listFolder(params[0]);

                List<Metadata> data = result.getEntries();
                // Each page carries a cursor, and listFolderContinue with it returns the next
                // page, so every page's entries are appended to the first page's list in order.
                while (result.getHasMore()) {
                    String cursor = result.getCursor();
                    result = mDbxClient.files().listFolderContinue(cursor);
                    data.addAll(result.getEntries());
                }
                return data;
            } catch (DbxException dbxException) {
                // trying to list from home directory
                try {
                    // The empty string is the API's path for the root folder, so a failing path
                    // makes the caller receive the top-level entries without being told the given
                    // path failed.
                    ListFolderResult result = mDbxClient.files().listFolder("");
                    List<Metadata> data = result.getEntries();
                    while (result.getHasMore()) {
                        String cursor = result.getCursor();
                        result = mDbxClient.files().listFolderContinue(cursor);
                        data.addAll(result.getEntries());
                    }
                    return data;
                } catch (DbxException dbxException2){
                    mException = dbxException2;
                }

            }
            return null;
        }

    }
