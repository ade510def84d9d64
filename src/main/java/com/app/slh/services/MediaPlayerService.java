/*
 * The service keeps at most one MediaPlayer. loadSong replaces it and prepares it asynchronously,
 * and mPrepared gates every call that needs a prepared player. mPlayWhenPrepared decides whether
 * onPrepared starts playback or only reports the position. While playing, a main-looper runnable
 * broadcasts the position every 500 ms; pause, completion, error and release remove it. Each state
 * change refreshes the foreground notification, whose icon follows mStatus.
 */
package com.app.slh.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.app.slh.NotificationChannelFactory;
import com.app.slh.R;
import com.app.slh.utility.Utilities;

import java.io.IOException;

/**
 * Plays a song's audio file. Started and bound by MainActivity, driven by the
 * com.app.slh.audioplayer.* broadcasts; reports to PlayerFragment through the
 * com.app.slh.playerfragement.* broadcasts, each carrying the songid.
 */
public class MediaPlayerService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    private static final String TAG = "MediaPlayerService";
    private static final String CHANNEL_ID = "audio_player_channel";
    private static final int NOTIFICATION_ID = 101;
    /**
     * playerIntent appends the action name to this prefix.
     */
    private static final String PLAYER = "com.app.slh.playerfragement.";

    private final IBinder mBinder = new LocalBinder();
    /**
     * Runs the position updates on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Utilities mUtils = new Utilities();

    private MediaPlayer mMediaPlayer;
    /**
     * True only between onPrepared and the next releasePlayer; start, seekTo, getCurrentPosition
     * and getDuration are called only while it is set.
     */
    private boolean mPrepared = false;
    private boolean mPlayWhenPrepared = false;
    private PlaybackStatus mStatus = PlaybackStatus.PAUSED;

    /**
     * -1 until a song is loaded; it is also the value used when an intent has no songid.
     */
    private long mSongID = -1;
    private String mMedia;
    private String mSongName;
    private String mArtistName;
    private String mSetlistName;

    public class LocalBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    /**
     * The runnable reposts itself every 500 ms until it is removed.
     */
    private final Runnable mUpdateLocation = new Runnable() {
        @Override
        public void run() {
            sendLocation();
            mHandler.postDelayed(this, 500);
        }
    };

    private final BroadcastReceiver mAudioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.app.slh.audioplayer.PauseAudio".equals(action)) {
                pause();
            } else if ("com.app.slh.audioplayer.ResumeAudio".equals(action)) {
                // A resume reuses the current player only when both the songid and the media
                // match; otherwise the intent loads the song anew. String.valueOf turns a null
                // mMedia into "null", so equals cannot throw.
                if (mMediaPlayer != null && intent.getLongExtra("songid", -1) == mSongID
                        && String.valueOf(mMedia).equals(intent.getStringExtra("media"))) {
                    // With playsong false, the resume only records that playback should wait.
                    mPlayWhenPrepared = intent.getBooleanExtra("playsong", true);
                    if (mPlayWhenPrepared)
                        play();
                } else {
                    loadSong(intent);
                }
            } else if ("com.app.slh.audioplayer.PlayNewAudio".equals(action)) {
                loadSong(intent);
            } else if ("com.app.slh.audioplayer.ChangeDuration".equals(action)) {
                // Seeks are dropped until the player is prepared; the long position is cast to int
                // milliseconds.
                if (mPrepared)
                    mMediaPlayer.seekTo((int) intent.getLongExtra("newposition", 0));
            } else if ("com.app.slh.audioplayer.StopPlayer".equals(action)) {
                // The song details are kept, so the notification still names the last song.
                releasePlayer();
                sendToPlayer("PauseAudio");
                updateNotification();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.app.slh.audioplayer.PauseAudio");
        filter.addAction("com.app.slh.audioplayer.ResumeAudio");
        filter.addAction("com.app.slh.audioplayer.PlayNewAudio");
        filter.addAction("com.app.slh.audioplayer.ChangeDuration");
        filter.addAction("com.app.slh.audioplayer.StopPlayer");
        // Not exported, so only this app's broadcasts reach the receiver.
        ContextCompat.registerReceiver(this, mAudioReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Notification channels exist only from API 26, and the channel must be created before
        // notifications on it can show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(NotificationChannelFactory.createNotificationChannel(
                    CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start without media only moves the service to the foreground with the current details.
        if (intent != null && intent.hasExtra("media"))
            loadSong(intent);
        startForeground(NOTIFICATION_ID, buildNotification());
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mAudioReceiver);
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    private void loadSong(Intent intent) {
        // The old player is released first, so only one instance ever exists; the intent then
        // overwrites every song detail.
        releasePlayer();
        mSongID = intent.getLongExtra("songid", -1);
        mMedia = intent.getStringExtra("media");
        mSongName = intent.getStringExtra("songname");
        mArtistName = intent.getStringExtra("artistname");
        mSetlistName = intent.getStringExtra("setlistname");
        mPlayWhenPrepared = intent.getBooleanExtra("playsong", true);

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnSeekCompleteListener(this);
        try {
            mMediaPlayer.setDataSource(mMedia);
            // Returns at once; onPrepared or onError follows later.
            mMediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Could not load audio " + mMedia, e);
            releasePlayer();
            sendToPlayer("PauseAudio");
        }
        updateNotification();
    }

    private void play() {
        // Calls made before preparation are ignored here; mPlayWhenPrepared lets onPrepared start
        // playback later.
        if (!mPrepared || mMediaPlayer.isPlaying())
            return;
        mMediaPlayer.start();
        mStatus = PlaybackStatus.PLAYING;
        sendToPlayer("PlayAudio");
        // Removing before posting keeps repeated play calls from starting a second update chain.
        mHandler.removeCallbacks(mUpdateLocation);
        mHandler.post(mUpdateLocation);
        updateNotification();
    }

    private void pause() {
        // Cleared so a player that is still preparing does not start when onPrepared runs.
        mPlayWhenPrepared = false;
        if (mPrepared && mMediaPlayer.isPlaying())
            mMediaPlayer.pause();
        stopped();
        sendToPlayer("PauseAudio");
    }

    private void stopped() {
        mStatus = PlaybackStatus.PAUSED;
        mHandler.removeCallbacks(mUpdateLocation);
        updateNotification();
    }

    private void releasePlayer() {
        if (mMediaPlayer != null) {
            // isPlaying is queried only on a prepared player.
            if (mPrepared && mMediaPlayer.isPlaying())
                mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mPrepared = false;
        mStatus = PlaybackStatus.PAUSED;
        mHandler.removeCallbacks(mUpdateLocation);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The flag must be set before play, because play returns early while it is false.
        mPrepared = true;
        if (mPlayWhenPrepared)
            play();
        else
            sendLocation();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The final position is sent before the status changes and the completion notices.
        sendLocation();
        stopped();
        sendToPlayer("PauseAudio");
        sendToPlayer("OnMediaCompletion");
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        sendLocation();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "Audio error " + what + "/" + extra + " for " + mMedia);
        releasePlayer();
        sendToPlayer("PauseAudio");
        updateNotification();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void sendLocation() {
        // Also covers a null player, since mPrepared is false whenever mMediaPlayer is null.
        if (!mPrepared)
            return;
        int position = mMediaPlayer.getCurrentPosition();
        int duration = mMediaPlayer.getDuration();
        Intent intent = playerIntent("SetAudioLocation");
        intent.putExtra("progress", mUtils.getProgressPercentage(position, duration));
        // Sent as "position/duration", both formatted as timers; totalduration carries the raw
        // milliseconds.
        intent.putExtra("duration", mUtils.milliSecondsToTimer(position) + "/" + mUtils.milliSecondsToTimer(duration));
        intent.putExtra("totalduration", duration);
        sendBroadcast(intent);
    }

    private void sendToPlayer(String action) {
        sendBroadcast(playerIntent(action));
    }

    private Intent playerIntent(String action) {
        Intent intent = new Intent(PLAYER + action);
        // Limits delivery to this app's own receivers.
        intent.setPackage(getPackageName());
        intent.putExtra("songid", mSongID);
        return intent;
    }

    private Notification buildNotification() {
        // Title, text and subtext may be null before any song is loaded.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(mStatus == PlaybackStatus.PLAYING ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(mSongName)
                .setContentText(mArtistName)
                .setSubText(mSetlistName)
                .setOnlyAlertOnce(true)
                .build();
    }

    private void updateNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, buildNotification());
    }
}
