/*
 * Shows the progress of a song import, a song export or a Dropbox file update, chosen by the
 * "actiontype" extra: 112 is export, 113 is import, and 111 or no extras means a Dropbox update.
 * If the file path contains "[DROPBOX]" or a Dropbox update is requested, DropboxClientFactory is
 * asked first to authorize or update the token, and startAction then runs from
 * completeDropboxRefresh. Otherwise startAction runs at once. Progress text arrives as broadcasts
 * with action "com.app.slh" while the activity is started, and is appended to a scrolling text
 * view.
 */
package com.app.slh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.app.slh.fileExplorer.DropboxClientFactory;
import com.app.slh.fileExplorer.IDropboxRefresh;
import com.app.slh.services.DropboxUpdateService;
import com.app.slh.services.ImportExportService;

public class DocumentImportActivity extends AppCompatActivity implements IDropboxRefresh {
    TextView mImportDocInfo;
    MyApplication mApp;
    String mFilePath;
    String mTags;
    ScrollView mScrollView;
    /**
     * True when a Dropbox update is requested; startAction clears it before starting the sync.
     */
    Boolean mSyncDropbox = false;
    /**
     * Defaults to 111, so an intent without this extra runs a Dropbox update.
     */
    int mActionType = 111;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The application is fetched before super.onCreate so the theme is set before the window
        // is built.
        mApp = (MyApplication) this.getApplication();
        // Apply theme
        mApp.initTheme(this);


        super.onCreate(savedInstanceState);
        setContentView(R.layout.document_import);

        setContentView(R.layout.document_import);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mApp = (MyApplication) getApplication();
        mScrollView = findViewById(R.id.import_scroll_view);
        mImportDocInfo = findViewById(R.id.text_import_info);
        mImportDocInfo.setMovementMethod(new ScrollingMovementMethod());

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // An unknown value leaves mSyncDropbox false and mFilePath null, so startAction is
            // called directly and matches no branch.
            mActionType = bundle.getInt("actiontype", 111);
            if (112 == mActionType) {
                mImportDocInfo.setText(getString(R.string.doc_export_started));
                mFilePath = bundle.getString("filepath");
                setTitle(R.string.export_songs_title);
            } else if (113 == mActionType) {
                mImportDocInfo.setText(getString(R.string.doc_import_started));
                mFilePath = bundle.getString("filepath");
                mTags = bundle.getString("tags");
                setTitle(R.string.importsongs);

            } else if (111 == mActionType) {
                mImportDocInfo.setText(getString(R.string.update_dropbox_files_started));
                setTitle(R.string.update_dropbox_files);
                mSyncDropbox = true;
            }
        } else {
            setTitle(R.string.update_dropbox_files);
            mSyncDropbox = true;
        }

        // For example, action 113 with path "[DROPBOX]/songs" goes through authorization first,
        // and startAction imports it afterwards.
        if ((mFilePath != null && mFilePath.contains("[DROPBOX]")) || mSyncDropbox) {
            DropboxClientFactory.startAuthOrUpdateAccessToken(getApplicationContext(), this);
        } else {
            startAction();
        }

    }

    public void onResume() {
        super.onResume();
        // Runs on each resume, including the return from an authorization flow started in
        // onCreate.
        DropboxClientFactory.saveAccessTokenAfterAuth(getApplicationContext(), DocumentImportActivity.this);

    }

    @Override
    protected void onStart() {
        super.onStart();
         IntentFilter filter = new IntentFilter();
        filter.addAction("com.app.slh");
        // Registered for the visible period only; onStop unregisters it, so messages broadcast
        // while the activity is stopped are not shown.
        ContextCompat.registerReceiver(getBaseContext(), broadcastReceiver, filter,ContextCompat.RECEIVER_EXPORTED);
    }


    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
    private void importSongs(String filepath, String tags) {
        mSyncDropbox = false;
        // The start is skipped if the service is already running, so a second request during a
        // running job is dropped without notice.
        if (!ImportExportService.isMyServiceRunning(this)) {
            ImportExportService.startImportExport(this, true, filepath, tags);
        }
    }
    private void exportSongs(String filepath) {

        if (!ImportExportService.isMyServiceRunning(this)) {

            // false selects export; mTags is set only for action 113, so it is null here on the
            // export path.
            ImportExportService.startImportExport(this, false, filepath, mTags);
        }
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {

            String message = intent.getStringExtra("IMPORT_MESSAGE");
            mImportDocInfo.append(message +"\n\n");


            // The scroll is posted so that it runs after the appended text is laid out; scrolling
            // at once could stop short of the new line.
            mScrollView.post(new Runnable() {

                public void run() {
                    mScrollView.fullScroll(ScrollView.FOCUS_DOWN);

                }
            });
        }
    };
    private void startAction() {
        // The sync runs only for action 111; a "[DROPBOX]" import or export falls through to the
        // later branches once authorization completes.
        if (mSyncDropbox && 111 == mActionType) {
            mSyncDropbox = false;
            try {
                if (!DropboxUpdateService.isMyServiceRunning(this)) {
                    DropboxUpdateService.syncDropbox(this);
                }
            } catch (IllegalStateException e) {
                // A failure to start the sync is only logged, and the screen keeps its start
                // message.
                Log.i(this.getClass().toString(), "Error authenticating", e);
            }
        } else if (113 == mActionType) {
            importSongs(mFilePath, mTags);
        } else if (112 == mActionType) {
            exportSongs(mFilePath);
        }
    }
    @Override
    public void completeDropboxRefresh() {
        // Entry point after Dropbox authorization; it runs the same dispatch that onCreate uses on
        // the direct path.
        startAction();
    }
}
