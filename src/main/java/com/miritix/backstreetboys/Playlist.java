/*
 * Holds a screen's ordered tracks and a current index, and moves through them under the repeat and
 * shuffle modes. A static LOCK shared by every playlist serialises changes to the index and to the
 * shuffled order; prepare() waits on the same lock. In shuffle mode the play order is a stored
 * permutation of item indices, which playOrder() rebuilds whenever its size no longer matches the
 * items. PlaylistExpander builds a Playlist from resource arrays, fetching any M3U entries, and
 * PlaylistLoader saves it to and loads it from a JSON file.
 */
package com.miritix.backstreetboys;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The tracks of one screen, with the current track, the playback state and the repeat and shuffle
 * modes that decide which track comes next. A playlist is known by its id (the owning screen's
 * class) and its name (the screen's playlist key, such as "Audio540830/playlist_0").
 */
public class Playlist {

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  /**
   * MANUAL is a user's next; AUTOMATIC is the end of a track.
   */
  public enum AdvanceType { MANUAL, AUTOMATIC }

  /**
   * Where a playlist comes from; the screens build theirs from their resource arrays.
   */
  public enum PlaylistType { AUTOMATIC }

  /**
   * Guards the current index and the play order against changes from another thread.
   */
  private static final Object LOCK = new Object();

  public String id;
  public String name;
  public String assetFolder;
  public PlaylistType sourceType = PlaylistType.AUTOMATIC;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
  public Map<String, String> attributes;
  public Map<String, String> defaults;
  public Map<String, String> options;
  public Map<String, String> extras;

  private final List<AudioItem> items = new ArrayList<>();
  /**
   * The shuffled play order: item indices, the current one first when it was made.
   */
  private final List<Integer> order = new ArrayList<>();
  /**
   * -1 means no current track; an out-of-range value makes currentItem() return null.
   */
  private int currentIndex = -1;

  /**
   * Waits until a change that another thread is making to any playlist's position is done.
   */
  public static void prepare() {
    // An empty synchronized block returns only once no other thread holds LOCK inside advance,
    // previous, shuffle or setCurrentIndex.
    synchronized (LOCK) {
      // Entering the lock is the wait; nothing else is needed.
    }
  }

  /**
   * True when a screen's track arrays name a remote playlist, which the playlist manager has to
   * expand into tracks.
   */
  public static boolean isExpandable(Context context, int typesResId, int filesResId) {
    Resources res = context.getResources();
    String[] types = res.getStringArray(typesResId);
    String[] files = res.getStringArray(filesResId);
    // Only the pairs present in both arrays are checked; extra entries in the longer array are
    // ignored.
    for (int i = 0; i < types.length && i < files.length; ++i) {
      if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST) {
        return true;
      }
    }
    return false;
  }

  public int size() {
    return items.size();
  }

  public boolean isValidIndex(int index) {
    return index >= 0 && index < items.size();
  }

  public AudioItem getItem(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  public String getUri(int index) {
    AudioItem item = getItem(index);
    return item != null ? item.uri : null;
  }

  /**
   * A PLAYLIST entry is not playable, because it names a remote list that has to be expanded into
   * tracks first.
   */
  public boolean isItemPlayable(int index) {
    AudioItem item = getItem(index);
    return item != null && item.uri != null && item.uri.length() > 0
        && item.trackType != AudioItem.TrackType.PLAYLIST;
  }

  public int currentIndex() {
    return currentIndex;
  }

  public AudioItem currentItem() {
    return getItem(currentIndex);
  }

  public void setCurrentIndex(int index) {
    synchronized (LOCK) {
      currentIndex = index;
    }
  }

  public int indexOf(AudioItem item) {
    for (int i = 0; i < items.size(); ++i) {
      if (items.get(i).isSameTrack(item)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * A null uri never matches, so the result is then -1.
   */
  public int indexOfUri(String uri) {
    for (int i = 0; i < items.size(); ++i) {
      if (uri != null && uri.equals(items.get(i).uri)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Moves to the next track under the repeat and shuffle modes. The end of a track repeats it
   * under ONE_TRACK; past the last track ALL_TRACKS starts again and OFF stops. Returns false when
   * there is no next track; the current index then stays.
   */
  public boolean advance(AdvanceType type) {
    synchronized (LOCK) {
      if (items.isEmpty()) {
        return false;
      }
      // ONE_TRACK holds only at a track's end; a MANUAL advance moves on as usual.
      if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
          && isValidIndex(currentIndex)) {
        return true;
      }
      // For 3 sequential items with the current index at 2, the position is 3. OFF then returns
      // false, and ALL_TRACKS goes to index 0. When there is no current index (-1), indexOf gives
      // -1, so the first track in the order becomes current.
      List<Integer> sequence = playOrder();
      int position = sequence.indexOf(currentIndex) + 1;
      if (position >= sequence.size()) {
        if (repeatMode != RepeatMode.ALL_TRACKS) {
          return false;
        }
        position = 0;
      }
      currentIndex = sequence.get(position);
      return true;
    }
  }

  /**
   * Moves back one track in the play order; before the first track ALL_TRACKS goes to the last,
   * otherwise the first track stays. Returns false when there is no track to go back to.
   */
  public boolean previous() {
    synchronized (LOCK) {
      if (items.isEmpty()) {
        return false;
      }
      List<Integer> sequence = playOrder();
      // For current -1 the position is -2. Under OFF or ONE_TRACK the first track of the play
      // order becomes current, but false is still returned.
      int position = sequence.indexOf(currentIndex) - 1;
      if (position < 0) {
        if (repeatMode != RepeatMode.ALL_TRACKS) {
          if (!isValidIndex(currentIndex)) {
            currentIndex = sequence.get(0);
          }
          return false;
        }
        // With ALL_TRACKS, stepping back from the first track, or from no current track, lands on
        // the last track of the play order.
        position = sequence.size() - 1;
      }
      currentIndex = sequence.get(position);
      return true;
    }
  }

  /**
   * Makes a new random play order that starts with the current track.
   */
  public void shuffle() {
    synchronized (LOCK) {
      order.clear();
      for (int i = 0; i < items.size(); ++i) {
        order.add(i);
      }
      Collections.shuffle(order);
      // The Integer cast calls remove(Object) rather than remove(int index). When currentIndex is
      // -1 nothing is removed, so the order stays fully random.
      if (order.remove((Integer) currentIndex)) {
        order.add(0, currentIndex);
      }
    }
  }

  /**
   * This is called only from advance and previous, which already hold LOCK. The sequential order
   * is built fresh each time, while the shuffle order is kept, so repeated advances follow the
   * same permutation until it is rebuilt.
   */
  private List<Integer> playOrder() {
    if (shuffleMode == ShuffleMode.SHUFFLE) {
      // The order starts out empty and is rebuilt whenever its size no longer matches the items,
      // such as after a load, so the first shuffled step always has a full permutation.
      if (order.size() != items.size()) {
        shuffle();
      }
      return order;
    }
    List<Integer> sequence = new ArrayList<>();
    for (int i = 0; i < items.size(); ++i) {
      sequence.add(i);
    }
    return sequence;
  }

  /**
   * The same playlist: the same owner and name, whatever its tracks are now.
   */
  public boolean sameAs(Playlist other) {
    return other != null && equal(id, other.id) && equal(name, other.name);
  }

  /**
   * True when every track of the other playlist is in this one.
   */
  public boolean includes(Playlist other) {
    if (other == null) {
      return false;
    }
    // An other playlist with no tracks is always included.
    for (AudioItem item : other.items) {
      if (indexOf(item) == -1) {
        return false;
      }
    }
    return true;
  }

  /**
   * The same playlist with the same tracks in the same order.
   */
  public boolean isIdentical(Object object) {
    if (object == this) {
      return true;
    }
    // The owner and name are compared first; track equality is decided by AudioItem.isSameTrack,
    // position by position.
    if (!(object instanceof Playlist) || !sameAs((Playlist) object)) {
      return false;
    }
    Playlist other = (Playlist) object;
    if (other.items.size() != items.size()) {
      return false;
    }
    for (int i = 0; i < items.size(); ++i) {
      if (!items.get(i).isSameTrack(other.items.get(i))) {
        return false;
      }
    }
    return true;
  }

  private static boolean equal(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }

  /**
   * Builds a playlist from a screen's resource arrays, expanding the entries that name a remote
   * playlist (an M3U file) into its tracks. Used by the screens for a playlist that needs no
   * expanding and by the playlist managers for one that does.
   */
  public static class PlaylistExpander {
    public String key;
    public String ownerClass;
    public PlaylistType sourceType = PlaylistType.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public Map<String, String> attributes;
    public Map<String, String> defaults;
    public Map<String, String> options;
    public Map<String, String> extras;

    private final List<AudioItem> tracks = new ArrayList<>();
    private volatile boolean running;
    private volatile boolean done;
    private volatile boolean cancelled;
    private Playlist result;

    public PlaylistExpander(Context context) {
      // The caller's class name becomes the id and the name stays null, so build() gives an empty
      // asset folder.
      this(context.getClass().getName(), null);
    }

    /**
     * For the playlist with the given id and name.
     */
    public PlaylistExpander(String id, String name) {
      ownerClass = id;
      key = name;
    }

    /**
     * Adds the tracks of the resource arrays as they are, without expanding any.
     */
    public PlaylistExpander withTracks(Context context, int filesResId, int titlesResId,
                                       int descriptionsResId, int typesResId) {
      Resources res = context.getResources();
      String[] files = res.getStringArray(filesResId);
      String[] titles = res.getStringArray(titlesResId);
      String[] descriptions = res.getStringArray(descriptionsResId);
      String[] types = res.getStringArray(typesResId);
      // The loop runs over files; missing titles or descriptions become "", but types is indexed
      // directly and must be at least as long as files.
      for (int i = 0; i < files.length; ++i) {
        tracks.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i],
            AudioItem.TrackType.parse(types[i])));
      }
      return this;
    }

    /**
     * Adds the tracks of the arrays, fetching each remote playlist that they name and adding its
     * entries in its place. A playlist that cannot be fetched fails the whole expansion;
     * getResult() is then null, as it is after a cancel.
     */
    public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                   String[] types) {
      // The running and done flags are volatile because expand runs on one thread while others
      // poll isRunning() and isPending(). After it finishes, done stays true, so isPending() is
      // false even on failure.
      running = true;
      try {
        for (int i = 0; i < files.length && !cancelled; ++i) {
          AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
          if (type == AudioItem.TrackType.PLAYLIST) {
            readM3u(files[i], entry(descriptions, i));
          } else {
            tracks.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i], type));
          }
        }
        // A cancel leaves result unset, so getResult() stays null.
        if (!cancelled) {
          result = build();
        }
      } catch (IOException e) {
        // On a failed fetch, any tracks added before it remain in the expander's list, but no
        // playlist is built.
        e.printStackTrace();
        result = null;
      } finally {
        running = false;
        done = true;
      }
      return this;
    }

    /**
     * The stream is read as UTF-8 line by line, and cancel is checked before each line. A
     * malformed entry throws MalformedURLException, which is an IOException, so it fails the whole
     * expansion like a failed fetch.
     */
    private void readM3u(String location, String description) throws IOException {
      URL base = new URL(location);
      InputStream in = base.openStream();
      try {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String title = null;
        String line;
        while (!cancelled && (line = reader.readLine()) != null) {
          line = line.trim();
          if (line.startsWith("#EXTINF:")) {
            int comma = line.indexOf(',');
            // "#EXTINF:123,Artist - Song" gives the title "Artist - Song" for the next entry only;
            // it is cleared after that entry is added.
            title = comma >= 0 ? line.substring(comma + 1).trim() : null;
          } else if (line.length() > 0 && !line.startsWith("#")) {
            String uri = new URL(base, line).toString();
            tracks.add(new AudioItem(title != null ? title : line, description, uri,
                AudioItem.TrackType.URL));
            title = null;
          }
        }
      } finally {
        in.close();
      }
    }

    /**
     * A null array or an index past its end yields "".
     */
    private static String entry(String[] array, int index) {
      return array != null && index < array.length ? array[index] : "";
    }

    /**
     * The playlist of the tracks added so far. Its asset folder is the folder part of the key.
     */
    public Playlist build() {
      Playlist playlist = new Playlist();
      playlist.id = ownerClass;
      playlist.name = key;
      int slash = key != null ? key.lastIndexOf('/') : -1;
      // "Audio540830/playlist_0" gives "Audio540830". A key with no slash, or whose only slash is
      // at index 0, gives "".
      playlist.assetFolder = slash > 0 ? key.substring(0, slash) : "";
      playlist.sourceType = sourceType;
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      // The maps are assigned, not copied, so the built playlist shares them with the expander.
      playlist.attributes = attributes;
      playlist.defaults = defaults;
      playlist.options = options;
      playlist.extras = extras;
      playlist.items.addAll(tracks);
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        // The current index is still -1 here, so the first shuffled order puts no track first.
        playlist.shuffle();
      }
      return playlist;
    }

    public Playlist getResult() {
      return result;
    }

    public void cancel() {
      cancelled = true;
    }

    public boolean isCancelled() {
      return cancelled;
    }

    public boolean isRunning() {
      return running;
    }

    /**
     * Made but not yet expanding.
     */
    public boolean isPending() {
      return !running && !done;
    }
  }

  /**
   * Saves a playlist to a JSON file in the app's private files, and loads it back with the time
   * it was saved.
   */
  public static class PlaylistLoader {
    /**
     * ABORT stops a load; the loader is then cancelled.
     */
    public enum CancelMode { NONE, ABORT }

    /**
     * Volatile so that another thread can set ABORT while load() runs; load checks it before each
     * read.
     */
    public volatile CancelMode cancelMode = CancelMode.NONE;
    /**
     * When the loaded file was saved, in milliseconds since the epoch.
     */
    public long savedTime;

    private Playlist playlist;
    private volatile boolean loading;
    private volatile boolean saving;
    private boolean failed;

    public PlaylistLoader() {
    }

    public PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    /**
     * Reads the file. A missing file throws FileNotFoundException; a file that is not a saved
     * playlist leaves the loader failed.
     */
    public void load(Context context, String fileName) throws IOException {
      loading = true;
      try {
        File file = context.getFileStreamPath(fileName);
        InputStream in = new FileInputStream(file);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
          byte[] buffer = new byte[8192];
          int count;
          while (cancelMode == CancelMode.NONE && (count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
          }
        } finally {
          in.close();
        }
        // An aborted load leaves the playlist, savedTime and failed as they were.
        if (cancelMode != CancelMode.NONE) {
          return;
        }
        savedTime = file.lastModified();
        try {
          // When parsing fails, the earlier playlist, which may be the one given to the
          // constructor, is kept and failed is set.
          playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
        } catch (JSONException e) {
          e.printStackTrace();
          failed = true;
        }
      } finally {
        loading = false;
      }
    }

    public void save(Context context, String fileName) throws IOException {
      saving = true;
      try {
        // Serialising before openFileOutput means a JSONException leaves the old file untouched;
        // it is rethrown wrapped as an IOException.
        String json = toJson(playlist).toString();
        FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
          out.write(json.getBytes("UTF-8"));
        } finally {
          out.close();
        }
      } catch (JSONException e) {
        throw new IOException(e);
      } finally {
        saving = false;
      }
    }

    public Playlist getPlaylist(Context context) {
      return playlist;
    }

    public boolean isCancelled() {
      return cancelMode != CancelMode.NONE;
    }

    public boolean hasFailed() {
      return failed;
    }

    public boolean isLoading() {
      return loading;
    }

    public boolean isSaving() {
      return saving;
    }

    /**
     * Only these fields are written. sourceType, playbackState, the four maps and the shuffle
     * order are not saved, so a loaded playlist has them at their defaults. JSONObject.put with a
     * null value drops the key, which the opt defaults in fromJson turn back into null.
     */
    private static JSONObject toJson(Playlist playlist) throws JSONException {
      JSONObject json = new JSONObject();
      json.put("id", playlist.id);
      json.put("name", playlist.name);
      json.put("assetFolder", playlist.assetFolder);
      json.put("repeatMode", playlist.repeatMode.name());
      json.put("shuffleMode", playlist.shuffleMode.name());
      json.put("currentIndex", playlist.currentIndex);
      JSONArray items = new JSONArray();
      for (AudioItem item : playlist.items) {
        JSONObject track = new JSONObject();
        track.put("title", item.title);
        track.put("description", item.description);
        track.put("album", item.album);
        track.put("artist", item.artist);
        track.put("year", item.year);
        track.put("uri", item.uri);
        track.put("trackType", item.trackType.name());
        items.put(track);
      }
      json.put("items", items);
      return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
      Playlist playlist = new Playlist();
      playlist.id = json.optString("id", null);
      playlist.name = json.optString("name", null);
      playlist.assetFolder = json.optString("assetFolder", "");
      // An absent repeatMode, shuffleMode, items, uri or trackType makes getString or getJSONArray
      // throw JSONException, which leaves the loader failed.
      playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
      playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
      JSONArray items = json.getJSONArray("items");
      for (int i = 0; i < items.length(); ++i) {
        JSONObject track = items.getJSONObject(i);
        AudioItem item = new AudioItem(track.optString("title", null),
            track.optString("description", null), track.getString("uri"),
            AudioItem.TrackType.valueOf(track.getString("trackType")));
        item.album = track.optString("album", null);
        item.artist = track.optString("artist", null);
        item.year = track.optString("year", null);
        playlist.items.add(item);
      }
      // This is read last and defaults to -1 when absent; it is not checked against the number of
      // items loaded.
      playlist.currentIndex = json.optInt("currentIndex", -1);
      return playlist;
    }
  }
}
