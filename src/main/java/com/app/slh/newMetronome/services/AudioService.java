/*
 * Plays metronome beat samples while the service is started. onCreate injects the Metronome and
 * loads the two samples for its current sound. onStartCommand then subscribes to three metronome
 * streams: beat events trigger playback, mute events set isMuted, and sound-change events reload
 * the samples. The mute flag and sample ids are shared state read and written by these callbacks.
 * onDestroy unsubscribes whichever subscriptions are still active.
 */
package com.app.slh.newMetronome.services;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.IBinder;

import com.app.slh.MyApplication;
import com.app.slh.R;
import com.app.slh.newMetronome.core.Metronome;

import javax.inject.Inject;

import rx.Subscription;
import rx.functions.Action1;

/**
 * Object responsible for sound playing.
 */
public class AudioService extends Service {

    @Inject
    AudioManager audioManager;

    @Inject
    Metronome metronome;

    /**
     * Built when the object is constructed, before onCreate. It allows one stream, so only one
     * sample sounds at a time.
     */
    private SoundPool mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

    Subscription beatSubscription;
    Subscription muteSubscription;
    Subscription soundChangedSubscription;

    /**
     * Set by the mute callback and read by the beat callback; beats are silent while it is true.
     */
    boolean isMuted = false;
    int metronomeSound = R.id.beep_sound;
    /**
     * Hold the ids returned by SoundPool.load; play uses them, and they are replaced each time
     * loadSound runs.
     */
    private int mBeatSoundId;
    private int mAccentSoundId;


    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so no binder is offered.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before the next line, because metronome is null until injection fills it.
        MyApplication.component(this).inject(this);
        metronomeSound = metronome.getSound();
        loadSound();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each guard stops repeated start commands from adding a second live subscription, which
        // would play each beat twice.
        if (beatSubscription == null || beatSubscription.isUnsubscribed())
            beatSubscription = metronome.
                    getBeatObservable().
                    subscribe(new Action1<Integer>() {
                        @Override
                        public void call(Integer beat) {
                            if (!isMuted) //TODO: use observizable to check if is muted?
                                mSoundPool.play(beat == 1 ? mBeatSoundId : mAccentSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
                        }
                    });
        if (muteSubscription == null || muteSubscription.isUnsubscribed())
            muteSubscription = metronome.getMuteStateObservable().subscribe(new Action1<Boolean>() {
                @Override
                public void call(Boolean aBoolean) {
                    isMuted = aBoolean;
                }
            });
        if (soundChangedSubscription == null || soundChangedSubscription.isUnsubscribed())
            soundChangedSubscription = metronome.getSoundChangedObservable().subscribe(new Action1<Integer>() {
                @Override
                public void call(Integer integer) {
                    metronomeSound = integer;
                    // Reloads both samples so the next beats use the newly chosen sound.
                    loadSound();
                }
            });
        // Whatever the base class returns decides whether Android restarts the service after
        // killing it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Maps the metronomeSound id to a pair of raw samples and loads both. Earlier samples are not
     * unloaded, so each change adds two more samples to the pool.
     */
    public void loadSound() {
        switch (metronomeSound){
            case R.id.beep_sound: {
                mBeatSoundId = mSoundPool.load(this, R.raw.beep_1, 1);
                mAccentSoundId = mSoundPool.load(this, R.raw.beep_2, 1);
                break;
            }
            case R.id.click: {
                mBeatSoundId = mSoundPool.load(this, R.raw.keypress_delete, 1);
                mAccentSoundId = mSoundPool.load(this, R.raw.keypress_standard, 1);
                break;
            }
            case R.id.clap_sound: {
                mBeatSoundId = mSoundPool.load(this, R.raw.kick_clap_01, 1);
                mAccentSoundId = mSoundPool.load(this, R.raw.kick_clap_02, 1);
                break;
            }
            case R.id.high_hat: {
                mBeatSoundId = mSoundPool.load(this, R.raw.hihats_01, 1);
                mAccentSoundId = mSoundPool.load(this, R.raw.hihats_02, 1);
                break;
            }
            case R.id.eight_bit: {
                mBeatSoundId = mSoundPool.load(this, R.raw.bit8_01, 1);
                mAccentSoundId = mSoundPool.load(this, R.raw.bit8_02, 1);
                break;
            }
            // Any unknown id falls back to the beep pair, so both sample ids are always set.
            default: {
                mBeatSoundId = mSoundPool.load(this, R.raw.beep_1, 1);
                mAccentSoundId = mSoundPool.load(this, R.raw.beep_2, 1);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Each subscription is checked because onStartCommand may never have run, which leaves it
        // null.
        if (beatSubscription != null && !beatSubscription.isUnsubscribed())
            beatSubscription.unsubscribe();
        if (muteSubscription != null && !muteSubscription.isUnsubscribed())
            muteSubscription.unsubscribe();
        if (soundChangedSubscription != null && !soundChangedSubscription.isUnsubscribed())
            soundChangedSubscription.unsubscribe();
        super.onDestroy();
    }
}
