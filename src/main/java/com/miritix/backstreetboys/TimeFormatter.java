/*
 * Negative input shows as 0:00 and partial seconds are dropped, e.g. 3,725,999 ms gives 1:02:05;
 * hours grow past 24 without wrapping.
 */
package com.miritix.backstreetboys;

import java.util.Locale;

/**
 * Shows a time in milliseconds as "m:ss", or "h:mm:ss" from an hour on.
 */
public final class TimeFormatter {

  private TimeFormatter() {
  }

  public static String format(int millis) {
    int seconds = Math.max(millis, 0) / 1000;
    int hours = seconds / 3600;
    int minutes = seconds / 60 % 60;
    seconds %= 60;
    return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
        : String.format(Locale.US, "%d:%02d", minutes, seconds);
  }
}
