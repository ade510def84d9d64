/*
 * Robolectric tests of the purchase screen and the purchase gate, the preferences with theme, list
 * size, backup and restore, and the help entry of the drawer. Each test opens MainActivity and
 * reaches screens through drawer positions or menu items. open, drawer, pick and idle all drain
 * the main looper after each step, so assertions see finished work. Purchase state is written
 * through PurchaseProvider before an activity opens, so the screen reads it when it starts. choose
 * and pickSystem stand in for a folder or file picker by returning a result to
 * PreferencesActivity.
 */
package com.app.slh;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.ListView;

import com.android.billingclient.api.Purchase;
import com.app.slh.contentprovider.PurchaseProvider;
import com.app.slh.data.SongDBAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Jobs 22, 23, 25: the purchase screen and the gates, the preferences with backup and restore, help.
@RunWith(RobolectricTestRunner.class)
public class PurchasePreferencesTest {

    private static void idle() {
        // Runs every task due on the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // A null intent builds the activity with its default launch intent.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static Intent drawer(MainActivity main, int position) {
        ((ListView) main.findViewById(R.id.list_slidermenu)).performItemClick(null, position, position);
        idle();
        // Returns the intent of the activity the drawer row started, or null if none was started.
        return shadowOf(main).getNextStartedActivity();
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    // Clicks a row of the list, then the given row of the dialog that it opens.
    private static void pick(ListView list, int row, int answer) {
        list.performItemClick(null, row, row);
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, answer, answer);
        idle();
    }

