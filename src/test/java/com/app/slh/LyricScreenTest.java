/*
 * Exercises LyricActivity, the song page, under Robolectric. Songs open from the catalog, from a
 * setlist or from a bare intent, and each test then drives menus, keys, taps and dialogs. The
 * checks cover the page's HTML, the JavaScript URLs loaded into its WebView, the action bar title,
 * and what is kept in preferences or in the song's row. Each test calls start first, because the
 * sample songs and setlist that song id 1 and setlist id 1 refer to come from it. Tests that call
 * pay get the paid features; the one that does not checks the purchase alerts instead.
 */
package com.app.slh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.app.slh.Fragments.LyricFragment;
import com.app.slh.contentprovider.PurchaseProvider;
import com.app.slh.data.SetlistSongDBAdapter;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.model.Song;
import com.app.slh.services.MediaPlayerService;
import com.radaee.reader.PDFLayoutView;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The shadow is installed for every test of the class, so each print call lands in the recorder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LyricScreenTest.RecordingPrintManager.class)
public class LyricScreenTest {

    // The print service is not there under Robolectric: print jobs are only recorded.
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * The list is static and outlives a test, so a test counting jobs clears it first.
         */
        static final List<String> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            // Only the job name is kept; returning null means the adapter is never driven.
            jobs.add(name);
            return null;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();

