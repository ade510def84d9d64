/*
 * A play/pause button, seek bar and time label for one song, whose playback is run by the hosting
 * LyricActivity. The fragment asks the activity to play, pause or seek. It learns of progress,
 * play, pause and completion through not-exported broadcasts that carry a "songid" extra, and
 * drops any whose id differs from mSongID. It also observes the application's auto-play observable
 * and toggles playback on each notification when the auto-scroll preference is on. mIsPlaying
 * mirrors the last known state and picks the button icon. The receivers and the observer are added
 * in onActivityCreated and removed in onDestroy, so those two must stay paired.
 */
package com.app.slh.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.app.slh.Consts;
import com.app.slh.LyricActivity;
import com.app.slh.MyApplication;
import com.app.slh.R;
import com.app.slh.data.ArtistDBAdapter;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.model.Artist;
import com.app.slh.model.Song;
import com.app.slh.utility.DropboxUtil;
import com.app.slh.utility.Utilities;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

public class PlayerFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, Observer, IAudioPlayer {

    MyApplication mApp;
    private ImageButton btnPlay;
    private TextView mDuration;
    private SeekBar mSongProgressBar;
    private Utilities utils;
    /**
     * Total length taken from the last location broadcast; onStopTrackingTouch uses it to turn a
     * bar position into a seek target, and it stays 0 until the first broadcast arrives.
     */
    private int mTotalDuration = 0;
    private String songName;
    private String artistName;
    private String setlistName;
    private String media;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * fragment.
     */
    private Handler mHandler = new Handler();
    private Runnable mUpdateTimeTask;
    /**
     * True while the user drags the thumb, so incoming progress broadcasts do not pull it away
     * from the finger.
     */
    private boolean mSeekBarIsTouched;
    /**
     * Chooses the branch in playSong and the icon shown; set by the button, the play/pause
     * broadcasts, resetPlayer and playNewSong.
     */
    private Boolean mIsPlaying = false;
    boolean mPlayAudioAutoScroll = false;
    boolean mShowAudioPlayer = true;
    /**
     * Id of the song this player belongs to; every receiver compares the broadcast's "songid"
     * against it.
     */
    long mSongID = 0;

    private Boolean playSong = true;

    public PlayerFragment() {
    }
    /**
     * Packs the values into the fragment's arguments so they survive recreation; onCreateView
     * reads them back under the same keys.
     */
    public  static PlayerFragment newInstance(long songID, String media, String songname, String artist, String setlist, Boolean playSong) {
        PlayerFragment pf = new PlayerFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("songid", songID);
        bundle.putString("media", media);
        bundle.putString("songname", songname);
        bundle.putString("artistname", artist);
        bundle.putString("setlistname", setlist);
        bundle.putString("setlistname", setlist);
        bundle.putBoolean("playsong",playSong);
        pf.setArguments(bundle);

        return pf;
    }

