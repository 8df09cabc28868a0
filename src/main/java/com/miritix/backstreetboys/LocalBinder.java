/*
 * Wraps a service in a weak reference so that a bound client does not keep the service alive.
 */
package com.miritix.backstreetboys;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a local service hands to the screens that bind to it. It holds the service
 * weakly, so a screen must expect get() to return null.
 */
public class LocalBinder<S> extends Binder {
  /**
   * Clients read the service through get(), which is null once the service has been collected.
   */
  public final WeakReference<S> serviceReference;

  public LocalBinder(S service) {
    serviceReference = new WeakReference<S>(service);
  }
}
