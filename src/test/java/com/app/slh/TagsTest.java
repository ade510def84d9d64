/*
 * Robolectric tests of the tag screens. Most tests build MainActivity, switch to the tag list
 * through the drawer, and wait with idle(Activity) until the progress views are hidden. They then
 * work the list rows, the per-row option dialogs, the tag name dialog and the tag's song screen.
 * Tags and song-tag links are seeded and checked through TagDBAdapter and TagSongsDBAdapter, or by
 * querying TagSongsProvider directly. main and ctl hold the activity that openTags built, and the
 * helpers read from them. The last test checks the adapter rules for links without any screen.
 */
package com.app.slh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.DialogFragment;

import com.app.slh.Fragments.TagListFragment;
import com.app.slh.contentprovider.PurchaseProvider;
import com.app.slh.contentprovider.SongProvider;
import com.app.slh.contentprovider.TagSongsProvider;
import com.app.slh.data.TagDBAdapter;
import com.app.slh.data.TagSongsDBAdapter;
import com.app.slh.model.Tag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TagsTest {

    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
    private MainActivity main;
    private ActivityController<MainActivity> ctl;

    // Loaders run on background threads: idle until the screen's progress view is hidden again.
    private static void idle(Activity screen) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // A missing progress view counts as not loading, so screens that have only one of the two
        // views still settle.
        StartTest.settle(() -> !loading(screen.findViewById(R.id.progress_area)) && !loading(screen.findViewById(R.id.progressbar_loading)));
    }

    private static boolean loading(View progress) {
        return progress != null && progress.getVisibility() == View.VISIBLE;
    }

    private TagListFragment openTags(boolean paid) throws Exception {
        if (paid) {
            // The purchase is recorded before the activity is built, so the tag screen reads the
            // paid state when it first loads; tests passing false leave the purchase table
            // untouched.
            PurchaseProvider.updatePurchasedState(cr, Consts.PurchaseState.PURCHASED, "full_subscription");
        }
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        main = ctl.get();
        idle(main);
        ListView drawer = main.findViewById(R.id.list_slidermenu);
        // Clicks the drawer's fourth laid-out child, with position and id both 3, to reach the tag
        // list; the fragment in frame_container is then returned as a TagListFragment.
        drawer.performItemClick(drawer.getChildAt(3), 3, 3);
        idle(main);
        return (TagListFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        // Reads the laid-out children rather than the adapter, so only rows actually on screen
        // count, and a hidden list gives an empty result. Every child is cast as a row with text1.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.text1)).getText().toString());
        }
        return names;
    }

    private static String footer(TagListFragment f) {
        return ((TextView) f.getView().findViewById(R.id.line1)).getText().toString();
    }

    /**
     * Searches the view tree depth-first and returns the menu of the first ActionMenuView found,
     * or null if there is none.
     */
    static Menu actionBarMenu(View v) { // the action bar's menu, as LyricSearchTest reads it too
        if (v instanceof ActionMenuView) return ((ActionMenuView) v).getMenu();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Menu m = actionBarMenu(((ViewGroup) v).getChildAt(i));
            if (m != null) return m;
        }
        return null;
    }

    // Taps the row's options icon and returns the Edit/Remove dialog.
    private AlertDialog options(ListView list, int position) throws Exception {
        // The option dialog opens only from the icon inside the row, not from a click on the row
        // itself.
        list.getChildAt(position).findViewById(R.id.icon_open).performClick();
        idle(main);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The dialog lives in the child fragment manager of the current screen fragment under
     * "tag_dialog", so this returns null once the dialog has been dismissed.
     */
    private DialogFragment tagDialog() {
        return (DialogFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container)
                .getChildFragmentManager().findFragmentByTag("tag_dialog");
    }

    private Tag tag(long id) {
        return TagDBAdapter.getTagByID(cr, id);
    }

    private int links(String selection, String... args) {
        // A null selection counts every link. try-with-resources closes the cursor even when an
        // assertion fails.
        try (Cursor c = cr.query(TagSongsProvider.CONTENT_URI, null, selection, args, null)) {
            return c.getCount();
        }
    }

    @Test
    public void browseListsLiveTagsByNameWithACount() throws Exception {
        TagDBAdapter.insertTag(cr, "Rock", -1L);
        TagDBAdapter.insertTag(cr, "Jazz", -1L);
        // "Old" has cloud id 5 and is then marked deleted, so the browse list shows only "Jazz"
        // and "Rock", in name order, and the footer counts 2.
        Tag old = tag(TagDBAdapter.insertTag(cr, "Old", 5L));
        old.setDeleted(1L);
        TagDBAdapter.updateTag(cr, old);
        TagListFragment f = openTags(true);
        assertEquals(List.of("Jazz", "Rock"), rows(f.getListView()));
        assertEquals("2 Tags", footer(f));
    }

    @Test
    public void createFromTheActionBarRefusesAnEmptyName() throws Exception {
        TagListFragment f = openTags(false);
        // With no tags, the list's empty view is shown.
        assertTrue(f.getView().findViewById(android.R.id.empty).isShown());
        Menu menu = actionBarMenu(main.getWindow().getDecorView());
        assertEquals("Create tag", menu.findItem(R.id.menu_addtag).getTitle().toString());
        menu.performIdentifierAction(R.id.menu_addtag, 0);
        idle(main);
        View save = tagDialog().getDialog().findViewById(R.id.save);
        // Save stays disabled while the name is empty, and a forced click must neither close the
        // dialog nor insert a tag.
        assertFalse(save.isEnabled());
        save.performClick();
        idle(main);
        assertTrue(tagDialog().getDialog().isShowing());
        assertEquals(0, TagDBAdapter.getTagCount(cr));

        ((EditText) tagDialog().getDialog().findViewById(R.id.tag_name)).setText("Blues");
        // The same save view is clicked again because the dialog never closed; after a name is
        // entered it saves and the dialog is gone.
        save.performClick();
        idle(main);
        assertNull(tagDialog());
        assertEquals(List.of("Blues"), rows(f.getListView()));
        Tag made = TagDBAdapter.getTagItemByName(cr, "Blues");
        // A tag made on this device has cloud id -1 and is not marked deleted.
        assertEquals(-1L, (long) made.getCloudID());
        assertEquals(0L, (long) made.getDeleted());
    }

    @Test
    public void aTagDialogOpenWhenTheScreenTurnsGoesWithItsList() throws Exception {
        openTags(false);
        actionBarMenu(main.getWindow().getDecorView()).performIdentifierAction(R.id.menu_addtag, 0);
        idle(main);
        // recreate() builds a new activity, so main is replaced before it is idled and checked.
        main = ctl.recreate().get();
        idle(main);
        // the app opens on the catalog again: no tag dialog is left whose save has no list to report to
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void editRenamesTheTag() throws Exception {
        long id = TagDBAdapter.insertTag(cr, "Rock", -1L);
        TagListFragment f = openTags(false);
        AlertDialog dialog = options(f.getListView(), 0);
        // the rows are bound again while the dialog is open
        TagDBAdapter.insertTag(cr, "Swing", -1L);
        // Waits until the list shows both rows, so the Edit click below acts on rows that were
        // bound again.
        StartTest.settle(() -> rows(f.getListView()).size() == 2);
        // Item 0 of the options dialog is Edit, which opens the tag dialog filled with the row's
        // name.
        shadowOf(dialog).clickOnItem(0);
        idle(main);
        EditText name = tagDialog().getDialog().findViewById(R.id.tag_name);
        assertEquals("Rock", name.getText().toString());
        name.setText("Rock and Roll");
        tagDialog().getDialog().findViewById(R.id.save).performClick();
        idle(main);
        // The renamed tag keeps its id, and the list stays sorted by name with "Rock and Roll"
        // before "Swing".
        assertEquals(List.of("Rock and Roll", "Swing"), rows(f.getListView()));
        assertEquals("Rock and Roll", tag(id).getName());
    }

    @Test
    public void removeDropsTheLinksAndDeletesOrMarksTheTag() throws Exception {
        // The A, B and C prefixes fix the sort order. The first removal hits row 0, "A local",
        // which has no cloud id and is deleted outright. "B cloud" then moves to row 0 and, having
        // cloud id 7, is only marked deleted, which hides it. That leaves "C kept" and a footer of
        // "1 Tag".
        long local = TagDBAdapter.insertTag(cr, "A local", -1L);
        long cloud = TagDBAdapter.insertTag(cr, "B cloud", 7L);
        TagDBAdapter.insertTag(cr, "C kept", -1L);
        // Song 1 is linked to both tags being removed, so no links at all may remain afterwards.
        TagDBAdapter.addSongTags(cr, 1L, local + "," + cloud);
        TagListFragment f = openTags(true);

        AlertDialog dialog = options(f.getListView(), 0);
        TextView remove = (TextView) dialog.getListView().getAdapter().getView(1, null, dialog.getListView());
        assertEquals("Remove", remove.getText().toString());
        // Item 1 of the options dialog is "Remove" and shows the delete icon on its left.
        assertEquals(R.drawable.ic_delete, shadowOf(remove.getCompoundDrawables()[0]).getCreatedFromResId());
        shadowOf(dialog).clickOnItem(1);
        idle(main);
        shadowOf(options(f.getListView(), 0)).clickOnItem(1);
        idle(main);

        assertEquals(List.of("C kept"), rows(f.getListView()));
        assertEquals("1 Tag", footer(f));
        assertNull(tag(local));
        assertEquals(1L, (long) tag(cloud).getDeleted());
        assertEquals(0, links(null));
    }

    @Test
    public void aTagsSongsAreAddedFromTheCatalogAndRemovedFromTheTag() throws Exception {
        long id = TagDBAdapter.insertTag(cr, "Rock", -1L);
        ListView tags = openTags(false).getListView();
        // The tag's database id is passed as the row id.
        tags.performItemClick(tags.getChildAt(0), 0, id);
        Intent open = shadowOf(main).getNextStartedActivity();
        TagSongsActivity songs = Robolectric.buildActivity(TagSongsActivity.class, open).setup().get();
        idle(songs);
        assertEquals("Rock", songs.getSupportActionBar().getTitle().toString());
        assertTrue(songs.findViewById(android.R.id.empty).isShown());

        actionBarMenu(songs.getWindow().getDecorView()).performIdentifierAction(R.id.menu_addtag, 0);
        Intent pick = shadowOf(songs).getNextStartedActivityForResult().intent;
        SongCatalogSelectorActivity selector = Robolectric.buildActivity(SongCatalogSelectorActivity.class, pick).setup().get();
        idle(selector);
        ListView catalog = selector.findViewById(android.R.id.list);
        // Catalog rows 0 and 2 are selected, so two songs are added and two links for this tag are
        // expected.
        for (int i : new int[]{0, 2}) {
            catalog.performItemClick(catalog.getChildAt(i), i, catalog.getItemIdAtPosition(i));
        }
        selector.findViewById(R.id.btnadd).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        shadowOf(songs).receiveResult(pick, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
        idle(songs);
        ListView list = songs.findViewById(android.R.id.list);
        assertEquals(2, list.getChildCount());
        assertEquals(2, links("tag_id=?", String.valueOf(id)));

        long removed = list.getItemIdAtPosition(0);
        list.getChildAt(0).findViewById(R.id.icon_open).performClick();
        idle(songs);
        // Item 2 of the song's options removes it from this tag only. Its links are gone, but the
        // song row stays with deleted=0.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle(songs);
        assertEquals(1, list.getChildCount());
        assertEquals(0, links("song_id=?", String.valueOf(removed)));
        try (Cursor c = cr.query(SongProvider.CONTENT_URI, null, "_id=? and deleted=0", new String[]{String.valueOf(removed)}, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void songTagLinksAreKeptOncePerTagAndRemovedPerTagOrWithTheTag() {
        long rock = TagDBAdapter.insertTag(cr, "Rock", -1L);
        // This call creates "Jazz", and looking it up by name must return the same id.
        long jazz = TagDBAdapter.gettagIdNewOrExisting(cr, "Jazz");
        assertEquals(jazz, TagDBAdapter.getTagIdFromName(cr, "Jazz"));
        // The list contains a space and a trailing comma, and Jazz is then added again for song
        // 10. Only two links for song 10 are expected, so neither the stray separators nor the
        // repeated id add a link.
        TagDBAdapter.addSongTags(cr, 10L, rock + ", " + jazz + ",");
        TagDBAdapter.addSongTags(cr, 10L, String.valueOf(jazz));
        TagDBAdapter.addSongTags(cr, 11L, String.valueOf(jazz));
        assertEquals(2, links("song_id=10"));
        TagDBAdapter.removeSongTags(cr, 10L, String.valueOf(jazz));
        Tag[] left = TagSongsDBAdapter.getSongTags(cr, 10L);
        assertEquals(1, left.length);
        assertEquals("Rock", left[0].getName());
        // Removing Jazz from song 10 leaves song 11's Jazz link in place.
        assertEquals(1, links("song_id=11 and tag_id=" + jazz));
        // Removing the tag returns true and also drops song 10's remaining Rock link, leaving Jazz
        // as the only tag.
        assertTrue(TagDBAdapter.removeTag(cr, rock));
        assertEquals(0, TagSongsDBAdapter.getSongTags(cr, 10L).length);
        assertEquals(1, TagDBAdapter.getTagCount(cr));
    }
}
