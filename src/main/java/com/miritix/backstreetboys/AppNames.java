/*
 * Static helpers for the app's display name, taken from the manifest label.
 */
package com.miritix.backstreetboys;

import android.content.Context;

/**
 * The app's name, as the manifest gives it.
 */
public final class AppNames {

  private AppNames() {
  }

  public static int getAppNameRes(Context context) {
    return context.getApplicationInfo().labelRes;
  }

  /**
   * The name from the given resource, or the app's label when there is none.
   */
  public static String getAppName(Context context, int nameRes) {
    // labelRes is 0 when the label is a literal string, so getAppName(context,
    // getAppNameRes(context)) falls back to loadLabel then.
    return nameRes > 0 ? context.getString(nameRes)
        : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
  }
}