    @Test
    public void purchaseAlertsBuyOpensThePurchaseScreen() {
        MainActivity main = open(MainActivity.class, null);
        // With nothing purchased, the sort menu item opens a purchase alert instead of sorting.
        shadowOf(main).clickMenuItem(R.id.menu_sort);
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(PurchaseActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void purchaseScreenOffersTheOptionsWithoutAStore() {
        // Drawer position 8 opens the purchase screen, whose launch intent is passed on to build
        // it.
        PurchaseActivity purchase = open(PurchaseActivity.class, drawer(open(MainActivity.class, null), 8));
        // With no store reachable in the test, the loading view must still be hidden and the
        // options shown.
        assertEquals(View.GONE, purchase.findViewById(R.id.loading_view).getVisibility());
        assertEquals(View.VISIBLE, purchase.findViewById(R.id.scroll_view).getVisibility());
        assertNotNull(purchase.findViewById(R.id.menu_buy));
        shadowOf(purchase).clickMenuItem(R.id.menu_buy);
        // Clicking buy with no store must leave no product recorded.
        idle();
        assertEquals(Consts.PurchasedProduct.NONE, PurchaseProvider.getPurchasedItem(resolver()));
    }

    @Test
    public void overrideHolderIsShownOwnedAndNotOfferedBuy() {
        // The override state is stored for the full subscription, so the screen must treat it as
        // owned.
        PurchaseProvider.updatePurchasedState(resolver(), Consts.PurchaseState.OVERRIDE_PURCHASE, "override_full_subscription");
        PurchaseActivity purchase = open(PurchaseActivity.class, null);
        // No billing client connects under Robolectric, so the ready callback is invoked directly.
        purchase.onBillingInitialized();
        idle();
        assertEquals(View.VISIBLE, purchase.findViewById(R.id.full_subscription_owned).getVisibility());
        // The owned state replaces the buy menu item with an OK item.
        assertNull(purchase.findViewById(R.id.menu_buy));
        assertNotNull(purchase.findViewById(R.id.menu_ok));
    }

    @Test
    public void playPurchaseAfterACanceledFlagIsStoredWithItsOrderId() throws Exception {
        // A canceled flag for the setlist product is stored first, to show that a later purchase
        // replaces it.
        PurchaseProvider.updatePurchasedState(resolver(), Consts.PurchaseState.CANCELED, "setlist");
        PurchaseActivity purchase = open(PurchaseActivity.class, null);
        // The Purchase is built from its JSON with an empty signature; purchaseState 0 is the
        // purchased state in that format.
        purchase.onProductPurchased("lyricandsetlist", new Purchase(
                "{\"orderId\":\"GPA.1234\",\"productId\":\"lyricandsetlist\",\"purchaseTime\":5,\"purchaseState\":0}", ""));
        idle();
        assertEquals(View.VISIBLE, purchase.findViewById(R.id.full_subscription_owned).getVisibility());
        assertEquals(Consts.PurchasedProduct.FULL, PurchaseProvider.getPurchasedItem(resolver()));
        // The first of PURCHASED_COLUMNS must hold the order id from the purchase JSON.
        try (Cursor row = resolver().query(PurchaseProvider.CONTENT_URI, PurchaseProvider.PURCHASED_COLUMNS, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("GPA.1234", row.getString(0));
        }
    }

    @Test
    public void themeAndListSizeChosenInPreferencesStyleTheAppAfterSave() {
        // Drawer position 6 opens the preferences screen.
        PreferencesActivity prefs = open(PreferencesActivity.class, drawer(open(MainActivity.class, null), 6));
        ListView list = prefs.getListView();
        pick(list, 1, 1); // theme: dark
        pick(list, 2, 3); // list size: large
        // OK saves and finishes the screen, and it starts an activity whose intent opens the new
        // MainActivity.
        shadowOf(prefs).clickMenuItem(R.id.menu_ok);
        idle();
        assertTrue(prefs.isFinishing());
        MainActivity main = open(MainActivity.class, shadowOf(prefs).getNextStartedActivity());
        // getThemeResId is called by reflection, and the theme must combine the dark and large
        // choices.
        assertEquals(R.style.slhTheme_LargeDark, (int) ReflectionHelpers.callInstanceMethod(main, "getThemeResId"));
    }

    @Test
    public void backupThenRestoreBringsBackTheDatabase() {
        PreferencesActivity prefs = open(PreferencesActivity.class, drawer(open(MainActivity.class, null), 6));
        String name = SongDBAdapter.getSongFromID(resolver(), 1L).getName();
        File folder = new File(prefs.getCacheDir(), "backups");
        // mkdirs must create the folder now, so it starts empty and listFiles below counts only
        // the new backup.
        assertTrue(folder.mkdirs());
        // Preference row 27 is the backup directory; choose answers its folder chooser with this
        // folder.
        choose(prefs, 27, folder); // backup_directory
        File[] backups = folder.listFiles();
        assertEquals(1, backups.length);
        // The backup file's name ends with setList.db.
        assertTrue(backups[0].getName().endsWith("setList.db"));

        // The rename is made after the backup, so restoring must bring the old name back.
        SongDBAdapter.updateSongName(resolver(), 1L, "Changed");
        // Row 28 imports a backup, here given as the file itself.
        choose(prefs, 28, backups[0]); // import_backup
        assertEquals(name, SongDBAdapter.getSongFromID(resolver(), 1L).getName());
    }

    private static void choose(PreferencesActivity prefs, int row, File answer) {
        // Dialog entry 2 picks the app's own folder chooser, which returns the chosen path in the
        // filepath extra.
        pick(prefs.getListView(), row, 2); // the device folder chooser
        Intent chooser = shadowOf(prefs).getNextStartedActivity();
        // Delivers RESULT_OK with that extra, as the chooser would on a device.
        shadowOf(prefs).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("filepath", answer.getPath()));
        idle();
    }

    @Test
    public void backupThroughTheSystemFolderPickerIsNamedByDateAndRestores() {
        PreferencesActivity prefs = open(PreferencesActivity.class, drawer(open(MainActivity.class, null), 6));
        String name = SongDBAdapter.getSongFromID(resolver(), 1L).getName();
        File folder = new File(prefs.getCacheDir(), "tree");
        assertTrue(folder.mkdirs());
        // Entry 1 of row 27 opens the system folder-tree picker, which answers with a tree Uri for
        // this folder.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pickSystem(prefs, 27, TreeFolderProvider.tree(folder))); // backup_directory
        File[] backups = folder.listFiles();
        assertEquals(1, backups.length);
        // The name is a date-time stamp (four-digit year, two-digit fields, hyphens in place of
        // colons, ending in Z) followed by setList.db.
        assertTrue(backups[0].getName().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d-\\d\\dZsetList\\.db"));

        SongDBAdapter.updateSongName(resolver(), 1L, "Changed");
        // The file's path serves as the document id in the Uri the open-document picker returns.
        Uri backup = DocumentsContract.buildDocumentUri(TreeFolderProvider.AUTHORITY, backups[0].getPath());
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pickSystem(prefs, 28, backup)); // import_backup
        assertEquals(name, SongDBAdapter.getSongFromID(resolver(), 1L).getName());
    }

    // "System file picker" for the preference row; the picker answers with the Uri. Returns the picker intent's action.
    private static String pickSystem(PreferencesActivity prefs, int row, Uri answer) {
        // Dialog entry 1 selects the system picker for the preference row.
        pick(prefs.getListView(), row, 1);
        Intent picker = shadowOf(prefs).getNextStartedActivity();
        shadowOf(prefs).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(answer));
        idle();
        // The test asserts on the action, which tells the folder-tree picker apart from the
        // single-document picker.
        return picker.getAction();
    }

    @Test
    public void helpOpensTheHelpAddressInABrowser() {
        // Drawer position 7 starts a browser view of the help address instead of an app screen.
        Intent help = drawer(open(MainActivity.class, null), 7);
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(Uri.parse("http://help.app-site.example/"), help.getData());
    }
}
