/*
 * Keeps local copies of songs' Dropbox-linked documents and audio files in step with Dropbox.
 * syncDropbox starts the service. onHandleIntent then walks every song from the database and
 * passes each Dropbox-marked document or audio path to syncDropboxFile. That method compares the
 * stored revision with the remote one, downloads the file when needed, and returns a
 * FileDownloadType plus the revision to store. Progress lines are broadcast as each file is
 * handled, and the per-kind counts are summarised at the end. The static client must be set in
 * onHandleIntent before syncDropboxFile runs, because that method reads it directly.
 */
package com.app.slh.services;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.app.slh.MyApplication;
import com.app.slh.R;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.fileExplorer.DropboxClientFactory;
import com.app.slh.model.Song;
import com.app.slh.utility.DropboxUtil;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DropboxUpdateService extends IntentService {

    /**
     * Shared Dropbox client, replaced on each run of onHandleIntent and read by syncDropboxFile;
     * it stays null until a run finds an access token.
     */
    private static DbxClientV2 mDbxClient;
    private String mErrorMsg = "";
    /**
     * Outcome of one file sync; the summary counts each kind, and DROPBOX_ERROR falls into the
     * default error count.
     */
    enum FileDownloadType {
        DROPBOX_ERROR,
        FILE_MISSING,
        FILE_NO_UPDATE,
        FILE_UPDATE
    }

    public DropboxUpdateService() {
        super("SLHDropboxUpdateService");
    }

    /**
     * Scans running services for this class's fully qualified name as a literal string, so moving
     * or renaming the class needs that literal changed too.
     */
    public static boolean isMyServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.app.slh.services.DropboxUpdateService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the service with the application context; a failure to start is shown as a long toast
     * and logged rather than thrown to the caller.
     */
    public static void syncDropbox(Context applicationContext) {
        try {
            applicationContext.startService(new Intent(applicationContext.getApplicationContext(), DropboxUpdateService.class));
        } catch (Exception e) {
            Toast.makeText(applicationContext,"Could not update dropbox files. Please contact support@app.example and describe the problem.", Toast.LENGTH_LONG).show();
            Log.e("syncSetlist", String.format("Problem updating dropbox files. Error:%s", e.getMessage()));
        }
    }

    /**
     * Runs on the IntentService worker thread, which keeps the network and disk work here off the
     * main thread; with no linked token it logs and stops before touching Dropbox or the database.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String accessToken = MyApplication.getAccessToken(getApplicationContext());
        if (accessToken == null) {
            mErrorMsg = "The dropbox account must be linked before the service can be run.";
            Log.e(getClass().toString(), mErrorMsg);
            return;
        }

        DropboxClientFactory.init(getApplicationContext(), accessToken);
        mDbxClient = DropboxClientFactory.getClient();

        // Build the local base path for downloaded files
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The stored directory is used as a prefix with no separator added, so it needs a trailing
        // slash; with the default ".../SetlistHelper/" the base becomes
        // ".../SetlistHelper/Dropbox".
        String value = sharedPref.getString("documents_directory", MyApplication.getSetlistHelperDirectory(getApplicationContext()) + "/SetlistHelper/");
        String baseLocalPath = value + "Dropbox";

        // Holds one entry per file processed, collected only so CreateSummaryBroadcastMessage can
        // count the outcomes.
        List<FileDownloadType> documentDownloadList = new ArrayList<>();
        List<FileDownloadType> audioDownloadList = new ArrayList<>();

        // Look for files in the song collection
        Cursor c = SongDBAdapter.getAllSongs(getContentResolver());
        if (c != null) {
            c.moveToFirst();

            while(!c.isAfterLast()) {
                Song song = SongDBAdapter.getSongItemFromCursor(c);
                Pair<FileDownloadType, String> result;
                String documentRev = song.getDbxDocumentRev();
                String documentName = song.getDocumentLocation();
                String audioRev = song.getDbxAudioRev();
                String audioName = song.getAudioLocation();
                // Empty names are skipped before the Dropbox check. The returned revision is
                // written back even on error, when it equals the current one, so the next run
                // compares against the last revision seen successfully.
                if (!documentName.isEmpty() && DropboxUtil.isDropboxFile(documentName)) {
                    result = syncDropboxFile(song, documentName, documentRev, baseLocalPath);
                    documentDownloadList.add(result.first);
                    String newRev = result.second;
                    SongDBAdapter.updateSongDocumentRevision(getContentResolver(), song.getID(), newRev);
                }
                if (!audioName.isEmpty() && DropboxUtil.isDropboxFile(audioName)) {
                    result = syncDropboxFile(song, audioName, audioRev, baseLocalPath);
                    audioDownloadList.add(result.first);
                    String newRev = result.second;
                    SongDBAdapter.updateSongAudioRevision(getContentResolver(), song.getID(), newRev);
                }
                c.moveToNext();
            }
            c.close();
        }

        // Send summary message
        String message = CreateSummaryBroadcastMessage(documentDownloadList, audioDownloadList);
        BroadcastMessage(message);
        BroadcastMessage(String.format(getString(R.string.doc_update_complete)));
    }

    /**
     * Returns the outcome and the revision to store. If the stored rev differs from Dropbox's, the
     * result is FILE_UPDATE and the file downloads. A null rev, or a matching rev with no local
     * copy, gives FILE_MISSING and also downloads. A matching rev with the file present gives
     * FILE_NO_UPDATE. Any Dropbox or I/O failure yields DROPBOX_ERROR with curRev kept.
     */
    private Pair<FileDownloadType, String> syncDropboxFile(Song song, String dropboxPath, String curRev, String baseLocalPath) {
        if (!StringUtils.contains(dropboxPath, "[DROPBOX")) {
            return new Pair<>(FileDownloadType.DROPBOX_ERROR, curRev);
        }

        try {
            String remotePath = "";
            if (StringUtils.contains(dropboxPath, "[DROPBOX")) {
                // Takes the text after the first ']' up to any following one, so
                // "[DROPBOX]/Songs/a.pdf" gives "/Songs/a.pdf"; with nothing after the marker the
                // remote path stays empty.
                String[] parts = dropboxPath.split("]");
                if (parts.length > 1) {
                    remotePath = parts[1];
                }
            }

            // Check to see if the file has been updated
            Metadata metadata = mDbxClient.files().getMetadata(remotePath);
            // Folders and other non-file entries cannot be downloaded, so they are reported as
            // errors and the stored revision is left unchanged.
            if (!(metadata instanceof FileMetadata)) {
                return new Pair<>(FileDownloadType.DROPBOX_ERROR, curRev);
            }

            FileMetadata fileMetadata = (FileMetadata) metadata;
            String newRev = fileMetadata.getRev();

            FileDownloadType downloadType = FileDownloadType.DROPBOX_ERROR;
            if (curRev != null && !curRev.equals(newRev)) {
                BroadcastMessage(String.format(getString(R.string.dropbox_update_new_version), song.getName(), dropboxPath));
                downloadType = FileDownloadType.FILE_UPDATE;
            } else if (curRev == null || !(new File(baseLocalPath + remotePath).exists())) {
                BroadcastMessage(String.format(getString(R.string.dropbox_update_file_missing), song.getName(), dropboxPath));
                downloadType = FileDownloadType.FILE_MISSING;
            }

            // If so, download the file. Otherwise just return.
            File localFile = new File(baseLocalPath + remotePath);
            // Uses the same test as the outcome choice above, so a download happens for
            // FILE_UPDATE and FILE_MISSING and not for FILE_NO_UPDATE.
            if (curRev == null || !curRev.equals(newRev) || !localFile.exists()) {

                // If the file isn't found locally, make the directories and the file
                if (!localFile.exists()) {
                    // Creates the mirrored folder tree under the base path, e.g.
                    // ".../Dropbox/Songs" for "/Songs/a.pdf".
                    File localDirTree = new File(localFile.getParent());
                    localDirTree.mkdirs();
                    localFile.createNewFile();
                }

                // Download the file
                try (OutputStream outputStream = new FileOutputStream(localFile)) {
                    mDbxClient.files().download(remotePath)
                            .download(outputStream);
                }
            } else {
                BroadcastMessage(String.format(getString(R.string.dropbox_update_no_changes), song.getName(), dropboxPath));
                downloadType = FileDownloadType.FILE_NO_UPDATE;
            }
            return new Pair<>(downloadType, newRev);
        }  catch (DbxException | IOException e) {
            mErrorMsg = String.format("Could not download dropbox file. Make sure the file exists in Dropbox: %s", dropboxPath);
            BroadcastMessage(mErrorMsg);
            Log.e(getClass().toString(), mErrorMsg);
            return new Pair<>(FileDownloadType.DROPBOX_ERROR, curRev);
        }
    }

    /**
     * Every progress and summary line goes out under the same action, with the text in the
     * "IMPORT_MESSAGE" extra.
     */
    private void BroadcastMessage(String addedSongMessage) {
        Intent intent = new Intent();
        intent.setAction("com.app.slh");
        intent.putExtra("IMPORT_MESSAGE", addedSongMessage);
        sendBroadcast(intent);
    }

    /**
     * Tallies each list into no-update, update, missing and error counts, passed to the format in
     * that order; e.g. documents [FILE_UPDATE, FILE_NO_UPDATE, DROPBOX_ERROR] give 1, 1, 0, 1. An
     * empty list adds no section, so with no Dropbox files the result is empty.
     */
    private String CreateSummaryBroadcastMessage(List<FileDownloadType> documentDownloadList, List<FileDownloadType> audioDownloadList) {
        StringBuilder message = new StringBuilder();
        if (documentDownloadList.size() > 0) {
            int noUpdate = 0;
            int updateNeeded = 0;
            int missingFile = 0;
            int errFile = 0;

            for (int i = 0; i < documentDownloadList.size(); i++) {
                FileDownloadType downloadType = documentDownloadList.get(i);
                switch (downloadType) {
                    case FILE_NO_UPDATE:
                        noUpdate += 1;
                        break;
                    case FILE_UPDATE:
                        updateNeeded += 1;
                        break;
                    case FILE_MISSING:
                        missingFile += 1;
                        break;
                    default:
                        errFile += 1;
                }
            }

            message.append(String.format(getString(R.string.update_dropbox_document_summary), noUpdate, updateNeeded, missingFile, errFile));
        }

        if (audioDownloadList.size() > 0) {
            int noUpdate = 0;
            int updateNeeded = 0;
            int missingFile = 0;
            int errFile = 0;

            for (int i = 0; i < audioDownloadList.size(); i++) {
                FileDownloadType downloadType = audioDownloadList.get(i);
                switch (downloadType) {
                    case FILE_NO_UPDATE:
                        noUpdate += 1;
                        break;
                    case FILE_UPDATE:
                        updateNeeded += 1;
                        break;
                    case FILE_MISSING:
                        missingFile += 1;
                        break;
                    default:
                        errFile += 1;
                }
            }

            // A blank line separates the audio section from the document section; it is added even
            // when no document section comes before it.
            message.append("\n\n");
            message.append(String.format(getString(R.string.update_dropbox_audio_summary), noUpdate, updateNeeded, missingFile, errFile));
        }
        return message.toString();
    }
}
