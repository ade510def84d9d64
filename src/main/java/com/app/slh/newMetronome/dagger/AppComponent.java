/*
 * Declares the singleton graph built from AppModule: it fills the injected fields of LyricActivity
 * and AudioService and hands out the Metronome they share.
 */
package com.app.slh.newMetronome.dagger;

import com.app.slh.LyricActivity;
import com.app.slh.newMetronome.core.Metronome;
import com.app.slh.newMetronome.services.AudioService;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = AppModule.class)
public interface AppComponent {
    void inject(LyricActivity activity);
    void inject(AudioService audioService);
    Metronome getMetronome();
}
