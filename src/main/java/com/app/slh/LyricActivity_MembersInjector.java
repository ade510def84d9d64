/*
 * Fills a LyricActivity's metronome and three schedulers from providers: injectMembers asks each
 * provider once and hands the value to a static setter that assigns the activity field directly.
 */
package com.app.slh;

import com.app.slh.newMetronome.core.Metronome;

import dagger.MembersInjector;

import javax.inject.Named;
import javax.inject.Provider;

import rx.Scheduler;

public final class LyricActivity_MembersInjector implements MembersInjector<LyricActivity> {
  private final Provider<Scheduler> mainThreadSchedulerProvider;
  private final Provider<Metronome> metronomeProvider;
  private final Provider<Scheduler> intervalSchedulerProvider;
  private final Provider<Scheduler> newThreadSchedulerProvider;

  public LyricActivity_MembersInjector(Provider<Scheduler> mainThreadSchedulerProvider,
      Provider<Metronome> metronomeProvider, Provider<Scheduler> intervalSchedulerProvider,
      Provider<Scheduler> newThreadSchedulerProvider) {
    this.mainThreadSchedulerProvider = mainThreadSchedulerProvider;
    this.metronomeProvider = metronomeProvider;
    this.intervalSchedulerProvider = intervalSchedulerProvider;
    this.newThreadSchedulerProvider = newThreadSchedulerProvider;
  }

  /**
   * Static factory doing exactly what the constructor does.
   */
  public static MembersInjector<LyricActivity> create(Provider<Scheduler> mainThreadSchedulerProvider,
      Provider<Metronome> metronomeProvider, Provider<Scheduler> intervalSchedulerProvider,
      Provider<Scheduler> newThreadSchedulerProvider) {
    return new LyricActivity_MembersInjector(mainThreadSchedulerProvider, metronomeProvider,
        intervalSchedulerProvider, newThreadSchedulerProvider);
  }

  @Override
  public void injectMembers(LyricActivity instance) {
    // A value is requested from every provider on each call, so whether activities share a
    // metronome or scheduler depends on each provider's scope.
    injectMainThreadScheduler(instance, mainThreadSchedulerProvider.get());
    injectMetronome(instance, metronomeProvider.get());
    injectIntervalScheduler(instance, intervalSchedulerProvider.get());
    injectNewThreadScheduler(instance, newThreadSchedulerProvider.get());
  }

  @Named("mainThread")
  public static void injectMainThreadScheduler(LyricActivity instance, Scheduler mainThreadScheduler) {
    // Direct assignment works only because the target fields are reachable from this package.
    instance.mainThreadScheduler = mainThreadScheduler;
  }

  public static void injectMetronome(LyricActivity instance, Metronome metronome) {
    instance.metronome = metronome;
  }

  /**
   * The interval scheduler comes from the binding named immediate, not from one named interval.
   */
  @Named("immediate")
  public static void injectIntervalScheduler(LyricActivity instance, Scheduler intervalScheduler) {
    instance.intervalScheduler = intervalScheduler;
  }

  @Named("newThread")
  public static void injectNewThreadScheduler(LyricActivity instance, Scheduler newThreadScheduler) {
    // Each static setter can also be called on its own to set a single field without the
    // providers.
    instance.newThreadScheduler = newThreadScheduler;
  }
}
