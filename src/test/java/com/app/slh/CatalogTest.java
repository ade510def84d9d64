/*
 * Drives the real activities under Robolectric against the app's content provider and default
 * preferences, starting each test from the catalog the app sets up on its first start. start or
 * startSelector must come first, because they set main, and every list helper (list, rows, click,
 * rowMenu, menu, expect) reads whichever activity main points to. Tests reassign main to move
 * between the catalog, a tag's songs and the selector. Lists load off the main thread, so checks
 * go through loaded and expect, which poll instead of asserting once.
 */
package com.app.slh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.ListFragment;

import com.app.slh.Fragments.SongCatalogFragment;
import com.app.slh.contentprovider.PurchaseProvider;
import com.app.slh.data.ArtistDBAdapter;
import com.app.slh.data.SetlistDBAdapter;
import com.app.slh.data.SetlistSongDBAdapter;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.data.TagDBAdapter;
import com.app.slh.data.TagSongsDBAdapter;
import com.app.slh.model.SetlistItem;
import com.app.slh.model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

// Catalog issue: the song list, SongEdit, remove, search/sort/filter/tags, the song selector, run from the app's screens.
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    /**
     * Four titles the catalog holds after start without the test inserting them; expect compares
     * rows to them in order, so each assertion also checks the sort.
     */
    private static final String GOOD = "A Good Man Is Hard to Find", GRACE = "Amazing Grace", BLUES = "Oh Aint I Got the Blues!", WEEP = "Read 'Em and Weep";
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * The store where currentVersion, sortby, filter and tag_filter are kept; the selector tests
     * show the selector reads and writes the same keys.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * Reassigned by tests; list() chooses the fragment container by whether this is a
     * MainActivity.
     */
    private AppCompatActivity main;

    private void start(boolean paid) {
        // Written before the activity is built, so the purchase is already stored when the
        // activity sets itself up; unpaid runs skip it.
        if (paid)
            PurchaseProvider.updatePurchasedItems(cr, "lyricandsetlist", Consts.PurchaseState.PURCHASED, "test", 0);
        // setup() runs create, start and resume, which starts the first list query; loaded then
        // waits for it.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        loaded();
    }

    private static void idle() {
        // Runs every task queued on the main looper so far; the helpers call this after each UI
        // action so posted work, such as click results, takes effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListFragment list() {
        // MainActivity hosts the list in frame_container; TagSongsActivity and the selector use
        // fragment_content.
        return (ListFragment) main.getSupportFragmentManager().findFragmentById(main instanceof MainActivity ? R.id.frame_container : R.id.fragment_content);
    }

    // CursorLoaders run on a background executor: idle until the progress view is hidden again
    private void loaded() {
        // The selector shows its own progress view, so the id to watch depends on the activity
        // type.
        int progress = main instanceof SongCatalogSelectorActivity ? R.id.progressbar_loading : R.id.progress_area;
        // At most 500 rounds of idle plus a 10 ms sleep, about 5 s, before failing; getView is
        // checked first because the fragment may not have made its view yet.
        for (int i = 0; i < 500; i++) {
            idle();
            if (list().getView() != null && list().getView().findViewById(progress).getVisibility() == View.GONE) return;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("the list did not load");
    }

    // waits for the list to show these rows (some reloads show no progress view)
    private void expect(String... names) {
        loaded();
        // Some reloads never show the progress view, so loaded can return while the old rows are
        // still shown; this gives the new ones up to about 3 more seconds (300 × 10 ms). Order
        // counts: [A, B] does not match [B, A].
        for (int i = 0; i < 300 && !rows().equals(Arrays.asList(names)); i++) {
            idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        // Checks again after the loop so that a timeout fails with both lists in the message.
        assertEquals(Arrays.asList(names), rows());
    }

    private List<String> rows() {
        ListAdapter a = list().getListAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++)
            names.add(((Cursor) a.getItem(i)).getString(1));
        return names;
    }

    private MenuItem menu(int id) {
        // A fresh MenuBuilder lets the activity inflate its options menu without a visible action
        // bar; the item is then passed to onMenuItemSelected the way the framework passes it on a
        // tap.
        MenuBuilder m = new MenuBuilder(main);
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
        MenuItem item = m.findItem(id);
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        idle();
        // The item is returned so search checks can reach its action view and collapse it.
        return item;
    }

    private static AlertDialog dialog() {
        // The cast expects an AlertDialog; getLatestDialog can still return a dialog shown
        // earlier, so ShadowDialog is reset where that matters.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    // checks the given items of the latest multi-choice dialog and presses OK
    private void choose(int... items) {
        AlertDialog d = dialog();
        // clickOnItem toggles, so an index listed twice ends up unchecked; choose(0, 1) checks the
        // first two entries.
        for (int i : items) shadowOf(d).clickOnItem(i);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void click(String name) {
        ListView l = list().getListView();
        // The name must be in rows(); otherwise indexOf gives -1.
        int pos = rows().indexOf(name);
        // A row view built from the adapter is enough for performItemClick to reach the fragment's
        // item listener with that row's id.
        l.performItemClick(l.getAdapter().getView(pos, null, l), pos, l.getAdapter().getItemId(pos));
        idle();
    }

    // the row's options icon: 0 Edit, 1 Open, 2 Remove, 3 Add to setlist, 4 Add to tag
    private void rowMenu(String name, int which) {
        ListView l = list().getListView();
        // Clicks the options icon on a freshly built view of that row; the title check makes sure
        // the Options dialog opened before an entry is picked.
        l.getAdapter().getView(rows().indexOf(name), null, l).findViewById(R.id.icon_open).performClick();
        idle();
        assertEquals("Options", shadowOf(dialog()).getTitle().toString());
        shadowOf(dialog()).clickOnItem(which);
        idle();
    }

    private long id(String name) {
        // The name must exist: getSongFromName returns null for a name it does not find, as the
        // removal checks show.
        return SongDBAdapter.getSongFromName(cr, name).getID();
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly, with no key events.
     */
    private void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private SongEdit songEdit(Intent intent) {
        return Robolectric.buildActivity(SongEdit.class, intent).setup().get();
    }

    private long tag(String name, String... songs) {
        // Each song gets the tag through addSongTags, which takes the tag id as text; the returned
        // id is what tagId extras and the stored tag_filter hold.
        long tag = TagDBAdapter.insertTag(cr, name, -1);
        for (String s : songs) TagDBAdapter.addSongTags(cr, id(s), "" + tag);
        return tag;
    }

    @Test
    public void whatsNewShowsOnceAfterAnUpdateAndRunsTheOneTimeChanges() {
        // A stored version older than the app's marks this start as the first one after an update.
        prefs.edit().putString("currentVersion", "3.50").commit();
        start(false);
        assertEquals("What's new", shadowOf(dialog()).getTitle().toString());
        // The one-time change has already run by the time the dialog shows.
        assertTrue(prefs.getBoolean("use_legacy_auto_scroll", false));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the dialog stores the app's version, so the next start does not count as an
        // update.
        assertEquals("4.47", prefs.getString("currentVersion", ""));

        prefs.edit().putBoolean("use_legacy_auto_scroll", false).commit();
        // Clearing the flag and the recorded dialogs lets the second start show that neither the
        // dialog nor the one-time change repeats.
        ShadowDialog.reset();
        start(false);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(prefs.getBoolean("use_legacy_auto_scroll", false));
    }

    @Test
    public void catalogShowsAnIndexedListAndFooterAndTapOpensLyricsOrTheDocument() throws Exception {
        File doc = new File(RuntimeEnvironment.getApplication().getFilesDir(), "chart.docx");
        // The file must exist on disk; createNewFile returns false if it is already there.
        assertTrue(doc.createNewFile());
        Song chart = new Song(-1L, "Chart Only");
        chart.setDocumentLocation(doc.getAbsolutePath());
        SongDBAdapter.insertSong(cr, chart);
        start(true);
        // Gives BLUES the same document after start, using the storage locations the application
        // reports.
        SongDBAdapter.updateDocumentLocation(cr, id(BLUES), doc.getAbsolutePath(), "", "chart.docx", ((MyApplication) main.getApplication()).getAllStorageLocations());

        // The default order is by title: 'A Good…', 'Amazing…', 'Chart…', 'Oh…', 'Read…'.
        expect(GOOD, GRACE, "Chart Only", BLUES, WEEP);
        assertEquals("5 Songs", text(main, R.id.line1));
        // Sections are the distinct first letters: the two A titles share one section, so five
        // songs give four letters.
        assertEquals(Arrays.asList("A", "C", "O", "R"), Arrays.asList(((SectionIndexer) list().getListAdapter()).getSections()));

        click(GRACE);
        Intent lyrics = shadowOf(main).getNextStartedActivity();
        assertEquals(LyricActivity.class.getName(), lyrics.getComponent().getClassName());
        // The song is passed to the lyric screen by id, in the songid extra.
        assertEquals(id(GRACE), lyrics.getLongExtra("songid", 0));

        click(BLUES); // lyrics and a document: the lyric screen
        assertEquals(id(BLUES), shadowOf(main).getNextStartedActivity().getLongExtra("songid", 0));

        click("Chart Only"); // no lyrics, a document that is not a PDF or picture: the document in another app
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().toString().endsWith("chart.docx"));

        // Open from the row menu takes the same route as a tap on a song with lyrics.
        rowMenu(BLUES, 1); // Open
        assertEquals(id(BLUES), shadowOf(main).getNextStartedActivity().getLongExtra("songid", 0));
    }

    @Test
    public void unpaidShowsAdsAndEachToolShowsThePurchaseAlert() {
        start(false);
        // A tag exists, so the tag filter would have something to offer if it opened.
        tag("Hymns", GRACE);
        assertEquals(View.GONE, main.findViewById(R.id.footer).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
        int[] tools = {R.id.menu_search, R.id.menu_sort, R.id.menu_filter, R.id.menu_tag_filter};
        // The prefix each tool's alert message must start with; both filters use Filter.
        String[] names = {"Search", "Sort", "Filter", "Filter"};
        for (int i = 0; i < tools.length; i++) {
            // The reset makes dialog() read this tool's alert, not the previous one.
            ShadowDialog.reset();
            MenuItem item = menu(tools[i]);
            assertEquals("Purchase", shadowOf(dialog()).getTitle().toString());
            assertTrue(shadowOf(dialog()).getMessage().toString().startsWith(names[i]));
            // No search box and no filter dialog: the alert takes the place of the tool.
            assertNull(item.getActionView());
            assertNull(main.getSupportFragmentManager().findFragmentByTag("filter_dialog"));
            dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idle();
        }
        expect(GOOD, GRACE, BLUES, WEEP);
        // The concatenation is empty only if all three keys are unset or empty, so no tool saved
        // anything.
        assertEquals("", prefs.getString("sortby", "") + prefs.getString("filter", "") + prefs.getString("tag_filter", ""));
    }

    @Test
    public void paidToolsNarrowOrOrderTheListAndKeepEachOtherAcrossSearchAndDeactivated() {
        Song old = new Song(-1L, "Old Hymn #2");
        // Deactivated, so this song stays hidden until show_deactivated is picked.
        old.setDeprecated(1);
        SongDBAdapter.insertSong(cr, old);
        start(true);
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
        // Gives GRACE a key that the key filter below can match.
        SongDBAdapter.updateSongKey(cr, id(GRACE), "F#");
        long hymns = tag("Hymns", GRACE, BLUES, "Old Hymn #2");

        menu(R.id.menu_sort);
        shadowOf(dialog()).clickOnItem(1); // Artist
        expect(BLUES, WEEP, GOOD, GRACE);
        // The sort is saved as a column expression; the selector test seeds this same value
        // directly.
        assertEquals("ARTIST.name", prefs.getString("sortby", ""));

        menu(R.id.menu_tag_filter);
        // The only tag, Hymns: the rows shrink to its songs, still in artist order, and the
        // deactivated one stays hidden.
        choose(0);
        expect(BLUES, GRACE);
        assertEquals("" + hymns, prefs.getString("tag_filter", ""));

        menu(R.id.show_deactivated);
        // Showing deactivated songs keeps both the sort and the tag filter.
        expect("Old Hymn #2", BLUES, GRACE);

        MenuItem search = menu(R.id.menu_search);
        ((EditText) search.getActionView()).setText("n #");
        // 'n #' appears only in 'Old Hymn #2', so the search narrows within the tag filter.
        expect("Old Hymn #2");
        search.collapseActionView();
        // Collapsing the search view drops the search text and brings back the tagged rows.
        expect("Old Hymn #2", BLUES, GRACE);

        menu(R.id.hide_deactivated);
        expect(BLUES, GRACE);

        menu(R.id.menu_filter);
        // The filter tool opens a dialog fragment tagged filter_dialog; spinner entry 4 filters on
        // the key.
        SongCatalogFragment.FilterDialogFragment f = (SongCatalogFragment.FilterDialogFragment) main.getSupportFragmentManager().findFragmentByTag("filter_dialog");
        ((Spinner) f.getView().findViewById(R.id.song_item)).setSelection(4); // Key
        ((EditText) f.getView().findViewById(R.id.filter_value)).setText("F#");
        f.getView().findViewById(R.id.save).performClick();
        expect(GRACE);
        // The filter is stored as a SQL-style condition with the value wrapped in tildes.
        assertEquals("songs.song_key like '~F#~'", prefs.getString("filter", ""));

        AppCompatActivity catalog = main;
        // A tag's own screen applies the saved catalog filter as well, so only GRACE matches
        // there.
        main = Robolectric.buildActivity(TagSongsActivity.class, new Intent().putExtra("tagId", hymns)).setup().get();
        expect(GRACE);
        menu(R.id.menu_clear_filter); // the tag's songs stay
        // Clearing here drops the key filter but keeps the tag scope and the artist sort.
        expect(BLUES, GRACE);

        main = catalog;
        menu(R.id.menu_clear_filter);
        // In the catalog, clearing removes both the key filter and the tag filter but leaves the
        // artist sort.
        expect(BLUES, WEEP, GOOD, GRACE);
    }

    @Test
    public void addSongSavesWhatWasTypedAndRefusesAnEmptyName() {
        start(true);
        menu(R.id.addsong);
        // Add song starts SongEdit for a result; the captured intent is used to build SongEdit and
        // to deliver its result back.
        Intent add = shadowOf(main).getNextStartedActivityForResult().intent;
        SongEdit edit = songEdit(add);
        // The autocomplete lists come from existing data: four artists, with Blues as a genre.
        assertEquals(4, ((AutoCompleteTextView) edit.findViewById(R.id.autocomplete_artist)).getAdapter().getCount());
        assertEquals("Blues", ((AutoCompleteTextView) edit.findViewById(R.id.autocomplete_genre)).getAdapter().getItem(0));
        // A new song starts at tempo 120.
        assertEquals("120", text(edit, R.id.edit_tempo));

        edit.findViewById(R.id.btnsave).performClick();
        // An empty name keeps SongEdit open, puts an error on the name field and writes no row.
        assertFalse(edit.isFinishing());
        assertTrue(((EditText) edit.findViewById(R.id.edit_songname)).getError() != null);
        assertNull(SongDBAdapter.getSongFromName(cr, ""));

        type(edit, R.id.edit_songname, "Blue Moon");
        type(edit, R.id.autocomplete_artist, "Nina Blue");
        type(edit, R.id.autocomplete_genre, "Blues");
        ((Spinner) edit.findViewById(R.id.edit_key)).setSelection(((android.widget.ArrayAdapter) ((Spinner) edit.findViewById(R.id.edit_key)).getAdapter()).getPosition("D"));
        type(edit, R.id.edit_tempo, "95");
        // Only the top of the time signature is typed; the bottom keeps its default of 4.
        type(edit, R.id.edit_time_signature_top, "3");
        type(edit, R.id.edit_minute, "3");
        type(edit, R.id.edit_second, "25");
        type(edit, R.id.notes, "capo 2");
        type(edit, R.id.edit_other, "slow");
        type(edit, R.id.edit_youtubeurl, "https://youtu.be/x");
        edit.findViewById(R.id.btnsave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        long id = shadowOf(edit).getResultIntent().getLongExtra("songid", 0);

        Song s = SongDBAdapter.getSongFromID(cr, id);
        assertEquals("Blue Moon", s.getName());
        assertEquals("Nina Blue", ArtistDBAdapter.getArtistByID(cr, s.getArtistID()).getName());
        // Typing an existing genre name reuses that genre (GRACE's) instead of creating a new one.
        assertEquals(SongDBAdapter.getSongFromName(cr, GRACE).getGenreID(), s.getGenreID());
        // 3 min 25 s is stored as 205 seconds (3 × 60 + 25); deprecated stays 0 because the box
        // was not ticked.
        assertEquals("D|95|3/4|205|capo 2|slow|https://youtu.be/x|0", s.getSongKey() + "|" + s.getTempo() + "|" + s.getTimeSignature().beats + "/"
                + s.getTimeSignature().noteValue + "|" + s.getSongLength() + "|" + s.getNotes() + "|" + s.getOther() + "|" + s.getYouTubeUrl() + "|" + s.getDeprecated());

        // Passing SongEdit's result to the catalog makes it reload: four sample songs plus Blue
        // Moon give 5.
        shadowOf(main).receiveResult(add, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        loaded();
        assertTrue(rows().contains("Blue Moon"));
        assertEquals("5 Songs", text(main, R.id.line1));
    }

    @Test
    public void editSongShowsItsFieldsAndRewritesTheLyricHeader() {
        start(true);
        // Entry 0 of the row menu opens SongEdit for that song.
        rowMenu(GRACE, 0);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        SongEdit edit = songEdit(intent);
        // The saved fields fill the form; 4 and 20 are the minutes and seconds of the length.
        assertEquals("Amazing Grace|John Newton|Blues|F|100|4|20|4/4", text(edit, R.id.edit_songname) + "|" + text(edit, R.id.autocomplete_artist) + "|"
                + text(edit, R.id.autocomplete_genre) + "|" + ((Spinner) edit.findViewById(R.id.edit_key)).getSelectedItem() + "|" + text(edit, R.id.edit_tempo) + "|"
                + text(edit, R.id.edit_minute) + "|" + text(edit, R.id.edit_second) + "|" + text(edit, R.id.edit_time_signature_top) + "/" + text(edit, R.id.edit_time_signature_bottom));

        type(edit, R.id.edit_time_signature_top, "3");
        type(edit, R.id.notes, "hymn");
        ((CheckBox) edit.findViewById(R.id.depreciated)).setChecked(true);
        edit.findViewById(R.id.btnsave).performClick();
        Song s = SongDBAdapter.getSongFromID(cr, id(GRACE));
        assertEquals(3L, (long) s.getTimeSignature().beats);
        assertEquals(4L, (long) s.getTimeSignature().noteValue);
        // Saving also rewrites the directive lines in the lyrics so they match the edited fields.
        assertTrue(s.getLyrics().contains("{timesignature:3/4}\n"));
        assertTrue(s.getLyrics().contains("{notes:hymn}\n"));

        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        loaded();
        assertFalse(rows().contains(GRACE)); // deactivated
    }

    @Test
    public void aBreakShowsOnlyNameNotesAndLength() {
        start(true);
        // song_type 1 makes SongEdit a break; the same value is read back after saving.
        ActivityController<SongEdit> c = Robolectric.buildActivity(SongEdit.class, new Intent(main, SongEdit.class).putExtra("song_type", 1L)).setup();
        SongEdit edit = c.recreate().get(); // rotated
        // Each field area a break does not use must stay GONE after the activity is rebuilt.
        for (int id : new int[]{R.id.artist_layout, R.id.genre_area, R.id.key_area, R.id.tempo_area, R.id.time_signature_area,
                R.id.other_layout, R.id.youtube_area, R.id.audio_area, R.id.doc_area, R.id.depreciated_area})
            assertEquals(View.GONE, edit.findViewById(id).getVisibility());
        // isShown also needs every parent to be visible, so the length row must sit outside the
        // hidden areas.
        assertTrue(edit.findViewById(R.id.edit_songname).isShown() && edit.findViewById(R.id.notes).isShown() && edit.findViewById(R.id.edit_minute).isShown());
        type(edit, R.id.edit_songname, "Set break");
        edit.findViewById(R.id.btnsave).performClick();
        assertEquals(1L, (long) SongDBAdapter.getSongFromName(cr, "Set break").getSongType());
    }

    @Test
    public void removeDeletesOrFlagsTheSongAndOnlyUntagsInATagView() {
        SongDBAdapter.insertSong(cr, new Song(-1L, "Scratch"));
        // Built with the full constructor; its values are what lead removeSong to flag the song
        // instead of deleting it.
        SongDBAdapter.insertSong(cr, new Song(-1L, "From cloud", 0, -1, -1, 120, 0, "", 0, "", "", 0, "", 77, new Date()));
        start(true);
        // GOOD and From cloud are left untagged, so the tag filter below keeps both out of the
        // list.
        long hymns = tag("Hymns", "Scratch", GRACE, BLUES, WEEP);
        menu(R.id.menu_tag_filter);
        choose(0); // a saved tag filter narrows the catalog: remove still removes the song

        rowMenu("Scratch", 2); // in no setlist and not in the cloud: deleted
        loaded();
        assertNull(SongDBAdapter.getSongFromName(cr, "Scratch"));
        // The id is captured before removal so that the row can still be read back by id.
        long grace = id(GRACE);
        rowMenu(GRACE, 2); // in the sample setlist: flagged
        loaded();
        assertEquals(1L, (long) SongDBAdapter.getSongFromID(cr, grace).getDeleted());
        // A flagged song drops out of the catalog list.
        assertFalse(rows().contains(GRACE));
        long fromCloud = id("From cloud"); // in no setlist but in the cloud: flagged
        // From cloud is outside the tag filter, so it is removed through the adapter instead of
        // the row menu; true comes back even though the song is only flagged.
        assertTrue(SongDBAdapter.removeSong(cr, fromCloud));
        assertEquals(1L, (long) SongDBAdapter.getSongFromID(cr, fromCloud).getDeleted());

        // In the tag's own view only BLUES and WEEP remain: Scratch was deleted and GRACE is
        // flagged.
        main = Robolectric.buildActivity(TagSongsActivity.class, new Intent().putExtra("tagId", hymns)).setup().get();
        expect(BLUES, WEEP);
        rowMenu(BLUES, 2);
        expect(WEEP);
        // Remove in a tag view only drops the tag link: the song keeps deleted 0, and findTagSong
        // returns -1.
        assertEquals(0L, (long) SongDBAdapter.getSongFromName(cr, BLUES).getDeleted());
        assertEquals(-1, TagSongsDBAdapter.findTagSong(cr, hymns, id(BLUES)));
    }

    @Test
    public void rowMenuAddsTheSongToSetlistsAndTags() {
        SongDBAdapter.insertSong(cr, new Song(-1L, "New Tune"));
        // Together with the sample setlist, this gives the picker two setlists.
        SetlistDBAdapter.insertSetlist(cr, new SetlistItem(-1L, "Gig"));
        start(true);
        long sample = SetlistDBAdapter.getSetlistIdFromName(cr, "Sample Setlist");
        long tune = id("New Tune");

        rowMenu("New Tune", 3);
        assertEquals(2, shadowOf(dialog()).getItems().length);
        choose(0, 1);
        // isSongInASetlist counts the setlists that hold the song, one for each checked entry.
        assertEquals(2, SetlistSongDBAdapter.isSongInASetlist(cr, tune));
        assertEquals(tune, SetlistSongDBAdapter.getSetlistSong(cr, 6L, sample).getSongID()); // at the end

        rowMenu("New Tune", 4);
        // With no tags, entry 4 shows a toast instead of a dialog.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There are no tags created"));
        long hymns = tag("Hymns");
        tag("Gospel");
        rowMenu("New Tune", 4);
        choose(1); // tags by name: Gospel, Hymns
        assertTrue(TagSongsDBAdapter.findTagSong(cr, hymns, tune) > 0);
        // Only the chosen tag is linked, so the song has one tag.
        assertEquals(1, TagSongsDBAdapter.getSongTags(cr, tune).length);
    }

    // the selector as a tag or setlist screen opens it, given the songs already listed there
    private ActivityController<SongCatalogSelectorActivity> startSelector(String... given) {
        StringBuilder ids = new StringBuilder();
        // Joins ids with commas and no spaces, so ids 3 and 1 give "3,1"; an empty list gives "".
        for (String g : given) ids.append(ids.length() > 0 ? "," : "").append(id(g));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SongCatalogSelectorActivity.class).putExtra("songsinlist", ids.toString()).putExtra("isTagSongsView", false);
        ActivityController<SongCatalogSelectorActivity> selector = Robolectric.buildActivity(SongCatalogSelectorActivity.class, i).setup();
        // main now points at the selector, so every list helper acts on it; the controller is
        // returned for recreate and lifecycle calls.
        main = selector.get();
        loaded();
        return selector;
    }

    @Test
    public void selectorLeavesOutTheGivenSongsAndReturnsIdsInTheOrderChecked() {
        SongDBAdapter.insertSong(cr, new Song(-1L, "Zebra Blues"));
        start(false);
        ActivityController<SongCatalogSelectorActivity> selector = startSelector(GRACE, GOOD);
        // GRACE and GOOD are left out, and Zebra Blues sorts last by title.
        expect(BLUES, WEEP, "Zebra Blues");

        main.findViewById(R.id.btnadd).performClick();
        // With nothing checked, add leaves the selector open.
        assertFalse(main.isFinishing());
        menu(R.id.menu_sort);
        // Unpaid, the selector's sort shows the purchase alert, as the catalog's does.
        assertEquals("Purchase", shadowOf(dialog()).getTitle().toString());

        click("Zebra Blues");
        click(BLUES);
        click(WEEP);
        click(BLUES); // unchecked again
        main = selector.recreate().get(); // turned: the songs checked stay checked
        loaded();
        main.findViewById(R.id.btnadd).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        // songids joins ids with ", " in the order they were checked: Zebra Blues first, then
        // WEEP, while BLUES was removed by its second click.
        assertEquals(id("Zebra Blues") + ", " + id(WEEP), shadowOf(main).getResultIntent().getStringExtra("songids"));
    }

    @Test
    public void selectorReadsAndWritesSortAndFilterInTheCatalogsStoreAndKeepsItsScope() {
        prefs.edit().putString("sortby", "ARTIST.name").commit(); // as the catalog's sort saves it
        start(true);
        tag("Hymns", GRACE, BLUES, GOOD);
        // GRACE is given, so it stays out of every list below.
        ActivityController<SongCatalogSelectorActivity> selector = startSelector(GRACE);
        MenuItem search = menu(R.id.menu_search);
        ((EditText) search.getActionView()).setText("o");
        // Both remaining titles contain an o and WEEP's does not; the order is by artist, from the
        // seeded sortby.
        expect(BLUES, GOOD);

        menu(R.id.menu_tag_filter);
        choose(0);
        // Both songs carry Hymns, so the tag filter changes nothing here.
        expect(BLUES, GOOD);
        menu(R.id.menu_sort);
        shadowOf(dialog()).clickOnItem(0); // Title
        // Title order now puts 'A Good…' before 'Oh…'.
        expect(GOOD, BLUES);

        menu(R.id.menu_filter);
        // Spinner entry 1 filters on the artist name.
        SongCatalogFragment.FilterDialogFragment f = (SongCatalogFragment.FilterDialogFragment) main.getSupportFragmentManager().findFragmentByTag("filter_dialog");
        ((Spinner) f.getView().findViewById(R.id.song_item)).setSelection(1);
        ((EditText) f.getView().findViewById(R.id.filter_value)).setText("green");
        f.getView().findViewById(R.id.save).performClick();
        expect(GOOD);
        // Written to the same key the catalog's filter uses.
        assertEquals("ARTIST.name like '~green~'", prefs.getString("filter", ""));
        selector.pause().stop().restart().start().resume(); // left and come back to: no earlier result returns
        expect(GOOD);

        // A new selector reads the sort, filter and tag filter from the preferences but not the
        // search text, so GOOD remains through the saved filter alone.
        startSelector(GRACE); // opened again: the saved filter, tag filter and sort apply
        expect(GOOD);
        menu(R.id.menu_clear_filter);
        // Clearing drops the filter and the tag filter; the title sort stays, and GRACE is still
        // left out as given.
        expect(GOOD, BLUES, WEEP);
        menu(R.id.menu_sort);
        shadowOf(dialog()).clickOnItem(0); // Title, with no tag filter left
        // With no tag filter left, picking Title keeps the same title order.
        expect(GOOD, BLUES, WEEP);
    }
}
