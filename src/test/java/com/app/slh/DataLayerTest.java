/*
 * Exercises the app's data layer under Robolectric through the application's own ContentResolver.
 * It covers the song, artist, genre, setlist, tag and purchase adapters, the catalog URI and its
 * query parameters, setlist-scoped deletes, a failed import and the upgrade of a version 9
 * database. Tests build rows with the song helper and read them back either directly or through
 * the catalog helper, which renders each catalog row as "name/artist". The exact expected lists
 * hold only if the database starts with no songs, so each test relies on Robolectric giving it a
 * fresh application and database.
 */
package com.app.slh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.android.billingclient.api.Purchase;
import com.app.slh.Consts.PurchasedProduct;
import com.app.slh.contentprovider.PurchaseProvider;
import com.app.slh.contentprovider.SetlistProvider;
import com.app.slh.contentprovider.SetlistSongProvider;
import com.app.slh.contentprovider.SongProvider;
import com.app.slh.data.ArtistDBAdapter;
import com.app.slh.data.GenreDBAdapter;
import com.app.slh.data.SetlistDBAdapter;
import com.app.slh.data.SetlistHelperDatabase;
import com.app.slh.data.SetlistSongDBAdapter;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.data.TagDBAdapter;
import com.app.slh.model.SetlistItem;
import com.app.slh.model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    /**
     * Cast to MyApplication because the purchase test calls updatePurchaseInfo and the feature
     * getters; a different application class in the manifest would make every test fail here.
     */
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();

    /**
     * Inserts a song and returns its new id, looking the artist and genre up by name and creating
     * them only when missing. Songs that share a name therefore share one artist or genre row. The
     * remaining Song fields are fixed values; type 1 is what the catalog test inserts for the
     * entry the catalog never lists.
     */
    private long song(String name, String artist, String genre, long tempo, long type) {
        return SongDBAdapter.insertSong(cr, new Song(-1L, name, type, ArtistDBAdapter.getArtistIdNewOrExisting(cr, artist),
                GenreDBAdapter.getGenreIdNewOrExisting(cr, genre), tempo, 4, "", 0, "", "me", 0, "C", -1, new Date()));
    }

    // The catalog's query as SongCatalogFragment and SongCatalogSelectFragment build it; the excluded ids ride in selectionArgs.
    private List<String> catalog(String search, String sort, String filter, String tags, int deactivated, String excluded) {
        // Every filter goes into the /EX URI as a query parameter, formatted raw and not
        // URL-encoded, so a filter clause with spaces and quotes reaches the provider as typed;
        // deactivated is 0 or 1.
        Uri uri = Uri.parse(SongProvider.CONTENT_URI + "/EX" + String.format("?search=%s&sort=%s&filter=%s&tags=%s&showdeactivated=%s",
                search, sort, filter, tags, deactivated));
        List<String> names = new ArrayList<>();
        // The excluded ids travel as one selectionArgs element holding a comma-separated list such
        // as "3, 5", or as null when nothing is excluded; try-with-resources closes the cursor
        // even if an assertion in the caller never runs.
        try (Cursor c = cr.query(uri, null, null, excluded == null ? null : new String[]{excluded}, null)) {
            while (c.moveToNext()) {
                // A song with no artist row yields a null artist_name, which String concatenation
                // prints as "null", as the upgrade test expects.
                names.add(c.getString(c.getColumnIndexOrThrow("name")) + "/" + c.getString(c.getColumnIndexOrThrow("artist_name")));
            }
        }
        return names;
    }

    @Test
    public void songWithArtistAndGenreIsInsertedReadUpdatedAndRemoved() {
        long id = song("Blue Hour", "Nina Vale", "Swing", 96, 0);
        // The helper has already created "Nina Vale", so both calls must find that row and return
        // the same id instead of inserting another.
        assertEquals(ArtistDBAdapter.getArtistIdNewOrExisting(cr, "Nina Vale"), ArtistDBAdapter.getArtistIdNewOrExisting(cr, "Nina Vale"));
        Song s = SongDBAdapter.getSongFromID(cr, id);
        assertEquals("Blue Hour", s.getName());
        assertEquals(96L, (long) s.getTempo());
        assertEquals("Nina Vale", ArtistDBAdapter.getArtistByID(cr, s.getArtistID()).getName());
        assertEquals("Swing", GenreDBAdapter.getGenreByID(cr, s.getGenreID()).getName());
        // The search parameter alone, with no sort or filter parameters, must still produce the
        // joined genre_name column.
        Cursor row = cr.query(Uri.parse(SongProvider.CONTENT_URI + "/EX?search=Blue"), null, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals("Swing", row.getString(row.getColumnIndexOrThrow("genre_name")));
        row.close();

        s.setName("Blue Hour (live)");
        s.setTempo(120L);
        s.setArtistID(ArtistDBAdapter.getArtistIdNewOrExisting(cr, "Ray Stone"));
        // Exactly one row must change. The catalog then shows "Ray Stone", which proves its join
        // follows the song's current artist id.
        assertEquals(1, SongDBAdapter.updateSong(cr, id, s, true, true));
        assertEquals(Collections.singletonList("Blue Hour (live)/Ray Stone"), catalog("", "", "", "", 0, null));
        assertEquals(120L, (long) SongDBAdapter.getSongFromID(cr, id).getTempo());

        // in no setlist and not in the cloud: the row goes
        assertTrue(SongDBAdapter.removeSong(cr, id));
        assertNull(SongDBAdapter.getSongFromID(cr, id));
        // in a setlist: only marked deleted, and the catalog hides it
        long kept = song("Kept", "Nina Vale", "Swing", 90, 0);
        // The returned id is used only as the setlist the song is added to, so the song counts as
        // being in a setlist when it is removed.
        long setlist = SetlistDBAdapter.insertSetlist(cr, new SetlistItem(-1L, "Friday"), true);
        SetlistSongDBAdapter.insertSetlistSongAtEndOfSetlist(cr, setlist, kept);
        assertTrue(SongDBAdapter.removeSong(cr, kept));
        // The row survives with deleted set to 1, while the catalog on the next line no longer
        // lists it.
        assertEquals(1L, (long) SongDBAdapter.getSongFromID(cr, kept).getDeleted());
        assertEquals(Collections.emptyList(), catalog("", "", "", "", 0, null));
    }

    @Test
    public void catalogQuerySearchesSortsFiltersByTagsAndExcludes() {
        long alpha = song("Alpha", "Zed", "Rock", 120, 0);
        long bravo = song("Bravo", "Amy", "Folk", 90, 0);
        long charlie = song("Charlie", "Bob", "Rock", 100, 0);
        // A type-1 song with empty artist and genre; the catalog never lists it, even when
        // deactivated songs are shown.
        song("Pause", "", "", 0, 1);
        // Setting deprecated on Charlie makes it deactivated: it then appears only when
        // showdeactivated is 1.
        Song off = SongDBAdapter.getSongFromID(cr, charlie);
        off.setDeprecated(1);
        SongDBAdapter.updateSong(cr, charlie, off, false, true);
        long live = TagDBAdapter.insertTag(cr, "Live", -1);
        long slow = TagDBAdapter.insertTag(cr, "Slow", -1);
        // addSongTags takes tag ids as one comma-separated string, so Alpha carries both tags,
        // Bravo only Live and Charlie only Slow.
        TagDBAdapter.addSongTags(cr, alpha, live + ", " + slow);
        TagDBAdapter.addSongTags(cr, bravo, String.valueOf(live));
        TagDBAdapter.addSongTags(cr, charlie, String.valueOf(slow));

        // breaks never, deactivated songs only when asked
        assertEquals(Arrays.asList("Alpha/Zed", "Bravo/Amy"), catalog("", "", "", "", 0, null));
        assertEquals(Arrays.asList("Alpha/Zed", "Bravo/Amy", "Charlie/Bob"), catalog("", "", "", "", 1, null));
        // search matches the name or the artist
        assertEquals(Collections.singletonList("Bravo/Amy"), catalog("amy", "", "", "", 0, null));
        // "lph" sits inside "Alpha", so the search matches substrings, not just prefixes.
        assertEquals(Collections.singletonList("Alpha/Zed"), catalog("lph", "", "", "", 0, null));
        // The sort value is a column expression: Amy before Zed puts Bravo first.
        assertEquals(Arrays.asList("Bravo/Amy", "Alpha/Zed"), catalog("", "ARTIST.name", "", "", 0, null));
        // Sorting by tempo with deactivated songs shown orders them 90, 100, 120: Bravo, Charlie,
        // Alpha.
        assertEquals(Arrays.asList("Bravo/Amy", "Charlie/Bob", "Alpha/Zed"), catalog("", "songs.tempo", "", "", 1, null));
        // FilterDialogFragment's clauses, '~' standing for '%'
        assertEquals(Collections.singletonList("Alpha/Zed"), catalog("", "", "ARTIST.name like '~ze~'", "", 0, null));
        // Only Folk remains among listed songs; the type-1 entry stays out even though its genre
        // is not Rock.
        assertEquals(Collections.singletonList("Bravo/Amy"), catalog("", "", "Genre.name != 'Rock'", "", 1, null));
        // tags: any of the listed ones, each song once
        assertEquals(Arrays.asList("Alpha/Zed", "Charlie/Bob"), catalog("", "", "", String.valueOf(slow), 1, null));
        // Alpha carries both tags yet appears once, so the tag join must not duplicate rows.
        assertEquals(Arrays.asList("Alpha/Zed", "Bravo/Amy", "Charlie/Bob"), catalog("", "", "", live + ", " + slow, 1, null));
        // A tag list of "-1" returns the same songs as no tag filter at all.
        assertEquals(Arrays.asList("Alpha/Zed", "Bravo/Amy"), catalog("", "", "", "-1", 0, null));
        // the selector leaves out the songs already chosen
        assertEquals(Collections.singletonList("Bravo/Amy"), catalog("", "", "", "", 0, alpha + ", " + charlie));
        // The tag filter, the deactivated flag and the exclusion combine: Slow gives Alpha and
        // Charlie, and excluding Alpha leaves Charlie.
        assertEquals(Collections.singletonList("Charlie/Bob"), catalog("", "", "", String.valueOf(slow), 1, String.valueOf(alpha)));
    }

    @Test
    public void setlistDeletesTakeOnlyTheNamedSetlistsEntries() {
        long song = song("Tune", "Amy", "Folk", 90, 0);
        long friday = SetlistDBAdapter.insertSetlist(cr, new SetlistItem(-1L, "Friday"));
        long saturday = SetlistDBAdapter.insertSetlist(cr, new SetlistItem(-1L, "Saturday"));
        long sunday = SetlistDBAdapter.insertSetlist(cr, new SetlistItem(-1L, "Sunday"));
        // The same song is added five times: twice to Friday, once to Saturday and twice to
        // Sunday. Each count below therefore identifies which setlist's entries were touched.
        for (long setlist : new long[]{friday, friday, saturday, sunday, sunday}) {
            SetlistSongDBAdapter.insertSetlistSongAtEndOfSetlist(cr, setlist, song);
        }

        // the setlist songs' URI of one setlist, no selection: that setlist's entries only
        assertEquals(2, cr.delete(Uri.parse(SetlistSongProvider.CONTENT_URI + "/SETLIST/" + sunday), null, null));
        // The count helper takes a Context rather than the resolver.
        assertEquals(0L, SetlistSongDBAdapter.getSetlistSongCount(app, sunday));
        assertEquals(2L, SetlistSongDBAdapter.getSetlistSongCount(app, friday));
        // the setlists' URI with a selection: the chosen setlist with its entries, no entry of another
        assertEquals(1, cr.delete(Uri.parse(SetlistProvider.CONTENT_URI + "/"), "_id=?", new String[]{String.valueOf(saturday)}));
        assertNull(SetlistDBAdapter.getSetlistFromId(cr, saturday));
        assertEquals(0L, SetlistSongDBAdapter.getSetlistSongCount(app, saturday));
        assertEquals(2L, SetlistSongDBAdapter.getSetlistSongCount(app, friday));
    }

    @Test
    public void failedImportIsShownAndKeepsTheDatabase() {
        long id = song("Kept", "Amy", "Folk", 90, 0);
        // A path under the cache directory that was never created, so the import fails on opening
        // the file.
        SetlistHelperDatabase.importDatabase(app, new File(app.getCacheDir(), "missing-setList.db").getPath());
        // The failure must reach the user as a toast whose text names the exception class, and the
        // current database must stay in use.
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).contains("FileNotFoundException"));
        assertEquals("Kept", SongDBAdapter.getSongFromID(cr, id).getName());
    }

    /**
     * Builds a billing-library Purchase from JSON that varies only in purchaseState, with an empty
     * signature; the constructor declares a checked JSON exception, hence the throws clause.
     */
    private static Purchase purchase(int state) throws Exception {
        return new Purchase("{\"orderId\":\"GPA.1\",\"purchaseTime\":5,\"purchaseState\":" + state
                + ",\"purchaseToken\":\"t\"}", "");
    }

    @Test
    public void purchaseStateIsReadBack() throws Exception {
        // A fresh database holds no purchase.
        assertEquals(PurchasedProduct.NONE, PurchaseProvider.getPurchasedItem(cr));
        // a pending purchase stores nothing
        assertEquals(PurchasedProduct.NONE, PurchaseActivity.updateAppPurchaseState(cr, "setlist", purchase(4)));
        // updatePurchaseInfo rereads the stored state, so NONE here confirms that nothing was
        // written for state 4.
        assertEquals(PurchasedProduct.NONE, app.updatePurchaseInfo());
        assertEquals(false, app.getIsSetlistFeaturesEnabled());

        // "setlist" alone gives BASIC. Adding "lyricandsetlist" must raise the combined result to
        // FULL, and the application then enables both feature sets.
        PurchaseActivity.updateAppPurchaseState(cr, "setlist", purchase(0));
        assertEquals(PurchasedProduct.BASIC, PurchaseProvider.getPurchasedItem(cr));
        PurchaseActivity.updateAppPurchaseState(cr, "lyricandsetlist", purchase(0));
        assertEquals(PurchasedProduct.FULL, PurchaseProvider.getPurchasedItem(cr));
        assertEquals(PurchasedProduct.FULL, app.updatePurchaseInfo());
        assertTrue(app.getIsSetlistFeaturesEnabled() && app.getIsLyricsFeaturesEnabled());
    }

    @Test
    public void versionNineDatabaseIsUpgradedToWhatTheQueriesRead() {
        // Writes the database file at the path the helper uses before anything in this test
        // queries it. The catalog query below is what opens the file and upgrades it.
        File file = app.getDatabasePath(SetlistHelperDatabase.DATABASE_NAME);
        // The databases directory may not exist yet, and openOrCreateDatabase needs it.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Version 9 tables with one song and one tag; the song has no artist or genre, so its
        // artist_name reads as null after the join.
        for (String sql : new String[]{
                "create table setlist (_id integer primary key autoincrement, cloud_id long, name text not null, creation_date long, last_edit long, make_public long, created_by_user text not null, gig_location text not null, exclude_from_sync long, deprecated long, deleted long, gig_date long)",
                "create table songs (_id integer primary key autoincrement, cloud_id long, name text not null, creation_date long, song_type long, artist_id long, genre_id long, tempo long, time_signature_top long, time_signature_bottom long, song_length long, transpose long, notes text, other text, audio_location text, document_location text, youtube_url text, private_notes long, lyrics text, created_by_username text, song_key text, blob text, last_edit long, depricated long, deleted long, webview_scale long, exclude_from_sync long, auto_scroll_speed long)",
                "create table setlistsong (_id integer primary key autoincrement, songid long not null, setlistid long not null, displaysequencenumber long not null, sequencenumber long not null)",
                "create table ARTIST (_id integer primary key autoincrement, cloud_id long, last_edit long, exclude_from_sync long, name text not null)",
                "create table Genre (_id integer primary key autoincrement, cloud_id long, last_edit long, name text not null)",
                "create table purchased (_id TEXT PRIMARY KEY, state INTEGER, productId TEXT, purchaseTime TEXT)",
                "create table Tag (_id integer primary key autoincrement, cloud_id long, last_edit long, exclude_from_sync long, description text, name text not null)",
                "create table TagSongs (_id integer primary key autoincrement, tag_id long, song_id long)",
                "insert into songs (name, song_type, depricated, deleted) values ('Old Song', 0, 0, 0)",
                "insert into Tag (name) values ('Old Tag')"}) {
            old.execSQL(sql);
        }
        // Setting the user version to 9 makes the helper treat the file as older and run its
        // upgrade on first open instead of creating fresh tables.
        old.setVersion(9);
        old.close();

        // The catalog's query must succeed on the upgraded tables and still find the old row.
        assertEquals(Collections.singletonList("Old Song/null"), catalog("", "", "", "", 0, null));
        assertEquals(1, TagDBAdapter.getTagCount(cr));
        // Inserting through the adapters must work on the upgraded schema, not only reading old
        // rows.
        long id = song("New Song", "Amy", "Folk", 90, 0);
        assertEquals("New Song", SongDBAdapter.getSongFromID(cr, id).getName());
    }
}
