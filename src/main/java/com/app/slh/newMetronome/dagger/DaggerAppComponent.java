/*
 * Builds the app's object graph from one AppModule. initialize wraps every provider in
 * DoubleCheck, so each scheduler, the AudioManager and the Metronome are created at most once per
 * component and then reused. The inject methods copy these shared instances into LyricActivity and
 * AudioService fields. As a result the activity, the service and getMetronome all see the same
 * Metronome. Create instances only through builder, which insists on an AppModule.
 */
package com.app.slh.newMetronome.dagger;

import android.media.AudioManager;

import com.app.slh.LyricActivity;
import com.app.slh.LyricActivity_MembersInjector;
import com.app.slh.newMetronome.core.Metronome;
import com.app.slh.newMetronome.core.Metronome_Factory;
import com.app.slh.newMetronome.services.AudioService;
import com.app.slh.newMetronome.services.AudioService_MembersInjector;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import rx.Scheduler;

public final class DaggerAppComponent implements AppComponent {
  private final DaggerAppComponent appComponent = this;

  private Provider<Scheduler> provideNewThreadSchedulerProvider;

  private Provider<Metronome> metronomeProvider;

  private Provider<Scheduler> provideMainThreadSchedulerProvider;

  private Provider<Scheduler> provideImmediateSchedulerProvider;

  private Provider<AudioManager> provideAudioManagerProvider;

  private DaggerAppComponent(AppModule appModuleParam) {

    initialize(appModuleParam);

  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final AppModule appModuleParam) {
    // The new-thread scheduler provider must exist before metronomeProvider, because
    // Metronome_Factory takes it as its input.
    this.provideNewThreadSchedulerProvider = DoubleCheck.provider(AppModule_ProvideNewThreadSchedulerFactory.create(appModuleParam));

    // DoubleCheck makes this a per-component singleton, so every get returns the Metronome built
    // on the first call.
    this.metronomeProvider = DoubleCheck.provider(Metronome_Factory.create(provideNewThreadSchedulerProvider));

    this.provideMainThreadSchedulerProvider = DoubleCheck.provider(AppModule_ProvideMainThreadSchedulerFactory.create(appModuleParam));

    this.provideImmediateSchedulerProvider = DoubleCheck.provider(AppModule_ProvideImmediateSchedulerFactory.create(appModuleParam));

    this.provideAudioManagerProvider = DoubleCheck.provider(AppModule_ProvideAudioManagerFactory.create(appModuleParam));

  }

  @Override
  public void inject(LyricActivity lyricActivity) {
    injectLyricActivity(lyricActivity);
  }

  @Override
  public void inject(AudioService audioService) {
    injectAudioService(audioService);
  }

  @Override
  public Metronome getMetronome() {
    return metronomeProvider.get();
  }

  private LyricActivity injectLyricActivity(LyricActivity instance) {
    // Each injected value comes from a DoubleCheck provider, so a second LyricActivity gets the
    // same Metronome and schedulers as the first.
    LyricActivity_MembersInjector.injectMetronome(instance,metronomeProvider. get());
    LyricActivity_MembersInjector.injectMainThreadScheduler(instance,provideMainThreadSchedulerProvider. get());
    LyricActivity_MembersInjector.injectIntervalScheduler(instance,provideImmediateSchedulerProvider. get());
    LyricActivity_MembersInjector.injectNewThreadScheduler(instance,provideNewThreadSchedulerProvider. get());
    return instance;
  }

  private AudioService injectAudioService(AudioService instance) {
    AudioService_MembersInjector.injectAudioManager(instance, provideAudioManagerProvider.get());
    // Same Metronome instance as LyricActivity receives, so the service and the activity act on
    // one metronome.
    AudioService_MembersInjector.injectMetronome(instance, metronomeProvider.get());
    return instance;
  }

  public static final class Builder {
    private AppModule appModule;

    private Builder() {
    }

    public Builder appModule(AppModule appModule) {
      // Rejects a null module here, at set time, instead of at build time.
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }

    public AppComponent build() {
      // Throws IllegalStateException if appModule was never called on this builder.
      Preconditions.checkBuilderRequirement(appModule, AppModule.class);
      return new DaggerAppComponent(appModule);
    }
  }
}
