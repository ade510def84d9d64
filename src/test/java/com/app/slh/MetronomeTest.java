/*
 * Drives the lyric screen's metronome under Robolectric with its timing on a virtual clock: setUp
 * routes RxJava's new-thread scheduler to ticks, so beats fire only when tick() advances time and
 * idles the main looper. open() records a purchase, opens the song from MainActivity's list,
 * builds LyricActivity and creates the AudioService by hand, then collects beat numbers into beats
 * and wraps the service's SoundPool so played sounds can be counted. The tests check the box's
 * visibility, beat order, beat colours, sounds, mute state and the tempo and time signature saved
 * to the song. tearDown resets the hooks so the clock does not reach other tests.
 */
package com.app.slh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.graphics.Color;
import android.media.SoundPool;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.app.slh.contentprovider.PurchaseProvider;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.newMetronome.services.AudioService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

/** Job 16: the metronome on the lyric screen (Amazing Grace: 100 BPM, 4 beats) and its edit dialog. */
@RunWith(RobolectricTestRunner.class)
public class MetronomeTest {
    /**
     * Virtual clock behind every new-thread scheduler; nothing scheduled on it runs until
     * advanceTimeBy.
     */
    private final TestScheduler ticks = new TestScheduler();
    /**
     * Beat numbers as the metronome emits them, counting from 1 within each bar.
     */
    private final List<Integer> beats = new ArrayList<>();
    private Application app;
    private LyricActivity lyric;
    private View box;
    private ShadowSoundPool sounds;
    private ServiceController<AudioService> audio;
    private long songId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Installed before any test builds the activity, so the metronome's intervals are timed by
        // ticks instead of real time.
        RxJavaHooks.setOnNewThreadScheduler(scheduler -> ticks);
    }

    @After
    public void tearDown() {
        RxJavaHooks.reset();
    }

    @Test
    public void menuShowsTheMetronomeThatBeatsAndSoundsUntilMuted() {
        open();
        assertEquals(View.GONE, box.getVisibility());
        shadowOf(lyric).clickMenuItem(R.id.menu_metronome);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals("100", ((TextView) box.findViewById(R.id.tempo)).getText().toString());

        // At 100 BPM a beat is 600 ms; beats fall at 0, 600, 1200, 1800 and 2400 ms, giving 1, 2,
        // 3, 4, 1, with beep_1 on the two downbeats and beep_2 on the other three.
        tick(2400);
        assertEquals(Arrays.asList(1, 2, 3, 4, 1), beats);
        // After the bar wraps back to 1, the first beat marker is white and the fourth is back to
        // black.
        assertEquals(Color.WHITE, ((TextView) box.findViewById(R.id.currentBeat)).getCurrentTextColor());
        assertEquals(Color.BLACK, ((TextView) box.findViewById(R.id.currentBeat4)).getCurrentTextColor());
        assertEquals(2, sounds.getResourcePlaybacks(R.raw.beep_1).size());
        assertEquals(3, sounds.getResourcePlaybacks(R.raw.beep_2).size());

        box.findViewById(R.id.btnMute).performClick();
        assertEquals(app.getString(R.string.muted), ShadowToast.getTextOfLatestToast());
        // Clearing the record leaves only sounds played after muting; the next 1200 ms brings two
        // more beats and neither sound is played.
        sounds.clearPlayed();
        tick(1200);
        assertFalse(sounds.wasResourcePlayed(R.raw.beep_1) || sounds.wasResourcePlayed(R.raw.beep_2));

        shadowOf(lyric).clickMenuItem(R.id.menu_hide_metronome);
        assertEquals(View.GONE, box.getVisibility());
        // Hiding the box also stops playback, not just the view.
        assertFalse(lyric.metronome.isPlaying());
    }

    @Test
    public void aMetronomeLeftShownIsShownWithTheNextSongOpened() {
        // The stored flag alone makes the box show when the next song opens, already set to that
        // song's tempo.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showmetronome", true).commit();
        open();
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals("100", ((TextView) box.findViewById(R.id.tempo)).getText().toString());
    }

    @Test
    public void editDialogTapsTheTempoAndSavesItWithTheBeatsAndSoundToTheSong() {
        open();
        shadowOf(lyric).clickMenuItem(R.id.menu_metronome);
        TestScheduler taps = new TestScheduler();
        // Tap intervals are timed on their own scheduler, set before the dialog opens, so each gap
        // between taps is exact.
        lyric.intervalScheduler = taps;
        box.findViewById(R.id.tempo).performClick();
        idle();
        View dialog = ((Fragment) lyric.getSupportFragmentManager().findFragmentByTag("metronome_edit_dialog")).getView();
        TextView tempo = dialog.findViewById(R.id.edit_tempo);
        assertEquals("100", tempo.getText().toString());
        assertEquals("4", ((TextView) dialog.findViewById(R.id.edit_time_signature_top)).getText().toString());

        // taps count only 215..3000 ms apart; the first tap, a second after the dialog opened, changes nothing
        View tap = dialog.findViewById(R.id.tempo);
        taps.advanceTimeBy(1000, TimeUnit.MILLISECONDS);
        tap.performClick();
        taps.advanceTimeBy(100, TimeUnit.MILLISECONDS);
        tap.performClick();
        taps.advanceTimeBy(3500, TimeUnit.MILLISECONDS);
        tap.performClick();
        idle();
        assertEquals("100", tempo.getText().toString());
        // The gaps of 100 ms and 3500 ms fall outside the accepted range and are ignored; a 500 ms
        // gap gives 60000 / 500 = 120 BPM.
        taps.advanceTimeBy(500, TimeUnit.MILLISECONDS);
        tap.performClick();
        idle();
        assertEquals("120", tempo.getText().toString());

        ((TextView) dialog.findViewById(R.id.edit_time_signature_top)).setText("3");
        // Picking the clap sound before saving means the song is stored with 120 BPM, 3 beats and
        // that sound.
        dialog.findViewById(R.id.clap_sound).performClick();
        dialog.findViewById(R.id.save).performClick();
        idle();
        assertEquals(120, SongDBAdapter.getTempo(app.getContentResolver(), songId));
        assertEquals(3L, (long) SongDBAdapter.getTimeSignature(app.getContentResolver(), songId).beats);
        assertEquals("120", ((TextView) box.findViewById(R.id.tempo)).getText().toString());

        // Two presses of Play turn the running metronome off and on again; at 120 BPM a beat is
        // 500 ms, so 1500 ms gives 1, 2, 3, 1, with kick_clap_01 on both downbeats and
        // kick_clap_02 on beats 2 and 3.
        box.findViewById(R.id.btnPlay).performClick();
        box.findViewById(R.id.btnPlay).performClick();
        beats.clear();
        tick(1500);
        assertEquals(Arrays.asList(1, 2, 3, 1), beats);
        assertEquals(2, sounds.getResourcePlaybacks(R.raw.kick_clap_01).size());
        assertEquals(2, sounds.getResourcePlaybacks(R.raw.kick_clap_02).size());
    }

    @Test
    public void playForTwoBeatsMutesAfterTheSecondAndUnmutesOnTheNextPlay() {
        // Play-for mode with a count of 2 mutes the metronome once its second beat has sounded.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("play_metronome_for_x_measures", true)
                .putLong("play_metronome_beats", 2).commit();
        open();
        List<Boolean> muted = new ArrayList<>();
        lyric.metronome.getMuteStateObservable().subscribe(muted::add);
        shadowOf(lyric).clickMenuItem(R.id.menu_metronome);
        // The first beat fires at time zero and the mute stream has only its initial false; the
        // second beat at 600 ms then emits true.
        tick(0);
        assertEquals(Arrays.asList(false), muted);
        tick(600);
        assertEquals(Arrays.asList(false, true), muted);

        // Stopping and starting again emits false, unmuting for the new run.
        box.findViewById(R.id.btnPlay).performClick();
        box.findViewById(R.id.btnPlay).performClick();
        assertEquals(Arrays.asList(false, true, false), muted);
    }

    @Test
    public void aStoppedSoundServiceNoLongerFollowsTheMetronomesMuteAndSound() {
        open();
        // With the service destroyed, the later mute and sound choice leave its private fields at
        // their defaults: not muted and the beep sound.
        audio.destroy();
        box.findViewById(R.id.btnMute).performClick();
        box.findViewById(R.id.tempo).performClick();
        idle();
        View dialog = ((Fragment) lyric.getSupportFragmentManager().findFragmentByTag("metronome_edit_dialog")).getView();
        dialog.findViewById(R.id.clap_sound).performClick();
        idle();
        assertFalse(ReflectionHelpers.getField(audio.get(), "isMuted"));
        assertEquals(R.id.beep_sound, (int) ReflectionHelpers.getField(audio.get(), "metronomeSound"));
    }

    // Paid, opens Amazing Grace from the song list; the test plays the system's part by creating the AudioService the
    // metronome starts.
    private void open() {
        // A purchase row for the setlist product with state 0 marks the app as paid before
        // MainActivity opens.
        ContentValues row = new ContentValues();
        row.put(PurchaseProvider.PURCHASED_ORDER_ID_COL, "order-1");
        row.put(PurchaseProvider.PURCHASED_STATE_COL, 0);
        row.put(PurchaseProvider.PURCHASED_PRODUCT_ID_COL, "setlist");
        row.put(PurchaseProvider.PURCHASED_PURCHASE_TIME_COL, "0");
        app.getContentResolver().insert(PurchaseProvider.CONTENT_URI, row);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        songId = SongDBAdapter.getSongFromName(app.getContentResolver(), "Amazing Grace").getID();
        ListView list = main.findViewById(android.R.id.list);
        DropboxTest.waitFor(() -> list.getCount() > 0); // the catalog's loader queries on a background thread
        // The list order is not assumed; the loop clicks whichever row carries the song's id.
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemIdAtPosition(i) == songId)
                list.performItemClick(list.getChildAt(i), i, songId);
        // The row click starts LyricActivity through the application, so the test builds the
        // activity from that queued intent.
        lyric = Robolectric.buildActivity(LyricActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        // The metronome only asks for the service; the test creates it and sends one start
        // command, as the system would.
        audio = Robolectric.buildService(AudioService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        // The SoundPool is a private field of the service, read by reflection so its shadow can
        // count playbacks per sound resource.
        sounds = shadowOf((SoundPool) ReflectionHelpers.getField(audio.get(), "mSoundPool"));
        // Subscribed before any test starts the metronome, so every beat after opening is
        // recorded.
        lyric.metronome.getBeatObservable().subscribe(beats::add);
        box = lyric.findViewById(R.id.metronome_container);
    }

    private void tick(long millis) {
        ticks.advanceTimeBy(millis, TimeUnit.MILLISECONDS);
        // Advancing the clock fires the scheduled beats; idling then runs whatever they posted to
        // the main thread, such as colour and view updates.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
