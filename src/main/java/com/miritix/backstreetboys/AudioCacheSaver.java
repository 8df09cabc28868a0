/*
 * Handles one save request. It looks up the map that AudioCacheService holds for the filename,
 * writes it with writeCache, and broadcasts SAVED, CANCELLED or ERROR with the filename.
 */
package com.miritix.backstreetboys;

import android.content.Intent;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to that file; SAVED,
 * CANCELLED or ERROR says how it went, with FILENAME.
 */
public class AudioCacheSaver extends CacheFileService {

  public AudioCacheSaver() {
    super("AudioCacheSaver", true);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null || intent.getStringExtra(AudioCacheService.EXTRA_FILENAME) == null) {
      return;
    }
    String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
    Intent extras = new Intent();
    extras.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
    AudioCacheMap cache = AudioCacheService.findCache(filename);
    // The result stays ERROR when no map is registered under the name or when the write throws.
    String result = "ERROR";
    if (cancelled) {
      result = "CANCELLED";
    } else if (cache != null) {
      try {
        writeCache(filename, cache);
        result = "SAVED";
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    broadcast(result, extras);
  }
}
