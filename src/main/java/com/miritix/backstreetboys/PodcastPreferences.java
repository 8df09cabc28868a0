/*
 * getPlayerType reads the stored PlayerType name from private preferences and falls back to STREAM
 * when none is stored; a stored name matching no constant makes valueOf throw
 * IllegalArgumentException.
 */
package com.miritix.backstreetboys;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player settings kept in the app's preferences.
 */
public final class PodcastPreferences {
  static final String PREFS_NAME = "com.miritix.backstreetboys.PodcastPreferences";
  static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

  private PodcastPreferences() {
  }

  public static PlayerType getPlayerType(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    return PlayerType.valueOf(prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
  }
}
