/*
 * Runs the lyric search flow end to end under Robolectric against a LyricPageServer that serves
 * one lyrics file from a temporary folder, with the search URL preference pointed at that server
 * before each test. Each test reaches LyricSearchActivity from a different screen: the drawer, a
 * setlist row, the tag songs menu, or the lyric screen's insert and search buttons. It searches
 * through search(), saves through the name and artist dialog that save() looks up, then checks the
 * database through the shared resolver and the intent the activity started or returned. The last
 * two tests cover LyricEdit opened from the lyric screen.
 */
package com.app.slh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.app.slh.Fragments.LyricFragment;
import com.app.slh.contentprovider.SetlistSongProvider;
import com.app.slh.data.ArtistDBAdapter;
import com.app.slh.data.SetlistDBAdapter;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.data.TagDBAdapter;
import com.app.slh.data.TagSongsDBAdapter;
import com.app.slh.model.Song;
import com.app.slh.model.Tag;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.app.slh.lyricpageserver.LyricPageServer;

@RunWith(RobolectricTestRunner.class)
public class LyricSearchTest {
    /**
     * The served file's body; a search that finds it must put exactly this text in the search box,
     * so the ampersand shows that markup characters come through unchanged.
     */
    private static final String FOUND = "Line one\nLine & two";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();
    private LyricPageServer server;

    @Before
    public void startServer() throws Exception {
        // The file name is built as artist, dash, song; the drawer test's lowercase "my song" and
        // "the band" still return FOUND, while "Other Song" has no file and gives an empty result.
        Files.write(new File(folder.getRoot(), "The Band - My Song.txt").toPath(), FOUND.getBytes("UTF-8"));
        server = new LyricPageServer(folder.getRoot(), 0);
        server.start();
        // commit() writes synchronously, so the URL is stored before any activity in the test
        // reads the preference.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("lyric_search_url", server.searchUrl()).commit();
    }

    @After
    public void stopServer() {
        // Each test gets its own server over its own temporary folder, so the previous one is
        // stopped here.
        server.stop();
    }

    // Types song and artist, searches, and waits for the page to load (or fail).
    private static String search(Activity a, String song, String artist) throws Exception {
        ((EditText) a.findViewById(R.id.lyric_search_song)).setText(song);
        ((EditText) a.findViewById(R.id.lyric_search_artist)).setText(artist);
        // Waiting for the progress view to go rather than for text lets a failed search return
        // too; its text box then stays empty.
        a.findViewById(R.id.lyric_search_button).performClick();
        View progress = a.findViewById(R.id.lyric_search_progress);
        StartTest.settle(() -> progress.getVisibility() == View.GONE);
        return ((EditText) a.findViewById(R.id.lyric_search_text)).getText().toString();
    }

    // Taps Save in the action bar; the name and artist dialog shows (for a new song); returns it or null.
    private static DialogFragment save(FragmentActivity a) throws Exception {
        // Save is reached through the action bar menu of the window's decor view, as a user would
        // tap it.
        TagsTest.actionBarMenu(a.getWindow().getDecorView()).performIdentifierAction(R.id.menu_save, 0);
        // The always-true condition only gives pending work a chance to run before the lookup; a
        // null result means no name and artist dialog was shown, as for an existing song or a
        // search that found nothing.
        StartTest.settle(() -> true);
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("songnameandartist");
    }

    private static void name(DialogFragment d, String song, String artist) {
        ((EditText) d.getDialog().findViewById(R.id.song_name)).setText(song);
        ((EditText) d.getDialog().findViewById(R.id.artist_name)).setText(artist);
    }

    /**
     * Song ids of one setlist in sequencenumber order, so a test can insert an id at the expected
     * index of the earlier list and compare whole lists.
     */
    private List<Long> setlistSongs(long setlist) {
        List<Long> ids = new ArrayList<>();
        try (Cursor c = cr.query(SetlistSongProvider.CONTENT_URI, new String[]{"songid"}, "setlistid=?",
                new String[]{String.valueOf(setlist)}, "sequencenumber")) {
            while (c.moveToNext()) ids.add(c.getLong(0));
        }
        return ids;
    }

