/*
 * Drives the app's Dropbox features end to end under Robolectric against LocalDropboxServer, which
 * serves a temporary folder as the Dropbox account over local HTTPS. It covers the file chooser,
 * token refresh and a fresh sign-in, export, attaching a document, the update service, and
 * database backup and restore from the preferences screen. setUp fills the remote folder, starts
 * the server, points the app at it through the dropbox_host preference, installs the server's
 * trust as the process-wide SSL factory and stores valid tokens; tearDown undoes those global
 * changes. Background work is awaited with waitFor, which drains the main looper repeatedly until
 * a condition holds.
 */
package com.app.slh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.app.slh.data.SetlistHelperDatabase;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.dropboxapi.LocalDropboxServer;
import com.app.slh.fileExplorer.DropboxClientFactory;
import com.app.slh.fileExplorer.FileChooserActivity;
import com.app.slh.model.Song;
import com.app.slh.services.DropboxUpdateService;
import com.app.slh.services.ImportExportService;
import com.app.slh.utility.FileUtilities;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.v2.files.FileMetadata;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/** Job 19: Dropbox through the app, against the local Dropbox API stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DropboxTest {
    /**
     * A new temporary folder per test, so files uploaded or renamed in one test never reach
     * another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();
    /**
     * Captured when the test instance is built, before setUp replaces the default factory;
     * tearDown restores it so later tests in the same JVM do not keep the local server's trust.
     */
    private final SSLSocketFactory platformTrust = HttpsURLConnection.getDefaultSSLSocketFactory();
    private LocalDropboxServer api;
    private File remote;

    @Before
    public void setUp() throws Exception {
        // Remote tree: Songs holds Grace.pdf and grace.mp3, the root holds a.txt and b.txt, and
        // Backups starts empty; listings and revisions below all come from these files.
        remote = tmp.newFolder("dropbox");
        write(new File(remote, "Songs/Grace.pdf"), "%PDF grace");
        write(new File(remote, "Songs/grace.mp3"), "audio one");
        write(new File(remote, "a.txt"), "a");
        write(new File(remote, "b.txt"), "b");
        new File(remote, "Backups").mkdir();
        // The server is given token-1 and refresh-1; the tests use token-0 and refresh-0 as
        // credentials that Dropbox calls refuse.
        api = new LocalDropboxServer(remote, "token-1", "refresh-1");
        // commit writes the host synchronously, so it is in place before any screen builds a
        // Dropbox client.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("dropbox_host", api.start(0)).commit();
        HttpsURLConnection.setDefaultSSLSocketFactory(api.trust());
        // the tokens, where the sign-in (not rebuilt) leaves them
        MyApplication.setAccessToken(app, "token-1");
        // Expiry one hour ahead, so no refresh happens unless a test moves it into the past.
        MyApplication.setRefreshToken(app, "refresh-1", System.currentTimeMillis() + 3600_000);
    }

    @After
    public void tearDown() {
        api.stop();
        HttpsURLConnection.setDefaultSSLSocketFactory(platformTrust);
        // AuthActivity.result is static, so a sign-in result set by one test would otherwise be
        // read by the next.
        AuthActivity.result = null;
    }

    @Test
    public void chooserListsFoldersThenFilesAndReturnsThePathWithItsRevision() throws Exception {
        FileChooserActivity chooser = chooser(new Intent(app, FileChooserActivity.class).putExtra("dropBoxOnly", true));
        ListView list = chooser.findViewById(android.R.id.list);
        // Folders come first, then files, each group in name order.
        assertEquals(List.of("Backups", "Songs", "a.txt", "b.txt"), rows(list));
        // Renders the third row, a.txt, into the first row's view as convertView; a file's date
        // must be visible even in a reused view.
        View date = list.getAdapter().getView(2, list.getChildAt(0), list).findViewById(R.id.TextViewDate);
        assertEquals(View.VISIBLE, date.getVisibility());

        Intent result = choose(chooser, "Songs", "Grace.pdf");
        // The returned path is lower-case and prefixed with [DROPBOX], although the remote file is
        // "Songs/Grace.pdf".
        assertEquals("[DROPBOX]/songs/grace.pdf", result.getStringExtra("filepath"));
        assertEquals(rev("/songs/grace.pdf"), result.getStringExtra("dbx_file_revision"));
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheNewOneUsed() throws Exception {
        // One listing succeeds with the valid token before the expiry is moved one second into the
        // past.
        chooser(new Intent(app, FileChooserActivity.class).putExtra("dropBoxOnly", true));
        MyApplication.setRefreshToken(app, "refresh-1", System.currentTimeMillis() - 1000);
        FileChooserActivity chooser = chooser(new Intent(app, FileChooserActivity.class).putExtra("dropBoxOnly", true));
        assertEquals(List.of("Backups", "Songs", "a.txt", "b.txt"), rows(chooser.findViewById(android.R.id.list)));
        // The second listing succeeds only after a refresh, which must store a new access token.
        assertNotEquals("token-1", MyApplication.getAccessToken(app));
    }

    @Test
    public void aRefreshThatFailsSignsInAgainAndTheChooserThenLists() throws Exception {
        // the stored access token has expired and its refresh token was revoked
        MyApplication.setAccessToken(app, "token-0");
        // Both tokens are refused, so the refresh fails and the app must start a fresh sign-in.
        MyApplication.setRefreshToken(app, "refresh-0", System.currentTimeMillis() - 1000);
        ActivityController<FileChooserActivity> controller = Robolectric.buildActivity(FileChooserActivity.class,
                new Intent(app, FileChooserActivity.class).putExtra("dropBoxOnly", true)).setup();
        // the sign-in starts (past the chooser's storage permission request)
        waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            // Passes once the next started activity is the Dropbox SDK's AuthActivity.
            return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(AuthActivity.class.getName());
        });

        // the sign-in leaves its credential where the SDK reads it, and the chooser resumes
        controller.pause();
        // The extras are the keys the SDK reads from the sign-in result; token-1 and refresh-1 are
        // what the server accepts.
        AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "token-1").putExtra("ACCESS_SECRET", "token-1")
                .putExtra("UID", "uid").putExtra("CONSUMER_KEY", "YOUR_DROPBOX_APP_KEY").putExtra("REFRESH_TOKEN", "refresh-1")
                .putExtra("EXPIRES_AT", System.currentTimeMillis() + 3600_000);
        controller.resume();
        ListView list = controller.get().findViewById(android.R.id.list);
        // The listing loads asynchronously after resume, so the test waits for rows before
        // comparing.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        assertEquals(List.of("Backups", "Songs", "a.txt", "b.txt"), rows(list));
    }

    @Test
    public void aListingThatFailsAfterTheChooserIsLeftIsHandled() throws Exception {
        MyApplication.setAccessToken(app, "token-0"); // a token Dropbox no longer takes
        // the listing waits in the background until the chooser has been left with Cancel
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ActivityController<FileChooserActivity> controller = Robolectric.buildActivity(FileChooserActivity.class,
                new Intent(app, FileChooserActivity.class).putExtra("dropBoxOnly", true)).setup();
        controller.get().findViewById(R.id.btncancel).performClick();
        controller.pause().stop().destroy();
        // The refused token makes the held listing fail only now. The app must handle that without
        // its activity and clear the stored access token, which waitFor checks.
        background.runAll();
        waitFor(() -> MyApplication.getAccessToken(app) == null);
        background.shutdown();
    }

    @Test
    public void exportToDropboxUploadsTheSongsAndAFailedUploadIsReported() throws Exception {
        // A song with only a name is exported, and the test expects a .pro file named after it
        // with the space removed.
        SongDBAdapter.insertSong(cr, new Song(-1L, "Road Song"));
        File uploaded = new File(remote, "Backups/RoadSong.pro");
        export();
        assertEquals(app.getString(R.string.export_notification_desc), ShadowToast.getTextOfLatestToast());
        // The export starts with a ChordPro title directive holding the song name.
        assertTrue(read(uploaded).startsWith("{t:Road Song}"));

        // With the token refused, the same export must end in the bad_export toast instead of the
        // success message.
        MyApplication.setAccessToken(app, "token-0"); // a token Dropbox no longer takes
        export();
        assertEquals(app.getString(R.string.bad_export), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void attachingADropboxDocumentDownloadsItOnceAndStoresItsRevision() throws Exception {
        LyricActivity lyric = openSong("Amazing Grace");
        shadowOf(lyric).clickMenuItem(R.id.menu_add_document);
        // In the source dialog, the item at index SOURCE_DROPBOX opens the Dropbox chooser.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(FileUtilities.SOURCE_DROPBOX);
        Intent pick = shadowOf(lyric).getNextStartedActivityForResult().intent;
        Intent result = choose(chooser(pick), "Songs", "Grace.pdf");
        // Hands the chooser's result back to the lyric screen as if the chooser had finished,
        // which starts the download.
        shadowOf(lyric).receiveResult(pick, Activity.RESULT_OK, result);
        // The local copy mirrors the lower-case Dropbox path under SetlistHelper/Dropbox in the
        // app's files directory.
        File local = new File(app.getFilesDir(), "SetlistHelper/Dropbox/songs/grace.pdf");
        // Waits until the file has content and every shown dialog is closed, so the progress
        // dialog has finished.
        waitFor(() -> local.length() > 0 && ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));

        assertEquals("%PDF grace", read(local));
        Song song = SongDBAdapter.getSongFromName(cr, "Amazing Grace");
        assertEquals("[DROPBOX]/songs/grace.pdf", song.getDocumentLocation());
        assertEquals(rev("/songs/grace.pdf"), song.getDbxDocumentRev());
        // Attaching a document records only the document revision; the audio revision stays null.
        assertNull(song.getDbxAudioRev());
        // Exactly one ProgressDialog over the whole flow means the file was downloaded once.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count());
    }

    @Test
    public void updateDropboxFilesDownloadsTheChangedFilesOnlyAndReportsEachLine() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // waitFor with a condition that is already true drains the main looper once, letting
        // MainActivity finish its startup work.
        waitFor(() -> true);
        Map<String, String> here = ((MyApplication) app).getAllStorageLocations();
        long grace = SongDBAdapter.getSongFromName(cr, "Amazing Grace").getID();
        long blues = SongDBAdapter.getSongFromName(cr, "Oh Aint I Got the Blues!").getID();
        // Each link stores the revision current at this point. Overwriting the remote pdf and mp3
        // below gives them new revisions, while a.txt keeps its own.
        SongDBAdapter.updateDocumentLocation(cr, grace, "[DROPBOX]/songs/grace.pdf", rev("/songs/grace.pdf"), "Grace.pdf", here);
        SongDBAdapter.updateAudioLocation(cr, grace, "[DROPBOX]/songs/grace.mp3", rev("/songs/grace.mp3"), "grace.mp3", here);
        SongDBAdapter.updateDocumentLocation(cr, blues, "[DROPBOX]/a.txt", rev("/a.txt"), "a.txt", here);
        // Local copies all read "old copy", so a file is re-downloaded only if its local content
        // changes.
        for (String path : new String[]{"songs/grace.pdf", "songs/grace.mp3", "a.txt"})
            write(new File(app.getFilesDir(), "SetlistHelper/Dropbox/" + path), "old copy");
        write(new File(remote, "Songs/Grace.pdf"), "%PDF grace 2");
        write(new File(remote, "Songs/grace.mp3"), "audio two");

        shadowOf(main).clickMenuItem(R.id.menu_update_dropbox);
        // The menu item only starts the log screen and the service; the test builds both from the
        // intents it recorded.
        DocumentImportActivity log = Robolectric.buildActivity(DocumentImportActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        Robolectric.buildService(DropboxUpdateService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        TextView text = log.findViewById(R.id.text_import_info);
        waitFor(() -> text.getText().toString().contains("Dropbox update complete."));
        // One line per linked file, then per-kind totals: the pdf and mp3 count as updated and
        // a.txt as unchanged.
        assertEquals("Checking Dropbox files for changes. Progress is shown below.\n\n"
                + "Amazing Grace: a new version of [DROPBOX]/songs/grace.pdf was found\n\n"
                + "Amazing Grace: a new version of [DROPBOX]/songs/grace.mp3 was found\n\n"
                + "Oh Aint I Got the Blues!: [DROPBOX]/a.txt has not changed\n\n"
                + "Documents: 1 unchanged, 1 updated, 0 missing, 0 errors\n\nAudio files: 0 unchanged, 1 updated, 0 missing, 0 errors\n\n"
                + "Dropbox update complete.\n\n", text.getText().toString());

        assertEquals("%PDF grace 2", read(new File(app.getFilesDir(), "SetlistHelper/Dropbox/songs/grace.pdf")));
        assertEquals("audio two", read(new File(app.getFilesDir(), "SetlistHelper/Dropbox/songs/grace.mp3")));
        // a.txt kept its revision, so it was not downloaded again.
        assertEquals("old copy", read(new File(app.getFilesDir(), "SetlistHelper/Dropbox/a.txt")));
        Song song = SongDBAdapter.getSongFromID(cr, grace);
        // After the update, the stored revisions equal the server's new ones.
        assertEquals(rev("/songs/grace.pdf"), song.getDbxDocumentRev());
        assertEquals(rev("/songs/grace.mp3"), song.getDbxAudioRev());
    }

    @Test
    public void preferencesBackTheDatabaseUpToDropboxAndRestoreIt() throws Exception {
        // MainActivity is set up first; the restore below must bring back "Amazing Grace", so the
        // backup has to contain it.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> true);
        PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        File backups = new File(remote, "Backups");
        // Choosing only the Backups folder as backup directory uploads the database there.
        pick(prefs, "backup_directory", () -> {}, "Backups");
        waitFor(() -> backups.list().length == 1);
        File backup = backups.listFiles()[0];
        // The uploaded backup must match the local database file byte for byte.
        assertArrayEquals(Files.readAllBytes(app.getDatabasePath(SetlistHelperDatabase.DATABASE_NAME).toPath()),
                Files.readAllBytes(backup.toPath()));

        SongDBAdapter.insertSong(cr, new Song(-1L, "After backup"));
        // a download that fails (the backup gone from Dropbox once picked) is shown and restores nothing
        File moved = new File(remote, "moved.db");
        int toasts = ShadowToast.shownToastCount();
        // The backup is renamed after it is picked but before the result arrives, so its download
        // fails.
        pick(prefs, "import_backup", () -> backup.renameTo(moved), "Backups", backup.getName());
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Problem importing dropbox file"));
        // The failed restore left the database alone: the song added after the backup is still
        // there.
        assertNotNull(SongDBAdapter.getSongFromName(cr, "After backup"));
        moved.renameTo(backup);
        pick(prefs, "import_backup", () -> {}, "Backups", backup.getName());
        // After a restore that succeeds, the song added after the backup disappears, which shows
        // the whole database was replaced.
        waitFor(() -> SongDBAdapter.getSongFromName(cr, "After backup") == null);
        assertNotNull(SongDBAdapter.getSongFromName(cr, "Amazing Grace"));
    }

    // Picks the named Dropbox rows for the preference; before the chooser's result reaches it, runs the given step.
    private void pick(PreferencesActivity prefs, String key, Runnable beforeResult, String... names) {
        waitFor(() -> true);
        ListView list = prefs.getListView();
        // Finds the preference row by identity against the adapter's items and clicks it, which
        // opens the source dialog.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == prefs.findPreference(key))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(FileUtilities.SOURCE_DROPBOX);
        Intent pick = shadowOf(prefs).getNextStartedActivityForResult().intent;
        Intent chosen = choose(chooser(pick), names);
        beforeResult.run();
        shadowOf(prefs).receiveResult(pick, Activity.RESULT_OK, chosen);
    }

    // The export screen for a Dropbox folder, and the service it starts; waits for the service's toast.
    private void export() {
        int toasts = ShadowToast.shownToastCount();
        // Action code 112 with a Dropbox folder as the target path; DocumentImportActivity starts
        // the service that does the work.
        Intent intent = new Intent(app, DocumentImportActivity.class).putExtra("actiontype", 112).putExtra("filepath", "[DROPBOX]/Backups");
        Robolectric.buildActivity(DocumentImportActivity.class, intent).setup();
        Robolectric.buildService(ImportExportService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The service reports success or failure only by toast, so waiting for a new toast marks
        // the end of the export.
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
    }

    private LyricActivity openSong(String name) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(android.R.id.list);
        // The song list fills asynchronously, so rows must exist before the test looks for one.
        waitFor(() -> list.getChildCount() > 0);
        long id = SongDBAdapter.getSongFromName(cr, name).getID();
        // Matches rows by item id rather than by text, then clicks the matching row, which starts
        // LyricActivity.
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemIdAtPosition(i) == id)
                list.performItemClick(list.getChildAt(i), i, id);
        LyricActivity lyric = Robolectric.buildActivity(LyricActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        waitFor(() -> true);
        return lyric;
    }

    private FileChooserActivity chooser(Intent intent) {
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, intent).setup().get();
        ListView list = chooser.findViewById(android.R.id.list);
        // The chooser sets its adapter after the listing returns, so both the adapter and at least
        // one row must exist.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return chooser;
    }

    // Taps each named row in turn (folders, then a file or nothing) and Save; returns the chooser's result.
    private Intent choose(FileChooserActivity chooser, String... names) {
        ListView list = chooser.findViewById(android.R.id.list);
        for (String name : names) {
            // Looks the name up among the rows currently laid out.
            int i = rows(list).indexOf(name);
            list.performItemClick(list.getChildAt(i), i, i);
            // Each folder tap starts a new listing, so the test waits before looking for the next
            // name.
            waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        }
        chooser.findViewById(R.id.btnsave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        return shadowOf(chooser).getResultIntent();
    }

    /**
     * Reads only laid-out child views, not the adapter, so names scrolled out of view would not be
     * returned.
     */
    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.TextView01)).getText().toString());
        return names;
    }

    private String rev(String path) throws Exception {
        // Re-initialises the shared client factory with the stored token, so the call needs that
        // token to be one the server accepts.
        DropboxClientFactory.init(app, MyApplication.getAccessToken(app));
        return ((FileMetadata) DropboxClientFactory.getClient().files().getMetadata(path)).getRev();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Runs at most 1000 rounds, each draining the main looper and then sleeping 10 ms, which gives
     * roughly ten seconds before the test fails. Because the condition is checked after the looper
     * is drained, a condition that is already true still lets pending main-thread work run once.
     */
    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt while sleeping is rethrown unchecked and ends the test, since the
                // BooleanSupplier loop cannot throw a checked exception.
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }
}
