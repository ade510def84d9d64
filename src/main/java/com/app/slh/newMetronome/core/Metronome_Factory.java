/*
 * Builds a Metronome with its no-arg constructor and then sets its scheduler field from the given
 * provider, asking it once for each get. DaggerAppComponent wraps it in DoubleCheck and feeds it
 * the new-thread scheduler provider.
 */
package com.app.slh.newMetronome.core;

import dagger.internal.Factory;

import javax.inject.Provider;

import rx.Scheduler;

public final class Metronome_Factory implements Factory<Metronome> {
  private final Provider<Scheduler> schedulerProvider;

  public Metronome_Factory(Provider<Scheduler> schedulerProvider) {
    this.schedulerProvider = schedulerProvider;
  }

  @Override
  public Metronome get() {
    Metronome instance = newInstance();
    Metronome_MembersInjector.injectScheduler(instance, schedulerProvider.get());
    return instance;
  }

  public static Metronome_Factory create(Provider<Scheduler> schedulerProvider) {
    return new Metronome_Factory(schedulerProvider);
  }

  public static Metronome newInstance() {
    return new Metronome();
  }
}
