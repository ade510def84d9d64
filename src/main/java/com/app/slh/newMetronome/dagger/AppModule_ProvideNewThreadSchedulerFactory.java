/*
 * Supplies the new-thread Scheduler by calling AppModule.provideNewThreadScheduler on every get,
 * and throws if it returns null. Wrapped in DoubleCheck, the single instance goes both into the
 * Metronome's scheduler field and into LyricActivity's newThreadScheduler.
 */
package com.app.slh.newMetronome.dagger;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import rx.Scheduler;

public final class AppModule_ProvideNewThreadSchedulerFactory implements Factory<Scheduler> {
  private final AppModule module;

  public AppModule_ProvideNewThreadSchedulerFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Scheduler get() {
    return provideNewThreadScheduler(module);
  }

  public static AppModule_ProvideNewThreadSchedulerFactory create(AppModule module) {
    return new AppModule_ProvideNewThreadSchedulerFactory(module);
  }

  public static Scheduler provideNewThreadScheduler(AppModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideNewThreadScheduler());
  }
}
