/*
 * UrlMetadataLoader calls this from onPostExecute with whatever doInBackground returned.
 */
package com.miritix.backstreetboys;

/**
 * Gets a track's tags on the main thread: null when they could not be read.
 */
public interface TagsCallback {
  void onTags(TrackTags tags);
}
