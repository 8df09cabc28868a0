/*
 * Base of the app's queued cache services, which share a name prefix, a cancel flag, local
 * broadcasts and a JSON cache file format. The constructor name builds every action and broadcast
 * name, so a subclass named "FileDownloader" answers
 * "com.miritix.backstreetboys.FileDownloader.action.CANCEL". onStartCommand sees a CANCEL on the
 * main thread as soon as it is sent and sets the volatile cancelled flag, which the worker thread
 * running the queued intents can read at once. readCache and writeCache turn an AudioCacheMap into
 * a JSON file in the app's private files and back again.
 */
package com.miritix.backstreetboys;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * What the cache file services share: their names ("com.miritix.backstreetboys.NAME.action.X"
 * and ".broadcast.X"), a CANCEL action that ends the work in hand, their local broadcasts, and the
 * reading and writing of a cache file in the app's private files. One that the cache service
 * starts as a foreground service puts up its notification as it starts.
 */
abstract class CacheFileService extends IntentService {
  private static final int NOTIFICATION_ID = 2;

  private final String prefix;
  private final boolean foreground;
  /**
   * Written on the main thread by onStartCommand and read on the IntentService worker thread, so
   * it must stay volatile.
   */
  volatile boolean cancelled;
  /**
   * Set only in onCreate, so broadcast() works only once the service has been created.
   */
  LocalBroadcastManager broadcastManager;

  CacheFileService(String name, boolean foreground) {
    super(name);
    prefix = "com.miritix.backstreetboys." + name + ".";
    this.foreground = foreground;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    if (foreground) {
      // The id must be non-zero for startForeground, and the same id lets onDestroy's
      // stopForeground(true) take this notification down.
      startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setContentTitle(getString(R.string.audio_manager_notification_channel))
          .setShowWhen(false)
          .build());
    }
  }

  @Override
  public void onDestroy() {
    if (foreground) {
      stopForeground(true);
    }
    super.onDestroy();
  }

  /**
   * A cancel takes effect at once, not after the work queued before it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && (prefix + "action.CANCEL").equals(intent.getAction())) {
      cancelled = true;
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Only the extras of the given intent are copied; its action is dropped, so receivers tell
   * events apart by the broadcast name alone.
   */
  void broadcast(String name, Intent extras) {
    Intent intent = new Intent(prefix + "broadcast." + name);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtras(extras);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * A missing file throws FileNotFoundException. Otherwise the whole file is read into memory and
   * then decoded as UTF-8, because a multi-byte character can be split across two 8192-byte reads.
   */
  AudioCacheMap readCache(String filename) throws IOException, JSONException {
    InputStream in = new FileInputStream(getFileStreamPath(filename));
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int count;
      while ((count = in.read(buffer)) != -1) {
        bytes.write(buffer, 0, count);
      }
      return AudioCacheMap.fromJson(new JSONObject(bytes.toString("UTF-8")));
    } finally {
      in.close();
    }
  }

  void writeCache(String filename, AudioCacheMap cache) throws IOException, JSONException {
    // Serialising before openFileOutput, which truncates the file, means a JSONException leaves
    // the old cache file as it was.
    byte[] json = cache.toJson().toString().getBytes("UTF-8");
    FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
    try {
      out.write(json);
    } finally {
      out.close();
    }
  }
}
