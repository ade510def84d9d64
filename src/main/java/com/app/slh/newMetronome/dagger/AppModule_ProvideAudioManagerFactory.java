/*
 * Supplies the AudioManager by calling AppModule.provideAudioManager on every get.
 * checkNotNullFromProvides throws if the module returns null. DaggerAppComponent wraps it in
 * DoubleCheck, so the module method runs once per component and AudioService receives that
 * instance.
 */
package com.app.slh.newMetronome.dagger;

import android.media.AudioManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvideAudioManagerFactory implements Factory<AudioManager> {
  private final AppModule module;

  public AppModule_ProvideAudioManagerFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public AudioManager get() {
    return provideAudioManager(module);
  }

  public static AppModule_ProvideAudioManagerFactory create(AppModule module) {
    return new AppModule_ProvideAudioManagerFactory(module);
  }

  public static AudioManager provideAudioManager(AppModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideAudioManager());
  }
}