    public void setSongID(long songID) {
        mSongID = songID;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Needs mApp, which onCreateView sets, and onCreateView runs before onActivityCreated in
        // the fragment lifecycle.
        mApp.getAutoPlayObserver().addObserver(this);

        try {

            // Each receiver is unregistered in onDestroy; a receiver added here but not removed
            // there, or removed but never added, breaks that pairing.
            ContextCompat.registerReceiver(getActivity(), pauseAudio, new IntentFilter(
                    "com.app.slh.playerfragement.PauseAudio"),ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(getActivity(), playAudio, new IntentFilter(
                    "com.app.slh.playerfragement.PlayAudio"),ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(getActivity(),  setAudioLocation, new IntentFilter(
                    "com.app.slh.playerfragement.SetAudioLocation"),ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(getActivity(), onCompletion, new IntentFilter(
                    "com.app.slh.playerfragement.OnMediaCompletion"),ContextCompat.RECEIVER_NOT_EXPORTED);

                // load preferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Any exception in this block is ignored, so both preference fields then keep their
            // defaults (false and true).
            mPlayAudioAutoScroll = prefs.getBoolean("play_audio_auto_scroll", false);
            mShowAudioPlayer = prefs.getBoolean("showaudioplayer",true);

        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.player,
                container, false);

        // Null when the fragment was built with the no-arg constructor instead of newInstance; the
        // fields then keep their defaults.
        Bundle info = getArguments();
        if (info != null) {

            mSongID = info.getLong("songid");
            media = info.getString("media");
            songName = info.getString("songname");
            artistName = info.getString("artistname");
            setlistName = info.getString("setlistname");
            playSong = info.getBoolean("playsong", true);

        }
        btnPlay = (ImageButton) v.findViewById(R.id.btnPlay);
        mSongProgressBar = (SeekBar) v.findViewById(R.id.songProgressBar);
        mDuration = (TextView) v.findViewById(R.id.duration);
        mDuration.setText("");
        btnPlay.setOnClickListener(this);

        mApp = (MyApplication) getActivity().getApplication();
        utils = new Utilities();
        mSongProgressBar.setOnSeekBarChangeListener(this);
        LyricActivity activity = (LyricActivity)getActivity();


        mSongProgressBar.setProgress(0);
        if (mApp != null) {
            // Light theme uses the plain icon set, any other theme uses the "_dark" drawables;
            // every icon change below follows the same rule.
            Boolean lightTheme = mApp.getTheTheme() == Consts.THEME_LIGHT ? true : false;
            btnPlay.setImageResource(lightTheme? R.drawable.ic_btn_play : R.drawable.ic_btn_play_dark);
        }

        return v;
    }


    /**
     * Toggles playback. When playing, it asks the activity to pause and shows the play icon.
     * Otherwise it resolves the stored audio location for mSongID to a Dropbox path, loads the
     * song and its artist, and asks the activity to play. The pause icon and mIsPlaying are set
     * only when that call returns true. With no activity, or no song for the id, nothing changes.
     */
    public  void playSong () {

        boolean lightTheme = mApp != null && mApp.getTheTheme() == Consts.THEME_LIGHT ? true : false;
        LyricActivity activity = (LyricActivity)getActivity();

        if (activity != null) {
            try {
                if (mIsPlaying) {

                    activity.pauseSong();
                    btnPlay.setImageResource(lightTheme? R.drawable.ic_btn_play : R.drawable.ic_btn_play_dark);
                    mIsPlaying = false;

                } else {

                    String location = SongDBAdapter.getAudioLocation(getActivity().getContentResolver(), mSongID, mApp.getAllStorageLocations());
                    String filename = DropboxUtil.getDropboxPath(getActivity(), location);

                    Song song =  SongDBAdapter.getSongFromID(getActivity().getContentResolver(), mSongID);
                    if (song == null) {
                        return;
                    }

                    Artist artist = null;
                    artist = ArtistDBAdapter.getArtistByID(getActivity().getContentResolver(), song.getArtistID());

                    // A missing artist is passed as an empty name, and the setlist name is always
                    // passed empty here.
                    boolean res = activity.playSong(mSongID,filename,song.getName(),(artist != null) ? artist.getName() : "","",true);
                    if (res){
                        btnPlay.setImageResource(lightTheme? R.drawable.ic_btn_pause : R.drawable.ic_btn_pause_dark);
                        mIsPlaying = true;
                    }

                }


            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("songid",mSongID);
        // Of these two keys, only "songid" is read back, in onViewStateRestored.
        outState.putInt("seek_position",mSongProgressBar.getProgress());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            mSongID = savedInstanceState.getLong("songid");
            if (savedInstanceState != null) {
                mSongID = savedInstanceState.getLong("songid");
            }

        }
    }

    @Override
    public void onClick(View v) {

        LyricActivity activity = (LyricActivity) getActivity();

        switch (v.getId()) {
            case R.id.btnPlay:
                // toggles between play and pause
                playSong();
                break;
        }

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mSeekBarIsTouched = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        LyricActivity activity = (LyricActivity)getActivity();
        // The bar position is converted to a playback position using mTotalDuration, so a seek
        // made before any location broadcast uses a total of 0.
        activity.changeAudioPostion(utils.progressToTimer(seekBar.getProgress(), mTotalDuration));

        mSeekBarIsTouched = false;
    }

    /**
     * Stops the timer and returns the controls to the idle state; the null checks let it run
     * before the view exists or after it is gone.
     */
    public void resetPlayer() {

        boolean lightTheme = mApp != null && mApp.getTheTheme() == Consts.THEME_LIGHT ? true : false;
        if (mHandler != null)
            mHandler.removeCallbacks(mUpdateTimeTask);

        if (btnPlay != null)
            btnPlay.setImageResource(lightTheme ? R.drawable.ic_btn_play : R.drawable.ic_btn_play_dark);
        if (mDuration != null) mDuration.setText("");
        if (mSongProgressBar != null) mSongProgressBar.setProgress(0);
        mIsPlaying = false;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

            if (mHandler != null)
                mHandler.removeCallbacks(mUpdateTimeTask);

        // Removes exactly what onActivityCreated added: the observer and the four receivers.
        mApp.getAutoPlayObserver().deleteObserver(this);
        getActivity().unregisterReceiver(pauseAudio);
        getActivity().unregisterReceiver(playAudio);
        getActivity().unregisterReceiver(setAudioLocation);
        getActivity().unregisterReceiver(onCompletion);
    }

    @Override
    public void update(Observable observable, Object o) {

        mApp.getAutoPlayObserver().getValue();

        // playSong toggles, so a notification that arrives while audio is playing pauses it.
        if (mPlayAudioAutoScroll) {
            playSong();
        }

    }


    /**
     * The duration arrives as ready-made text; progress is applied to the bar only when the user
     * is not dragging it.
     */
    public void  setAudioLocation(int progress, String duration, int totalduration) {

        mDuration.setText(duration);
        if (!mSeekBarIsTouched)
            mSongProgressBar.setProgress(progress);
        mTotalDuration = totalduration;
    }

    /**
     * Hands off to the activity to move on to the next song when this song's completion broadcast
     * arrives.
     */
    public void onCompletion() {

        LyricActivity activity = (LyricActivity)getActivity();

        if (activity != null) {
            activity.playAudioNextSong();

        }


    }
    /**
     * Syncs the icon and flag when playback was started outside this fragment's button.
     */
    public void  playAudio() {

        boolean lightTheme = mApp != null && mApp.getTheTheme() == Consts.THEME_LIGHT ? true : false;
        btnPlay.setImageResource(lightTheme? R.drawable.ic_btn_pause : R.drawable.ic_btn_pause_dark);
        mIsPlaying = true;
    }
    public void  pauseAudio() {
        boolean lightTheme = mApp != null && mApp.getTheTheme() == Consts.THEME_LIGHT ? true : false;
        btnPlay.setImageResource(lightTheme? R.drawable.ic_btn_play : R.drawable.ic_btn_play_dark);
        mIsPlaying = false;
    }
    /**
     * Clears the label, the bar and any pending timer before showing the pause icon for the new
     * song.
     */
    public  void playNewSong() {
        boolean lightTheme = mApp != null && mApp.getTheTheme() == Consts.THEME_LIGHT ? true : false;
        resetPlayer();
        btnPlay.setImageResource(lightTheme? R.drawable.ic_btn_pause : R.drawable.ic_btn_pause_dark);
        mIsPlaying = true;
    }

    /**
     * The first run comes 100 ms later; the runnable then reposts itself until resetPlayer or
     * onDestroy removes it.
     */
    public void  updateProgressBar() {

        mHandler.postDelayed(mUpdateTimeTask, 100);
    }



    private BroadcastReceiver playAudio = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing extra reads as -1, so such an intent is dropped unless mSongID is also -1.
            long songID = intent.getLongExtra("songid",-1);

            if (songID != mSongID)
                return;

            playAudio();

            }

    };
    private BroadcastReceiver pauseAudio = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            long songID = intent.getLongExtra("songid",-1);

            if (songID != mSongID)
                return;

            pauseAudio();
        }

    };
    private BroadcastReceiver onCompletion = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            long songID = intent.getLongExtra("songid",-1);

