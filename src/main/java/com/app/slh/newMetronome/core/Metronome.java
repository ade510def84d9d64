/*
 * State is exposed as observables. Delay and mute use BehaviorSubjects, so a new subscriber first
 * receives the current value. Beats and sound changes use serialized PublishSubjects, so
 * subscribers see only later events. play subscribes to delay changes and switches to a fresh
 * interval for each new delay, and stopMetronome unsubscribes from that chain. The beat counter is
 * shared between play and the tick callback, which runs on the scheduler's thread.
 */
package com.app.slh.newMetronome.core;

import com.app.slh.R;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import rx.Observable;
import rx.Scheduler;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

/**
 * Keeps the metronome state and emits the beats 1..numBeats, one every delay milliseconds, on the
 * injected scheduler while playing.
 */
@Singleton
public class Metronome {

    /**
     * Field-injected; it must be set before play, because every interval runs on it.
     */
    @Inject
    @Named("newThread")
    Scheduler scheduler;

    /**
     * Starts at 500 ms, and each new subscriber receives the latest delay.
     */
    private final BehaviorSubject<Integer> delaySubject = BehaviorSubject.create(500);
    /**
     * toSerialized keeps onNext calls from different threads from overlapping.
     */
    private final Subject<Integer, Integer> beatSubject = PublishSubject.<Integer>create().toSerialized();
    private final BehaviorSubject<Boolean> muteSubject = BehaviorSubject.create(false);
    private final Subject<Integer, Integer> soundSubject = PublishSubject.<Integer>create().toSerialized();

    /**
     * volatile because setters run on the caller's thread while ticks read these values on the
     * scheduler thread.
     */
    private volatile int numBeats = 4;
    private volatile int sound = R.id.beep_sound;
    private int beat;
    private Subscription playSubscription;

    @Inject
    public Metronome() {
    }

    public synchronized void play() {
        if (isPlaying())
            return;
        // Resetting to 0 makes the first interval fire at once and the first beat emitted 1.
        beat = 0;
        // A new delay restarts the interval; only the first beat of a play comes at once.
        playSubscription = delaySubject.distinctUntilChanged().switchMap(new Func1<Integer, Observable<Long>>() {
            @Override
            public Observable<Long> call(Integer delay) {
                // After the first tick beat is no longer 0, so a delay change mid-play waits one
                // full new delay before the next beat.
                return Observable.interval(beat == 0 ? 0 : delay, delay, TimeUnit.MILLISECONDS, scheduler);
            }
        }).subscribe(new Action1<Long>() {
            @Override
            public void call(Long tick) {
                // Counts 1..numBeats and wraps: with 4 beats, 4 % 4 + 1 = 1. If numBeats drops
                // from 4 to 3 while beat is 4, the next beat is 4 % 3 + 1 = 2.
                beat = beat % numBeats + 1;
                beatSubject.onNext(beat);
            }
        });
    }

    /**
     * When nothing is playing this only clears the field.
     */
    public synchronized void stopMetronome() {
        if (playSubscription != null)
            playSubscription.unsubscribe();
        playSubscription = null;
    }

    public synchronized boolean isPlaying() {
        return playSubscription != null && !playSubscription.isUnsubscribed();
    }

    public void setDelay(int delayMillis) {
        // Zero and negative delays are ignored; a repeated equal delay still reaches the subject
        // but is filtered by distinctUntilChanged in play.
        if (delayMillis > 0)
            delaySubject.onNext(delayMillis);
    }

    public void setNumBeats(int beats) {
        if (beats > 0)
            numBeats = beats;
    }

    public void setSound(int soundId) {
        // Emits only on a real change, so subscribers are not told about the sound already in use.
        if (soundId != sound) {
            sound = soundId;
            soundSubject.onNext(soundId);
        }
    }

    public int getSound() {
        return sound;
    }

    public void mute() {
        muteSubject.onNext(true);
    }

    public void unmute() {
        muteSubject.onNext(false);
    }

    public Observable<Integer> getBeatObservable() {
        return beatSubject.asObservable();
    }

    public Observable<Integer> getDelayObservable() {
        return delaySubject.asObservable();
    }

    public Observable<Boolean> getMuteStateObservable() {
        return muteSubject.asObservable();
    }

    public Observable<Integer> getSoundChangedObservable() {
        return soundSubject.asObservable();
    }
}
