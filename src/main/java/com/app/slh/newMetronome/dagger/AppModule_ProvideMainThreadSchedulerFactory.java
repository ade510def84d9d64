/*
 * Supplies the main-thread Scheduler by calling AppModule.provideMainThreadScheduler on every get,
 * and throws if it returns null. DaggerAppComponent wraps it in DoubleCheck and injects the one
 * instance as LyricActivity's mainThreadScheduler, where metronome delay updates are observed.
 */
package com.app.slh.newMetronome.dagger;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import rx.Scheduler;

public final class AppModule_ProvideMainThreadSchedulerFactory implements Factory<Scheduler> {
  private final AppModule module;

  public AppModule_ProvideMainThreadSchedulerFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Scheduler get() {
    return provideMainThreadScheduler(module);
  }

  public static AppModule_ProvideMainThreadSchedulerFactory create(AppModule module) {
    return new AppModule_ProvideMainThreadSchedulerFactory(module);
  }

  public static Scheduler provideMainThreadScheduler(AppModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideMainThreadScheduler());
  }
}
