/*
 * Parcelable record for one track, with the rule that tells tracks apart: two items are the same
 * track when their type and non-null uri match, and the shared NONE item matches nothing. The type
 * checks decide how AudioService opens a track (asset or uri) and which tracks the cache may
 * download.
 */
package com.miritix.backstreetboys;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset, a remote file, a live stream, or a remote playlist that
 * still has to be expanded into tracks.
 */
public class AudioItem implements Parcelable {

  /**
   * The kinds of track named in a screen's track_types array.
   */
  public enum TrackType {
    ASSET, URL, LIVE, PLAYLIST;

    public boolean isLive() {
      return this == LIVE;
    }

    /**
     * Reads a name from a track_types array ("asset", "url", "live", "playlist").
     */
    static TrackType parse(String name) {
      // Locale.US keeps the upper-casing independent of the device locale; in Turkish, for
      // example, the i of "playlist" would become a dotted capital. An unknown name makes valueOf
      // throw IllegalArgumentException.
      return valueOf(name.trim().toUpperCase(java.util.Locale.US));
    }
  }

  private static final AudioItem NONE = new AudioItem("", "", "", TrackType.ASSET);

  public String title;
  public String description;
  public String album;
  public String artist;
  public String year;
  public String uri;
  public TrackType trackType;

  public AudioItem(String title, String description, String uri, TrackType trackType) {
    this.title = title;
    this.description = description;
    this.uri = uri;
    this.trackType = trackType;
  }

  /**
   * The shared item that stands for no track; no real track is the same track as it.
   */
  public static AudioItem none() {
    return NONE;
  }

  public static boolean areSameTrack(AudioItem a, AudioItem b) {
    return a != null && a.isSameTrack(b);
  }

  public boolean isSameTrack(AudioItem other) {
    // NONE is excluded on both sides, so even NONE.isSameTrack(NONE) is false. A URL item and a
    // LIVE item with the same uri are different tracks.
    return other != null && other != NONE && this != NONE
        && trackType == other.trackType && uri != null && uri.equals(other.uri);
  }

  public boolean isAsset() {
    return trackType == TrackType.ASSET;
  }

  /**
   * True for a track that is fetched over the network: a remote file or a live stream.
   */
  public boolean isRemote() {
    return trackType == TrackType.URL || trackType == TrackType.LIVE;
  }

  /**
   * Only a remote file can be downloaded into the cache.
   */
  public boolean isDownloadable() {
    return trackType == TrackType.URL;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // This write order must match the read order in createFromParcel exactly.
    out.writeString(title);
    out.writeString(description);
    out.writeString(album);
    out.writeString(artist);
    out.writeString(year);
    out.writeString(uri);
    out.writeString(trackType.name());
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      String title = in.readString();
      String description = in.readString();
      String album = in.readString();
      String artist = in.readString();
      String year = in.readString();
      // Java evaluates arguments left to right, so the uri is read before the type name, matching
      // the write order.
      AudioItem item = new AudioItem(title, description, in.readString(),
          TrackType.valueOf(in.readString()));
      item.album = album;
      item.artist = artist;
      item.year = year;
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
