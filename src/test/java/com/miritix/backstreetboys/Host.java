/*
 * Builds the app's playback and cache services once and moves work along the way Android would.
 * The constructor creates both services and registers their binders for the intents the app binds
 * with. run alternates idling the main looper with delivering the next recorded service start, and
 * stop destroys both services. A Host must exist before the code under test binds. Started intents
 * are sent by component class name: the two long-lived services get onStartCommand, while each
 * intent service is built new for every intent and runs on the test thread.
 */
package com.miritix.backstreetboys;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Does Android's part for the app under Robolectric, where a started service is only recorded and
 * a bound one is not made: it makes the playback and cache services, hands out their binders, and
 * hands each service that the app starts its intent, until none is left.
 */
final class Host {
  final Application app = RuntimeEnvironment.getApplication();
  /**
   * The one instance that every binding and start reaches, so tests can read its state directly.
   */
  final AudioService audioService;
  final AudioCacheService cacheService;
  /** What the app started that is not one of its services, such as the playback on a download. */
  final List<Intent> otherStarts = new ArrayList<>();
  /**
   * Controllers are kept only so stop can destroy the services they created.
   */
  private final ServiceController<AudioService> audio;
  private final ServiceController<AudioCacheService> cache;

  Host() {
    audio = Robolectric.buildService(AudioService.class).create();
    cache = Robolectric.buildService(AudioCacheService.class).create();
    audioService = audio.get();
    cacheService = cache.get();
    ComponentName audioName = new ComponentName(app, AudioService.class);
    ComponentName cacheName = new ComponentName(app, AudioCacheService.class);
    // Registrations are made per intent, so each action the app binds AudioService with is listed
    // separately, both with the same binder.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        new Intent(AudioService.ACTION_START, null, app, AudioService.class), audioName,
        audioService.onBind(null));
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class), audioName,
        audioService.onBind(null));
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class), cacheName,
        cacheService.onBind(null));
  }

  /** Runs the main looper and every started service's intent, until nothing is left to do. */
  void run() {
    Intent intent;
    // Posted work runs first, since it may start services.
    shadowOf(Looper.getMainLooper()).idle();
    // getNextStartedService removes the intent it returns, so the loop ends only after every start
    // has been handled, including starts made while delivering.
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      deliver(intent);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private void deliver(Intent intent) {
    // Needs every started intent to be explicit, because the component's class name picks the
    // receiver.
    String name = intent.getComponent().getClassName();
    if (name.equals(AudioService.class.getName())) {
      audioService.onStartCommand(intent, 0, 1);
    } else if (name.equals(AudioCacheService.class.getName())) {
      cacheService.onStartCommand(intent, 0, 1);
    } else if (name.equals(FileDownloader.class.getName())) {
      // A new downloader is made for each intent, so no state carries from one download to the
      // next. ACTION_CANCEL goes to onStartCommand; any other action runs to completion in
      // onHandleIntent.
      FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
      if (FileDownloader.ACTION_CANCEL.equals(intent.getAction())) {
        downloader.onStartCommand(intent, 0, 1);
      } else {
        downloader.onHandleIntent(intent);
      }
    } else if (name.equals(AudioCacheLoader.class.getName())) {
      Robolectric.buildIntentService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
    } else if (name.equals(AudioCacheSaver.class.getName())) {
      Robolectric.buildIntentService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
    } else if (name.equals(AudioCacheUpdater.class.getName())) {
      Robolectric.buildIntentService(AudioCacheUpdater.class).create().get().onHandleIntent(intent);
    } else if (name.equals(Audio540830_PlaylistManager.class.getName())) {
      Robolectric.buildIntentService(Audio540830_PlaylistManager.class).create().get().onHandleIntent(intent);
    } else if (name.equals(Audio540853_PlaylistManager.class.getName())) {
      Robolectric.buildIntentService(Audio540853_PlaylistManager.class).create().get().onHandleIntent(intent);
    } else if (name.equals(SetRingtoneService.class.getName())) {
      Robolectric.buildIntentService(SetRingtoneService.class).create().get().onHandleIntent(intent);
    } else {
      // Components that are not known here are kept for the test to check, and not run.
      otherStarts.add(intent);
    }
  }

  /** Ends both services, as Android does when the app goes. */
  void stop() {
    // Audio is destroyed before cache.
    audio.destroy();
    cache.destroy();
  }
}
