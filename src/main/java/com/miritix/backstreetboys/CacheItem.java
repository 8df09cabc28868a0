/*
 * A mutable record of one cached track, with its state, pin flag, file name and size, plus a
 * single shared instance for keys the cache lacks.
 */
package com.miritix.backstreetboys;

/**
 * One entry of an audio cache: the state of a track's download and playback, whether its file
 * is kept in the cache (pinned), the file's name in the cache directory and its size.
 */
public class CacheItem {

  public enum CacheState {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR,
    PLAYING, STREAMING, PAUSED, STOPPED
  }

  /**
   * There is one shared instance, so changing its fields changes what every absent key reports.
   */
  private static final CacheItem EMPTY = new CacheItem();

  public CacheState state = CacheState.NONE;
  public boolean pinned;
  /**
   * The file's name in the cache directory; empty until a download is started.
   */
  public String filePath = "";
  public int size;

  /**
   * The shared entry that stands for a key the cache does not hold.
   */
  public static CacheItem empty() {
    return EMPTY;
  }
}
