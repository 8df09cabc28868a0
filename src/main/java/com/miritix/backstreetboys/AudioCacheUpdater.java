/*
 * Marks one key as downloaded in a named cache file. It uses the map registered with
 * AudioCacheService, else reads the file, else starts an empty map. It then sets the entry and
 * writes the file back, and broadcasts the incoming intent itself so every request extra comes
 * back.
 */
package com.miritix.backstreetboys;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Records a finished download in a cache file that is not the current one (SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH): the key is flagged cached with its file, in the map
 * registered under that name or else in the file itself. SAVED, CANCELLED or ERROR says how it
 * went, with the request's extras (KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends CacheFileService {
  static final String ACTION_SET_DOWNLOADED = "com.miritix.backstreetboys.AudioCacheUpdater.action.SET_DOWNLOADED";

  public AudioCacheUpdater() {
    super("AudioCacheUpdater", true);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
      return;
    }
    String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
    String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
    String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
    String result = "ERROR";
    if (cancelled) {
      result = "CANCELLED";
    } else if (filename != null && key != null && path != null) {
      try {
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        if (cache == null) {
          try {
            cache = readCache(filename);
          } catch (FileNotFoundException e) {
            cache = new AudioCacheMap(AudioCacheService.cacheCapacity(), null);
          }
        }
        // Only the last path segment is stored, since the map joins names to its own directory:
        // "/x/cache/audio/abc.mp3" keeps "abc.mp3".
        cache.setFileName(key, new File(path).getName());
        cache.setCached(key, true);
        // The state is set last, so a status listener on a registered map already sees the file
        // name and the pinned flag.
        cache.setState(key, CacheItem.CacheState.DOWNLOADED);
        writeCache(filename, cache);
        result = "SAVED";
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    broadcast(result, intent);
  }
}
