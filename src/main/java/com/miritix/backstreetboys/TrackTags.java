/*
 * UrlMetadataLoader.tags fills these fields from a MediaMetadataRetriever; any may stay null.
 */
package com.miritix.backstreetboys;

/**
 * The tags of an audio file.
 */
public class TrackTags {
  public String artist;
  public String album;
  public String year;
}
