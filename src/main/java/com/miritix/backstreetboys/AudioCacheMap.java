/*
 * An access-ordered LinkedHashMap from track uri to CacheItem, guarded by the map's own monitor,
 * plus the directory that the entries' file names are joined to. Setters create entries on demand
 * through entry(). An eviction beyond capacity deletes the evicted file and reports to
 * deleteListener, and a state change reports to statusListener outside the lock. toJson and
 * fromJson convert the whole map for the cache file services and keep its access order.
 */
package com.miritix.backstreetboys;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one audio cache file, keyed by the track's uri, and the directory that holds
 * their downloaded files. It keeps at most its capacity of entries: adding one more drops the
 * entry used longest ago and deletes its file, which the delete listener is told of. Each change
 * of an entry's state goes to the status listener.
 */
public class AudioCacheMap {

  public interface CacheDeleteListener {
    void onDeleted(String key, String path, boolean success);
  }

  /**
   * The map that holds nothing and keeps nothing.
   */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  /**
   * Volatile, so the listeners can be swapped from any thread; setState and the eviction each read
   * the field into a local once.
   */
  public volatile CacheDeleteListener deleteListener;
  public volatile CacheListener.CacheStatusListener statusListener;

  private final int capacity;
  /**
   * Not final because fromJson replaces it with the directory stored in the file.
   */
  private String directory = new File(Environment.getExternalStorageDirectory(),
      "Android/data/com.miritix.backstreetboys/cache/audio").getPath();
  private final LinkedHashMap<String, CacheItem> items;

