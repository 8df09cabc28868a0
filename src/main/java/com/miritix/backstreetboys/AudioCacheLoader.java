/*
 * Handles one load request. It reads the named cache file with readCache, registers the map with
 * AudioCacheService unless the work was cancelled meanwhile, and broadcasts a result word with the
 * filename and merge flag echoed back.
 */
package com.miritix.backstreetboys;

import android.content.Intent;

import java.io.FileNotFoundException;

/**
 * Reads a cache file into a map and registers it with AudioCacheService under the file's name;
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR says how it went, with FILENAME and
 * MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends CacheFileService {

  public AudioCacheLoader() {
    super("AudioCacheLoader", false);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A request without a filename is dropped with no broadcast at all.
    if (intent == null || intent.getStringExtra(AudioCacheService.EXTRA_FILENAME) == null) {
      return;
    }
    String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
    Intent extras = new Intent();
    extras.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
    extras.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
        intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
    String result;
    try {
      AudioCacheMap cache = readCache(filename);
      // Cancellation is checked after the read, so a cancelled load still reads the file but
      // registers nothing.
      if (cancelled) {
        result = "CANCELLED";
      } else {
        AudioCacheService.registerCache(filename, cache);
        result = "LOADED";
      }
    } catch (FileNotFoundException e) {
      result = "FILE_NOT_FOUND";
    } catch (Exception e) {
      e.printStackTrace();
      result = "ERROR";
    }
    broadcast(result, extras);
  }
}
