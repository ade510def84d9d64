/*
 * Dagger members injector that fills AudioService's two injected fields from providers.
 * injectMembers fetches one value from each provider and assigns it straight to the field.
 */
package com.app.slh.newMetronome.services;

import android.media.AudioManager;

import com.app.slh.newMetronome.core.Metronome;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AudioService_MembersInjector implements MembersInjector<AudioService> {
  private final Provider<AudioManager> audioManagerProvider;
  private final Provider<Metronome> metronomeProvider;

  public AudioService_MembersInjector(
      Provider<AudioManager> audioManagerProvider, Provider<Metronome> metronomeProvider) {
    this.audioManagerProvider = audioManagerProvider;
    this.metronomeProvider = metronomeProvider;
  }

  public static MembersInjector<AudioService> create(
      Provider<AudioManager> audioManagerProvider, Provider<Metronome> metronomeProvider) {
    return new AudioService_MembersInjector(audioManagerProvider, metronomeProvider);
  }

  @Override
  public void injectMembers(AudioService instance) {
    // Each call asks the providers again, so each injected service gets whatever instance the
    // provider returns at that moment.
    injectAudioManager(instance, audioManagerProvider.get());
    injectMetronome(instance, metronomeProvider.get());
  }

  /**
   * Writes the field directly, which works only because AudioService's injected fields are not
   * private and share this package.
   */
  public static void injectAudioManager(AudioService instance, AudioManager audioManager) {
    instance.audioManager = audioManager;
  }

  public static void injectMetronome(AudioService instance, Metronome metronome) {
    instance.metronome = metronome;
  }
}
