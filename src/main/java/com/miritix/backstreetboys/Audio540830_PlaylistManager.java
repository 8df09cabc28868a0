/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so other components can query progress through the
 * static readStatus helpers without binding. Load and expand results become the static
 * currentPlaylist, which later expand and save requests work on. A cancel action is seen in
 * onStartCommand on the main thread, ahead of the queue, and reaches the running work through the
 * volatile flag and task fields.
 */
package com.miritix.backstreetboys;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio540830_PlaylistManager extends IntentService {

  /**
   * Acted on in onStartCommand, so it takes effect while another request holds the worker; it is
   * still queued afterwards but does nothing in onHandleIntent.
   */
  public static final String ACTION_CANCEL = "com.miritix.backstreetboys.Audio540830.PlaylistManager.action.CANCEL";
  public static final String ACTION_LOAD = "com.miritix.backstreetboys.Audio540830.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND = "com.miritix.backstreetboys.Audio540830.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE = "com.miritix.backstreetboys.Audio540830.PlaylistManager.action.SAVE";
  public static final String BROADCAST_PLAYLIST_LOADED = "com.miritix.backstreetboys.Audio540830.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.miritix.backstreetboys.Audio540830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.miritix.backstreetboys.Audio540830.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = "com.miritix.backstreetboys.Audio540830.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = "com.miritix.backstreetboys.Audio540830.PlaylistManager.broadcast.ERROR";
  public static final String EXTRA_FILENAME = "com.miritix.backstreetboys.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_PLAYLIST_ID = "com.miritix.backstreetboys.PlaylistManager.extra.PLAYLIST_ID";
  /**
   * A value of zero or less accepts a saved file of any age; when the extra is absent the load
   * uses 86400000 ms, which is 24 hours.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.miritix.backstreetboys.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_FILES_RES_ID = "com.miritix.backstreetboys.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.miritix.backstreetboys.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.miritix.backstreetboys.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.miritix.backstreetboys.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.miritix.backstreetboys.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS = "com.miritix.backstreetboys.PlaylistManager.extra.STATUS";
  /**
   * The status is stored under KEY_STATUS as the enum constant's name, which readStatus turns back
   * into a constant with valueOf.
   */
  static final String PREFS_NAME = "com.miritix.backstreetboys.Audio540830.PlaylistManager";
  static final String KEY_STATUS = "STATUS";
  /**
   * Static, so it is kept across service instances and shared with callers of the get and set
   * helpers; broadcastLoaded and broadcastExpanded overwrite it.
   */
  private static Playlist currentPlaylist = null;
  /**
   * The task and status fields are volatile because the worker thread writes them while
   * onStartCommand and onDestroy read or change them on the main thread.
   */
  private volatile Playlist.PlaylistLoader loadTask;
  private volatile Playlist.PlaylistExpander expandTask;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelRequested;
  private LocalBroadcastManager broadcastManager;

  public Audio540830_PlaylistManager() {
    super("Audio540830_PlaylistManager");
  }

  public static String getActionPrefix() {
    return "com.miritix.backstreetboys.Audio540830.PlaylistManager.";
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(KEY_STATUS)) {
      String name = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(name);
    }
    return status;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * The max age of 0 makes this load accept the saved file however old it is.
   */
  static Intent createLoadIntent(Context context, String playlistFile) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio540830_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, playlistFile);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as both loading and saving, because an expand may end with a save.
   */
  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish; only a running load is aborted, and the expander is
    // cancelled whether it is running or still pending.
    if (status != PlaylistStatus.SAVING && loadTask != null) {
      if (loadTask.isLoading() || loadTask.isSaving()) {
        loadTask.cancelMode = Playlist.PlaylistLoader.CancelMode.ABORT;
      }
    }
    if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
      expandTask.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // The flag is set before stopSelf, so work that checks it after its current step stops
        // even if it is already under way on the worker.
        cancelRequested = true;
        if (loadTask != null) {
          loadTask.cancelMode = Playlist.PlaylistLoader.CancelMode.ABORT;
        }
        if (expandTask != null) {
          expandTask.cancel();
        }
        stopSelf();
      }
    }
    // The superclass queues every intent for onHandleIntent, the cancel action included.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Playlist playlist = null;
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Stored before any work, so isLoading reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillisecs = intent.getLongExtra(
            EXTRA_MAX_AGE_MILLISECS,
            86400000L);
        // Playlist file must be specified
        if (playlistFile == null || "".equals(playlistFile)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistFile, null);
        } else {
          // Attempt to load the playlist from an instance file.
          playlist = loadPlaylist(playlistFile, maxAgeMillisecs);
          // If cancelled, don't do anymore.
          if (cancelRequested
              || loadTask != null && loadTask.isCancelled()
              || expandTask != null && expandTask.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(playlistFile, null);
          } else if (playlist != null) {
            broadcastLoaded(playlistFile, playlist);
          } else {
            // A null result covers STALE, NOT_FOUND and ERROR_LOADING; the receiver tells them
            // apart from EXTRA_STATUS.
            broadcastNotLoaded(playlistFile);
          }
        }

      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion needs a playlist from an earlier load or expand, or from setCurrentPlaylist;
        // without one it ends with ERROR_EXPANDING and no ids.
        Playlist playlistToExpand = getCurrentPlaylist();
        if (playlistToExpand != null) {
          String playlistId = playlistToExpand.id;
          // A missing resource extra reads as 0, which is not a valid resource id, so callers must
          // pass all four array ids for getStringArray to succeed.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
          // A null file name passes this test; with the save flag set, savePlaylist then rejects
          // it and reports ERROR_SAVING.
          boolean doSave = !"".equals(playlistFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          if (cancelRequested) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand.id);
          } else {
            // Expand the playlist
            if (playlistToExpand != null) {
              Resources res = getResources();
              if (res != null) {
                expandTask = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                if (expandTask != null) {
                  String[] playlistFiles = res.getStringArray(filesResId);
                  String[] playlistTitles = res.getStringArray(titlesResId);
                  String[] playlistDescriptions = res.getStringArray(descriptionsResId);
                  String[] playlistTrackTypes = res.getStringArray(trackTypesResId);
                  // The expander takes over the source playlist's attributes, defaults, options
                  // and extras before expanding.
                  expandTask.attributes = playlistToExpand.attributes;
                  expandTask.defaults = playlistToExpand.defaults;
                  expandTask.options = playlistToExpand.options;
                  expandTask.extras = playlistToExpand.extras;
                  // A null result leads to ERROR_EXPANDING below unless a cancel was requested.
                  playlist = expandTask.expand(
                      playlistFiles,
                      playlistTitles,
                      playlistDescriptions,
                      playlistTrackTypes).getResult();
                } else {
                  playlist = null;
                }
              } else {
                playlist = null;
              }
            }
          }

          // If cancelled then set error status and leave
          if (expandTask != null && expandTask.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else
          if (playlist != null) {
            // If expansion succeded, save the playlist if requested.
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService, the broadcast and currentPlaylist get the expanded result.
            AudioService.onPlaylistExpanded(playlist);
            broadcastExpanded(playlist);
            // The save follows the expanded broadcast, so the status goes from EXPANDED through
            // SAVING to SAVED or ERROR_SAVING.
            if (doSave) {
              savePlaylist(playlist, playlistFile);
            }
          } else if (!cancelRequested) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // With no current playlist or no file name, savePlaylist reports ERROR_SAVING.
        savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

      } else if (ACTION_CANCEL.equals(action)) {
        // Nothing to do here. Cancelling is handled at onStartCommand.

      }
    }
  }

  private Playlist loadPlaylist(String playlistFile, long maxAgeMillisecs) {
    Playlist playlist = null;
    // Kept in the field so a cancel or onDestroy can set ABORT on it while it runs.
    loadTask = new Playlist.PlaylistLoader();
    if (loadTask != null) {
      try {
        // If it exists, load instance file.
        long timeNow = System.currentTimeMillis();
        loadTask.load(this, playlistFile);
        // A cancelled load leaves the status to the caller, a failed one sets ERROR_LOADING; both
        // return null.
        if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
          // If instance file is too old, mark it as stale
          long fileAgeMillisecs = timeNow - loadTask.savedTime;
          // A negative age, from a save time later than now, counts as stale unless any age is
          // accepted. With the default of 86400000, a file saved 7200000 ms ago is FRESH and
          // returned; one saved 90000000 ms ago is STALE and null is returned.
          if (maxAgeMillisecs <= 0 || fileAgeMillisecs >= 0 && fileAgeMillisecs <= maxAgeMillisecs) {
            playlist = loadTask.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (loadTask.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }

      } catch (FileNotFoundException e) {
        // Caught before IOException, which it extends, so a missing file gets NOT_FOUND rather
        // than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String playlistFile) {

    boolean ok = false;

    // Playlist file must be specified
    if (playlist != null && playlistFile != null && !"".equals(playlistFile)) {

      setStatus(PlaylistStatus.SAVING);
      // Replaces loadTask, so a cancel action during the save sets ABORT on the saver.
      loadTask = new Playlist.PlaylistLoader(playlist);
      if (loadTask != null) {
        try {
          // Save file to disk
          loadTask.save(this, playlistFile);
          // If successful, send broadcast with playlist information
          setStatus(PlaylistStatus.SAVED);
          ok = true;
          broadcastSaved(playlistFile);
        } catch (IOException e) {
          ok = false;
          e.printStackTrace();
        }
      }

    }
    // Covers a null playlist, a null or empty file name and a failed write alike, each ending in
    // ERROR_SAVING and an error broadcast.
    if (!ok) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(playlistFile, null);
    }
  }

  private void broadcastLoaded(String filePath, Playlist playlist) {

    if (playlist != null) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Loading also makes this the current playlist, so following expand and save requests act on
      // it.
      currentPlaylist = playlist;
      broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(broadcastIntent);
    }
  }

  private void broadcastNotLoaded(String filePath) {

    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the status set by loadPlaylist, so receivers learn why nothing was loaded.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastExpanded(Playlist playlist) {

    if (playlist != null) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      currentPlaylist = playlist;
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(broadcastIntent);
    }
  }

  private void broadcastSaved(String filePath) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastError(String filePath, String playlistId) {

    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    // Extras are added only when known, so receivers must allow for either to be absent.
    if (filePath != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // commit writes synchronously, so once this returns the new status is stored for readStatus in
    // other components.
    putStatusPreference(KEY_STATUS, status);
  }

  private void putStatusPreference(String key, PlaylistStatus value) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }

}
