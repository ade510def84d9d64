/*
 * Robolectric tests of the setlists list and a setlist's song list, covering editing, cloning,
 * deleting, sorting, footers, adding and reordering songs, sharing and printing. They also check
 * the sequencenumber values that order a setlist's rows in the database. The tall window qualifier
 * lays out every row as a child view, which rows and find rely on. Lists load through loaders that
 * query on the AsyncTask pool, so idle waits on that pool as well as the main looper, and until
 * and assertRows retry until the list catches up. Activities started for a result are built with
 * child, and their results are delivered back with back, in that order.
 */
package com.app.slh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app.slh.Fragments.SetlistSongsFragment;
import com.app.slh.contentprovider.PurchaseProvider;
import com.app.slh.contentprovider.SetlistSongProvider;
import com.app.slh.data.SetlistDBAdapter;
import com.app.slh.data.SetlistSongDBAdapter;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.model.SetlistItem;
import com.app.slh.model.SetlistSong;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/** Jobs 6 and 7: the setlists screen and a setlist's songs, then the rules that number a setlist's rows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class SetlistsTest {
    /**
     * The rows of the seeded Sample Setlist as rows() renders them: songs carry their number, the
     * break row carries none.
     */
    private static final String SAMPLE = "1 Amazing Grace, 2 Oh Aint I Got the Blues!, End of set 1, "
            + "3 A Good Man Is Hard to Find, 4 Read 'Em and Weep";
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * Set by start() and used as the setlists screen afterwards.
     */
    private MainActivity main;

    /** Idles the main looper until the loaders' background queries have delivered. */
    private static void idle() throws InterruptedException {
        // The cast relies on the AsyncTask pool being a ThreadPoolExecutor, so that its active
        // count and queue can be read.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Needs three quiet checks in a row, each 10 ms apart, because a finished query posts to
        // the main looper and may start another load; any busy check resets the count to 0.
        for (int quiet = 0; quiet < 3; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            boolean done = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
            quiet = done ? quiet + 1 : 0;
        }
    }

    /** Idles until the check holds, for at most about 5 s. */
    private static void until(BooleanSupplier check) throws InterruptedException {
        idle();
        // Stops as soon as the check holds; callers assert afterwards, so a check that never holds
        // shows up as an ordinary assertion failure.
        for (int i = 0; i < 250 && !check.getAsBoolean(); i++) {
            idle();
        }
    }

    private static void assertRows(String expected, Activity activity) throws InterruptedException {
        // Waits for the rows to match before asserting, so a failure message shows the rows as
        // last seen.
        until(() -> rows(activity).equals(expected));
        assertEquals(expected, rows(activity));
    }

    /** Starts the app (paid through the purchase table, as the app reads it) and opens Setlists from the drawer. */
    private void start(boolean paid) throws InterruptedException {
        if (paid) {
            // Written before MainActivity is built, so the app reads the full subscription as paid
            // when it starts.
            PurchaseProvider.updatePurchasedState(cr, Consts.PurchaseState.PURCHASED, "full_subscription");
        }
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ((ListView) main.findViewById(R.id.list_slidermenu)).performItemClick(null, 2, 2);
        idle();
    }

    /** The list rows as shown: number (setlist songs) and name. */
    private static String rows(Activity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        // An invisible list yields no rows, so rows() then returns an empty string.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
            TextView number = list.getChildAt(i).findViewById(R.id.sequence);
            TextView name = list.getChildAt(i).findViewById(R.id.text1);
            // Setlist rows have no sequence view and show only the name. trim removes the space
            // left by an empty number, so a break reads as its name alone, and a song reads as,
            // for example, "1 Amazing Grace".
            rows.add(((number == null ? "" : number.getText() + " ") + name.getText()).trim());
        }
        return String.join(", ", rows);
    }

    private static View row(Activity activity, String name) throws InterruptedException {
        // Throws with the current rows in the message, which makes a missing row easy to diagnose.
        until(() -> find(activity, name) != null);
        if (find(activity, name) == null) {
            throw new AssertionError(name + " not in " + rows(activity));
        }
        return find(activity, name);
    }

    private static View find(Activity activity, String name) {
        ListView list = activity.findViewById(android.R.id.list);
        // Only rows that are laid out are searched, which relies on the tall window.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.text1)).getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps a row's options icon and picks an entry of its dialog. */
    private static void option(Activity activity, String name, int entry) throws InterruptedException {
        // The options icon opens a list dialog. In these tests, setlist entries 0, 2 and 3 edit,
        // clone and delete, and song entries 0, 2 and 4 edit, remove and insert after.
        row(activity, name).findViewById(R.id.icon_open).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView().performItemClick(null, entry, entry);
        idle();
    }

    private static String footer(Activity activity, int line) {
        // Reads a footer TextView by id, such as line1 or line2.
        return ((TextView) activity.findViewById(line)).getText().toString();
    }

    private SetlistSongsActivity openSetlist(String name) throws InterruptedException {
        View row = row(main, name);
        ListView list = main.findViewById(android.R.id.list);
        // Clicking a setlist row starts SetlistSongsActivity; the intent carries the setlist id in
        // the _id extra.
        list.performItemClick(row, list.getPositionForView(row), 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        // The per-setlist Uri is built from that id, or from -1 when the extra is missing.
        final Uri songs = Uri.parse(SetlistSongProvider.CONTENT_URI + "/SETLIST/" + open.getLongExtra("_id", -1));
        // On a phone a change to CONTENT_URI also reaches observers of the Uris below it; Robolectric does not pass it down.
        cr.registerContentObserver(SetlistSongProvider.CONTENT_URI, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                // Passes a change on CONTENT_URI on to this setlist's Uri so its loader reloads;
                // the observer stays registered for the rest of the test.
                cr.notifyChange(songs, null);
            }
        });
        SetlistSongsActivity activity = Robolectric.buildActivity(SetlistSongsActivity.class, open).setup().get();
        idle();
        return activity;
    }

    /** Runs the activity the host started for a result and hands its result back. */
    private static <T extends Activity> T child(Activity host, Class<T> type) {
        // peek leaves the request queued so that back() can take it later; call child before back
        // for the same request.
        return Robolectric.buildActivity(type, shadowOf(host).peekNextStartedActivityForResult().intent).setup().get();
    }

    private static void back(Activity host, Activity child) throws InterruptedException {
        // Takes the queued request and returns the child's result code and data to the host's
        // onActivityResult.
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent,
                shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    private static void saveSong(Activity host, String name) throws InterruptedException {
        // Edits the SongEdit opened by the last for-result request, saves, and returns its result
        // to the host.
        SongEdit edit = child(host, SongEdit.class);
        ((EditText) edit.findViewById(R.id.edit_songname)).setText(name);
        edit.findViewById(R.id.btnsave).performClick();
        back(host, edit);
    }

    /** sequencenumber of each row of the setlist, in list order. */
    private String sequence(long setlistId) {
        // The cursor's order is the list's order; each row's sequencenumber is read as a long and
        // the numbers are joined with commas.
        Cursor cursor = SetlistSongDBAdapter.getSetlistSongs(cr, setlistId);
        List<String> numbers = new ArrayList<>();
        while (cursor.moveToNext()) {
            numbers.add(String.valueOf(cursor.getLong(cursor.getColumnIndex("sequencenumber"))));
        }
        cursor.close();
        return String.join(",", numbers);
    }

    private static long sample(ContentResolver cr) {
        // Looks up the seeded setlist's id by its name.
        return SetlistDBAdapter.getSetlistIdFromName(cr, "Sample Setlist");
    }

    @Test
    public void setlistsJob() throws Exception {
        // Unpaid, so the sort menu at the end must show the purchase dialog.
        start(false);
        assertRows("Sample Setlist", main);

        shadowOf(main).clickMenuItem(R.id.addsetlist);
        SetlistEdit add = child(main, SetlistEdit.class);
        ((EditText) add.findViewById(R.id.edit_setlistname)).setText("Friday");
        ((EditText) add.findViewById(R.id.edit_giglocation)).setText("Town Hall");
        ((DatePicker) add.findViewById(R.id.edit_gigdate)).updateDate(2030, 0, 31);
        add.findViewById(R.id.btnsave).performClick();
        // The new setlist's result reaches MainActivity, which lists it above Sample Setlist.
        back(main, add);
        assertRows("Friday, Sample Setlist", main);
        assertEquals("Town Hall", SetlistDBAdapter.getSetlistFromName(cr, "Friday").getGigLocation());

        option(main, "Friday", 0);
        // Editing starts SetlistEdit normally rather than for a result, so it is built from the
        // next started intent and needs no back().
        SetlistEdit edit = Robolectric.buildActivity(SetlistEdit.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Friday", ((EditText) edit.findViewById(R.id.edit_setlistname)).getText().toString());
        ((EditText) edit.findViewById(R.id.edit_setlistname)).setText("Friday late");
        ((CheckBox) edit.findViewById(R.id.depreciated)).setChecked(true);
        edit.findViewById(R.id.btnsave).performClick();
        idle();
        assertRows("Sample Setlist", main);
        shadowOf(main).clickMenuItem(R.id.show_deactivated);
        idle();
        assertRows("Friday late, Sample Setlist", main);
        shadowOf(main).clickMenuItem(R.id.hide_deactivated);
        idle();
        assertRows("Sample Setlist", main);

        // Entry 2 clones the setlist, giving the copy the suffix " clone" and the same song ids.
        option(main, "Sample Setlist", 2);
        long clone = SetlistDBAdapter.getSetlistIdFromName(cr, "Sample Setlist clone");
        row(main, "Sample Setlist clone");
        assertEquals(SetlistSongDBAdapter.getSongIdsInSetlist(cr, sample(cr)), SetlistSongDBAdapter.getSongIdsInSetlist(cr, clone));
        // Entry 3 deletes a setlist that has no cloud id outright, so both its row and its songs
        // cursor are gone.
        option(main, "Sample Setlist clone", 3);
        assertRows("Sample Setlist", main);
        assertNull(SetlistDBAdapter.getSetlistFromId(cr, clone));
        assertNull(SetlistSongDBAdapter.getSetlistSongItemsCursor(cr, clone));
        // Remove from the row's long-press menu
        option(main, "Sample Setlist", 2);
        ListView setlists = main.findViewById(android.R.id.list);
        // The long-press menu's first item removes the setlist; the lookup by name then returns
        // -1.
        setlists.showContextMenuForChild(row(main, "Sample Setlist clone"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertRows("Sample Setlist", main);
        assertEquals(-1L, SetlistDBAdapter.getSetlistIdFromName(cr, "Sample Setlist clone"));

        shadowOf(main).clickMenuItem(R.id.menu_sort);
        assertEquals(main.getString(R.string.purchase), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void paidSortAndFooterCountOnlyTheListedSetlists() throws Exception {
        start(true);
        // Alpha gets cloud id 77, so deleting it later only flags it.
        long alpha = SetlistDBAdapter.insertSetlist(cr, new SetlistItem(-1L, "Alpha"));
        SetlistDBAdapter.updateSetlistCloudId(cr, alpha, 77L);
        shadowOf(main).clickMenuItem(R.id.menu_sort);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView().performItemClick(null, 2, 2);
        idle();
        assertRows("Alpha, Sample Setlist", main);
        // The footer uses the plural for two setlists and the singular for one, as below.
        assertEquals("2 Setlists", footer(main, R.id.line1));

        // a setlist known to the cloud is only marked deleted: hidden, and not counted even with deactivated shown
        option(main, "Alpha", 3);
        // The deleted flag is 1 while the row still exists.
        assertEquals(1L, (long) SetlistDBAdapter.getSetlistFromId(cr, alpha).getDeleted());
        shadowOf(main).clickMenuItem(R.id.show_deactivated);
        idle();
        assertRows("Sample Setlist", main);
        assertEquals("1 Setlist", footer(main, R.id.line1));
    }

    @Test
    public void setlistSongsJob() throws Exception {
        start(true);
        SetlistSongsActivity songs = openSetlist("Sample Setlist");
        assertEquals("Sample Setlist", songs.getSupportActionBar().getTitle());
        assertRows(SAMPLE, songs);
        // The break is counted apart from the songs; the total time is the footer text the app
        // builds.
        assertEquals("4 Songs, 1 Break", footer(songs, R.id.line2));
        assertEquals("Total time: 16:50", footer(songs, R.id.line1));

        // Entry 2 removes the song from the setlist, and the song count drops to 3 while the break
        // count stays 1.
        option(songs, "Read 'Em and Weep", 2);
        assertRows("1 Amazing Grace, 2 Oh Aint I Got the Blues!, End of set 1, 3 A Good Man Is Hard to Find", songs);
        assertEquals("3 Songs, 1 Break", footer(songs, R.id.line2));

        // Menu.FIRST + 1 opens the song catalog for a result; the test expects its only choice to
        // be the song just removed.
        shadowOf(songs).clickMenuItem(Menu.FIRST + 1);
        SongCatalogSelectorActivity catalog = child(songs, SongCatalogSelectorActivity.class);
        ListView choices = catalog.findViewById(android.R.id.list);
        until(() -> choices.getChildCount() > 0);
        assertEquals(1, choices.getCount());
        assertTrue(((TextView) choices.getChildAt(0)).getText().toString().startsWith("Read 'Em and Weep"));
        choices.performItemClick(choices.getChildAt(0), 0, choices.getItemIdAtPosition(0));
        // Adding returns the choice to the setlist screen, which appends the song with number 4.
        catalog.findViewById(R.id.btnadd).performClick();
        back(songs, catalog);
        // Menu.FIRST + 2 adds a new song and Menu.FIRST + 4 adds a break; both are named in
        // SongEdit, and the break shows with no number.
        shadowOf(songs).clickMenuItem(Menu.FIRST + 2);
        saveSong(songs, "New Tune");
        shadowOf(songs).clickMenuItem(Menu.FIRST + 4);
        saveSong(songs, "Encore");
        assertRows(SAMPLE + ", 5 New Tune, Encore", songs);

        option(songs, "New Tune", 0);
        // Editing from entry 0 renames the song in place and keeps its number 5.
        saveSong(songs, "Newer Tune");
        assertRows(SAMPLE + ", 5 Newer Tune, Encore", songs);

        ListView list = songs.findViewById(android.R.id.list);
        // Clicking the second row opens LyricActivity with the song id and the setlist row id, and
        // that row's sequence number must be 2.
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent lyrics = shadowOf(songs).getNextStartedActivity();
        assertEquals(LyricActivity.class.getName(), lyrics.getComponent().getClassName());
        assertEquals("Oh Aint I Got the Blues!", SongDBAdapter.getSongFromID(cr, lyrics.getLongExtra("songid", -1)).getName());
        assertEquals(2, SetlistSongDBAdapter.getSetlistSong(cr, lyrics.getLongExtra("setlistsongid", -1)).getSequenceNum());
    }

    @Test
    public void reorderShareAndPrint() throws Exception {
        start(false);
        SetlistSongsActivity songs = openSetlist("Sample Setlist");
        // Menu.FIRST + 5 turns on drag mode, which shows each row's drag handle.
        shadowOf(songs).clickMenuItem(Menu.FIRST + 5);
        idle();
        assertEquals(View.VISIBLE, row(songs, "Amazing Grace").findViewById(R.id.drag).getVisibility());
        ((DragSortListView) songs.findViewById(android.R.id.list)).moveItem(0, 3);
        idle();
        assertRows("1 Oh Aint I Got the Blues!, End of set 1, 2 A Good Man Is Hard to Find, 3 Amazing Grace, 4 Read 'Em and Weep", songs);

        // Menu.FIRST + 8 starts a share chooser whose wrapped intent carries the list as plain
        // text, one CRLF-ended line per row.
        shadowOf(songs).clickMenuItem(Menu.FIRST + 8);
        Intent chooser = shadowOf(songs).getNextStartedActivity();
        assertEquals("Share", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("1: Oh Aint I Got the Blues!  - A. A. Chapman - Blues - G\r\nEnd of set 1\r\n"
                + "2: A Good Man Is Hard to Find  - Eddie Green - Blues - A\r\n3: Amazing Grace  - John Newton - Blues - F\r\n"
                + "4: Read 'Em and Weep  - Al Bernard - Blues - C\r\n", share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(songs).clickMenuItem(R.id.menu_print);
        // The print page is read from the fragment's private mWebView field through reflection.
        java.lang.reflect.Field field = SetlistSongsFragment.class.getDeclaredField("mWebView");
        field.setAccessible(true);
        WebView page = (WebView) field.get(songs.getSupportFragmentManager().findFragmentById(R.id.fragment_content));
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.startsWith("<html><body><h2>Sample Setlist</h2>"));
        assertTrue(html, html.contains("1: Oh Aint I Got the Blues!  - A. A. Chapman - 100 - G<br/><br/><b>End of set 1</b><br/><br/>2: A Good Man"));
        // Calls the page-finished callback of the WebViewClient the fragment set, as a finished
        // page load would.
        shadowOf(page).getWebViewClient().onPageFinished(page, null);
    }

    @Test
    public void dropOnTheSamePlaceAndMovesUpAndDownKeepOneNumberEach() throws Exception {
        start(false);
        SetlistSongsActivity songs = openSetlist("Sample Setlist");
        shadowOf(songs).clickMenuItem(Menu.FIRST + 5);
        idle();
        DragSortListView list = songs.findViewById(android.R.id.list);
        // Dropping a row on its own position must change nothing.
        list.moveItem(1, 1);
        idle();
        assertRows(SAMPLE, songs);
        // The break row also holds a sequence number, so five rows store 1 to 5 even though only
        // four show a number.
        assertEquals("1,2,3,4,5", sequence(sample(cr)));
        // Moving the last row to the top, then back to the end, must keep the stored numbers
        // contiguous from 1 after each move.
        list.moveItem(4, 0);
        idle();
        assertRows("1 Read 'Em and Weep, 2 Amazing Grace, 3 Oh Aint I Got the Blues!, End of set 1, 4 A Good Man Is Hard to Find", songs);
        assertEquals("1,2,3,4,5", sequence(sample(cr)));
        list.moveItem(0, 4);
        idle();
        assertRows(SAMPLE, songs);
        assertEquals("1,2,3,4,5", sequence(sample(cr)));
    }

    @Test
    public void appendGoesAfterTheLastRowAndBreaksTakeNoNumber() throws Exception {
        start(false);
        // a setlist whose sequence numbers have gaps, as a sync can leave them
        long friday = SetlistDBAdapter.insertSetlist(cr, new SetlistItem(-1L, "Friday"));
        // The stored sequence numbers are 1 and 5, leaving a gap that appending must not fill.
        SetlistSongDBAdapter.insertSetlistSong(cr, new SetlistSong(friday, 1L, 1, 1));
        SetlistSongDBAdapter.insertSetlistSong(cr, new SetlistSong(friday, 2L, 5, 2));
        idle();
        SetlistSongsActivity songs = openSetlist("Friday");
        shadowOf(songs).clickMenuItem(Menu.FIRST + 4);
        // The break is appended after the highest existing number, as 6.
        saveSong(songs, "Pause");
        shadowOf(songs).clickMenuItem(Menu.FIRST + 2);
        saveSong(songs, "New Tune");
        assertRows("1 Amazing Grace, 2 Oh Aint I Got the Blues!, Pause, 3 New Tune", songs);
        // The song then takes 7, while the screen numbers songs by count, so it shows as 3.
        assertEquals("1,5,6,7", sequence(friday));
    }

    @Test
    public void insertAfterTheSelectedSongRenumbersTheRowsAfterIt() throws Exception {
        start(false);
        SetlistSongsActivity songs = openSetlist("Sample Setlist");
        // Entry 4 inserts after the selected song, and every row after it moves up by one.
        option(songs, "Oh Aint I Got the Blues!", 4);
        saveSong(songs, "New Tune");
        assertRows("1 Amazing Grace, 2 Oh Aint I Got the Blues!, 3 New Tune, End of set 1, "
                + "4 A Good Man Is Hard to Find, 5 Read 'Em and Weep", songs);
        // The new row takes 3 and the later rows, including the break, shift to stay contiguous.
        assertEquals("1,2,3,4,5,6", sequence(sample(cr)));
    }

    @Test
    public void removeRenumbersAndARemovedBreakLeavesNoSong() throws Exception {
        start(false);
        SetlistSongsActivity songs = openSetlist("Sample Setlist");
        Cursor rows = SetlistSongDBAdapter.getSetlistSongItemsCursor(cr, sample(cr));
        // Position 2 is the break row, whose song id is kept so the song record can be checked
        // after removal.
        rows.moveToPosition(2);
        long breakSong = rows.getLong(rows.getColumnIndex("songid"));
        rows.close();
        // Removing the break leaves the song numbers unchanged, since the break carried none.
        option(songs, "End of set 1", 2);
        assertRows("1 Amazing Grace, 2 Oh Aint I Got the Blues!, 3 A Good Man Is Hard to Find, 4 Read 'Em and Weep", songs);
        option(songs, "Amazing Grace", 2);
        assertRows("1 Oh Aint I Got the Blues!, 2 A Good Man Is Hard to Find, 3 Read 'Em and Weep", songs);
        assertEquals("1,2,3", sequence(sample(cr)));
        // A removed break's song record is deleted, while a removed ordinary song, id 1 here,
        // stays in the catalog.
        assertNull(SongDBAdapter.getSongFromID(cr, breakSong));
        assertEquals("Amazing Grace", SongDBAdapter.getSongFromID(cr, 1L).getName());
    }
}