            if (songID != mSongID)
                return;

            onCompletion();
        }

    };
    private BroadcastReceiver setAudioLocation = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            long songID = intent.getLongExtra("songid",-1);

            if (songID != mSongID)
                return;

            // Missing extras give -1 for both ints and null for the text.
            int progress = intent.getIntExtra("progress",-1);
            String duration = intent.getStringExtra("duration");
            int totalduration = intent.getIntExtra("totalduration",-1);
            setAudioLocation(progress,duration,totalduration);

        }

    };


    /**
     * Builds the runnable that reads position and length directly from the activity's media player
     * and refreshes the label and bar.
     */
    private void createMediaPlayerDurationTimer(){

        mUpdateTimeTask = new Runnable() {
            @Override
            public void run() {


                long currentPosition = 0, mediaDuration = 0;
                LyricActivity activity = (LyricActivity)getActivity();
                if (activity != null) {

                    mediaDuration = activity.mMediaPlayer.getDuration();
                    currentPosition = activity.mMediaPlayer.getCurrentPosition();

                    if (mediaDuration > 0) {
                        // Minutes plus leftover seconds for each value: a position of 125000 ms
                        // gives 2 and 125-120=5, and a length of 245000 ms gives 4 and 5, so the
                        // label reads "2:05/4:05".
                        mDuration.setText(String.format("%d:%02d/%d:%02d",
                                TimeUnit.MILLISECONDS.toMinutes(currentPosition),
                                TimeUnit.MILLISECONDS.toSeconds(currentPosition) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(currentPosition)),
                                TimeUnit.MILLISECONDS.toMinutes(mediaDuration),
                                TimeUnit.MILLISECONDS.toSeconds(mediaDuration) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mediaDuration))));

                    }
                    // The percentage is computed even when the length is 0, after the label update
                    // was skipped.
                    int progress = utils.getProgressPercentage(currentPosition, mediaDuration);
                    mSongProgressBar.setProgress(progress);

                }


                // Reschedules itself every 100 ms, even while the activity is absent.
                mHandler.postDelayed(this, 100);

            }
        };



    }


}
