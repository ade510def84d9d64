/*
 * Robolectric tests of the app's first launch, which check that the sample songs and the "Sample
 * Setlist" are created once and that the main screen, drawer, exit prompt, audio service binding
 * and lyric screen behave as expected. Each test builds its own MainActivity, and most go through
 * start(), which waits with settle until the catalog list shows as many rows as SAMPLES has names.
 * The checks read the database through the data adapters and read the screen through the adapters'
 * row views. settle is static because TagsTest uses it too.
 */
package com.app.slh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import org.robolectric.RuntimeEnvironment;

import com.app.slh.data.SetlistDBAdapter;
import com.app.slh.data.SetlistSongDBAdapter;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.model.Song;
import com.app.slh.services.MediaPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The exact catalog order that assertSamplesOnce compares against, because assertEquals on two
     * lists also checks their order.
     */
    private static final List<String> SAMPLES = Arrays.asList("A Good Man Is Hard to Find", "Amazing Grace",
            "Oh Aint I Got the Blues!", "Read 'Em and Weep");
    private final Context app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();

    // The loaders run on background threads: idle the main looper until the condition holds.
    static void settle(BooleanSupplier done) throws InterruptedException {
        // The wait is capped at 1000 rounds of idle plus a 10 ms sleep, about ten seconds. When
        // the cap is reached it returns without failing, so the caller's next assertion reports
        // what is wrong.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            // The main looper is paused under Robolectric, so results that the background threads
            // post only run when idle is called. The sleep gives those threads time to post their
            // results.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle runs any callbacks queued after the condition turned true, so the views are
        // fully bound before the caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The texts of one view id in every row the list's adapter gives (footers lack it).
    static List<String> rows(ListView list, int textId) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A list with no adapter yields an empty list. getView is given a null convertView, so
        // every row is freshly inflated and bound rather than taken from the screen.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            TextView text = adapter.getView(i, null, list).findViewById(textId);
            // Rows without the requested id, such as footers or section headers, are skipped, so
            // the result's size counts only the rows that have it.
            if (text != null) {
                rows.add(text.getText().toString());
            }
        }
        return rows;
    }

    private MainActivity start() throws InterruptedException {
        // setup() runs create, start and resume, which begins the sample check and the catalog
        // load.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView catalog = activity.findViewById(android.R.id.list);
        // Waits for at least four text1 rows, one per sample song.
        settle(() -> rows(catalog, R.id.text1).size() >= SAMPLES.size());
        return activity;
    }

    private void assertSamplesOnce(MainActivity activity) {
        assertEquals(SAMPLES, rows(activity.findViewById(android.R.id.list), R.id.text1));
        // The true argument is passed as it stands to both counts; exactly one setlist and five
        // entries in "Sample Setlist" are expected.
        assertEquals(1, SetlistDBAdapter.getSetlistCount(cr, true));
        long setlist = SetlistDBAdapter.getSetlistIdFromName(cr, "Sample Setlist");
        assertEquals(5, SetlistSongDBAdapter.getSetlistSongCount(app, setlist, true));
        Song pause = SongDBAdapter.getSongFromName(cr, "End of set 1");
        // The setlist break row is checked as a song of type 1 that belongs to one setlist.
        assertEquals(1, pause.getSongType());
        assertEquals(1, SetlistSongDBAdapter.isSongInASetlist(cr, pause.getID()));
    }

    @Test
    public void newInstallCreatesTheSamplesOnceAndTheCatalogListsThem() throws Exception {
        MainActivity first = start();
        assertSamplesOnce(first);
        // Index 1 is "Amazing Grace" in SAMPLES order, so its second line is expected to show
        // "John Newton".
        assertEquals("John Newton", rows(first.findViewById(android.R.id.list), R.id.text2).get(1));

        // A second activity is set up and recreated over the database that already holds the
        // samples, so both a relaunch and a configuration change must leave a single set.
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        again.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // the "created" mark lost: the existing "Amazing Grace" still stops a second set
        first.getPreferences(Context.MODE_PRIVATE).edit().clear().commit();
        assertSamplesOnce(start());
    }

    @Test
    public void drawerShowsItsItemsAndOpensTheSetlists() throws Exception {
        MainActivity activity = start();
        ListView drawer = activity.findViewById(R.id.list_slidermenu);
        // The drawer starts open, and the rows helper separates its one section row from its eight
        // title rows.
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(drawer));
        assertEquals(1, rows(drawer, R.id.list_item_section_text).size());
        assertEquals(Arrays.asList("Songs", "Setlists", "Tags", "Lyric Search", "Sync", "Preferences", "Help", "Purchase"),
                rows(drawer, R.id.title));
        assertEquals("Songs", activity.getSupportActionBar().getTitle().toString());

        // Adapter position 2 is passed as both position and id. The title and list checks that
        // follow show that this click opens the setlists screen.
        drawer.performItemClick(drawer.getAdapter().getView(2, null, drawer), 2, 2);
        settle(() -> rows(activity.findViewById(android.R.id.list), R.id.text1).contains("Sample Setlist"));
        assertEquals("Setlists", activity.getSupportActionBar().getTitle().toString());
        assertTrue(rows(activity.findViewById(android.R.id.list), R.id.text1).contains("Sample Setlist"));
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        MainActivity activity = start();
        // The first back press is cancelled with the negative button and must leave the activity
        // running. The second is confirmed with the positive button and must finish it.
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.are_you_sure_exit), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The idle lets any work posted by the button's handler run before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    // The lyric screen's player hands a song's audio to MainActivity, which starts and binds the audio service.
    @Test
    public void aRotationWhileTheAudioServiceIsBoundStartsTheServiceAgainOnTheNextSong() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ServiceController<MediaPlayerService> service = Robolectric.buildService(MediaPlayerService.class);
        // Routes bindService calls for MediaPlayerService to this service's binder, so the
        // activity's connection is actually connected.
        shadowOf((Application) app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class), service.get().onBind(null));
        long grace = SongDBAdapter.getSongFromName(cr, "Amazing Grace").getID();
        MainActivity.getInstance().playAudio(grace, "/music/grace.mp3", "Amazing Grace", "John Newton", "", true);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one bound connection is expected after the first song.
        assertEquals(1, shadowOf((Application) app).getBoundServiceConnections().size());

        main.recreate(); // rotated: the old screen unbinds and stops the service
        // Clears the start recorded by the first playAudio, so the check below sees only a start
        // made after the rotation.
        shadowOf((Application) app).clearStartedServices();
        MainActivity.getInstance().playAudio(grace, "/music/grace.mp3", "Amazing Grace", "John Newton", "", true);
        assertNotNull(shadowOf((Application) app).getNextStartedService());
    }

    @Test
    public void openingASampleSongInjectsItsMetronome() throws Exception {
        start();
        // A setlistsongid of -1 and empty tags open the song on its own, outside any setlist or
        // tag filter.
        Intent intent = new Intent(app, LyricActivity.class)
                .putExtra("songid", SongDBAdapter.getSongFromName(cr, "Amazing Grace").getID())
                .putExtra("setlistsongid", -1L).putExtra("tags", "");
        LyricActivity lyrics = Robolectric.buildActivity(LyricActivity.class, intent).setup().get();
        // metronome is read directly as a field and is expected to be set once setup returns for a
        // sample song.
        assertNotNull(lyrics.metronome);
        assertEquals("Amazing Grace", lyrics.getSupportActionBar().getTitle().toString());
    }
}
