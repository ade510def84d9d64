/*
 * Supplies the immediate Scheduler by calling AppModule.provideImmediateScheduler on every get,
 * and throws if it returns null. Wrapped in DoubleCheck by DaggerAppComponent, its single instance
 * becomes LyricActivity's interval scheduler, which times the tempo taps.
 */
package com.app.slh.newMetronome.dagger;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import rx.Scheduler;

public final class AppModule_ProvideImmediateSchedulerFactory implements Factory<Scheduler> {
  private final AppModule module;

  public AppModule_ProvideImmediateSchedulerFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Scheduler get() {
    return provideImmediateScheduler(module);
  }

  public static AppModule_ProvideImmediateSchedulerFactory create(AppModule module) {
    return new AppModule_ProvideImmediateSchedulerFactory(module);
  }

  public static Scheduler provideImmediateScheduler(AppModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideImmediateScheduler());
  }
}
