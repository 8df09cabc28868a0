/*
 * Each test drives AudioCacheService through a Host that holds a cache service and an
 * AudioService, calling host.run() after a request before asserting. Downloads come from a
 * StubServer started on port 0, whose chosen port url reads back. The cache registry is static and
 * LocalBroadcastManager is process-wide. So setUp clears both registry names the tests use and
 * tearDown unregisters the receiver. Results are checked through item states, files on disk and
 * the order of broadcasts. await covers work that finishes off the test thread.
 */
package com.miritix.backstreetboys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The cache service through its calls and intents, with the services it starts run as Android
 * would run them, against the stand-in server on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /** The cache service's own broadcasts, by their last name part. */
  private final List<String> broadcasts = new ArrayList<>();
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Keeps only the part after the last dot, e.g. an action ending in broadcast.SAVED is
      // recorded as SAVED, which is what the List.of assertions compare.
      broadcasts.add(action.substring(action.lastIndexOf('.') + 1));
    }
  };
  private StubServer server;
  private AudioCacheService service;
  private Host host;

  @Before
  public void setUp() throws Exception {
    server = new StubServer(0);
    IntentFilter filter = new IntentFilter();
    // A filter matches only intents whose categories it lists in full, so CATEGORY_DEFAULT here
    // lets broadcasts carrying it through.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    for (String name : new String[] { "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED",
        "LOADED", "ERROR" }) {
      filter.addAction("com.miritix.backstreetboys.AudioCache.broadcast." + name);
    }
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    // The registry is static: drop what an earlier test left in it.
    AudioCacheService.registerCache("audio_cache.dat", null);
    AudioCacheService.registerCache("Audio540830_cache.dat", null);
    // Starting the service may itself broadcast, as setCurrentCache then run gives LOADED in
    // savedCacheLoadsBack, so the list is emptied only afterwards.
    service = startCacheService("audio_cache.dat");
    broadcasts.clear();
  }

  @After
  public void tearDown() throws Exception {
    // LocalBroadcastManager is a process-wide singleton: what stays registered hears later tests.
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    // Stops whichever Host the test ended with, including one a test swapped in.
    host.stop();
    server.close();
  }

  private AudioCacheService startCacheService(String cacheFile) {
    // An earlier Host is stopped first so only one is live at a time.
    if (host != null) {
      host.stop();
    }
    host = new Host();
    host.cacheService.setCurrentCache(cacheFile);
    host.run();
    return host.cacheService;
  }

  private String url(String path) throws Exception {
    return "http://localhost:" + server.port() + path;
  }

  private static void await(BooleanSupplier condition) throws InterruptedException {
    // Polls at most 100 times, 20 ms apart, about two seconds, idling the main looper each round
    // so queued callbacks and broadcasts get delivered; the final assert fails the test if the
    // condition never held.
    for (int i = 0; i < 100 && !condition.getAsBoolean(); ++i) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(condition.getAsBoolean());
  }

  @Test
  public void downloadLandsInTheCacheIsSavedAndPlays() throws Exception {
    // Every media source reports a 1000 ms duration and no preparation delay, so the shadow player
    // can prepare and play the downloaded track.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    String key = url("/Audio540830/track3.wav");
    // expand takes parallel arrays with one entry each here, so the playlist holds this single
    // track at index 0.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("owner", "x/list");
    host.audioService.setPlaylist(expander.expand(new String[] { key }, new String[] { "Three" },
        new String[] { "" }, new String[] { "url" }).getResult());
    Intent playIntent = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class);
    playIntent.putExtra(AudioService.EXTRA_TRACK_INDEX, 0);
    // The test expects the pending intent to be sent once the download finishes, which is why the
    // audio service is playing track 0 below.
    assertTrue(service.download(key, false, true, PendingIntent.getService(app, 1, playIntent, 0)));
    host.run();

    assertTrue(service.isCached(key));
    assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(key).state);
    File file = new File(service.getCachedFilePath(key));
    // The cached copy must be byte for byte as long as the served file.
    assertEquals(new File("stubs/www/Audio540830/track3.wav").length(), file.length());
    // A fresh download broadcasts DOWNLOADED first and SAVED after, and nothing else.
    assertEquals(List.of("DOWNLOADED", "SAVED"), broadcasts);
    assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
    assertTrue(host.audioService.isPlaying());

    broadcasts.clear();
    // A second request for a cached key answers ALREADY_IN_CACHE right away and leaves the item
    // READY; idling the looper is enough, with no host.run().
    assertTrue(service.download(key, false, false, null));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of("ALREADY_IN_CACHE"), broadcasts);
    assertEquals(CacheItem.CacheState.READY, service.getCacheItem(key).state);
    // No download was sent, so none is left to bring the service out of the foreground.
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void aPageIsNotTakenForAudio() throws Exception {
    // A page served in place of audio must end in ERROR with no file kept.
    String key = url("/7.html");
    service.enqueueDownload(key);
    host.run();
    assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(key).state);
    assertFalse(service.isCached(key));
    assertFalse(new File(service.getCachedFilePath(key)).exists());
  }

  @Test
  public void cancelledDownloadIsNotCached() throws Exception {
    String key = url("/Audio540830/track3.wav");
    service.enqueueDownload(key);
    service.cancelDownload(key);
    // Taking the download intent off the started-services queue lets host.run() handle the cancel
    // first; the download is then started by hand and must find itself cancelled.
    Intent download = shadowOf(app).getNextStartedService();
    host.run();
    app.startService(download);
    host.run();
    assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(key).state);
    assertFalse(service.isCached(key));
  }

  @Test
  public void deleteRemovesTheFile() throws Exception {
    String key = url("/Audio540830/track3.wav");
    Intent intent = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class);
    intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
    // Calls onStartCommand directly, with start ids 1 and 2, instead of going through
    // startService.
    service.onStartCommand(intent, 0, 1);
    host.run();
    File file = new File(service.getCachedFilePath(key));
    assertTrue(file.exists());

    Intent delete = new Intent(AudioCacheService.ACTION_DELETE, null, app, AudioCacheService.class);
    delete.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
    service.onStartCommand(delete, 0, 2);
    // Deletion finishes off the test thread, so the test polls instead of relying on one
    // host.run().
    await(() -> broadcasts.contains("DELETED"));
    assertFalse(file.exists());
    assertFalse(service.isCached(key));
  }

  @Test
  public void savedCacheLoadsBack() throws Exception {
    // The key is never downloaded; only its flag goes into the saved file.
    service.setItemFlag("http://example.invalid/a.wav", true);
    Intent save = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class);
    service.onStartCommand(save, 0, 1);
    host.run();
    assertTrue(broadcasts.contains("SAVED"));

    // With the registry entry dropped, the new Host's cache can only come from the saved file.
    AudioCacheService.registerCache("audio_cache.dat", null);
    host.stop();
    host = new Host();
    // What the unnamed cache holds before the first name is set is kept beside what the file held.
    host.cacheService.setItemFlag("http://example.invalid/early.wav", true);
    host.cacheService.setCurrentCache("audio_cache.dat");
    host.run();
    assertTrue(broadcasts.contains("LOADED"));
    assertTrue(host.cacheService.isCached("http://example.invalid/a.wav"));
    assertTrue(host.cacheService.isCached("http://example.invalid/early.wav"));
  }

  @Test
  public void oldCacheFileIsMergedAndDeleted() throws Exception {
    service.setCurrentCache("Audio540830_cache.dat");
    host.run();
    // Flagged while the old file is current, so switching back saves it there and not into
    // audio_cache.dat, as the next assertions show.
    service.setItemFlag("http://example.invalid/old.wav", true);
    service.setCurrentCache("audio_cache.dat");
    host.run();
    File oldFile = app.getFileStreamPath("Audio540830_cache.dat");
    assertTrue(oldFile.exists());
    assertFalse(service.isCached("http://example.invalid/old.wav"));
    // Dropping the old name from the registry makes the merge read it from disk.
    AudioCacheService.registerCache("Audio540830_cache.dat", null);

    service.mergeAndDeleteCache("Audio540830_cache.dat");
    host.run();
    assertTrue(service.isCached("http://example.invalid/old.wav"));
    await(() -> !oldFile.exists());
    // Merging the now missing file again starts no service.
    service.mergeAndDeleteCache("Audio540830_cache.dat");
    assertEquals(null, shadowOf(app).getNextStartedService());
  }

  @Test
  public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
    String key = url("/Audio540830/track3.wav");
    service.enqueueDownload(key);
    // The download is held back until the current cache has moved to another file.
    Intent download = shadowOf(app).getNextStartedService();
    service.setCurrentCache("other_cache.dat");
    host.run();
    app.startService(download);
    host.run();
    // The finished download is recorded in the cache that was current when it was queued, not in
    // the new current one.
    assertFalse(service.isTracked(key));
    assertTrue(AudioCacheService.findCache("audio_cache.dat").isCached(key));
    assertTrue(broadcasts.contains("DOWNLOADED"));
  }
}
