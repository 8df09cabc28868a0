/*
 * Callbacks through which a cache map reports changes to its entries' states.
 */
package com.miritix.backstreetboys;

/**
 * What listens to an audio cache.
 */
public interface CacheListener {

  /**
   * Told each time an entry of a cache map changes its state.
   */
  interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
  }
}
