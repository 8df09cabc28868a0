/*
 * Answers network questions from a static application context that init() sets. Every query goes
 * through activeNetwork(), which yields null before init() or when there is no connectivity
 * service, so all three checks then return false.
 */
package com.miritix.backstreetboys;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the device's network, for the cache's downloads. It asks the ConnectivityManager of
 * the context that init() was given (the cache service gives its own); before that it answers
 * that there is no network.
 */
public final class ConnectivityUtils {
  private static Context appContext;

  private ConnectivityUtils() {
  }

  static void init(Context context) {
    // Keeping the application context rather than the caller's means that holding it statically
    // does not keep a service alive.
    appContext = context.getApplicationContext();
  }

  private static NetworkInfo activeNetwork() {
    if (appContext == null) {
      return null;
    }
    ConnectivityManager manager =
        (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    return manager != null ? manager.getActiveNetworkInfo() : null;
  }

  public static boolean isConnected() {
    NetworkInfo network = activeNetwork();
    return network != null && network.isConnected();
  }

  /**
   * Mobile data or any other non-Wi-Fi connection counts as false even while it is connected.
   */
  public static boolean isWifiConnected() {
    NetworkInfo network = activeNetwork();
    return network != null && network.isConnected()
        && network.getType() == ConnectivityManager.TYPE_WIFI;
  }

  /**
   * A network is there to connect through, connected or not yet.
   */
  public static boolean isAvailable() {
    NetworkInfo network = activeNetwork();
    return network != null && network.isAvailable();
  }
}