    /**
     * Runs the tasks posted to the main looper, so UI work started by a click or key is done
     * before the next check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The app's start: the first run writes the sample songs and the sample setlist.
    private MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    private void pay() {
        // Marks the full subscription as purchased through the purchase provider, which unlocks
        // the paid menu actions.
        PurchaseProvider.updatePurchasedState(cr, Consts.PurchaseState.PURCHASED, "full_subscription");
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Builds the screen from any intent and idles so the first page has loaded its content.
     */
    private static LyricActivity open(Intent intent) {
        LyricActivity activity = Robolectric.buildActivity(LyricActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    // The extras the catalog and the setlist pass (setlistsongid -1: catalog mode).
    private LyricActivity open(long songId, long setlistSongId) {
        return open(new Intent(app, LyricActivity.class).putExtra("songid", songId).putExtra("setlistsongid", setlistSongId));
    }

    private static LyricFragment page(LyricActivity activity) {
        // The fragment at the pager's current item, so the view, text and web helpers follow
        // swipes and pedal steps.
        return activity.mAdapter.getFragment(activity.mPager.getCurrentItem());
    }

    private static View view(LyricActivity activity, int id) {
        // Looks only inside the current page's view, so ids repeated on neighbouring pages do not
        // interfere.
        return page(activity).getView().findViewById(id);
    }

    private static String text(LyricActivity activity, int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    private static WebView web(LyricActivity activity) {
        return (WebView) view(activity, R.id.lyricsview);
    }

    private static String html(LyricActivity activity) {
        // The last HTML handed to loadDataWithBaseURL, i.e. the whole page as last built.
        return shadowOf(web(activity)).getLastLoadDataWithBaseURL().data;
    }

    private static String script(LyricActivity activity) {
        // The last loaded URL; the page's live changes arrive as javascript: URLs, so this is the
        // latest script call.
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    private static String title(LyricActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    private static void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /**
     * Presses an item of the open action mode's menu times times, one press per step.
     */
    private static void modeItem(LyricActivity activity, int id, int times) {
        for (int i = 0; i < times; i++) {
            activity.mScrollMode.getMenu().performIdentifierAction(id, 0);
        }
    }

    private static void chooseItem(int which) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        idle();
    }

    private static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert has been shown yet.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private static void key(LyricActivity activity, int code) {
        // onKeyUp is called directly with an ACTION_UP event, which is how these tests deliver a
        // pedal or keyboard press.
        activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    /**
     * A down and an up at x, y, 50 ms apart starting at time; callers give each tap its own,
     * widely spaced time.
     */
    private static void tap(View view, float x, float y, long time) {
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static View dialogView(LyricActivity activity, String tag) {
        // The dialog fragment is found by its tag; its view is where the dialog's controls live.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    private Song song(long id) {
        return SongDBAdapter.getSongFromID(cr, id);
    }

    @Test
    public void catalogRowOpensTheSongAndSwipesPedalsAndTapsMoveThroughIt() {
        MainActivity main = start();
        ListView list = main.findViewById(android.R.id.list);
        // Row 1 of the catalog is Amazing Grace; the click makes MainActivity start the song page,
        // whose intent is then opened here.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        LyricActivity activity = open(shadowOf(main).getNextStartedActivity());

        assertEquals("Amazing Grace", title(activity));
        assertTrue(html(activity).contains(">Amazing Grace</div>"));
        assertTrue(html(activity).matches("(?s).*<div class=\"chord\"[^>]*>Bb</div>.*sweet the.*"));
        // The song info bar is hidden when the page is opened from the catalog.
        assertEquals(View.GONE, view(activity, R.id.songinfo).getVisibility());

        // Position 2 of the pager holds Oh Aint I Got the Blues!; space then moves to the next
        // song.
        activity.mPager.setCurrentItem(2);
        idle();
        assertEquals("Oh Aint I Got the Blues!", title(activity));
        key(activity, KeyEvent.KEYCODE_SPACE);
        assertEquals("Read 'Em and Weep", title(activity));
        // Setting bluetooth_pedal_4 to page_backward turns the same space key into a step back, so
        // this preference governs that key.
        prefs().edit().putString("bluetooth_pedal_4", "page_backward").commit();
        key(activity, KeyEvent.KEYCODE_SPACE);
        assertEquals("Oh Aint I Got the Blues!", title(activity));

        // a tap in the page toggles full screen; the top-left corner makes the lyrics smaller
        tap(web(activity), 160, 400, 0);
        assertFalse(activity.getSupportActionBar().isShowing());
        tap(web(activity), 160, 400, 10000);
        assertTrue(activity.getSupportActionBar().isShowing());
        tap(web(activity), 10, 10, 20000);
        // The top-left tap sends scale 0.9 to the page and stores lyrics scale 6, one step down,
        // which fits the scale test's steps.
        assertTrue(script(activity).startsWith("javascript:window.changeViewScale('0.9',"));
        assertEquals(6, SongDBAdapter.getLyricsScale(cr, page(activity).getSongID()));
    }

    @Test
    public void setlistSongShowsItsNeighboursAndPositionAndABreakShowsItsName() {
        start();
        // Setlist id 1 is the sample setlist; its row 1 is Oh Aint I Got the Blues!.
        SetlistSongsActivity setlist = Robolectric.buildActivity(SetlistSongsActivity.class,
                new Intent(app, SetlistSongsActivity.class).putExtra("_id", 1L)).setup().get();
        idle();
        ListView list = setlist.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        LyricActivity activity = open(shadowOf(setlist).getNextStartedActivity());

        assertEquals("Oh Aint I Got the Blues!", title(activity));
        // In setlist mode the page shows the previous and next titles with arrows and the song's
        // place in the list.
        assertEquals("< Amazing Grace", text(activity, R.id.songtitle));
        assertEquals("End of set 1 >", text(activity, R.id.nextsongtitle));
        assertEquals("2/4", text(activity, R.id.songcount));

        // DPAD_RIGHT steps to the next setlist entry, here the break.
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("End of set 1", title(activity));
        // A break shows its own view with its name and hides the lyrics WebView.
        assertEquals(View.VISIBLE, view(activity, R.id.breakview).getVisibility());
        assertEquals(View.GONE, view(activity, R.id.lyricsview).getVisibility());
        assertEquals("End of set 1", text(activity, R.id.breakname));
    }

    @Test
    public void unpaidTransposeAutoscrollSaveZoomMetronomeAndPlayActionsShowThePurchaseAlert() {
        start();
        // Both the open-time autoscroll preference and pedal 6 as start_auto_scroll are set, so
        // neither opening nor key B may start scrolling without a purchase.
        prefs().edit().putBoolean("start_auto_scroll_on_open", true).putString("bluetooth_pedal_6", "start_auto_scroll").commit();
        LyricActivity activity = open(1, -1);
        shadowOf(web(activity)).getWebViewClient().onPageFinished(web(activity), ""); // the page has loaded
        assertFalse(page(activity).isAutoScrolling());
        key(activity, KeyEvent.KEYCODE_B);
        assertFalse(page(activity).isAutoScrolling());

        menu(activity, R.id.menu_transpose);
        assertTrue(alertMessage().startsWith("Transpose"));
        menu(activity, R.id.autoscroll);
        assertTrue(alertMessage().startsWith("Auto scroll"));
        assertFalse(page(activity).isAutoScrolling());
        menu(activity, R.id.menu_save_webview_scale);
        assertTrue(alertMessage().startsWith("Save zoom"));
        // The save-zoom alert opens no action mode, and the song's stored scale stays 0.
        assertNull(activity.mScrollMode);
        assertEquals(0, SongDBAdapter.getWebViewScale(cr, 1L));
        menu(activity, R.id.menu_metronome);
        assertTrue(alertMessage().startsWith("Metronome"));
        // The metronome stays hidden and silent after its alert.
        assertEquals(View.GONE, activity.findViewById(R.id.metronome_container).getVisibility());
        assertFalse(activity.metronome.isPlaying());

        menu(activity, R.id.menu_audio_player_pref);
        View dialog = dialogView(activity, "audio_preferences_dialog");
        // Ticking start_auto_scroll and saving is refused with the purchase alert, and no
        // preference key is written.
        dialog.findViewById(R.id.start_auto_scroll).performClick();
        dialog.findViewById(R.id.save).performClick();
        idle();
        assertTrue(alertMessage().contains("available after a purchase"));
        assertFalse(prefs().contains("start_auto_scroll_on_play"));
    }

    @Test
    public void transposeMovesTheChordsAndIsKeptForTheSong() {
        start();
        pay();
        LyricActivity activity = open(1, -1);

        menu(activity, R.id.menu_transpose);
        // The mode's title shows the current transpose, starting at 0.
        assertEquals("0", activity.mScrollMode.getTitle());
        modeItem(activity, R.id.menu_increment, 2);
        // Each press loads convert with the new total, so two presses send '2'; the same total is
        // kept on the song.
        assertEquals("javascript:window.convert('2',true);", script(activity));
        assertEquals("2", activity.mScrollMode.getTitle());
        assertEquals(2, song(1).getTranspose());

        modeItem(activity, R.id.menu_transpose_option, 1);
        // Choosing option 1 in the transpose option list turns convert's second argument from true
        // to false; one decrement takes the total from 2 to 1.
        chooseItem(1);
        modeItem(activity, R.id.menu_decrement, 1);
        assertEquals("javascript:window.convert('1',false);", script(activity));
        activity.mScrollMode.finish();

        // A fresh page applies the kept transpose in its onload call, with both the total 1 and
        // the false option.
        assertTrue(html(open(1, -1)).contains("onload='convert(\"1\",false);"));
    }

    @Test
    public void autoscrollPausesAtAMarkerUntilContinueAndThePlayButtonDoesWhatIsChosen() throws Exception {
        start();
        pay();
        LyricActivity activity = open(1, -1);
        LyricFragment page = page(activity);

        // Clicking the menu item without idling leaves the autoscroll action mode open, titled 6,
        // for the marker step below.
        shadowOf(activity).clickMenuItem(R.id.autoscroll);
        assertTrue(page.isAutoScrolling());
        assertEquals("6", activity.mScrollMode.getTitle());

        // the page's script reports a {pause:0:05} marker at the top of the view
        Object scrollManager = shadowOf(web(activity)).getJavascriptInterface("SCROLLMANAGER");
        // Reflection calls pauseScrolling on the object the page registered as SCROLLMANAGER, with
        // the marker's time as a string; "0:05" shows as 5 seconds.
        scrollManager.getClass().getMethod("pauseScrolling", String.class).invoke(scrollManager, "0:05");
        assertFalse(page.isAutoScrolling());
        TextView toast = activity.findViewById(R.id.message);
        assertEquals("Paused for 5 seconds", toast.getText().toString());
        ((View) toast.getParent()).findViewWithTag("good_tag_name").performClick();
        assertTrue(page.isAutoScrolling());
        assertNull(activity.findViewById(R.id.message));
        // Ending the action mode stops the scrolling.
        activity.mScrollMode.finish();
        assertFalse(page.isAutoScrolling());
        idle();

        menu(activity, R.id.menu_audio_player_pref);
        View dialog = dialogView(activity, "audio_preferences_dialog");
        dialog.findViewById(R.id.start_auto_scroll).performClick();
        dialog.findViewById(R.id.start_metronome).performClick();
        ((TextView) dialog.findViewById(R.id.metronome_beats)).setText(""); // a cleared beats box keeps the count
        dialog.findViewById(R.id.save).performClick();
        idle();
        // The getter's default is true, so false shows the toggle was written off on save.
        assertFalse(prefs().getBoolean("start_auto_scroll_on_play", true));
        assertEquals(4, prefs().getLong("play_metronome_beats", 0));
        // on the song swiped to (A Good Man Is Hard to Find, 90 BPM) the metronome takes that song's tempo
        activity.mPager.setCurrentItem(0);
        idle();
        // With auto scroll off and the metronome on in the dialog, the autoscroll item no longer
        // scrolls but shows the metronome with the page's tempo.
        shadowOf(activity).clickMenuItem(R.id.autoscroll);
        assertFalse(page(activity).isAutoScrolling());
        assertEquals("90", ((TextView) activity.findViewById(R.id.tempo)).getText().toString());
    }

    @Test
    public void metronomeShownFromTheMenuTakesTheTempoOfTheSongSwipedTo() {
        start();
        pay();
        LyricActivity activity = open(1, -1);
        // Position 0 is the song before Amazing Grace, whose tempo, 90, the metronome shows.
        activity.mPager.setCurrentItem(0);
        idle();
        menu(activity, R.id.menu_metronome);
        assertEquals("90", ((TextView) activity.findViewById(R.id.tempo)).getText().toString());
    }

    @Test
    public void scaleStepsByTenPercentAndStopsAtItsEnds() {
        start();
        LyricActivity activity = open(1, -1);

        menu(activity, R.id.change_scale);
        // Each step is 10%. The stored lyrics scale is (percent − 30) / 10: 110% stores 8, 40%
        // stores 1, 300% stores 27.
        assertEquals("100%", activity.mScrollMode.getTitle());
        modeItem(activity, R.id.menu_increment, 1);
        assertEquals("110%", activity.mScrollMode.getTitle());
        assertTrue(script(activity).startsWith("javascript:window.changeViewScale('1.1',"));
        assertEquals(8, SongDBAdapter.getLyricsScale(cr, 1L));

        // From 110% only 7 of the 30 presses take effect before 40%, the lower end; the rest
        // change nothing.
        modeItem(activity, R.id.menu_decrement, 30);
        assertEquals("40%", activity.mScrollMode.getTitle());
        assertEquals(1, SongDBAdapter.getLyricsScale(cr, 1L));
        // From 40% only 26 of the 29 presses are needed to reach 300%, the upper end, which holds.
        modeItem(activity, R.id.menu_increment, 29);
        assertEquals("300%", activity.mScrollMode.getTitle());
        assertEquals(27, SongDBAdapter.getLyricsScale(cr, 1L));
    }

    @Test
    public void showDialogLeavesOnlyTheChords() {
        start();
        LyricActivity activity = open(1, -1);

        menu(activity, R.id.menu_show);
        View dialog = dialogView(activity, "audio_preferences_dialog");
        // Chords only writes show_chords; the page then hides the lyric text with display:none
        // while chords keep display:block.
        dialog.findViewById(R.id.show_chords_only).performClick();
        dialog.findViewById(R.id.show_tempo).performClick();
        dialog.findViewById(R.id.save).performClick();
        idle();

        assertTrue(prefs().getBoolean("show_chords", false));
        String html = html(activity);
        assertTrue(html.contains("<div class=\"chord\" style=\"display:block"));
        assertTrue(html.contains("<div class=\"lyricText \" style=\"display:none"));
        assertFalse(html.contains(" 100</div>"));
    }

    @Test
    public void chordColourIsChosenFromThePickerAndKept() {
        start();
        LyricActivity activity = open(1, -1);

        menu(activity, R.id.menu_font_size);
        assertEquals(View.VISIBLE, view(activity, R.id.lyric_preferences_section).getVisibility());
        ((Spinner) view(activity, R.id.lyric_part)).setSelection(1);
        idle();
        view(activity, R.id.font_color_button).performClick();
        idle();
        GridView colours = dialogView(activity, "font_dialog").findViewById(R.id.color_grid);
        // Grid item 4 sends #FF0000 to the page at once, through changeColorOfElements.
        colours.performItemClick(colours.getChildAt(4), 4, 4);
        idle();
        assertEquals("javascript:window.changeColorOfElements('chord','#FF0000');", script(activity));

        // After the mode ends the colour is in songchords_lyricfontcolor, and a fresh page builds
        // its chord style with it.
        activity.mLyricPreferencesMode.finish();
        idle();
        assertEquals("#FF0000", prefs().getString("songchords_lyricfontcolor", ""));
        assertTrue(html(open(1, -1)).contains("<div class=\"chord\" style=\"display:block;font-size:medium;font-weight:bold;font-style:normal;text-decoration:;color:#FF0000;"));
    }

    @Test
    public void pageBySectionShowsOneSectionAtATime() {
        start();
        LyricActivity activity = open(1, -1);
        assertFalse(html(activity).contains("hideNonVisibleSections(anchor);"));

        menu(activity, R.id.menu_page_sections);
        // The menu item both sets page_sections and rebuilds the page with the script call that
        // hides the sections out of view.
        assertTrue(prefs().getBoolean("page_sections", false));
        assertTrue(html(activity).contains("hideNonVisibleSections(anchor);"));
        // the page section mode keeps the bar: a tap no longer goes full screen
        tap(web(activity), 160, 400, 0);
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void songInsertedFromTheCatalogFollowsTheSongShown() {
        start();
        Song tune = new Song(-1L, "New Tune");
        tune.setLyrics("[C]La la");
        SongDBAdapter.insertSong(cr, tune);
        // setlist song id 1 opens the page in setlist mode, which insert_song needs.
        LyricActivity activity = open(1, 1);
        activity.mPager.setCurrentItem(1); // swiped on from the opened song
        idle();

        menu(activity, R.id.insert_song);
        // Option 0 of the insert prompt takes the song from the catalog.
        chooseItem(0);
        // the catalog offers only the songs that are not in the setlist
        assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
        chooseItem(0);
        // The setlist and the pager both grow from 5 to 6; the new song goes right after the song
        // shown, as the next title shows.
        assertEquals(6, SetlistSongDBAdapter.getSetlistSongCount(activity, 1L));
        assertEquals(6, activity.mAdapter.getCount());
        assertEquals("Oh Aint I Got the Blues!", title(activity));
        assertEquals("New Tune >", text(activity, R.id.nextsongtitle));
        activity.mPager.setCurrentItem(2);
        idle();
        assertEquals("New Tune", title(activity));
        // The counter's total is one less than the pager's count, 5 against 6, which fits the
        // break being left out of it.
        assertEquals("3/5", text(activity, R.id.songcount));
    }

    @Test
    public void pdfFromThePickerIsShownOpenedElsewherePrintedOnceAndKeepsItsZoom() throws Exception {
        start();
        pay();
        File pdf = new File(app.getCacheDir(), "chart.pdf");
        // The file holds two page objects, and the viewer reports 2 pages.
        FileUtils.writeStringToFile(pdf, "%PDF-1.4\n1 0 obj << /Type /Page >> endobj\n2 0 obj << /Type /Page >> endobj\n%%EOF",
                StandardCharsets.ISO_8859_1);
        LyricActivity activity = open(1, -1);

        menu(activity, R.id.menu_add_document);
        // Option 1 of the document prompt is the system document picker.
        chooseItem(1);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        idle();
        // The stored location is not the cache path but a SetlistHelper path with the
        // [InternalSDCard] prefix.
        assertEquals("[InternalSDCard]/SetlistHelper/chart.pdf", song(1).getDocumentLocation());
        PDFLayoutView pdfView = (PDFLayoutView) view(activity, R.id.pdfview);
        assertEquals(View.VISIBLE, pdfView.getVisibility());
        assertEquals(View.GONE, view(activity, R.id.lyricsview).getVisibility());
        // A PDF shows in the PDF view and the lyrics WebView is hidden.
        assertEquals(2, pdfView.PDFGetDoc().GetPageCount());

        menu(activity, R.id.menu_open_document);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // FileProvider keeps the first test's data folder for the whole run, so only the authority and the file are fixed here
        assertTrue(viewer.getDataString().matches("content://com\\.app\\.slh\\.FileProvider/.*/SetlistHelper/chart\\.pdf"));
        assertEquals("application/pdf", viewer.getType());

        RecordingPrintManager.jobs.clear();
        menu(activity, R.id.menu_print);
        // The print starts after a delay, so the looper is run one second ahead; exactly one job
        // is recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, RecordingPrintManager.jobs.size());

        pdfView.PDFSetZoom(2, 0, 0);
        menu(activity, R.id.menu_save_webview_scale);
        // Zoom 2 is stored as the string "20000" under "scale" in the song's blob; removing it
        // stores "0".
        assertEquals("20000", SongDBAdapter.getBlob(cr, 1L).get("scale"));
        LyricActivity reopened = open(1, -1);
        // The reopened page applies the saved zoom after a short delay, hence the 200 ms idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(2f, ((PDFLayoutView) view(reopened, R.id.pdfview)).PDFGetZoom(), 0f);
        menu(reopened, R.id.menu_remove_webview_scale);
        assertEquals("0", SongDBAdapter.getBlob(cr, 1L).get("scale"));
    }

    @Test
    public void pedalPagesPastAPdfSongBeforeItShowsAndLeavesNothingOfItsPage() throws Exception {
        start();
        File pdf = new File(app.getCacheDir(), "chart.pdf");
        FileUtils.writeStringToFile(pdf, "%PDF-1.4\n1 0 obj << /Type /Page >> endobj\n%%EOF", StandardCharsets.ISO_8859_1);
        Song grace = song(1);
        grace.setDocumentLocation(pdf.getPath());
        // Song 1 now has a PDF; opening it and pressing DPAD_RIGHT twice passes it before it has
        // shown.
        SongDBAdapter.updateSong(cr, 1L, grace, true, true);
        LyricActivity activity = open(1, -1);
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);

        // one stop-autoscroll receiver per live page, and no wait for the passed PDF page to show
        long pages = activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof LyricFragment).count();
        // Two live pages remain, and each registered one receiver for the stop-autoscroll
        // broadcast.
        assertEquals(2, pages);
        assertEquals(pages, shadowOf(app).getReceiversForIntent(new Intent("com.app.slh.lyrics.StopAutoscroll")).size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After a second of idling no task is left queued, so nothing waits for the passed PDF
        // page.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void imageAndAudioFromTheFileChooserAreAttached() throws Exception {
        start();
        // the player service binds as on a phone (its use is the player's part)
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class),
                new MediaPlayerService().new LocalBinder());
        File image = new File(app.getCacheDir(), "chart.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File audio = new File(app.getCacheDir(), "take.mp3");
        FileUtils.writeStringToFile(audio, "ID3", StandardCharsets.ISO_8859_1);
        LyricActivity activity = open(1, -1);

        menu(activity, R.id.menu_add_document);
        // Option 2 is the app's own file chooser, opened in file mode.
        chooseItem(2);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.app.slh.fileExplorer.FileChooserActivity", chooser.getComponent().getClassName());
        assertFalse(chooser.getBooleanExtra("isDirectory", true));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("filepath", image.getPath()));
        idle();
        // A chooser path is stored as given, unlike the picker's copy.
        assertEquals(image.getPath(), song(1).getDocumentLocation());
        assertEquals(View.VISIBLE, view(activity, R.id.imageview).getVisibility());

        menu(activity, R.id.menu_add_audio);
        chooseItem(2);
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("filepath", audio.getPath()));
        idle();
        assertEquals(audio.getPath(), song(1).getAudioLocation());
        // Attaching audio shows the player container.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_content).getVisibility());
    }

    @Test
    public void lyricsAreSharedAsChordProAndHtmlAndTheYouTubeLinkOpens() throws Exception {
        start();
        Song grace = song(1);
        grace.setYouTubeUrl("https://www.youtube.com/watch?v=grace");
        SongDBAdapter.updateSong(cr, 1L, grace, true, true);
        // a documents folder chosen in the preferences has no closing separator
        prefs().edit().putString("documents_directory", new File(app.getFilesDir(), "Docs").getPath()).commit();
        LyricActivity activity = open(1, -1);

        menu(activity, R.id.menu_play_youtube);
        Intent youtube = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, youtube.getAction());
        assertEquals("https://www.youtube.com/watch?v=grace", youtube.getDataString());

        menu(activity, R.id.send_lyrics);
        // Option 1 shares the raw ChordPro lyrics, and option 0 shares the rendered HTML.
        chooseItem(1);
        assertEquals(grace.getLyrics(), shared(activity));
        menu(activity, R.id.send_lyrics);
        chooseItem(0);
        assertTrue(shared(activity).contains(">Amazing Grace</div>"));
    }

    private String shared(LyricActivity activity) throws Exception {
        // The share goes out wrapped in a chooser; the send intent is its EXTRA_INTENT, and the
        // file is its EXTRA_STREAM.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.app.slh.FileProvider", stream.getAuthority());
        // The shared file's text is read back through the resolver from the FileProvider Uri.
        return IOUtils.toString(cr.openInputStream(stream), StandardCharsets.UTF_8);
    }
}
