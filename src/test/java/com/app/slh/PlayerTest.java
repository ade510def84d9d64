/*
 * Robolectric tests of the audio player on the lyric screen. They drive it through MainActivity,
 * LyricActivity and MediaPlayerService and move the main looper's clock to stand in for playback
 * time. openSongWithAudio must run first: it attaches a 3-minute file to a song and opens that
 * song's lyrics. It also sets the lyric and player fields that clickPlay and the assertions use.
 * The create listener from setUp records every MediaPlayer the app builds, so each test can check
 * the state of the player the service prepared.
 */
package com.app.slh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.app.slh.Fragments.PlayerFragment;
import com.app.slh.contentprovider.PurchaseProvider;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.services.MediaPlayerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Job 15: the audio player on the lyric screen, through MainActivity and MediaPlayerService. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private Application app;
    /**
     * Filled in creation order by the create listener; openSongWithAudio takes the last entry as
     * the song's player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private ActivityController<LyricActivity> lyric;
    private View player;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registered before any activity or service is built, so every player created afterwards
        // is captured.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
    }

    @Test
    public void playsSeeksPausesAndMovesToTheNextSongAtTheEnd() throws Exception {
        MediaPlayer mp = openSongWithAudio();
        TextView time = player.findViewById(R.id.duration);
        assertEquals(View.VISIBLE, player.getVisibility());
        // The 3:00 comes from the 180000 ms duration given to ShadowMediaPlayer in
        // openSongWithAudio, and nothing has played yet.
        assertEquals("0:00/3:00", time.getText().toString());
        assertEquals(State.PREPARED, shadowOf(mp).getState());

        clickPlay();
        // Moving the clock 2000 ms lets the shadow player's position advance, so the label reads
        // 0:02.
        idleFor(2000);
        assertEquals(State.STARTED, shadowOf(mp).getState());
        assertEquals("0:02/3:00", time.getText().toString());

        SeekBar bar = player.findViewById(R.id.songProgressBar);
        // The assertions below expect progress 50 to map to 90000 ms, half of the 180000 ms track
        // (1:30).
        bar.setProgress(50);
        ((PlayerFragment) lyric.get().getSupportFragmentManager().findFragmentById(R.id.fragment_content)).onStopTrackingTouch(bar);
        idleFor(0);
        // Allows 100 ms either way around 90000.
        assertEquals(90000, mp.getCurrentPosition(), 100);
        assertEquals("1:30/3:00", time.getText().toString());

        // The play button toggles: from started it pauses, and a second click starts again.
        clickPlay();
        assertEquals(State.PAUSED, shadowOf(mp).getState());
        clickPlay();
        assertEquals(State.STARTED, shadowOf(mp).getState());

        ViewPager pager = lyric.get().findViewById(R.id.pager);
        int page = pager.getCurrentItem();
        // From 1:30, a further 91000 ms passes the 3:00 end, so the completion path runs and the
        // pager moves one page forward.
        idleFor(91000);
        assertEquals(page + 1, pager.getCurrentItem());
        // the next song has no audio: its page hides the player and stops the audio
        assertEquals(View.GONE, player.getVisibility());
        // END is the shadow state after release(), so the service's player has been released, not
        // just stopped.
        assertEquals(State.END, shadowOf(mp).getState());
    }

    @Test
    public void leavingTheLyricScreenPausesTheAudioAndReleasesThePlayer() throws Exception {
        MediaPlayer mp = openSongWithAudio();
        clickPlay();
        // Pausing the activity alone must pause the audio, without any click on the player.
        lyric.pause();
        idleFor(0);
        assertEquals(State.PAUSED, shadowOf(mp).getState());

        // the player's receivers and its auto-play observer go with the screen
        lyric.stop().destroy();
        idleFor(0);
        // Each of the four broadcast actions, built with the same prefix, must no longer reach a
        // registered receiver.
        for (String action : new String[] {"PauseAudio", "PlayAudio", "SetAudioLocation", "OnMediaCompletion"})
            assertFalse(action, shadowOf(app).hasReceiverForIntent(new Intent("com.app.slh.playerfragement." + action)));
        assertEquals(0, ((MyApplication) app).getAutoPlayObserver().countObservers());
    }

    @Test
    public void theEndStaysOnTheSongWhenThePreferenceIsOff() throws Exception {
        // Committed before the screen opens, so the lyric screen reads the preference as off from
        // the start.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("play_audio_next_song", false).commit();
        MediaPlayer mp = openSongWithAudio();
        ViewPager pager = lyric.get().findViewById(R.id.pager);
        int page = pager.getCurrentItem();
        clickPlay();
        // 181000 ms from 0:00 runs past the 180000 ms end, so playback completes while the pager
        // must stay on the same page.
        idleFor(181000);
        assertEquals(State.PLAYBACK_COMPLETED, shadowOf(mp).getState());
        assertEquals(page, pager.getCurrentItem());
    }

    @Test
    public void pedalAutoScrollStartsTheAudioWhenThePreferenceIsOn() throws Exception {
        // Maps pedal setting 6 to auto-scroll and lets auto-scroll start the audio; the test then
        // sends KEYCODE_B as that pedal's key.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("bluetooth_pedal_6", "start_auto_scroll")
                .putBoolean("play_audio_auto_scroll", true).commit();
        // Records a purchase of lyricandsetlist, so the app reads this product as bought.
        PurchaseProvider.updatePurchasedItems(app.getContentResolver(), "lyricandsetlist", Consts.PurchaseState.PURCHASED, "test", 0);
        MediaPlayer mp = openSongWithAudio();
        lyric.get().onKeyUp(KeyEvent.KEYCODE_B, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_B));
        idleFor(0);
        assertEquals(State.STARTED, shadowOf(mp).getState());
    }

    // A phone's file: a 3-minute track attached to Amazing Grace, opened from the song list. The test plays the
    // system's part: it creates the service MainActivity starts and hands its binder to MainActivity's bind.
    private MediaPlayer openSongWithAudio() throws Exception {
        // setup() takes MainActivity through create, start and resume; the idle lets its list
        // load.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(0);
        long id = SongDBAdapter.getSongFromName(app.getContentResolver(), "Amazing Grace").getID();
        File audio = new File(app.getFilesDir(), "grace.mp3");
        try (FileOutputStream out = new FileOutputStream(audio)) {
            // The file only has to exist at the stored path; its 64 zero bytes are never played,
            // since playback comes from the MediaInfo registered below.
            out.write(new byte[64]);
        }
        SongDBAdapter.updateAudioLocation(app.getContentResolver(), id, audio.getAbsolutePath(), "", "",
                ((MyApplication) app).getAllStorageLocations());
        // Gives this path a 180000 ms duration and a preparation delay of 0, so the player reaches
        // PREPARED on the next idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(180000, 0));
        ServiceController<MediaPlayerService> service = Robolectric.buildService(MediaPlayerService.class);
        // Any bindService for MediaPlayerService now receives this service's binder, standing in
        // for the system's binding step.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class),
                service.get().onBind(null));

        ListView list = main.findViewById(android.R.id.list);
        // Clicks the row whose item id is the song's id; getChildAt(i) only returns a view for a
        // row that has been laid out.
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemIdAtPosition(i) == id)
                list.performItemClick(list.getChildAt(i), i, id);
        // The row click started LyricActivity; its intent is taken here to build and set up that
        // activity.
        lyric = Robolectric.buildActivity(LyricActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        idleFor(0);
        // Creates and starts the service with the intent the lyric screen started, only after the
        // screen exists; the arguments are flags 0 and start id 1.
        service.withIntent(shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        idleFor(0);
        // The fragment_content view holds the player controls the tests search and click.
        player = lyric.get().findViewById(R.id.fragment_content);
        // The newest player, the one prepared for the song's file.
        return players.get(players.size() - 1);
    }

    private void clickPlay() {
        player.findViewById(R.id.btnPlay).performClick();
        idleFor(0);
    }

    /**
     * idleFor(0) runs only the tasks already due and does not move the clock.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
