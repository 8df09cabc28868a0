/*
 * doInBackground reads the artist, album and year through tags. onPostExecute passes the result to
 * the callback, or null when reading failed.
 */
package com.miritix.backstreetboys;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track.
 */
public class UrlMetadataLoader extends MetadataTask<String, TrackTags> {
  private final TagsCallback callback;

  public UrlMetadataLoader(TagsCallback callback) {
    this.callback = callback;
  }

  /**
   * Each extractMetadata call gives null when the file has no such tag.
   */
  static TrackTags tags(MediaMetadataRetriever retriever) {
    TrackTags tags = new TrackTags();
    tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    return tags;
  }

  @Override
  protected TrackTags doInBackground(String... uris) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // Only the first uri is read; the empty map adds no request headers.
      retriever.setDataSource(uris[0], new HashMap<String, String>());
      return tags(retriever);
    } catch (RuntimeException e) {
      return null;
    } finally {
      // Runs on success and failure alike, so the retriever is always released.
      try {
        retriever.release();
      } catch (IOException ignored) {
        // Nothing is left to free.
      }
    }
  }

  @Override
  protected void onPostExecute(TrackTags tags) {
    callback.onTags(tags);
  }
}
