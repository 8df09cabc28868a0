/*
 * Each request runs through onHandleIntent, which reads the extras and hands them to setSound.
 * setSound picks the public folder for the sound type and copies the audio there from the stream
 * that open chooses. It then inserts the copy into MediaStore and makes it the default for that
 * type. Success or failure, exactly one local broadcast goes out, and it carries the type so
 * listeners can tell requests apart.
 */
package com.miritix.backstreetboys;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, the notification sound or the alarm sound (RINGTONE_TYPE, a
 * RingtoneManager type): it copies the track's audio (an asset from AUDIO_FOLDER, the cached
 * download, or the remote file) to the shared folder for that kind of sound, registers the copy in
 * MediaStore as that kind of sound, and makes it the default one. RINGTONE_SET or ERROR (with
 * ERROR_MESSAGE) tells how it went.
 */
public class SetRingtoneService extends IntentService {
  /**
   * One prefix serves both the extras and the two result actions, RINGTONE_SET and ERROR.
   */
  static final String PREFIX = "com.miritix.backstreetboys.SetRingtoneService.";
  static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
  static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
  static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
  static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
  static final String EXTRA_URI = PREFIX + "URI";
  /**
   * The cache file whose downloads the screens share.
   */
  private static final String CACHE_FILE = "audio_cache.dat";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
    String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
    // A request without a type sets the ringtone.
    int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
    Intent result;
    try {
      Uri uri = setSound(item, folder, type);
      result = new Intent(PREFIX + "RINGTONE_SET");
      result.putExtra(EXTRA_URI, uri.toString());
    } catch (IOException | RuntimeException e) {
      result = new Intent(PREFIX + "ERROR");
      // String.valueOf turns a null message into the text "null", so the extra is always present.
      result.putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
    }
    // A receiver's filter must list CATEGORY_DEFAULT to get this, since every category of the
    // intent has to be in the filter.
    result.addCategory(Intent.CATEGORY_DEFAULT);
    result.putExtra(EXTRA_RINGTONE_TYPE, type);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }

  private Uri setSound(AudioItem item, String folder, int type) throws IOException {
    // Notification and alarm types get their own folders; any other type, ringtone included, goes
    // to the ringtones folder.
    String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
        : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
        : Environment.DIRECTORY_RINGTONES;
    File dir = Environment.getExternalStoragePublicDirectory(directory);
    // An existing folder is reused; if a missing one can't be made, the request stops before
    // anything is copied.
    if (!dir.isDirectory() && !dir.mkdirs()) {
      throw new IOException("Unable to make " + dir);
    }
    // The copy takes the last path segment of the track's uri, so a file of that name already in
    // the folder is overwritten.
    String name = Uri.parse(item.uri).getLastPathSegment();
    File file = new File(dir, name);
    // The source is opened before the output file is created, so a source that can't be opened
    // leaves no empty file behind.
    InputStream in = open(item, folder);
    try {
      OutputStream out = new FileOutputStream(file);
      try {
        // Copies in 16384-byte chunks until read returns -1; the two finally blocks close both
        // streams even when the copy throws.
        byte[] buffer = new byte[16384];
        int count;
        while ((count = in.read(buffer)) != -1) {
          out.write(buffer, 0, count);
        }
      } finally {
        out.close();
      }
    } finally {
      in.close();
    }

    ContentValues values = new ContentValues();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // The media store takes no paths from Android 10 on, only the folder and the name.
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
    } else {
      values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
    }
    // Falls back to the file name when the track has no title.
    values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name));
    // Each flag is true only for its own type, so the entry is listed as exactly the kind of sound
    // it becomes the default for.
    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
    // The content URI is picked from the file's path; a null result means the insert failed and
    // becomes an ERROR broadcast.
    Uri uri = getContentResolver().insert(
        MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
    if (uri == null) {
      throw new IOException("Unable to add " + file + " to the media store");
    }
    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    return uri;
  }

  private InputStream open(AudioItem item, String folder) throws IOException {
    // Assets are read under the folder when one is given, e.g. folder "a" and uri "b.mp3" open
    // "a/b.mp3"; a null or empty folder reads from the asset root.
    if (item.isAsset()) {
      return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
    }
    // The cached download is used only when a cache is registered under CACHE_FILE, holds the uri,
    // and its file is still on disk; otherwise the remote file is streamed.
    AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILE);
    if (cache != null && cache.isCached(item.uri) && new File(cache.getFilePath(item.uri)).exists()) {
      return new FileInputStream(cache.getFilePath(item.uri));
    }
    return new URL(item.uri).openStream();
  }

  private static String mimeType(String name) {
    String lower = name.toLowerCase(java.util.Locale.US);
    // Only the lowercased extension counts: .wav and .ogg get their own types and anything else is
    // taken as MPEG, e.g. "Song.OGG" gives audio/ogg.
    return lower.endsWith(".wav") ? "audio/x-wav" : lower.endsWith(".ogg") ? "audio/ogg" : "audio/mpeg";
  }
}
