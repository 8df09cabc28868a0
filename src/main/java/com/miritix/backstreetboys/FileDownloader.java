/*
 * Downloads queued requests one at a time on the IntentService worker thread and reports each
 * stage as a local broadcast carrying the request's extras. Cancelling is keyed by uri and time:
 * onStartCommand records a cancel's timestamp in a static map as soon as it arrives, and
 * isCancelled compares each request's own timestamp against it. It checks before starting, after
 * each buffer read and after the stream closes. Data goes to toPath + ".tmp" and is renamed onto
 * the target only when complete and not cancelled, so the target never holds a partial file.
 */
package com.miritix.backstreetboys;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, through a temporary file beside it. It
 * asks for ACCEPT_HEADER and refuses an answer of one of the UNACCEPTABLE_MIME_TYPES. It tells of
 * each download with DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each carrying the
 * request's extras. CANCEL with FROM_URI ends the downloads of that uri requested before it.
 */
public class FileDownloader extends CacheFileService {
  static final String ACTION_CANCEL = "com.miritix.backstreetboys.FileDownloader.action.CANCEL";

  /**
   * When each uri was last cancelled.
   */
  private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

  public FileDownloader() {
    super("FileDownloader", false);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
      if (uri != null) {
        // A cancel without a timestamp uses the current time, so it covers every request of that
        // uri stamped up to now.
        cancelTimes.put(uri, intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP,
            System.currentTimeMillis()));
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * A request is cancelled when its timestamp is at or before its uri's last cancel time. With a
   * cancel at 1500, a request stamped 1000 is cancelled and one stamped 2000 goes ahead. A request
   * without a timestamp counts as 0, so any cancel of its uri covers it.
   */
  private static boolean isCancelled(Intent request) {
    Long cancelTime = cancelTimes.get(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    return cancelTime != null
        && request.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0L) <= cancelTime;
  }

  @Override
  protected void onHandleIntent(Intent request) {
    // CANCEL intents also reach the queue after onStartCommand has already recorded them, so here
    // they only need skipping.
    if (request == null || ACTION_CANCEL.equals(request.getAction())) {
      return;
    }
    String fromUri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
    String toPath = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
    if (fromUri == null || toPath == null) {
      return;
    }
    if (isCancelled(request)) {
      broadcast("CANCELLED", request);
      return;
    }
    File target = new File(toPath);
    // An existing file is reported DOWNLOADED without any network access unless the request asks
    // to overwrite it.
    if (target.exists() && !request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
      broadcast("DOWNLOADED", request);
      return;
    }
    broadcast("DOWNLOADING", request);
    File temp = new File(toPath + ".tmp");
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(fromUri).openConnection();
      String accept = request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      int code = connection.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) {
        // Throwing here lets the common catch delete the temp file and broadcast ERROR with the
        // status line as its message.
        throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
      }
      String type = connection.getContentType();
      // The parameters are stripped and the type lowercased before comparing, so "Text/HTML;
      // charset=UTF-8" matches "text/html". A missing Content-Type becomes the empty string.
      String mimeType = type != null ? type.split(";")[0].trim().toLowerCase() : "";
      ArrayList<String> unacceptable =
          request.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
      if (unacceptable != null && unacceptable.contains(mimeType)) {
        throw new IOException("Unacceptable content type " + mimeType);
      }
      // This is -1 when the server sends no length, so receivers can get TOTAL_BYTES of -1.
      long total = connection.getContentLength();
      target.getParentFile().mkdirs();
      InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(temp);
      long done = 0;
      try {
        byte[] buffer = new byte[16384];
        int count;
        while ((count = in.read(buffer)) != -1) {
          // This check runs before the write, so a cancelled download writes nothing more and
          // sends no further PROGRESS.
          if (isCancelled(request)) {
            break;
          }
          out.write(buffer, 0, count);
          done += count;
          // Each PROGRESS is a copy of the request, so it carries all the request's extras plus
          // the running byte count.
          Intent progress = new Intent(request);
          progress.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done);
          progress.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
          broadcast("PROGRESS", progress);
        }
      } finally {
        out.close();
        in.close();
      }
      // This is checked again after the streams are closed, so a cancel that arrived during the
      // last read still discards the temp file rather than renaming it.
      if (isCancelled(request)) {
        temp.delete();
        broadcast("CANCELLED", request);
      } else if (!temp.renameTo(target)) {
        throw new IOException("Unable to write " + toPath);
      } else {
        broadcast("DOWNLOADED", request);
      }
    } catch (IOException e) {
      // Any IOException, including a failed rename, lands here; the partial temp file is removed
      // before ERROR is sent.
      temp.delete();
      Intent error = new Intent(request);
      error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage());
      broadcast("ERROR", error);
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