    // Whether any activity started since the last call was of the given class.
    private static boolean opened(Activity a, Class<?> c) {
        boolean found = false;
        // Drains every queued start, so a later call sees only newer ones; found is ORed rather
        // than returned at the first match so the queue is always emptied, and intents without a
        // component count as no match.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            found |= i.getComponent() != null && i.getComponent().getClassName().equals(c.getName());
        }
        return found;
    }

    private long sampleSetlist() throws Exception {
        // Launching MainActivity creates the sample data; the wait holds until at least one
        // setlist exists before looking up the one by name.
        Robolectric.buildActivity(MainActivity.class).setup();
        StartTest.settle(() -> SetlistDBAdapter.getSetlistCount(cr, true) > 0);
        return SetlistDBAdapter.getSetlistIdFromName(cr, "Sample Setlist");
    }

    @Test
    public void drawerSearchSavesTheLyricsAsANewSongOnceNameAndArtistAreGiven() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = main.findViewById(R.id.list_slidermenu);
        // Position 4 of the drawer is the Lyric Search entry, as the title assert that follows
        // confirms.
        drawer.performItemClick(drawer.getAdapter().getView(4, null, drawer), 4, 4);
        StartTest.settle(() -> main.findViewById(R.id.lyric_search_song) != null);
        assertEquals("Lyric Search", main.getSupportActionBar().getTitle().toString());
        assertEquals(FOUND, search(main, "my song", "the band"));

        DialogFragment dialog = save(main);
        Button ok = dialog.getDialog().findViewById(R.id.save);
        assertEquals("Save", ok.getText().toString());
        // The button starts enabled, goes disabled while either the name or the artist is empty,
        // and is enabled again once both are filled.
        assertTrue(ok.isEnabled());
        name(dialog, "My Song", "");
        assertFalse(ok.isEnabled());
        name(dialog, "", "The Band");
        assertFalse(ok.isEnabled());
        name(dialog, "My Song", "The Band");
        assertTrue(ok.isEnabled());
        ok.performClick();
        StartTest.settle(() -> true);

        Song song = SongDBAdapter.getSongFromName(cr, "My Song");
        assertEquals("The Band", ArtistDBAdapter.getArtistByID(cr, song.getArtistID()).getName());
        assertTrue(song.getLyrics().contains(FOUND));
        // After saving, the drawer flow opens LyricActivity on the new song, identified by the
        // songid extra.
        Intent shown = shadowOf(main).getNextStartedActivity();
        assertEquals(LyricActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals((long) song.getID(), shown.getLongExtra("songid", -1));
    }

    @Test
    public void setlistRowSearchInsertsTheNewSongAfterThatSong() throws Exception {
        long setlist = sampleSetlist();
        List<Long> before = setlistSongs(setlist);
        SetlistSongsActivity songs = Robolectric.buildActivity(SetlistSongsActivity.class,
                new Intent(app, SetlistSongsActivity.class).putExtra("_id", setlist)).setup().get();
        ListView list = songs.findViewById(android.R.id.list);
        StartTest.settle(() -> list.getChildCount() == before.size());
        // Opens the second row's menu; the new song must land right after that row's song.
        list.getChildAt(1).findViewById(R.id.icon_open).performClick();
        StartTest.settle(() -> true);
        // Item 5 of the row dialog starts the search, and its intent carries the row context into
        // LyricSearchActivity.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        Intent intent = shadowOf(songs).getNextStartedActivity();

        LyricSearchActivity search = Robolectric.buildActivity(LyricSearchActivity.class, intent).setup().get();
        search(search, "My Song", "The Band");
        DialogFragment dialog = save(search);
        dialog.getDialog().findViewById(R.id.save).performClick();
        StartTest.settle(() -> true);

        long id = SongDBAdapter.getSongFromName(cr, "My Song").getID();
        // Inserting at index 2 places the new id right after the second song, so [a, b, c] becomes
        // [a, b, new, c].
        before.add(2, id);
        assertEquals(before, setlistSongs(setlist));
        // In the setlist flow the search screen finishes and opens the lyric screen with a
        // positive setlistsongid, the new setlist row.
        assertTrue(search.isFinishing());
        Intent shown = shadowOf(search).getNextStartedActivity();
        assertEquals(id, shown.getLongExtra("songid", -1));
        assertTrue(shown.getLongExtra("setlistsongid", -1) > 0);
    }

    @Test
    public void tagSongsSearchTagsTheNewSongAndShowsIt() throws Exception {
        long tag = TagDBAdapter.insertTag(cr, "Rock", -1L);
        TagSongsActivity songs = Robolectric.buildActivity(TagSongsActivity.class,
                new Intent(app, TagSongsActivity.class).putExtra("tagId", tag)).setup().get();
        StartTest.settle(() -> true);
        // The menu starts the search for a result; that intent is what carries the tag id into
        // LyricSearchActivity.
        shadowOf(songs).clickMenuItem(R.id.lyric_search_menu);
        LyricSearchActivity search = Robolectric.buildActivity(LyricSearchActivity.class,
                shadowOf(songs).getNextStartedActivityForResult().intent).setup().get();
        search(search, "My Song", "The Band");
        save(search).getDialog().findViewById(R.id.save).performClick();
        StartTest.settle(() -> true);
        long id = SongDBAdapter.getSongFromName(cr, "My Song").getID();
        Tag[] tags = TagSongsDBAdapter.getSongTags(cr, id);
        assertEquals(1, tags.length);
        assertEquals("Rock", tags[0].getName());
        Intent shown = shadowOf(search).getNextStartedActivity();
        assertEquals(LyricActivity.class.getName(), shown.getComponent().getClassName());
        // The tag context is handed to the lyric screen as the tag id written as a string.
        assertEquals(String.valueOf(tag), shown.getStringExtra("tags"));
    }

    @Test
    public void lyricScreenInsertSearchReturnsTheSongIdAndTheSetlistGetsIt() throws Exception {
        long setlist = sampleSetlist();
        List<Long> before = setlistSongs(setlist);
        long first;
        // The first setlist row's own _id, not its song id, is what LyricActivity takes as
        // setlistsongid.
        try (Cursor c = cr.query(SetlistSongProvider.CONTENT_URI, new String[]{"_id"}, "setlistid=?",
                new String[]{String.valueOf(setlist)}, "sequencenumber")) {
            c.moveToFirst();
            first = c.getLong(0);
        }
        LyricActivity lyrics = Robolectric.buildActivity(LyricActivity.class, new Intent(app, LyricActivity.class)
                .putExtra("songid", before.get(0)).putExtra("setlistsongid", first)).setup().get();
        StartTest.settle(() -> true);
        shadowOf(lyrics).clickMenuItem(R.id.insert_song);
        StartTest.settle(() -> true);
        // Item 1 of the insert dialog starts the search for a result rather than as a plain start.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent intent = shadowOf(lyrics).getNextStartedActivityForResult().intent;

        LyricSearchActivity search = Robolectric.buildActivity(LyricSearchActivity.class, intent).setup().get();
        search(search, "My Song", "The Band");
        save(search).getDialog().findViewById(R.id.save).performClick();
        StartTest.settle(() -> true);
        // In insert mode the search hands the new song id back as its result instead of opening a
        // lyric screen; opened() also drains the started-activity queue.
        assertFalse(opened(search, LyricActivity.class));
        long id = SongDBAdapter.getSongFromName(cr, "My Song").getID();
        assertEquals(id, shadowOf(search).getResultIntent().getLongExtra("songid", -1));

        ViewPager pager = lyrics.findViewById(R.id.pager);
        int pages = pager.getAdapter().getCount();
        // The test delivers the search result to the lyric screen itself; the pager then gains one
        // page and the setlist gets the new song at index 1, right after the first song.
        shadowOf(lyrics).receiveResult(intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        StartTest.settle(() -> true);
        assertEquals(pages + 1, pager.getAdapter().getCount());
        before.add(1, id);
        assertEquals(before, setlistSongs(setlist));
    }

    private long newSong(String lyrics) {
        // An id of -1 marks the song as new; the artist row is reused if one with this name
        // already exists, and the inserted song's id is returned.
        Song song = new Song(-1L, "My Song");
        song.setArtistID(ArtistDBAdapter.getArtistIdNewOrExisting(cr, "The Band"));
        song.setLyrics(lyrics);
        return SongDBAdapter.insertSong(cr, song);
    }

    /**
     * A setlistsongid of -1 and empty tags open the song on its own; the wait holds until the
     * current page has loaded HTML into its WebView.
     */
    private LyricActivity lyricScreen(long songId) throws Exception {
        LyricActivity a = Robolectric.buildActivity(LyricActivity.class, new Intent(app, LyricActivity.class)
                .putExtra("songid", songId).putExtra("setlistsongid", -1L).putExtra("tags", "")).setup().get();
        StartTest.settle(() -> page(a) != null);
        return a;
    }

    // The HTML the current page last handed to its WebView.
    private static String page(LyricActivity a) {
        ViewPager pager = a.findViewById(R.id.pager);
        // Null until the current fragment and its view exist, which makes this usable as
        // lyricScreen's readiness condition.
        LyricFragment f = ((LyricActivity.LyricAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem());
        return f == null || f.getView() == null ? null : shadowOf((WebView) f.getView().findViewById(R.id.lyricsview)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void lyricScreenSearchReplacesThatSongsLyricsAndAMissedSearchSavesNothing() throws Exception {
        // The search button pre-fills song and artist from the opened song; a missed search then
        // shows a failure toast, and Save shows a nothing-to-save toast and leaves the stored
        // lyrics unchanged.
        long id = newSong("{title:My Song}\nold words\n");
        LyricActivity lyrics = lyricScreen(id);
        lyrics.findViewById(R.id.searchbutton).performClick();
        Intent intent = shadowOf(lyrics).getNextStartedActivityForResult().intent;
        LyricSearchActivity search = Robolectric.buildActivity(LyricSearchActivity.class, intent).setup().get();
        assertEquals("My Song", ((EditText) search.findViewById(R.id.lyric_search_song)).getText().toString());
        assertEquals("The Band", ((EditText) search.findViewById(R.id.lyric_search_artist)).getText().toString());

        assertEquals("", search(search, "Other Song", "The Band"));
        assertEquals(app.getString(R.string.lyric_search_failed), ShadowToast.getTextOfLatestToast());
        assertNull(save(search));
        assertEquals(app.getString(R.string.lyric_search_nothing_to_save), ShadowToast.getTextOfLatestToast());
        assertTrue(SongDBAdapter.getSongLyrics(cr, id).contains("old words"));

        search(search, "My Song", "The Band");
        // For the song the screen was opened with, Save writes straight to that song without the
        // name dialog, so the lookup finds none.
        assertNull(save(search));
        String saved = SongDBAdapter.getSongLyrics(cr, id);
        // The saved text starts with title and subtitle directives made from the song's name and
        // artist, followed by the found lyrics, replacing the old text entirely.
        assertTrue(saved, saved.startsWith("{title:My Song}\n{subtitle:The Band}\nLine one\nLine & two"));
        assertFalse(saved.contains("old words"));
        shadowOf(lyrics).receiveResult(intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        StartTest.settle(() -> true);
        assertTrue(page(lyrics).contains("Line one"));
        assertFalse(page(lyrics).contains("old words"));
    }

    @Test
    public void lyricEditSavesTheChordProTextAndTheLyricScreenShowsIt() throws Exception {
        long id = newSong("{title:My Song}\n[C]old words\n");
        LyricActivity lyrics = lyricScreen(id);
        assertTrue(page(lyrics).contains("old words"));
        shadowOf(lyrics).clickMenuItem(R.id.edit_lyric);
        Intent intent = shadowOf(lyrics).getNextStartedActivityForResult().intent;
        LyricEdit edit = Robolectric.buildActivity(LyricEdit.class, intent).setup().get();
        EditText text = edit.findViewById(R.id.edit_lyric);
        assertEquals("{title:My Song}\n[C]old words\n", text.getText().toString());

        // Saving parses the directives: the title becomes the song name and the key directive
        // becomes the song key, while the lyrics are stored exactly as typed.
        text.setText("{title:New Name}\n{key:G}\n[G]new words\n");
        edit.findViewById(R.id.btnsave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        Song song = SongDBAdapter.getSongFromID(cr, id);
        assertEquals("{title:New Name}\n{key:G}\n[G]new words\n", song.getLyrics());
        assertEquals("New Name", song.getName());
        assertEquals("G", song.getSongKey());
        // Null data is enough; the lyric screen reloads the song from the database after an OK
        // result.
        shadowOf(lyrics).receiveResult(intent, Activity.RESULT_OK, null);
        StartTest.settle(() -> true);
        assertTrue(page(lyrics).contains("new words"));
        assertFalse(page(lyrics).contains("old words"));
    }

    @Test
    public void lyricEditOffersATemplateForAnEmptySongAndCancelKeepsIt() throws Exception {
        long id = newSong("");
        LyricActivity lyrics = lyricScreen(id);
        lyrics.findViewById(R.id.editlyricsbutton).performClick();
        LyricEdit edit = Robolectric.buildActivity(LyricEdit.class, shadowOf(lyrics).getNextStartedActivityForResult().intent).setup().get();
        // An empty song opens with a template built from its name and artist followed by a blank
        // line; cancelling returns RESULT_CANCELED and stores nothing.
        assertEquals("{title:My Song}\n{subtitle:The Band}\n\n", ((EditText) edit.findViewById(R.id.edit_lyric)).getText().toString());
        edit.findViewById(R.id.btncancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
        assertEquals("", SongDBAdapter.getSongLyrics(cr, id));
    }
}
