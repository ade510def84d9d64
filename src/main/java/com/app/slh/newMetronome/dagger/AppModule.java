/*
 * A Dagger module that provides app-wide singletons: the audio manager, taken from the application
 * it is built with, and three RxJava schedulers told apart by @Named. An injection site picks a
 * scheduler by that name; Metronome, for example, asks for "newThread".
 */
package com.app.slh.newMetronome.dagger;

import android.content.Context;
import android.media.AudioManager;

import com.app.slh.MyApplication;

import javax.inject.Named;
import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;
import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@Module
public class AppModule {
    private final MyApplication application;

    public AppModule(MyApplication application) {
        this.application = application;
    }

    @Provides
    @Singleton
    AudioManager provideAudioManager() {
        return (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
    }

    @Provides
    @Singleton
    @Named("immediate")
    Scheduler provideImmediateScheduler() {
        return Schedulers.immediate();
    }

    @Provides
    @Singleton
    @Named("mainThread")
    Scheduler provideMainThreadScheduler() {
        return AndroidSchedulers.mainThread();
    }

    @Provides
    @Singleton
    @Named("newThread")
    Scheduler provideNewThreadScheduler() {
        // Each worker of this scheduler gets its own new thread, so interval ticks run off the
        // main thread.
        return Schedulers.newThread();
    }
}
