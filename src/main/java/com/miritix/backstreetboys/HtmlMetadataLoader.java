/*
 * Fetches one stream's statistics page in the background, turns its comma-separated line into a
 * MetadataResult, and hands the result to the listener on the main thread. Failures return the
 * shared empty result and report a code through onProgress, which is called from doInBackground
 * and so runs off the main thread.
 */
package com.miritix.backstreetboys;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's listener statistics from its server's /7.html: one line, "current
 * listeners, stream status, peak, max, unique listeners, bitrate, song title". A page of another
 * kind is told to the listener with code -1, one that cannot be fetched with -3; the result is then
 * MetadataResult.empty().
 */
public class HtmlMetadataLoader extends MetadataTask<String, MetadataResult> {
  private final ProgressListener listener;

  public HtmlMetadataLoader(ProgressListener listener) {
    this.listener = listener;
  }

  @Override
  protected MetadataResult doInBackground(String... uris) {
    // Only the first uri is used.
    String uri = uris[0];
    String page;
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
      // Shoutcast servers give the statistics to browsers only.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      InputStream in = connection.getInputStream();
      try {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
          bytes.write(buffer, 0, count);
        }
        page = bytes.toString("UTF-8");
      } finally {
        in.close();
        connection.disconnect();
      }
    } catch (IOException e) {
      listener.onProgress(uri, -3);
      return MetadataResult.empty();
    }
    // Tags are stripped and the split limit is 7, so a title containing commas stays whole:
    // "12,1,40,100,85,128,Song, Title" gives fields[6] = "Song, Title".
    String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
    try {
      // The page gives current, status, peak, max, unique and bitrate, but the constructor takes
      // status, current, unique, peak, max and bitrate; the indices reorder them to match.
      return new MetadataResult(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
          Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()),
          Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
    } catch (RuntimeException e) {
      listener.onProgress(uri, -1);
      return MetadataResult.empty();
    }
  }

  @Override
  protected void onPostExecute(MetadataResult result) {
    // This runs on the main thread and is reached after a failure too, with the empty result.
    listener.onResult(result);
  }
}
