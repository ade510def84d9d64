/*
 * End-to-end tests of signing in and syncing against a LocalSyncServer. A new server starts on a
 * free port before each test, and its URL is written to the default preferences as
 * "sync_server_url". The helpers drive the screens as the system would: open the Sync screen from
 * the drawer, fill in and submit the login or register screen, hand that screen's result back with
 * receiveResult, then run the started SyncService synchronously. AsyncTasks run inline through
 * overrideExecutor, so a click's network request finishes before the next idle delivers its
 * result. Each test then checks the sync log text, toasts, notifications, preferences and database
 * rows.
 */
package com.app.slh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app.slh.contentprovider.SongProvider;
import com.app.slh.data.ArtistDBAdapter;
import com.app.slh.data.SetlistDBAdapter;
import com.app.slh.data.SetlistHelperDatabase;
import com.app.slh.data.SetlistSongDBAdapter;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.data.TagDBAdapter;
import com.app.slh.data.TagSongsDBAdapter;
import com.app.slh.model.SetlistItem;
import com.app.slh.model.Song;
import com.app.slh.services.SyncService;
import com.app.slh.syncserver.LocalSyncServer;
import com.app.slh.web.WebHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new test instance for each test, so each test gets its own server, which
     * tearDown stops.
     */
    private final LocalSyncServer server = new LocalSyncServer();

    @Before
    public void setUp() throws Exception {
        // AsyncTask background work runs at once on the calling thread, and the results it posts
        // to the main looper run on the next idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the server choose a free port. The returned port goes into the URL so that
        // every request in the test reaches this server.
        int port = server.start(0);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("sync_server_url", "http://127.0.0.1:" + port + "/").commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Position 5 is clicked with a null view and the drawer's default id. The later lookups of
     * login_button and text_sync_info expect this click to have opened the Sync screen.
     */
    private MainActivity openSyncScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ListView drawer = main.findViewById(R.id.list_slidermenu);
        // Both idles are needed: the first settles the activity's startup work and the second lets
        // the fragment switch complete.
        drawer.performItemClick(null, 5, 5);
        idle();
        return main;
    }

    private String log(MainActivity main) {
        return ((TextView) main.findViewById(R.id.text_sync_info)).getText().toString();
    }

    // Sends the screen's (login or register) result back to the Sync screen, as the system would.
    private void returnResult(MainActivity main, ShadowActivity.IntentForResult started, android.app.Activity screen) {
        // Checking isFinishing first makes a screen that stayed open fail here, instead of sending
        // the Sync screen a result it never produced.
        assertTrue(screen.isFinishing());
        // The intent the screen was started with, its result code and its result data go back to
        // the Sync screen exactly as the system would deliver them.
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    private UserLoginActivity signIn(MainActivity main, String user, String password) {
        main.findViewById(R.id.login_button).performClick();
        // Takes the login screen that the Sync screen asked the system to start for a result.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class, started.intent).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.signin).performClick();
        // the screen keeps its orientation while the request runs
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, login.getRequestedOrientation());
        idle();
        // Only a finished screen, which is a successful login, hands a result back. On a failed
        // login the screen is returned still open so the caller can check its toast and
        // orientation.
        if (login.isFinishing()) returnResult(main, started, login);
        return login;
    }

    // Runs the SyncService that the screen started, as the system would.
    private void runSync() {
        // Drains started services until SyncService is found, skipping any other service started
        // before it. If none was started, the queue returns null and the loop fails with an
        // exception.
        Intent started;
        do started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!started.getComponent().getClassName().equals(SyncService.class.getName()));
        // handleIntent runs the service's work synchronously on the test thread, and the idle then
        // delivers what it posts back to the screen.
        Robolectric.buildIntentService(SyncService.class, started).create().handleIntent();
        idle();
    }

    private void register(String user, String password) throws Exception {
        // Registers through WebHelper directly, bypassing the screens. The server must answer
        // "201" or the test stops here.
        assertEquals("201", WebHelper.registerUser(app, user + "@example.com", user, password, "device", true));
    }

    /**
     * Simulates a second device for the same user: all local rows are deleted and every preference
     * is cleared except the server URL, so the next sign-in reaches the same server.
     */
    private void clearAppData() {
        SetlistHelperDatabase.deleteAllItems(app.getContentResolver());
        String url = PreferenceManager.getDefaultSharedPreferences(app).getString("sync_server_url", "");
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().putString("sync_server_url", url).commit();
    }

    private long addSong(String name, String lyrics) {
        long artist = ArtistDBAdapter.insertArtist(app.getContentResolver(), "The Test Band", -1);
        Song song = new Song(-1L, name, 0L, artist, -1L, 120L, 4L, "", 0L, lyrics, "", 0L, "G", -1L, new Date());
        return SongDBAdapter.insertSong(app.getContentResolver(), song);
    }

    /**
     * Writes notes and last_edit straight through the provider, so last_edit holds exactly the
     * test's value rather than one stamped by an adapter.
     */
    private void setSong(long id, String notes, long lastEdit) {
        ContentValues values = new ContentValues();
        values.put("notes", notes);
        values.put("last_edit", lastEdit);
        app.getContentResolver().update(SongProvider.CONTENT_URI, values, "_id = ?", new String[]{String.valueOf(id)});
    }

    @Test
    public void registerLogInWrongPasswordLogOutAndAnotherUser() throws Exception {
        MainActivity main = openSyncScreen();
        main.findViewById(R.id.register_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        UserRegisterActivity register = Robolectric.buildActivity(UserRegisterActivity.class, started.intent).setup().get();
        ((EditText) register.findViewById(R.id.email)).setText("ada@example.com");
        ((EditText) register.findViewById(R.id.username)).setText("ada");
        ((EditText) register.findViewById(R.id.password)).setText("secret1");
        ((EditText) register.findViewById(R.id.password_confirm)).setText("secret1");
        register.findViewById(R.id.register).performClick();
        idle();
        // the password has no upper case letter: nothing is sent
        assertFalse(register.isFinishing());
        ((EditText) register.findViewById(R.id.password)).setText("Secret1");
        // With "Secret1" the form is accepted, and the screen must lock its orientation while the
        // request runs.
        register.findViewById(R.id.register).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, register.getRequestedOrientation());
        idle();
        returnResult(main, started, register);
        // The register screen is expected to finish with result code 2008.
        assertEquals(2008, shadowOf(register).getResultCode());
        // The sync log must start with the successful-login text, so the check compares only a
        // prefix of that text's length.
        assertEquals(app.getString(R.string.successful_login), log(main).substring(0, app.getString(R.string.successful_login).length()));
        assertFalse(SyncService.isTokenExpired(app));
        assertEquals("ada", PreferenceManager.getDefaultSharedPreferences(app).getString("username", ""));
        // A sync after registering must succeed with whatever this device holds.
        runSync();
        assertTrue(log(main).contains(app.getString(R.string.sync_successful)));

        // log out from the menu
        shadowOf(main).clickMenuItem(R.id.menu_logout_sync);
        // After logging out, the token reads as expired and the screen swaps the sync button back
        // for the login button.
        idle();
        assertTrue(SyncService.isTokenExpired(app));
        assertEquals(View.VISIBLE, main.findViewById(R.id.login_button).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.start_sync_button).getVisibility());

        // a wrong password keeps the login screen open and says so
        UserLoginActivity login = signIn(main, "ada", "Wrong1");
        assertFalse(login.isFinishing());
        assertEquals(app.getString(R.string.could_not_login), ShadowToast.getTextOfLatestToast());
        // After the failed request the orientation is unlocked again.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, login.getRequestedOrientation());
        assertTrue(SyncService.isTokenExpired(app));

        // another user is asked before this device's songs are wiped
        addSong("Old Song", "");
        // "Old Song" was added while no one was signed in, so eve's sign-in must ask before wiping
        // it. Accepting removes the song and makes eve the stored user with a live token.
        register("eve", "Secret1");
        signIn(main, "eve", "Secret1");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.newuseralert, "eve"), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(SongDBAdapter.getSongFromName(app.getContentResolver(), "Old Song"));
        assertEquals("eve", PreferenceManager.getDefaultSharedPreferences(app).getString("username", ""));
        assertFalse(SyncService.isTokenExpired(app));
    }

    @Test
    public void syncUpThenDownOnAFreshDatabase() throws Exception {
        register("bob", "Secret1");
        long songId = addSong("Morning Road", "[G]Walking down the [C]morning road");
        // The false argument to insertSetlist is passed as it stands. The song is put in this
        // setlist and tagged "Ballads" before the first sync, so the download on the second device
        // can be checked for all three links.
        long setlistId = SetlistDBAdapter.insertSetlist(app.getContentResolver(), new SetlistItem(-1L, "Friday Gig"), false);
        SetlistSongDBAdapter.insertSetlistSongAtEndOfSetlist(app.getContentResolver(), setlistId, songId);
        TagSongsDBAdapter.insertTagSong(app.getContentResolver(), TagDBAdapter.insertTag(app.getContentResolver(), "Ballads", -1), songId);
        MainActivity main = openSyncScreen();
        signIn(main, "bob", "Secret1");
        runSync();
        assertTrue(log(main), log(main).contains("Added song Morning Road to the cloud"));
        assertTrue(log(main).contains(app.getString(R.string.sync_successful)));
        // A cloud id above zero shows that the upload recorded the server's id on the local row.
        assertTrue(SongDBAdapter.getSongFromID(app.getContentResolver(), songId).getCloudID() > 0);

        // a second device: no local data, same user
        clearAppData();
        assertNull(SongDBAdapter.getSongFromName(app.getContentResolver(), "Morning Road"));
        main = openSyncScreen();
        signIn(main, "bob", "Secret1");
        runSync();
        // The log reports the song and the setlist as not existing locally, which is the download
        // path; the assertion message shows the whole log if it fails.
        assertTrue(log(main), log(main).contains(app.getString(R.string.song_does_not_exist, "Morning Road")));
        assertTrue(log(main).contains(app.getString(R.string.setlist_does_not_exist, "Friday Gig")));
        Song song = SongDBAdapter.getSongFromName(app.getContentResolver(), "Morning Road");
        assertNotNull(song);
        assertTrue(song.getLyrics().contains("morning road"));
        assertEquals("The Test Band", ArtistDBAdapter.getArtistByID(app.getContentResolver(), song.getArtistID()).getName());
        SetlistItem setlist = SetlistDBAdapter.getSetlistFromName(app.getContentResolver(), "Friday Gig");
        // getSongIdsInSetlist returns a string, and a setlist holding one song yields just that
        // song's id.
        assertEquals(String.valueOf(song.getID()), SetlistSongDBAdapter.getSongIdsInSetlist(app.getContentResolver(), setlist.getID()));
        assertEquals("Ballads", TagSongsDBAdapter.getSongTags(app.getContentResolver(), song.getID())[0].getName());
    }

    @Test
    public void newerLastEditWinsEitherWay() throws Exception {
        register("cy", "Secret1");
        long songId = addSong("Night Train", "[Am]Night train");
        MainActivity main = openSyncScreen();
        signIn(main, "cy", "Secret1");
        runSync();
        // The edits are placed one hour (3,600,000 ms) after and before this moment. The first
        // makes the local copy newer and should be sent. The second makes it older than the
        // server's copy, which by then carries the first edit, so it should be replaced.
        long now = System.currentTimeMillis();

        // edited here an hour later: the server takes it
        setSong(songId, "capo 2", now + 3600_000);
        // The sync button only starts the service; runSync then runs it.
        main.findViewById(R.id.start_sync_button).performClick();
        runSync();
        assertTrue(log(main), log(main).contains("Sending song Night Train"));

        // an older edit here loses to the server's copy
        setSong(songId, "stale", now - 3600_000);
        main.findViewById(R.id.start_sync_button).performClick();
        runSync();
        assertTrue(log(main), log(main).contains("Updating song Night Train"));
        // The stale local notes are overwritten by the server's "capo 2".
        assertEquals("capo 2", SongDBAdapter.getSongFromID(app.getContentResolver(), songId).getNotes());
    }

    @Test
    public void eachSyncReportsItsOutcomeAndAStoppedServerIsAFailure() throws Exception {
        register("dee", "Secret1");
        long songId = addSong("Blue Door", "[E]Blue door");
        MainActivity main = openSyncScreen();
        signIn(main, "dee", "Secret1");
        runSync();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // After one sync the app's notification channel exists and exactly one notification is
        // posted.
        assertNotNull(notifications.getNotificationChannel("sync_notification_channel"));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // from the lyrics screen's menu
        LyricActivity lyrics = Robolectric.buildActivity(LyricActivity.class,
                new Intent(app, LyricActivity.class).putExtra("songid", songId).putExtra("setlistsongid", -1L)).setup().get();
        // The idle lets the lyric screen finish loading before its menu is clicked.
        idle();
        shadowOf(lyrics).clickMenuItem(R.id.menu_sync);
        runSync();
        // A sync started from the lyric screen reports success with a toast.
        assertEquals(app.getString(R.string.goodsync), ShadowToast.getTextOfLatestToast());

        // With the server stopped, the same button must report the failure toast.
        server.stop();
        main.findViewById(R.id.start_sync_button).performClick();
        runSync();
        assertEquals(app.getString(R.string.badsync), ShadowToast.getTextOfLatestToast());

        // a failed sync asked to clean the device afterwards keeps what was never uploaded
        long notUploaded = addSong("Red Gate", "[D]Red gate");
        // The Handler on the main looper receives the service's messages, which idle then
        // processes.
        SyncService.syncSetlist(main, true, new Handler(Looper.getMainLooper()));
        runSync();
        assertNotNull(SongDBAdapter.getSongFromID(app.getContentResolver(), notUploaded));
    }
}
