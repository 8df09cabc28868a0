/*
 * An immutable set of listener statistics; the title is exposed only through text().
 */
package com.miritix.backstreetboys;

/**
 * A live stream's listener statistics, as its server's /7.html gives them.
 */
public class MetadataResult {
  /**
   * This all-zero instance is what loaders return on failure, so online is 0 and text() gives the
   * empty string.
   */
  private static final MetadataResult EMPTY = new MetadataResult(0, 0, 0, 0, 0, 0, "");

  /**
   * Non-zero while the stream is on the air.
   */
  public final int online;
  public final int currentListeners;
  /**
   * The different listeners the stream has had.
   */
  public final int totalListeners;
  public final int peakListeners;
  public final int maxListeners;
  /**
   * In kbit/s.
   */
  public final int bitrate;
  private final String songTitle;

  /**
   * The argument order differs from the order of fields on the statistics page, so callers must
   * map each field by position.
   */
  public MetadataResult(int online, int currentListeners, int totalListeners, int peakListeners,
                        int maxListeners, int bitrate, String songTitle) {
    this.online = online;
    this.currentListeners = currentListeners;
    this.totalListeners = totalListeners;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.bitrate = bitrate;
    this.songTitle = songTitle;
  }

  /**
   * The shared result that stands for no statistics.
   */
  public static MetadataResult empty() {
    return EMPTY;
  }

  /**
   * The song on the air.
   */
  public String text() {
    return songTitle;
  }
}
