/*
 * Drives the catalog's song export and import under Robolectric. A menu item opens a source
 * prompt. The chosen folder comes back either through the app's file chooser or the system tree
 * picker, and the DocumentImportActivity that MainActivity then starts queues an intent for
 * ImportExportService, which run starts by hand. The tests then check the screen's log, the latest
 * toast, the files in the folder, and the songs and tags read back through the content resolver. A
 * route helper needs the MainActivity from start. run needs a route helper to have queued the
 * service intent first.
 */
package com.app.slh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.app.slh.Fragments.SongCatalogFragment;
import com.app.slh.data.ArtistDBAdapter;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.data.TagSongsDBAdapter;
import com.app.slh.data.TagDBAdapter;
import com.app.slh.fileExplorer.FileChooserActivity;
import com.app.slh.model.Song;
import com.app.slh.model.Tag;
import com.app.slh.services.DropboxUpdateService;
import com.app.slh.services.ImportExportService;
import com.app.slh.utility.SystemUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * app and cr come from the Robolectric application of the running test; every database call below
 * goes through cr.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {
    /**
     * TemporaryFolder gives each test a new root and removes it afterwards, so folder names like
     * "out" or "media" never meet leftovers.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();

    /**
     * Builds and sets up MainActivity, then hands StartTest.settle a condition that holds once the
     * catalog list shows at least rows titles. Callers pass 4 for the sample rows alone, 5 with
     * one added song, and 0 where the count does not matter.
     */
    private MainActivity start(int rows) throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartTest.settle(() -> StartTest.rows(main.findViewById(android.R.id.list), R.id.text1).size() >= rows);
        return main;
    }

    // Catalog menu item, "Device folder" in the source prompt, Save in the chooser opened at folder: the screen the catalog starts.
    private DocumentImportActivity throughChooser(MainActivity main, int menuId, File folder) {
        // last_used_path is written before the menu is used, so the chooser opens right at folder
        // and a Save with nothing picked returns that folder.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("last_used_path", folder.getPath()).commit();
        // performIdentifierAction runs the menu item by id as a tap would; the catalog answers
        // with the source prompt, read back as the latest alert dialog.
        shadowOf(main).getOptionsMenu().performIdentifierAction(menuId, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // Idling the main looper lets the dialog's click handler run and start the chooser before
        // the started intent is read back.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult chooserIntent = shadowOf(main).getNextStartedActivityForResult();
        // The chooser is built from the exact intent MainActivity started, so it sees the same
        // extras the app sent.
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, chooserIntent.intent).setup().get();
        chooser.findViewById(R.id.btnsave).performClick();
        // receiveResult delivers the chooser's code and data to MainActivity as onActivityResult
        // would, under the request the chooser was started with.
        shadowOf(main).receiveResult(chooserIntent.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // A second idle lets MainActivity handle that result and start the import screen.
        shadowOf(Looper.getMainLooper()).idle();
        // Building the screen from the intent MainActivity started gives it the action and path
        // extras the app chose.
        return Robolectric.buildActivity(DocumentImportActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    // Catalog menu item, "System file picker" in the source prompt, the picker answering with the folder's tree Uri.
    private DocumentImportActivity throughPicker(MainActivity main, int menuId, Uri tree) {
        shadowOf(main).getOptionsMenu().performIdentifierAction(menuId, 0);
        // Item 1 of the same prompt is the system picker entry, where the chooser route uses item
        // 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        // Fails early if the prompt launched something other than the tree picker, before a result
        // is sent back for it.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // Answers as the picker does: RESULT_OK with the tree Uri as the intent's data.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        shadowOf(Looper.getMainLooper()).idle();
        return Robolectric.buildActivity(DocumentImportActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    // Runs the service as the system would for the intent the screen sent; returns the screen's log once the handler toasted.
    private String run(DocumentImportActivity screen) throws InterruptedException {
        // Robolectric only records started services; the screen's intent is taken from that
        // record, and the component check makes sure it is the import/export service.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ImportExportService.class.getName(), intent.getComponent().getClassName());
        // The toast count is noted before the service starts, so the wait below can tell the
        // handler's toast from any earlier one.
        int toasts = ShadowToast.shownToastCount();
        // create then startCommand with flags 0 and start id 1 stand in for the system's own start
        // of the service.
        Robolectric.buildService(ImportExportService.class, intent).create().startCommand(0, 1);
        StartTest.settle(() -> ShadowToast.shownToastCount() > toasts);
        // The text is read from the screen, not the service, so this is the log the service
        // reported back to the open screen.
        return ((TextView) screen.findViewById(R.id.text_import_info)).getText().toString();
    }

    /**
     * Tag names of the song in the order getSongTags returns them; callers compare whole lists, so
     * that order is part of what they check.
     */
    private List<String> tags(Song song) {
        List<String> names = new ArrayList<>();
        for (Tag tag : TagSongsDBAdapter.getSongTags(cr, song.getID())) {
            names.add(tag.getName());
        }
        return names;
    }

    @Test
    public void exportedSongsComeBackByImportWithTheirDocumentAudioAndTags() throws Exception {
        File media = tmp.newFolder("media"), out = tmp.newFolder("out");
        File pdf = new File(media, "Road Chart.pdf"), mp3 = new File(media, "road.mp3");
        Files.write(pdf.toPath(), "%PDF-1.4".getBytes());
        Files.write(mp3.toPath(), new byte[]{1, 2, 3});
        // The lyrics open with a {tags: Live} directive; Live appears nowhere else, so the Live
        // tag seen after import comes from the exported file.
        Song road = new Song(-1L, "Road Song", 0, ArtistDBAdapter.getArtistIdNewOrExisting(cr, "Nina Vale"), -1, 96, 4, "", 0,
                "{tags: Live}\n[G]On the road", "me", 0, "G", -1, new Date());
        road.setDocumentLocation(pdf.getPath());
        road.setaudioLocation(mp3.getPath());
        // The returned id is kept so the song can be removed before the re-import.
        long roadId = SongDBAdapter.insertSong(cr, road);

        // the samples are excluded from sync and "End of set 1" is a break: only Road Song is written
        DocumentImportActivity export = throughChooser(start(5), R.id.menu_export, out);
        // The title tells the export screen apart from the import screen, which is built through
        // the same helper.
        assertEquals(app.getString(R.string.export_songs_title), export.getTitle().toString());
        // The log is the started text, then one entry per written file (chord file, document,
        // audio), each followed by a blank line, and last the notification text.
        assertEquals(app.getString(R.string.doc_export_started) + app.getString(R.string.export_chord_pro, "Road Song") + "\n\n"
                + app.getString(R.string.export_document_file, "Road Chart.pdf") + "\n\n" + app.getString(R.string.export_audio_file, "road.mp3")
                + "\n\n" + app.getString(R.string.export_notification_desc) + "\n\n", run(export));
        assertEquals(app.getString(R.string.export_notification_desc), ShadowToast.getTextOfLatestToast());
        // File.list gives no fixed order, so the names are sorted before comparing; the chord file
        // is named after the title with its space dropped, "Road Song" giving "RoadSong.pro".
        List<String> files = Arrays.asList(out.list());
        files.sort(null);
        assertEquals(Arrays.asList("Road Chart.pdf", "RoadSong.pro", "road.mp3"), files);
        // The .pro holds title and artist directives, the lyrics, then tempo, key, document, audio
        // and scroll speed, each set off by a blank line; document and audio name the original
        // paths in media, not the copies in out.
        assertEquals(String.format("{t:Road Song}\n{st:Nina Vale}\n{tags: Live}\n[G]On the road\n\n{tempo:96}\n\n{key:G}\n\n"
                        + "{document:%s}\n\n{audio:%s}\n\n{scrollspeed:6}\n", pdf.getPath(), mp3.getPath()),
                new String(Files.readAllBytes(new File(out, "RoadSong.pro").toPath()), StandardCharsets.UTF_8));
        // The document is copied byte for byte.
        assertEquals("%PDF-1.4", new String(Files.readAllBytes(new File(out, "Road Chart.pdf").toPath())));

        // back in: Road Song anew, Amazing Grace updated by title, a loose document as a new song; the tag filter's tag applied
        SongDBAdapter.removeSong(cr, roadId);
        // A bare chord file with only a title and a key; the key D it carries is checked on the
        // stored song below.
        Files.write(new File(out, "grace.txt").toPath(), "{title: Amazing Grace}\n{key: D}\nAmazing grace".getBytes());
        // A picture with no chord file naming it; it becomes a song titled after its file name
        // without the extension.
        Files.write(new File(out, "Set Notes.png").toPath(), new byte[]{9});
        long gig = TagDBAdapter.insertTag(cr, "Gig", -1);
        // The filter preference holds Gig's row id as text; the import adds that tag to each song
        // it writes, so Road Song ends with Gig and Live and Amazing Grace with Gig alone.
        SongCatalogFragment.setTagFilterPreferenceValue(app, String.valueOf(gig));
        // A new MainActivity picks up the changed filter; 0 skips waiting for rows.
        MainActivity main = start(0);
        DocumentImportActivity imp = throughChooser(main, R.id.menu_import, out);
        assertEquals(app.getString(R.string.importsongs), imp.getTitle().toString());
        // Only containment is checked, since the log also lists the other files of the folder.
        assertTrue(run(imp).contains(app.getString(R.string.song_import_chordpro, "Road Song", "RoadSong.pro")));
        assertEquals(app.getString(R.string.import_notification_desc), ShadowToast.getTextOfLatestToast());

        Song back = SongDBAdapter.getSongFromName(cr, "Road Song");
        assertEquals("Nina Vale", ArtistDBAdapter.getArtistByID(cr, back.getArtistID()).getName());
        assertEquals("G", back.getSongKey());
        assertEquals(96L, (long) back.getTempo());
        // Although the .pro names the paths in media, the song now points at the files of the same
        // name in out, the folder it was imported from.
        assertEquals(new File(out, "Road Chart.pdf").getPath(), back.getDocumentLocation());
        assertEquals(new File(out, "road.mp3").getPath(), back.getAudioLocation());
        assertEquals(Arrays.asList("Gig", "Live"), tags(back));
        Song grace = SongDBAdapter.getSongFromName(cr, "Amazing Grace");
        assertEquals("D", grace.getSongKey());
        assertEquals(Arrays.asList("Gig"), tags(grace));
        assertEquals(new File(out, "Set Notes.png").getPath(), SongDBAdapter.getSongFromName(cr, "Set Notes").getDocumentLocation());
        // With the Gig filter still set, the catalog lists just the three imported songs, so the
        // wait is for 3 rows.
        assertEquals(Arrays.asList("Amazing Grace", "Road Song", "Set Notes"), StartTest.rows(start(3).findViewById(android.R.id.list), R.id.text1));
    }

    @Test
    public void chooserGoesIntoAndUpFoldersAndReturnsTheChosenPath() throws Exception {
        // The root holds the folders Songs and archive and the file notes.txt; only Songs holds a
        // file.
        File songs = tmp.newFolder("Songs"), chart = new File(songs, "chart.pdf");
        tmp.newFolder("archive");
        tmp.newFile("notes.txt");
        Files.write(chart.toPath(), new byte[]{1});
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("last_used_path", tmp.getRoot().getPath()).commit();
        // isDirectory true puts the chooser in folder mode.
        Intent folders = new Intent(app, FileChooserActivity.class).putExtra("isDirectory", true);
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, folders).setup().get();
        ListView list = chooser.findViewById(android.R.id.list);
        // Folder mode lists ".." first and then folders only, so notes.txt is left out; archive
        // comes before Songs, which plain String ordering would reverse, since uppercase letters
        // sort first.
        assertEquals(Arrays.asList("..", "archive", "Songs"), StartTest.rows(list, R.id.TextView01));
        // Position 2 is Songs; its only entry is a file, so folder mode shows just "..".
        list.performItemClick(null, 2, 2);
        assertEquals(Arrays.asList(".."), StartTest.rows(list, R.id.TextView01));
        assertEquals("Location: " + songs.getPath(), ((TextView) chooser.findViewById(R.id.path)).getText().toString());
        // ".." goes back up to the root, and position 2 enters Songs again, so the label and list
        // are back where they were.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 2, 2);
        chooser.findViewById(R.id.btnsave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // A chosen folder comes back with a closing "/".
        assertEquals(songs.getPath() + "/", shadowOf(chooser).getResultIntent().getStringExtra("filepath"));

        // files too, opened where the last choice was made
        chooser = Robolectric.buildActivity(FileChooserActivity.class, new Intent(app, FileChooserActivity.class)).setup().get();
        list = chooser.findViewById(android.R.id.list);
        assertEquals(Arrays.asList("..", "chart.pdf"), StartTest.rows(list, R.id.TextView01));
        // Save stays disabled until a file is picked in file mode.
        assertTrue(!chooser.findViewById(R.id.btnsave).isEnabled());
        list.performItemClick(null, 1, 1);
        chooser.findViewById(R.id.btnsave).performClick();
        // A picked file comes back as its plain path, with no closing separator.
        assertEquals(chart.getPath(), shadowOf(chooser).getResultIntent().getStringExtra("filepath"));
    }

    @Test
    public void emptyFolderImportsNothingAndTheOpenSyncScreenIgnoresItsLog() throws Exception {
        // 4 is the number of sample rows in the catalog on a first start.
        MainActivity main = start(4);
        int songs = SongDBAdapter.getAllSongs(cr).getCount();
        DocumentImportActivity imp = throughChooser(main, R.id.menu_import, tmp.newFolder("empty"));
        ListView drawer = main.findViewById(R.id.list_slidermenu);
        // getView supplies a row for drawer position 5, the item that opens the Sync screen, as
        // the clicked view; the idle lets the fragment switch run before the title check.
        drawer.performItemClick(drawer.getAdapter().getView(5, null, drawer), 5, 5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sync", main.getSupportActionBar().getTitle().toString());
        // The sync screen's text is noted so it can be compared after the import has logged.
        String sync = ((TextView) main.findViewById(R.id.text_sync_info)).getText().toString();

        // With nothing to read, the log holds only the started text and the notification text.
        assertEquals(app.getString(R.string.doc_import_started) + app.getString(R.string.import_notification_desc) + "\n\n", run(imp));
        assertEquals(app.getString(R.string.import_notification_desc), ShadowToast.getTextOfLatestToast());
        assertEquals(songs, SongDBAdapter.getAllSongs(cr).getCount());
        // The import's log goes to the import screen only; the open sync screen keeps its text.
        assertEquals(sync, ((TextView) main.findViewById(R.id.text_sync_info)).getText().toString());
    }

    @Test
    public void withoutExtrasTheScreenUpdatesDropboxAndALinkLostBeforeAnImportFailsIt() throws Exception {
        // A stored token with the largest expiry gives the app a Dropbox link that does not run
        // out during the test.
        app.getSharedPreferences("com.app.slh.dropboxintegration", Context.MODE_PRIVATE).edit()
                .putString("access-token", "token").putLong("expire-at", Long.MAX_VALUE).commit();
        // Built with no extras, the screen takes the update route: its title and the service it
        // starts both show it.
        DocumentImportActivity update = Robolectric.buildActivity(DocumentImportActivity.class).setup().get();
        assertEquals(app.getString(R.string.update_dropbox_files), update.getTitle().toString());
        assertEquals(DropboxUpdateService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // These extras are set by hand: actiontype 113, a path with the [DROPBOX] prefix and an
        // empty tag list.
        Intent intent = new Intent(app, DocumentImportActivity.class).putExtra("actiontype", 113).putExtra("filepath", "[DROPBOX]/songs").putExtra("tags", "");
        DocumentImportActivity imp = Robolectric.buildActivity(DocumentImportActivity.class, intent).setup().get();
        // The token is cleared after the screen has started but before the service runs, so the
        // service finds no link and the outcome is the bad_import toast.
        MyApplication.clearAccessToken(app);
        // Only the toast is checked; the returned log is not used here.
        run(imp);
        assertEquals(app.getString(R.string.bad_import), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void songsGoOutAndComeBackThroughTheSystemFolderPicker() throws Exception {
        File out = tmp.newFolder("tree"), pdf = tmp.newFile("Road Chart.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4".getBytes());
        Song road = new Song(-1L, "Road Song", 0, ArtistDBAdapter.getArtistIdNewOrExisting(cr, "Nina Vale"), -1, 96, 4, "", 0,
                "[G]On the road", "me", 0, "G", -1, new Date());
        road.setDocumentLocation(pdf.getPath());
        long roadId = SongDBAdapter.insertSong(cr, road);
        // TreeFolderProvider.tree gives a tree Uri for out, which the helper hands to the app as
        // the picker's answer.
        Uri tree = TreeFolderProvider.tree(out);

        run(throughPicker(start(5), R.id.menu_export, tree));
        assertEquals(app.getString(R.string.export_notification_desc), ShadowToast.getTextOfLatestToast());
        List<String> files = Arrays.asList(out.list());
        files.sort(null);
        // There is no audio this time, so only the chord file and the document are written.
        assertEquals(Arrays.asList("Road Chart.pdf", "RoadSong.pro"), files);
        // Only the title and artist lines are checked; the rest of the file matches the chooser
        // route.
        assertTrue(new String(Files.readAllBytes(new File(out, "RoadSong.pro").toPath())).startsWith("{t:Road Song}\n{st:Nina Vale}\n"));
        assertEquals("%PDF-1.4", new String(Files.readAllBytes(new File(out, "Road Chart.pdf").toPath())));

        // back in, with a loose document as a new song; the tag filter's tag applied to it
        SongDBAdapter.removeSong(cr, roadId);
        Files.write(new File(out, "Set Notes.png").toPath(), new byte[]{9});
        long gig = TagDBAdapter.insertTag(cr, "Gig", -1);
        SongCatalogFragment.setTagFilterPreferenceValue(app, String.valueOf(gig));
        // The same tree Uri serves as the import source.
        assertTrue(run(throughPicker(start(0), R.id.menu_import, tree)).contains(app.getString(R.string.song_import_chordpro, "Road Song", "RoadSong.pro")));
        assertEquals(app.getString(R.string.import_notification_desc), ShadowToast.getTextOfLatestToast());
        Song back = SongDBAdapter.getSongFromName(cr, "Road Song");
        assertEquals("Nina Vale", ArtistDBAdapter.getArtistByID(cr, back.getArtistID()).getName());
        assertEquals(96L, (long) back.getTempo());
        // The stored document location is resolved through getReplacementFilePath over all storage
        // locations into a real file, whose bytes must equal the exported PDF.
        File copy = new File(SongDBAdapter.getReplacementFilePath(back.getDocumentLocation(), SystemUtil.getAllStorageLocations(app)));
        assertEquals("%PDF-1.4", new String(Files.readAllBytes(copy.toPath())));
        // findDocument finds the song for the loose picture by file name; that song carries only
        // the filter's tag.
        assertEquals(Arrays.asList("Gig"), tags(SongDBAdapter.getSongFromID(cr, SongDBAdapter.findDocument(cr, "Set Notes.png"))));
    }
}