  public AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
    this.capacity = capacity;
    this.deleteListener = deleteListener;
    // The third argument true orders entries by access: get and put move an entry to the newest
    // end, so the eldest is the one used longest ago. containsKey does not reorder.
    items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        // Runs after each put. With capacity 2, puts of a, b and then c make size 3 and evict a;
        // within capacity nothing is evicted.
        if (size() <= AudioCacheMap.this.capacity) {
          return false;
        }
        String name = eldest.getValue().filePath;
        // An entry with an empty file name has no download, so only the map entry goes. A file
        // that is already missing counts as deleted, and the listener gets the full path.
        if (name.length() > 0) {
          File file = new File(AudioCacheMap.this.directory, name);
          boolean deleted = !file.exists() || file.delete();
          CacheDeleteListener listener = AudioCacheMap.this.deleteListener;
          if (listener != null) {
            listener.onDeleted(eldest.getKey(), file.getPath(), deleted);
          }
        }
        return true;
      }
    };
  }

  public synchronized String getDirectory() {
    return directory;
  }

  public synchronized boolean contains(String key) {
    return key != null && items.containsKey(key);
  }

  /**
   * The key's entry, or CacheItem.empty() when there is none.
   */
  public synchronized CacheItem getItem(String key) {
    // get, unlike containsKey, counts as a use and moves the entry to the newest end.
    CacheItem item = key != null ? items.get(key) : null;
    return item != null ? item : CacheItem.empty();
  }

  public synchronized CacheItem.CacheState getState(String key) {
    return getItem(key).state;
  }

  public synchronized boolean isCached(String key) {
    return getItem(key).pinned;
  }

  private CacheItem entry(String key) {
    CacheItem item = items.get(key);
    // Creates the entry on first write. With capacity 0, as in EMPTY, it returns null and every
    // setter does nothing.
    if (item == null && capacity > 0) {
      item = new CacheItem();
      items.put(key, item);
    }
    return item;
  }

  public void setState(String key, CacheItem.CacheState state) {
    CacheItem.CacheState old;
    synchronized (this) {
      CacheItem item = entry(key);
      if (item == null) {
        return;
      }
      old = item.state;
      item.state = state;
    }
    // The listener runs after the lock is released and only when the state actually changed, so
    // setting the same state twice notifies once.
    CacheListener.CacheStatusListener listener = statusListener;
    if (old != state && listener != null) {
      listener.onStatusChanged(key, state);
    }
  }

  public synchronized void setSize(String key, int size) {
    CacheItem item = entry(key);
    if (item != null) {
      item.size = size;
    }
  }

  /**
   * The size is written first, so a listener woken by the state change already sees the new size.
   */
  public void setSizeAndState(String key, int size, CacheItem.CacheState state) {
    setSize(key, size);
    setState(key, state);
  }

  public synchronized void setCached(String key, boolean cached) {
    CacheItem item = entry(key);
    if (item != null) {
      item.pinned = cached;
    }
  }

  public synchronized void setFileName(String key, String fileName) {
    CacheItem item = entry(key);
    if (item != null) {
      item.filePath = fileName;
    }
  }

  /**
   * A file name for the key's download: a digest of the key, with the extension of its path.
   */
  public String createFileName(String key) {
    String path = key.replaceFirst("[?#].*$", "");
    int dot = path.lastIndexOf('.');
    String extension = dot > path.lastIndexOf('/') && dot >= 0 ? path.substring(dot) : "";
    try {
      byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes("UTF-8"));
      StringBuilder name = new StringBuilder();
      for (byte b : digest) {
        name.append(String.format("%02x", b));
      }
      return name.append(extension).toString();
    } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
      // Every Java platform must provide SHA-1 and UTF-8, so this is not expected to happen.
      throw new IllegalStateException(e);
    }
  }

  /**
   * The full path of a cached file: given a key, of its entry's file; given a file name from an
   * entry, of that file. Empty for a key with no file.
   */
  public synchronized String getFilePath(String keyOrName) {
    CacheItem item = keyOrName != null ? items.get(keyOrName) : null;
    // A string that is not a key is taken as a file name itself, so getFilePath("abc.mp3") gives
    // the directory plus abc.mp3.
    String name = item != null ? item.filePath : keyOrName;
    return name != null && name.length() > 0 ? new File(directory, name).getPath() : "";
  }

  public String getTempPath(String key) {
    String path = getFilePath(key);
    // The ".tmp" file sits beside the final file. A key with no file gives an empty string, not
    // ".tmp".
    return path.length() > 0 ? path + ".tmp" : "";
  }

  /**
   * Takes in the other map's entries; where both hold a key, the other's entry wins.
   */
  public void mergeFrom(AudioCacheMap other) {
    if (other == null || other == this) {
      return;
    }
    Map<String, CacheItem> copy;
    // The other map is copied under its own lock, and that lock is released before this map's lock
    // is taken, so the two monitors are never held together. Afterwards both maps share the same
    // CacheItem objects.
    synchronized (other) {
      copy = new LinkedHashMap<String, CacheItem>(other.items);
    }
    synchronized (this) {
      if (capacity > 0) {
        // Entries go in in the other map's access order and end up newest here. Past capacity,
        // each put evicts and deletes files as usual.
        items.putAll(copy);
      }
    }
  }

  synchronized JSONObject toJson() throws JSONException {
    JSONObject json = new JSONObject();
    json.put("directory", directory);
    JSONArray entries = new JSONArray();
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      CacheItem item = entry.getValue();
      // Entries are written in access order, eldest first, so fromJson rebuilds the same order.
      entries.put(new JSONObject().put("key", entry.getKey()).put("state", item.state.name())
          .put("pinned", item.pinned).put("filePath", item.filePath).put("size", item.size));
    }
    json.put("items", entries);
    return json;
  }

  static AudioCacheMap fromJson(JSONObject json) throws JSONException {
    // Capacity comes from AudioCacheService, not from the file. When a file holds more entries
    // than that, its eldest entries are evicted, and their files deleted, as they are put; no
    // delete listener is set yet, so nobody is told.
    AudioCacheMap map = new AudioCacheMap(AudioCacheService.cacheCapacity(), null);
    map.directory = json.getString("directory");
    JSONArray entries = json.getJSONArray("items");
    for (int i = 0; i < entries.length(); ++i) {
      JSONObject entry = entries.getJSONObject(i);
      CacheItem item = new CacheItem();
      // valueOf throws IllegalArgumentException for a state name unknown to CacheState, which
      // fails the whole read.
      item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
      item.pinned = entry.getBoolean("pinned");
      item.filePath = entry.getString("filePath");
      item.size = entry.getInt("size");
      map.items.put(entry.getString("key"), item);
    }
    return map;
  }
}
