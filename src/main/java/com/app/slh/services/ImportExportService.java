/*
 * Imports song files into the app's song database and exports songs back out. Both directions work
 * with a local folder, a storage-access tree URI, or Dropbox (chosen by a "[DROPBOX]" marker in
 * the path). startImportExport packs the direction, path and tags into an intent and attaches a
 * Messenger. onHandleIntent runs the matching pipeline on the worker thread, then posts a
 * notification, broadcasts a status text, and replies to ImportExportHandler, which shows a toast.
 * An import first parses chord text files into songs and collects the document and audio files. A
 * second pass links the documents, then the audio, to songs. The mErrorMsg field is shared across
 * these methods and decides the reported result code. The static mDbxClient must be set before any
 * Dropbox download or upload.
 */
package com.app.slh.services;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.documentfile.provider.DocumentFile;

import com.app.slh.MainActivity;
import com.app.slh.MyApplication;
import com.app.slh.R;
import com.app.slh.contentprovider.SongProvider;
import com.app.slh.data.ArtistDBAdapter;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.data.TagDBAdapter;
import com.app.slh.fileExplorer.DropboxClientFactory;
import com.app.slh.fileExplorer.UriHelpers;
import com.app.slh.helpers.DateConverter;
import com.app.slh.helpers.PendingIntentHelper;
import com.app.slh.model.Artist;
import com.app.slh.model.Song;
import com.app.slh.utility.DropboxUtil;
import com.app.slh.utility.FileUtilities;
import com.app.slh.utility.SystemUtil;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class ImportExportService extends IntentService {

    /**
     * Used both when creating the channel and by the notification builder, so the two must match
     * for the notification to appear on Android 8 and later.
     */
    private static final String CHANNEL_ID = "import_export_channel";
    /**
     * Static and assigned in onHandleIntent before any Dropbox work. downloadDropboxFile and the
     * static uploadDropBoxFile read it, so they depend on that assignment having run first.
     */
    private static DbxClientV2 mDbxClient;
    /**
     * An empty string means success. The export and URI-import catch blocks and the missing-token
     * branch overwrite it, and onHandleIntent reads it at the end to choose RESULT_OK or
     * RESULT_CANCELED.
     */
    private String mErrorMsg = "";

    public ImportExportService() {
        // The name passed to IntentService is used for its worker thread. Intents are handled one
        // at a time on that thread.
        super("SLHImportExportService");
    }

    /**
     * Only called on API 26 and later (see the guard in onHandleIntent), because
     * NotificationChannel does not exist below that. Creating a channel whose id already exists
     * does not add a second channel, so running this on every intent is harmless.
     */
    private void createChannel(Context context) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence name = "ImportExportFiles";
        String description = "Final notification of Import or Export files in Setlist Helper.";
        // Low importance posts the notification without sound.
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel mChannel =
                new NotificationChannel(CHANNEL_ID, name, importance);
        // Configure the notification channel.
        mChannel.setDescription(description);
        // No launcher badge is shown, and the notification content stays visible on the lock
        // screen.
        mChannel.setShowBadge(false);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        mNotificationManager.createNotificationChannel(mChannel);
    }

    /**
     * Dispatches on two flags. A path containing "[DROPBOX]" goes to the Dropbox pipeline, and the
     * "isimport" extra picks import or export. For local imports, a tree URI path goes to
     * ImportURIDirectory and a plain file path goes to the three-step local import. The reporting
     * steps after the dispatch run whatever the outcome, including when the Dropbox token is
     * missing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The extras must be present; a null bundle would throw at the next line. Intents built by
        // startImportExport always carry them.
        Bundle extras = intent.getExtras();
        String path = extras.getString("importexportdirectory");
        String tags = extras.getString("tags");
        // A missing flag defaults to true, so an intent without "isimport" is treated as an
        // import.
        boolean isImport = extras.getBoolean("isimport", true);
        // StringUtils.contains returns false for a null path, so a null path takes the non-Dropbox
        // branch.
        boolean isFromDropBox = StringUtils.contains(path, "[DROPBOX]");
        boolean isPathUri = UriHelpers.isPathUri(path);
        Context context = getApplicationContext();

        if (!isFromDropBox) {
            if (isImport) {
                if (isPathUri) {
                    ImportURIDirectory(path, context, tags);
                } else {
                    // importSongs parses the text files as it walks the folder and returns the
                    // rest. Documents are then linked before audio files, both from that returned
                    // list.
                    ArrayList<File> files = importSongs(context, path, tags);
                    importDocuments(context, files, tags);
                    importAudio(context, files);
                }
            } else {
                exportSongs(context, path);
            }
        } else {
            // initialize Dropbox
            String accessToken = MyApplication.getAccessToken(getApplicationContext());
            // Without a token no import or export runs. The error text makes the reply report
            // RESULT_CANCELED, but the notification below is still posted.
            if (accessToken == null) {
                mErrorMsg = "The dropbox account must be linked before the service can be run.";
                Log.e(this.getClass().toString(), mErrorMsg);
            } else {
            // The client is initialised and then stored in the static field, which later helpers
            // use without passing it.
            DropboxClientFactory.init(context, accessToken);
            mDbxClient = DropboxClientFactory.getClient();
            String localPath = DropboxUtil.getDropboxRootPath(context);
            if (isImport) {
                // The listing already downloads and parses the chord text files. The returned
                // metadata holds only document, image and audio files, which the next two calls
                // link to songs and download.
                ArrayList<Metadata> filesList = importDropboxFiles(mDbxClient, context, localPath, path, tags);
                importDropboxDocuments(getApplicationContext(), localPath, filesList, tags);
                importDropboxAudio(getApplicationContext(), localPath, filesList);
            } else {
                // The same exportSongs is used as for local export; it detects the Dropbox marker
                // in the path itself.
                exportSongs(context, path);
            }
            }
        }

        // The Messenger may be absent if the intent was not built by startImportExport, so it is
        // null-checked before sending.
        Messenger myMessenger = (Messenger) extras.get("MESSENGER");
        Message msg = Message.obtain();
        // arg1 carries the result code and arg2 the direction (1 for import, 0 for export).
        // ImportExportHandler reads both.
        msg.arg1 = mErrorMsg.isEmpty() ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        msg.obj = mErrorMsg;
        msg.arg2 = isImport ? 1 : 0;

        //create a notification
        PendingIntent notificationIntent = PendingIntentHelper.getNewPendingIntent(this, MainActivity.class);
        // The channel is only needed (and only available) on Android 8 and later; older versions
        // use the priority set below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createChannel(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);

        // Minimum priority applies on versions without channels, where the channel importance has
        // no effect.
        builder.setPriority(NotificationCompat.PRIORITY_MIN);
        // The broadcast and notification use the success text in both branches whether or not
        // mErrorMsg is set. A failure is only reported through the Messenger reply.
        if (isImport) {
            BroadcaseMessage(String.format(getString(R.string.import_notification_desc)));
            builder.setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.import_notification_desc))
                    .setSmallIcon(R.drawable.slh);
        } else {
            BroadcaseMessage(String.format(getString(R.string.export_notification_desc)));
            builder.setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.export_notification_desc))
                    .setSmallIcon(R.drawable.slh);
        }

        builder.setContentIntent(notificationIntent);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1, builder.build());

        if (myMessenger != null) {
            try {
                // If the receiving side has gone away, the RemoteException is ignored and the
                // service simply finishes.
                myMessenger.send(msg);
            } catch (RemoteException e1) {
            }
        }
    }


    /**
     * Builds the local target by joining root and the Dropbox path with no separator added, so a
     * Dropbox path such as "/songs/a.pdf" is placed under root. It then streams the remote file
     * over the local copy. The computed path is returned whether or not the download succeeded,
     * and callers go on to use it.
     */
    private String downloadDropboxFile(String root, String fileName, String myRev) {
        String fullPath = "";
        BroadcaseMessage(String.format(getString(R.string.dropbox_download_start), fileName));

        try {
            fullPath = root + fileName;
            File myFile = new File(fullPath);
            String dirPath = myFile.getParent();
            File localLibrary = new File(dirPath);
            // Parent folders are created before the file so a nested Dropbox path has somewhere to
            // land locally.
            if (!myFile.exists()) {
                localLibrary.mkdirs();
                myFile.createNewFile();
            }

            // FileOutputStream truncates an existing file, so every download fully replaces the
            // local copy.
            try (OutputStream outputStream = new FileOutputStream(myFile)) {
                mDbxClient.files().download(fileName).download(outputStream);
                BroadcaseMessage(String.format(getString(R.string.dropbox_download_finished), fileName));
            }
        } catch (DbxException | IOException e) {
            Log.e(this.getClass().toString(), String.format("Problem importing dropbox file: %s", e.getMessage()));
            // On failure the "finished" message is still broadcast, with the error text in place
            // of the file name.
            BroadcaseMessage(String.format(getString(R.string.dropbox_download_finished), e.getMessage()));
        }

        return fullPath;
    }

    /**
     * Second Dropbox import pass, for non-audio files. For each file it looks up a song already
     * pointing at a document of that name; findDocument returns 0 when none is found. With no
     * match it inserts a new song named after the file. With a match it updates the document
     * location and revision. Tags are then added and the file is downloaded into the local mirror
     * under root.
     */
    private void importDropboxDocuments(Context context, String root, ArrayList<Metadata> files, String tags) {
        for (Metadata metadata : files) {
            if (metadata instanceof FileMetadata) {
                FileMetadata fileMetadata = (FileMetadata) metadata;
                long songID = 0;
                ContentResolver resolver = context.getContentResolver();
                String extension = FilenameUtils.getExtension(fileMetadata.getName());
                // Audio files are handled by importDropboxAudio
                if (extension.equalsIgnoreCase("mp3") || extension.equalsIgnoreCase("mp4") || extension.equalsIgnoreCase("m4a") ||
                        extension.equalsIgnoreCase("wav") || extension.equalsIgnoreCase("flac")) {
                    // Audio extensions are left for importDropboxAudio, which only attaches them
                    // to existing songs rather than creating songs.
                    continue;
                }

                Long documentID = SongDBAdapter.findDocument(resolver, fileMetadata.getName());
                songID = documentID;
                String fileName = FilenameUtils.getBaseName(fileMetadata.getName());
                // The stored location is the marker followed by Dropbox's lower-case path, for
                // example "[DROPBOX]/songs/a.pdf".
                String documentLocation = String.format("[DROPBOX]%s", fileMetadata.getPathLower());

                if (songID == 0) {
                    // New document songs use the same default field values as importDocuments and
                    // processDocumentFiles, with the file's base name trimmed as the song name.
                    Song song = new Song(-1L, fileName.trim(), 0L, -1L, -1L, (long) 120, (long) 120, "", 0L, "", "", 0L, "A", -1L, DateConverter.getCurrentUTCDate());
                    song.setDocumentLocation(documentLocation);
                    song.setDbxDocumentRev(fileMetadata.getRev());
                    songID = SongDBAdapter.insertSong(resolver, song);
                    BroadcaseMessage(String.format(getString(R.string.song_import_doc), song.getName(), documentLocation));
                } else {
                    // If the lookup returns null, the location is not updated, but tags are still
                    // added and the file is still downloaded below.
                    Song song = SongDBAdapter.getSongFromID(resolver, documentID);
                    if (song != null) {
                        SongDBAdapter.updateDocumentLocation(resolver, songID, documentLocation, fileMetadata.getRev(), "", SystemUtil.getAllStorageLocations(context));
                        BroadcaseMessage(String.format(getString(R.string.song_update_import_doc), song.getName(), documentLocation));
                    }
                }

                TagDBAdapter.addSongTags(resolver, songID, tags);
                if (StringUtils.contains(documentLocation, "[DROPBOX"))
                {
                    // Splitting "[DROPBOX]/songs/a.pdf" on "]" gives "[DROPBOX" and
                    // "/songs/a.pdf", so the second part is the Dropbox path handed to the
                    // download.
                    String[] locations = documentLocation.split("]");
                    String filePath = locations.length > 1 ? locations[1] : "";
                    String currentRev = fileMetadata.getRev();
                    downloadDropboxFile(root, filePath, currentRev);
                }
            }
        }
    }

    /**
     * Third Dropbox import pass. Audio files are linked only to songs that findSongWithAudio
     * already matches by file name. Such songs get the Dropbox location and revision and the file
     * is downloaded; unmatched audio files are ignored and no songs are created.
     */
    private void importDropboxAudio(Context context, String root, ArrayList<Metadata> files) {
        for (Metadata metadata : files) {
            if (metadata instanceof FileMetadata) {
                FileMetadata fileMetadata = (FileMetadata) metadata;
                ContentResolver resolver = context.getContentResolver();
                String documentLocation = String.format("[DROPBOX]%s", fileMetadata.getPathLower());
                String extension = FilenameUtils.getExtension(fileMetadata.getName());
                if (extension.equalsIgnoreCase("mp3") || extension.equalsIgnoreCase("mp4") || extension.equalsIgnoreCase("m4a") ||
                        extension.equalsIgnoreCase("wav") || extension.equals("flac")) {
                    Long songID = SongDBAdapter.findSongWithAudio(resolver, fileMetadata.getName());

                    if (songID > 0) {
                        Song song = SongDBAdapter.getSongFromID(resolver, songID);
                        SongDBAdapter.updateAudioLocation(resolver, songID, documentLocation, fileMetadata.getRev(), "", SystemUtil.getAllStorageLocations(context));

                        // The location was built with the marker just above, so the split yields
                        // the Dropbox path in the same way as in importDropboxDocuments.
                        if (StringUtils.contains(documentLocation, "[DROPBOX")) {
                            String[] locations = documentLocation.split("]");
                            String filePath = locations.length > 1 ? locations[1] : "";
                            String currentRev = fileMetadata.getRev();
                            downloadDropboxFile(root, filePath, currentRev);
                        }
                    }
                }
            }
        }
    }


    /**
     * Local counterpart of importDropboxAudio. Only songs already matched by audio file name are
     * updated, storing the file's absolute path. It returns one FILE_UPDATE entry per updated
     * song, and an empty list when nothing matched.
     */
    private List<ImportActionType> importAudio(Context context, ArrayList<File> files) {
        List<ImportActionType> importActions = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();

        for (File file : files) {
            String fileName = FilenameUtils.getBaseName(file.getName());
            String extension = FilenameUtils.getExtension(file.getName());
            if (!(extension.equalsIgnoreCase("mp3") || extension.equalsIgnoreCase("mp4") || extension.equalsIgnoreCase("m4a") ||
                    extension.equalsIgnoreCase("wav") || extension.equalsIgnoreCase("flac")))
                continue;

            Long songID = SongDBAdapter.findSongWithAudio(resolver, file.getName());

            if (songID > 0) {
                Song song = SongDBAdapter.getSongFromID(resolver, songID);
                SongDBAdapter.updateAudioLocation(resolver, songID, file.getAbsolutePath(), "", "", SystemUtil.getAllStorageLocations(context));
                // The song lookup may return null, in which case the message is sent with an empty
                // song name.
                BroadcaseMessage(String.format(getString(R.string.song_update_import_audio), song != null ? song.getName() : "", file.getAbsolutePath()));

                importActions.add(ImportActionType.FILE_UPDATE);
            }
        }

        return importActions;
    }


    /**
     * First Dropbox import pass, recursing into subfolders. Chord text files are downloaded and
     * parsed into songs at once. Document, image and audio files are only collected for the later
     * passes, and any other extension is ignored. A DbxException ends the listing of that folder:
     * it is logged and the files gathered so far are returned.
     */
    private ArrayList<Metadata> importDropboxFiles(DbxClientV2 dbxClient, Context context, String root, String path, String tags) {
        ArrayList<Metadata> filesList = new ArrayList<>();
        try {
            // Removes the marker to get the Dropbox path, e.g. "[DROPBOX]/songs" becomes "/songs".
            // Recursive calls pass a lower-case folder path that has no marker, so the removal is
            // then a no-op.
            String remotePath = StringUtils.remove(path, "[DROPBOX]");
            ListFolderResult result = dbxClient.files().listFolder(remotePath);

            // Dropbox returns folder listings in pages. The loop keeps requesting with the cursor
            // until getHasMore reports the last page.
            while (true) {
                for (Metadata metadata : result.getEntries()) {
                    if (metadata instanceof FolderMetadata) {
                        FolderMetadata folder = (FolderMetadata) metadata;
                        String subPath = folder.getPathLower();
                        // Files found in subfolders are merged into this level's list, so the top
                        // call returns files from the whole tree.
                        filesList.addAll(importDropboxFiles(dbxClient, context, root, subPath, tags));
                    } else if (metadata instanceof FileMetadata) {
                        FileMetadata fileMetadata = (FileMetadata) metadata;
                        String extension = FilenameUtils.getExtension(fileMetadata.getName()).toLowerCase();
                        String localPath;
                        if (extension.equals("txt") || extension.equals("pro") || extension.equals("crd") || extension.equals("chopro")) {
                            // The revision is passed empty, and the returned local path is what
                            // processTextFile reads.
                            localPath = downloadDropboxFile(root, fileMetadata.getPathLower(), "");
                            processTextFile(context, localPath, tags);
                        } else if ((extension.toLowerCase(Locale.getDefault()).equals("pdf") || extension.toLowerCase(Locale.getDefault()).equals("rtf") ||
                                extension.equalsIgnoreCase("docx") ||
                                extension.equalsIgnoreCase("mp3") ||
                                extension.equalsIgnoreCase("m4a") || extension.equalsIgnoreCase("mp4") ||
                                extension.equalsIgnoreCase("flac") || extension.equalsIgnoreCase("wav") ||
                                extension.equalsIgnoreCase("doc") || extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg") || extension.equalsIgnoreCase("png"))) {
                            filesList.add(fileMetadata);
                        }
                    }
                }

                if (!result.getHasMore()) {
                    break;
                }

                result = dbxClient.files().listFolderContinue(result.getCursor());
            }
        } catch (DbxException e) {
            Log.e(this.getClass().toString(), String.format("Problem importing dropbox file: %s", e.getMessage()));
        }

        return filesList;
    }

    /**
     * Checks whether this service appears among the running services by comparing the fully
     * qualified class name. The hard-coded string must be kept in step if the class is renamed or
     * moved.
     */
    public static boolean isMyServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // On Android 8 and later this call only reports the caller's own services, which is
            // enough here because the service belongs to this app.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if ("com.app.slh.services.ImportExportService".equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the intent that onHandleIntent reads. Its extra keys must match the ones read there.
     */
    public static void startImportExport(Activity activity, Boolean isImport, String importExportDirectory, String tags) {
        // The handler is created outside the try. Its default Handler constructor binds to the
        // calling thread's Looper, so this must be called from a thread that has one, such as the
        // main thread; otherwise it throws to the caller.
        ImportExportHandler handler = new ImportExportHandler(activity);
        try {
            Context context = activity.getApplicationContext();
            Intent intent = new Intent(context, ImportExportService.class);
            intent.putExtra("isimport", isImport);
            intent.putExtra("tags", tags);
            intent.putExtra("importexportdirectory", importExportDirectory);
            // The Messenger wraps the handler so the service, on its worker thread, can post the
            // result back to the caller's thread.
            intent.putExtra("MESSENGER", new Messenger(handler));
            activity.startService(intent);
        } catch (Exception ex) {
            // Any failure to start the service is only logged with a generic text; the caller gets
            // no toast.
            Log.i("SyncService", activity.getString(R.string.bad_import_export));
        }
    }


    /**
     * Receives the service's result message. It holds the activity weakly so a pending reply does
     * not keep a finished activity in memory. If the activity has already been collected, the
     * message is dropped.
     */
    public static class ImportExportHandler extends Handler {
        private final WeakReference<Activity> mActivity;

        ImportExportHandler(Activity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            Activity activity = mActivity.get();
            if (activity != null) {
                //get the message value
                int isImport = message.arg2;

                // RESULT_OK arrives only when mErrorMsg was empty at the end of the run. arg2
                // equal to 1 selects the import texts.
                if (message.arg1 == Activity.RESULT_OK) {
                    Toast.makeText(activity, activity.getString(isImport == 1 ? R.string.import_notification_desc : R.string.export_notification_desc), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity, isImport == 1 ? R.string.bad_import : R.string.bad_export, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Queries every song and skips set breaks, deleted songs and songs excluded from sync. Each
     * remaining song has its lyrics rebuilt with fresh metadata, and exportSong writes it, along
     * with its document and audio files, to the destination. Failures are caught per song, so one
     * bad song does not stop the rest. mErrorMsg keeps the text of the last failure.
     */
    public void exportSongs(Context context, String exportPath) {
        Boolean isDropboxExport = StringUtils.contains(exportPath, "[DROPBOX]");
        // The converted directory is what exportSong writes to for URI and local exports; for
        // Dropbox it is the local staging folder before upload.
        String destinationDirectory = DropboxUtil.getDropboxPath(context, exportPath);
        if (isDropboxExport)
            BroadcaseMessage(String.format(getString(R.string.export_dropbox), exportPath));

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(Uri.parse(SongProvider.CONTENT_URI + "/"), SongDBAdapter.allColumsProjection, null, null, null);
        // A null cursor ends the export silently without setting mErrorMsg, so the run still
        // reports success.
        if (cursor == null)
            return;

        int songCount = 0;

        try {
            // Export every song that is not a set break, deleted or excluded from sync.
            if (cursor.moveToFirst()) {
                // moveToFirst returning false for an empty table skips the do-while entirely.
                do {

                    try {
                        Song song = SongDBAdapter.getSongItemFromCursor(cursor);

                        // getColumnIndexOrThrow throws if a column is missing. The outer catch
                        // records it and the loop moves on to the next row.
                        Long excluded = cursor.getLong(cursor.getColumnIndexOrThrow("exclude_from_sync"));
                        int songType = cursor.getInt(cursor.getColumnIndexOrThrow("song_type"));
                        Long deleted = cursor.getLong(cursor.getColumnIndexOrThrow("deleted"));

                        if (songType == 1 || deleted == 1 || excluded == 1) {
                            // Inside a do-while, continue jumps to the moveToNext condition, so
                            // skipped rows still advance the cursor.
                            continue;
                        }

                        // Counts songs that reached the export step, including ones whose export
                        // then fails. It is only used in the log line.
                        songCount++;

                        try {
                            // Rewrite the metadata into the lyrics before exporting.
                            song.setLyrics(rewriteLyrics(resolver, song));
                            exportSong(context, exportPath, isDropboxExport, destinationDirectory, song);
                        } catch (Exception ex) {
                            mErrorMsg = String.format("Could not export %s: %s", song.getName(), ex.getMessage());
                            Log.e(this.getClass().toString(), mErrorMsg);
                        }
                    } catch (Exception ex) {
                        mErrorMsg = String.format("Could not export a song: %s", ex.getMessage());
                        Log.e(this.getClass().toString(), mErrorMsg);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            // The cursor is closed even if an exception escapes the per-row catches.
            cursor.close();
            Log.i("Import export service", String.format("Song count: %s", songCount));
        }

    }

    /**
     * Rebuilds ChordPro text for export. Existing metadata directive lines are dropped. Fresh
     * tempo, key, document, audio, transpose and scroll speed directives are appended from the
     * song's fields. Title and subtitle (the artist name) lines go in front. Lyrics, key, document
     * and audio must be non-null strings, since they are split or checked with isEmpty directly.
     */
    public static String rewriteLyrics(ContentResolver resolver, Song song) {
        String name = song.getName();
        String songLyrics = song.getLyrics();
        String songKey = song.getSongKey();
        String audio = song.getAudioLocation();
        String document = song.getDocumentLocation();
        Long bpm = song.getTempo();
        Long artistId = song.getArtistID();
        Long scrollSpeed = song.getAutoScrollSpeed();
        Long transpose = song.getTranspose();

        StringBuilder exportLyrics = new StringBuilder();
        String[] lines = songLyrics.split("\n");

        for (String line : lines) {
            String trimmedLine = line.trim();
            // A leading "[" and then a single space are stripped before matching, so a line like
            // "[ {tempo:90}" is also recognised as metadata and dropped.
            trimmedLine = StringUtils.removeStart(trimmedLine, "[");
            trimmedLine = StringUtils.removeStart(trimmedLine, " ");

            // Don't include the metadata in the exportLyrics
            if (StringUtils.startsWithIgnoreCase(trimmedLine, "{key") ||
                    StringUtils.startsWithIgnoreCase(trimmedLine, "{ key") ||
                    StringUtils.startsWithIgnoreCase(trimmedLine, "{tempo") ||
                    StringUtils.startsWithIgnoreCase(trimmedLine, "{ tempo") ||
                    StringUtils.startsWithIgnoreCase(trimmedLine, "{scrollspeed") ||
                    StringUtils.startsWithIgnoreCase(trimmedLine, "{ scrollspeed") ||
                    StringUtils.startsWithIgnoreCase(trimmedLine, "{t:") ||
                    StringUtils.startsWithIgnoreCase(trimmedLine, "{title:") ||
                    StringUtils.startsWithIgnoreCase(trimmedLine, "{ t:") ||
                    StringUtils.startsWithIgnoreCase(trimmedLine, "{ title:") ||
                    StringUtils.startsWithIgnoreCase(trimmedLine, "{st:") ||
                    StringUtils.startsWithIgnoreCase(trimmedLine, "{subtitle") ||
                    StringUtils.startsWithIgnoreCase(trimmedLine, "{ st:") ||
                    StringUtils.startsWithIgnoreCase(trimmedLine, "{ subtitle") ||
                    StringUtils.startsWithIgnoreCase(trimmedLine, "{document") ||
                    StringUtils.startsWithIgnoreCase(trimmedLine, "{audio") ||
                    StringUtils.startsWithIgnoreCase(trimmedLine, "{transpose") ||
                    StringUtils.startsWithIgnoreCase(trimmedLine, "{ transpose")
            )
                continue;

            // The original, untrimmed line is kept, so indentation and spacing in the lyrics
            // survive the export.
            exportLyrics.append(line).append("\n");
        }

        // Tempo is always written. The other directives only appear when their field has a value.
        exportLyrics.append(String.format("\n{tempo:%s}\n", bpm));

        if (!songKey.isEmpty())
            exportLyrics.append(String.format("\n{key:%s}\n", songKey));
        if (!document.isEmpty())
            exportLyrics.append(String.format("\n{document:%s}\n", document));
        if (!audio.isEmpty())
            exportLyrics.append(String.format("\n{audio:%s}\n", audio));
        // Only a positive transpose is written, so zero or negative values are left out.
        if (transpose > 0)
            exportLyrics.append(String.format("\n{transpose:%d}\n", transpose));
        // A zero scroll speed is exported as 6. Locale.US keeps the digits ASCII whatever the
        // device locale.
        exportLyrics.append(String.format(Locale.US, "\n{scrollspeed:%d}\n", scrollSpeed != 0 ? scrollSpeed : 6));


        // If the artist is not found, the subtitle line is written empty, e.g. name "Song", lyrics
        // "{key:G}\nVerse", key "G", tempo 90, no other values gives
        // "{t:Song}\n{st:}\nVerse\n\n{tempo:90}\n\n{key:G}\n\n{scrollspeed:6}\n".
        Artist artist = ArtistDBAdapter.getArtistByID(resolver, artistId);

        return String.format("{t:%s}\n{st:%s}\n%s", name, artist != null ? artist.getName() : "", exportLyrics.toString());
    }

    /**
     * Writes one song's lyrics file plus its document and audio files. A destination that is a
     * tree URI is checked first and wins over the Dropbox flag. Dropbox exports write the lyrics
     * locally and then upload, and any other path is written as a plain folder. An IOException
     * thrown from here is caught by exportSongs, which records it and stops this song's remaining
     * files.
     */
    private void exportSong(Context context, String selectedPath, Boolean dropboxExport, String destinationDirectory, Song song) throws IOException {
        // Java's \W matches anything outside ASCII letters, digits and underscore, so "Let It Be!"
        // becomes "LetItBe.pro" and non-ASCII letters are dropped too. Songs whose names reduce to
        // the same string write to the same file name.
        String fileName = String.format("%s.pro", song.getName().replaceAll("\\W+", ""));

        String documentPath = song.getDocumentLocation();
        String audioPath = song.getAudioLocation();
        String documentFileDisplayName = FileUtilities.getFileNameFromPath(documentPath);
        String audioFileDisplayName = FileUtilities.getFileNameFromPath(audioPath);

        if (UriHelpers.isPathUri(destinationDirectory)) {
            BroadcaseMessage(String.format(getString(R.string.export_chord_pro), song.getName()));
            Uri exportFolderUri = Uri.parse(destinationDirectory);
            // The tree URI must carry a grant that allows writing; ImportURIDirectory is where
            // such grants are taken as persistable.
            DocumentFile exportFolder = DocumentFile.fromTreeUri(context, exportFolderUri);
            writeLyricsToUriDirectory(context, song, fileName, exportFolder);
            if (!documentPath.isEmpty()) {
                BroadcaseMessage(String.format(getString(R.string.export_document_file), documentFileDisplayName));
                writeFileToUriDirectory(context, documentPath, exportFolder);
            }
            if (!audioPath.isEmpty()) {
                BroadcaseMessage(String.format(getString(R.string.export_audio_file), audioFileDisplayName));
                writeFileToUriDirectory(context, audioPath, exportFolder);
            }
        } else if (dropboxExport) {
            File folder = new File(destinationDirectory);
            folder.mkdirs();
            // The Dropbox-side folder comes from the user-selected path. Each remote file is
            // placed directly inside it under its own file name.
            String exportFolder = DropboxUtil.removeDropboxFromPath(selectedPath);
            String destinationFile = String.format("%s/%s", exportFolder, fileName);
            // The local staging copy is uploaded next. If writing it fails, CreateLyricsFile
            // returns null and the upload cannot read it.
            File lyricsFile = CreateLyricsFile(destinationDirectory, fileName, song.getLyrics());
            BroadcaseMessage(String.format(getString(R.string.uploading_file), fileName));
            uploadDropBoxFile(destinationFile, lyricsFile);
            BroadcaseMessage(String.format(getString(R.string.export_chord_pro), song.getName()));
            if (audioPath != null && !audioPath.isEmpty()) {
                // Stored locations may hold Dropbox or replacement-path forms, so they are
                // resolved to a real local file before uploading.
                File audioFile = getFileFromPath(context, audioPath);
                String audioPathDropbox = String.format("%s/%s", exportFolder, audioFile.getName());
                BroadcaseMessage(String.format(getString(R.string.uploading_file), audioFile.getName()));
                uploadDropBoxFile(audioPathDropbox, audioFile);
                BroadcaseMessage(String.format(getString(R.string.export_audio_file), audioFile.getName()));
            }
            if (documentPath != null && !documentPath.isEmpty()) {
                File documentFile = getFileFromPath(context, documentPath);
                String documentPathDropbox = String.format("%s/%s", exportFolder, documentFile.getName());
                BroadcaseMessage(String.format(getString(R.string.uploading_file), documentFile.getName()));
                uploadDropBoxFile(documentPathDropbox, documentFile);
                BroadcaseMessage(String.format(getString(R.string.export_document_file), documentFile.getName()));
            }
        } else {
            // CreateLyricsFile reports failure as null rather than throwing, so the null is turned
            // into an IOException for exportSongs to record.
            if (CreateLyricsFile(destinationDirectory, fileName, song.getLyrics()) == null)
                throw new IOException(String.format("Could not write %s", fileName));
            BroadcaseMessage(String.format(getString(R.string.export_chord_pro), song.getName()));
            if (!documentPath.isEmpty()) {
                // writeFileToDirectory logs and swallows its own errors, so a failed document or
                // audio copy never reaches mErrorMsg and the success message is still broadcast.
                writeFileToDirectory(context, documentPath, destinationDirectory);
                BroadcaseMessage(String.format(getString(R.string.export_document_file), documentFileDisplayName));
            }
            if (!audioPath.isEmpty()) {
                writeFileToDirectory(context, audioPath, destinationDirectory);
                BroadcaseMessage(String.format(getString(R.string.export_audio_file), audioFileDisplayName));
            }
        }
    }


    /**
     * Uploads a local file to a Dropbox path using the static client. OVERWRITE replaces any
     * remote file already at that path, so repeated exports do not create renamed copies. Dropbox
     * errors are wrapped as IOException so callers only handle one exception type.
     */
    private static void uploadDropBoxFile(String destinationFile, File lyricsFile) throws IOException {
        try (InputStream inputStream = new FileInputStream(lyricsFile)) {
            mDbxClient.files().uploadBuilder(destinationFile)
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(inputStream);

        } catch (DbxException | IOException ex) {
            Log.e("Import export", String.format("Error uploading file: %s", ex.getMessage()));
            throw new IOException(ex);
        }
    }

    /**
     * Creates the folder and file if needed, then writes the text as UTF-8, replacing any earlier
     * contents because FileOutputStream truncates. Any exception is logged and turned into a null
     * return, which callers use as the failure signal.
     */
    private static File CreateLyricsFile(String path, String filename, String lyricsToExport) throws IOException {
        File saveFile = null;
        try {
            File file = new File(path);
            file.mkdirs();

            saveFile = new File(file, filename);

            // createNewFile returns false when the file already exists; the exists check lets the
            // write go ahead in that case.
            Boolean created = saveFile.createNewFile();

            if (created || saveFile.exists()) {
                FileOutputStream fout = new FileOutputStream(saveFile);
                OutputStreamWriter myOutWriter =
                        new OutputStreamWriter(fout, "UTF-8");
                myOutWriter.append(lyricsToExport);

                // Closing the writer flushes its encoded buffer and also closes the underlying
                // stream; the second close on that stream has no effect.
                myOutWriter.close();

                fout.close();
            }
        } catch (Exception ex) {
            Log.e("CreateLyricsFile", String.format("Error creating lyrics: %s", ex.getMessage()));
            return null;
        }
        return saveFile;
    }


    /**
     * Creates a new document in the tree and writes the song's lyrics as UTF-8. A write failure is
     * rethrown as a RuntimeException, which exportSongs' catch of Exception still records. The
     * output stream is closed in every case.
     */
    private static void writeLyricsToUriDirectory(Context context, Song song, String fileName, DocumentFile directory)
            throws IOException {
        DocumentFile exportDocument = directory.createFile("pro/plain", fileName);
        OutputStream os = context.getContentResolver().openOutputStream(exportDocument.getUri());

        try {
            OutputStreamWriter myOutWriter =
                    new OutputStreamWriter(os, "UTF-8");
            myOutWriter.append(song.getLyrics());

            myOutWriter.close();
        } catch (IOException e) {
            throw new RuntimeException("Something went wrong in writeLyricsToFile: " + e.getMessage(), e);
        } finally {
            os.close();
        }
    }

    /**
     * Copies a song's stored file into a local folder under its own name, after resolving the
     * stored location to a real path. It returns early if either path is empty. Every failure is
     * logged and swallowed, so callers always see a normal return and cannot tell whether the copy
     * happened.
     */
    private static void writeFileToDirectory(Context context, String filePath, String directoryPath) throws IOException {
        try {
            if (filePath.isEmpty() || directoryPath.isEmpty())
                return;

            String dropboxPath = DropboxUtil.getDropboxPath(context, filePath);
            String replacement = SongDBAdapter.getReplacementFilePath(dropboxPath, SystemUtil.getAllStorageLocations(context));

            File originalFile = new File(replacement);
            File destinationFile = new File(directoryPath, originalFile.getName());
            try (FileOutputStream output = new FileOutputStream(destinationFile);
                 FileInputStream in = new FileInputStream(replacement)) {
                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at the end of the file, which ends the copy. Each chunk of up to
                // 1024 bytes is written as read.
                while ((length = in.read(buffer)) > 0) {
                    output.write(buffer, 0, length);
                }
            } catch (IOException e) {
                Log.i("writeFileToDirectory", String.format("Something went wrong in  : " + e.getMessage(), e));
            }
        } catch (Exception ex) {
            Log.i("writeFileToDirectory", String.format("Something went wrong in  : " + ex.getMessage(), ex));

        }
    }

    /**
     * Copies a song's stored file into a tree-URI folder. An existing document with the same name
     * is reused, so re-exporting overwrites it rather than adding a second copy. Read errors
     * during the copy are only logged. Errors from opening the output stream propagate to
     * exportSong.
     */
    private void writeFileToUriDirectory(Context context, String filePath, DocumentFile directory) throws IOException {
        if (filePath.isEmpty())
            return;

        String dropboxPath = DropboxUtil.getDropboxPath(context, filePath);
        String replacement = SongDBAdapter.getReplacementFilePath(dropboxPath, SystemUtil.getAllStorageLocations(context));

        // The export name and MIME type come from the resolved file, while the bytes are read from
        // the replacement path resolved just above.
        File originalFile = getFileFromPath(context, filePath);
        Uri originalUri = Uri.fromFile(originalFile);
        String mimeType = UriHelpers.getMimeType(context, originalUri);

        DocumentFile exportDocument = directory.findFile(originalFile.getName());
        if (exportDocument == null)
            exportDocument = directory.createFile(mimeType, originalFile.getName());

        OutputStream os = context.getContentResolver().openOutputStream(exportDocument.getUri());
        try (FileInputStream in = new FileInputStream(replacement)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } catch (IOException e) {
            Log.e("writeFileToUriDirectory", "Something went wrong in writeLyricsToFile: " + e.getMessage(), e);
        } finally {
            os.close();
        }
    }

    /**
     * Turns a stored song location into a local File. It converts any Dropbox form, maps it onto
     * the device's current storage locations, and then converts the result once more.
     */
    private File getFileFromPath(Context context, String path) {
        String dropboxPath = DropboxUtil.getDropboxPath(context, path);
        String replacement = SongDBAdapter.getReplacementFilePath(dropboxPath, SystemUtil.getAllStorageLocations(context));

        return new File(DropboxUtil.getDropboxPath(this, replacement));
    }

    private void overwriteDocument(Context context, Uri treeUri) {
        try {
            ParcelFileDescriptor pfd = context.getContentResolver().
                    openFileDescriptor(treeUri, "w");
            FileOutputStream fileOutputStream =
                    new FileOutputStream(pfd.getFileDescriptor());
            fileOutputStream.getChannel().truncate(0);
            fileOutputStream.write(("Overwritten at " + System.currentTimeMillis() +
                    "\n").getBytes());
            fileOutputStream.close();
            pfd.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a chord text file from either a content URI or a plain path. Each line is trimmed and
     * the lines are joined with CRLF before parsing. The title comes from the file's own title
     * directive, or else from the file name without its extension. A song with that title is
     * reused or created, then tags are added and the parsed fields are saved. Only IOException is
     * handled here; other exceptions reach the caller.
     */
    private void processTextFile(Context context, String filePath, String tags) {
        String songName;
        ContentResolver resolver = context.getContentResolver();
        try {
            InputStream inputStream;
            if (UriHelpers.isPathUri(filePath)) {
                Uri uri = Uri.parse(filePath);
                songName = UriHelpers.getFileName(context, uri);
                inputStream = context.getContentResolver().openInputStream(uri);
            } else {
                File selectedFile = new File(filePath);
                songName = selectedFile.getName();
                inputStream = new FileInputStream(filePath);
            }

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(inputStream, StandardCharsets.UTF_8), 8192);

            StringBuilder result = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line.trim());
                result.append("\r\n");
            }
            reader.close();

            // A null result means the text could not be parsed into a song, and nothing is saved.
            SongDBAdapter.SongHolder songHolder = SongDBAdapter.processLyricsForSave(result.toString());

            if (songHolder != null) {
                boolean existingSong = false;
                // The extension is cut only when a dot appears after the first character: "Amazing
                // Grace.chopro" gives "Amazing Grace", while ".hidden" stays ".hidden".
                String title = songName.lastIndexOf(".") > 0 ? songName.substring(0, songName.lastIndexOf(".")) : songName;
                if (songHolder.title.isEmpty())
                    songHolder.title = title;

                Song song = SongDBAdapter.getSongFromName(resolver, songHolder.title);

                if (song == null) {
                    existingSong = false;
                    // A new song gets the whole file text as its lyrics, the parsed key, and
                    // otherwise default values.
                    song = new Song(-1L, songHolder.title.trim(), 0L, -1L, -1L, (long) 120, (long) 120, "", 0L, result.toString(), "", 0L, songHolder.songKey, -1L, DateConverter.getCurrentUTCDate());
                    long songId = SongDBAdapter.insertSong(resolver, song);
                    SongDBAdapter.updateAutoScrollSpeed(resolver, songId, songHolder.scrollSpeed.intValue());
                    // The song is re-read after the insert so the getID calls below use the stored
                    // row's id.
                    song = SongDBAdapter.getSongFromID(resolver, songId);
                } else
                    existingSong = true;

                String message;
                if (existingSong) {
                    message = String.format(getString(R.string.song_update_chordpro), song.getName(), songName);
                } else {
                    message = String.format(getString(R.string.song_import_chordpro), song.getName(), songName);
                }

                BroadcaseMessage(message);

                TagDBAdapter.addSongTags(resolver, song.getID(), tags);

                // The parsed fields are applied to both new and existing songs, so reimporting a
                // file refreshes a song that already had that title.
                SongDBAdapter.updateSongFromSongHolder(resolver, song.getID(), songHolder, true);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Imports from a tree URI in two full passes: first all chord text files, then documents and
     * audio. Songs created by the first pass therefore already exist when audio files are matched
     * against stored songs. Failures inside the passes are recorded in mErrorMsg.
     */
    private void ImportURIDirectory(String path, Context context, String tags) {
        Uri treeUri = Uri.parse(path);
        Log.i("File Import Path or URI", treeUri.toString());
        int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        // Keeps read and write access to the tree after a restart. This call sits outside the try,
        // so a SecurityException from a tree without a persistable grant is not recorded in
        // mErrorMsg.
        context.getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
        try {
            DocumentFile directory = DocumentFile.fromTreeUri(this, treeUri);
            processChordProFiles(context, tags, directory);
            processDocumentFiles(context, tags, directory);
        } catch (Exception ex) {
            mErrorMsg = String.format("File import failed: %s", ex.getMessage());
            Log.e("File Import failed", mErrorMsg);
        }

    }

    /**
     * Walks the tree depth-first and parses every chord text file it finds. Other files are left
     * for processDocumentFiles.
     */
    private void processChordProFiles(Context context, String tags, DocumentFile directory)
    {
        for (DocumentFile file : directory.listFiles()) {
            if (file.isDirectory()) {
                processChordProFiles(context, tags, file);
            } else {
                Uri uri = file.getUri();
                String extension = FilenameUtils.getExtension(file.getName()).toLowerCase();

                if (extension.equals("txt") || extension.equals("pro") || extension.equals("crd") || extension.equals("chopro")) {
                    processTextFile(context, uri.toString(), tags);
                }
            }
        }
    }

    /**
     * Walks the tree again for documents, images and audio. Documents are copied into the app's
     * own folder and linked to a song found by file name, or to a new song when none is found.
     * Audio is copied and linked only when a song already references that file name. Unlike
     * importDocuments, a new song here is named with the full file name including the extension.
     */
    private void processDocumentFiles(Context context, String tags, DocumentFile directory)
    {
        for (DocumentFile file : directory.listFiles()) {
            if (file.isDirectory()) {
                processDocumentFiles(context, tags, file);
            } else {
                Uri uri = file.getUri();
                String extension = FilenameUtils.getExtension(file.getName());
                if (extension != null) {
                    extension = extension.toLowerCase();

                    if ((extension.toLowerCase(Locale.getDefault()).equals("pdf") || extension.toLowerCase(Locale.getDefault()).equals("rtf") ||
                            extension.equalsIgnoreCase("docx") ||
                            extension.equalsIgnoreCase("doc") || extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("png"))) {

                        ContentResolver resolver = context.getContentResolver();
                        Long documentID = SongDBAdapter.findDocument(resolver, file.getName());

                        // A zero id means no song references a document with this name, so a new
                        // song is inserted and tagged.
                        if (documentID == 0) {
                            Song song = new Song(-1L, file.getName().trim(), 0L, -1L, -1L, (long) 120, (long) 120, "", 0L, "", "", 0L, "A", -1L, DateConverter.getCurrentUTCDate());
                            String externalUri = FileUtilities.copyFileToSetlistHelperDirectory(this, uri);
                            String fileLocation = SongDBAdapter.setReplacementFilePath(externalUri, SystemUtil.getAllStorageLocations(context));
                            song.setDocumentLocation(fileLocation);
                            TagDBAdapter.addSongTags(resolver, SongDBAdapter.insertSong(resolver, song), tags);
                            BroadcaseMessage(String.format(getString(R.string.song_import_doc), song.getName(), fileLocation));
                        } else {
                            // The file is copied again on every reimport, and the song's document
                            // location is pointed at the new copy.
                            String externalUri = FileUtilities.copyFileToSetlistHelperDirectory(this, uri);
                            String fileLocation = SongDBAdapter.setReplacementFilePath(externalUri, SystemUtil.getAllStorageLocations(context));
                            SongDBAdapter.updateDocumentLocation(context.getContentResolver(), documentID, fileLocation, "", "", SystemUtil.getAllStorageLocations(context));
                            TagDBAdapter.addSongTags(context.getContentResolver(), documentID, tags);
                            Song song = SongDBAdapter.getSongFromID(context.getContentResolver(), documentID);
                            if (song != null) {
                                BroadcaseMessage(String.format(getString(R.string.song_update_import_doc), song.getName(), fileLocation));
                            }
                        }
                    } else if (extension.equalsIgnoreCase("wav") || extension.equalsIgnoreCase("mp3") || extension.equalsIgnoreCase("m4a") ||
                            extension.equalsIgnoreCase("aif") || extension.equalsIgnoreCase("aiff") || extension.equalsIgnoreCase("mp4")) {
                        Long songID = SongDBAdapter.findSongWithAudio(context.getContentResolver(), file.getName());

                        // Audio files are only copied when a matching song exists, so unmatched
                        // audio never reaches the app folder.
                        if (songID > 0) {
                            String externalUri = FileUtilities.copyFileToSetlistHelperDirectory(this, uri);
                            String fileLocation = SongDBAdapter.setReplacementFilePath(externalUri, SystemUtil.getAllStorageLocations(context));
                            SongDBAdapter.updateAudioLocation(context.getContentResolver(), songID, fileLocation, "", "", SystemUtil.getAllStorageLocations(context));
                            Song song = SongDBAdapter.getSongFromID(context.getContentResolver(), songID);
                            if (song != null) {
                                BroadcaseMessage(String.format(getString(R.string.song_update_import_audio), song.getName(), fileLocation));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Local counterpart of importDropboxDocuments for the non-audio files collected by
     * importSongs. Each file either becomes a new tagged song named after its base name, or
     * updates the document location and tags of the song already referencing a document with that
     * name.
     */
    private void importDocuments(Context context, ArrayList<File> files, String tags) {
        ContentResolver resolver = context.getContentResolver();
        List<ImportActionType> importActions = new ArrayList<>();
        for (File file : files) {
            String fileName = FilenameUtils.getBaseName(file.getName());
            String extension = FilenameUtils.getExtension(file.getName());
            if (!(extension.equalsIgnoreCase("mp3") || extension.equalsIgnoreCase("m4a") || extension.equalsIgnoreCase("mp4") ||
                    extension.equalsIgnoreCase("wav") || extension.equalsIgnoreCase("flac"))) {
                Long documentID = SongDBAdapter.findDocument(resolver, file.getName());

                if (documentID == 0) {
                    Song song = new Song(-1L, fileName.trim(), 0L, -1L, -1L, (long) 120, (long) 120, "", 0L, "", "", 0L, "A", -1L, DateConverter.getCurrentUTCDate());
                    // New songs store the location converted by setReplacementFilePath from the
                    // absolute path.
                    String fileLocation = SongDBAdapter.setReplacementFilePath(file.getAbsolutePath(), SystemUtil.getAllStorageLocations(context));
                    song.setDocumentLocation(fileLocation);
                    TagDBAdapter.addSongTags(resolver, SongDBAdapter.insertSong(resolver, song), tags);
                    BroadcaseMessage(String.format(getString(R.string.song_import_doc), song.getName(), fileLocation));
                    importActions.add(ImportActionType.FILE_ADD);
                } else {
                    SongDBAdapter.updateDocumentLocation(resolver, documentID, file.getAbsolutePath(), "", "", SystemUtil.getAllStorageLocations(context));
                    TagDBAdapter.addSongTags(resolver, documentID, tags);
                    Song song = SongDBAdapter.getSongFromID(context.getContentResolver(), documentID);
                    if (song != null) {
                        BroadcaseMessage(String.format(getString(R.string.song_update_import_doc), song.getName(), file.getAbsolutePath()));
                        importActions.add(ImportActionType.FILE_UPDATE);
                    }
                }
            }
        }
    }

    /**
     * Walks a local folder tree. Chord text files are parsed into songs as they are met, and
     * document, image and audio files are collected for the later passes. listFiles returns null
     * for an unreadable or missing folder; the resulting exception is swallowed and that level
     * returns an empty list.
     */
    private ArrayList<File> importSongs(Context context, String path, String tags) {
        ContentResolver resolver = context.getContentResolver();
        ArrayList<File> files = new ArrayList<>();
        try {
            File localLibrary = new File(path);
            File[] filesArray = localLibrary.listFiles();

            for (File file : filesArray) {
                if (file.isDirectory()) {
                    // Files from subfolders are merged into this level's list. The directory entry
                    // itself then falls through to the checks below.
                    files.addAll(importSongs(context, file.getAbsolutePath(), tags));
                }

                if (file.isHidden())
                    continue;

                String extension = FilenameUtils.getExtension(file.getName()).toLowerCase();

                if (extension.equals("txt") || extension.equals("pro") || extension.equals("crd") || extension.equals("chopro")) {
                    processTextFile(context, file.getAbsolutePath(), tags);
                } else if (extension.equalsIgnoreCase("pdf") || extension.equalsIgnoreCase("rtf") ||
                        extension.equalsIgnoreCase("docx") ||
                        extension.equalsIgnoreCase("doc") || extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("png") ||
                        extension.equalsIgnoreCase("mp3") || extension.equalsIgnoreCase("mp4") || extension.equalsIgnoreCase("m4a") ||
                        extension.equalsIgnoreCase("flac") || extension.equalsIgnoreCase("wav")) {
                    files.add(file);
                }
            }
            // Tells observers of the song content URI that rows changed once this folder level is
            // done. Nested calls do the same for their own levels.
            resolver.notifyChange(SongProvider.CONTENT_URI, null);
        } catch (Exception ex) {

        }
        return files;
    }

    /**
     * Records whether an import added a new song or updated an existing one.
     */
    enum ImportActionType {
        FILE_ADD,
        FILE_UPDATE
    }

    /**
     * Sends an implicit broadcast with the action "com.app.slh" and the text under
     * "IMPORT_MESSAGE". Any receiver registered for that action gets each progress line as it is
     * sent.
     */
    private void BroadcaseMessage(String message) {
        Intent i = new Intent();
        i.setAction("com.app.slh");
        i.putExtra("IMPORT_MESSAGE", message);
        sendBroadcast(i);
    }
}
