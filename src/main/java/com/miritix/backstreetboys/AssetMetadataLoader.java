/*
 * Reads a track's tags from an asset file descriptor in doInBackground through
 * MediaMetadataRetriever and UrlMetadataLoader.tags. onPostExecute then hands the tags, or null on
 * failure, to the TagsCallback.
 */
package com.miritix.backstreetboys;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track (and closes its descriptor).
 */
public class AssetMetadataLoader extends MetadataTask<AssetFileDescriptor, TrackTags> {
  private final TagsCallback callback;

  public AssetMetadataLoader(TagsCallback callback) {
    this.callback = callback;
  }

  @Override
  protected TrackTags doInBackground(AssetFileDescriptor... files) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(),
          files[0].getLength());
      return UrlMetadataLoader.tags(retriever);
    } catch (RuntimeException e) {
      // A source the retriever cannot read yields null, which the callback gets as no tags.
      return null;
    } finally {
      try {
        retriever.release();
        // The descriptor is closed on success and failure alike, so the caller must not reuse it.
        files[0].close();
      } catch (IOException ignored) {
        // The tags are read already.
      }
    }
  }

  @Override
  protected void onPostExecute(TrackTags tags) {
    callback.onTags(tags);
  }
}
