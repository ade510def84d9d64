/*
 * Sets the scheduler field of an already built Metronome. injectMembers takes a fresh value from
 * its provider on every call, while the static injectScheduler assigns the given one and is what
 * Metronome_Factory calls. The field is written directly, so it must be reachable from this
 * package.
 */
package com.app.slh.newMetronome.core;

import dagger.MembersInjector;

import javax.inject.Named;
import javax.inject.Provider;

import rx.Scheduler;

public final class Metronome_MembersInjector implements MembersInjector<Metronome> {
  private final Provider<Scheduler> schedulerProvider;

  public Metronome_MembersInjector(Provider<Scheduler> schedulerProvider) {
    this.schedulerProvider = schedulerProvider;
  }

  public static MembersInjector<Metronome> create(Provider<Scheduler> schedulerProvider) {
    return new Metronome_MembersInjector(schedulerProvider);
  }

  @Override
  public void injectMembers(Metronome instance) {
    injectScheduler(instance, schedulerProvider.get());
  }

  @Named("newThread")
  public static void injectScheduler(Metronome instance, Scheduler scheduler) {
    instance.scheduler = scheduler;
  }
}
