/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. The action of each Intent picks a branch in
 * onHandleIntent: loading reads a file through PlaylistLoader and checks its age, expanding builds
 * a new playlist from four string-array resources through PlaylistExpander, and saving writes the
 * static current playlist back through PlaylistLoader. Every status change goes through setStatus,
 * which keeps it in a field and also commits it to private preferences, so the static status
 * helpers can read it from any context. Cancel requests are handled on the main thread in
 * onStartCommand, which raises a flag and aborts the loader or expander the worker may be using.
 */
package com.miritix.backstreetboys;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.miritix.backstreetboys.Playlist.PlaylistExpander;
import com.miritix.backstreetboys.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, queued intents reach onHandleIntent in order on a single worker thread, and
 * the service stops itself when the queue is empty.
 */
public class Audio540853_PlaylistManager extends IntentService {
    /**
     * Action names are built from getPrefix(), e.g.
     * "com.miritix.backstreetboys.Audio540853.PlaylistManager.action.LOAD"; senders and
     * receivers must use these constants, not literals.
     */
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    /**
     * Sent when a load ends without a playlist and without a cancel; EXTRA_STATUS tells STALE,
     * NOT_FOUND or ERROR_LOADING apart.
     */
    private static final String BCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Carries EXTRA_STATUS with the status current at the time it is sent, plus the filename and
     * playlist id when they are known.
     */
    private static final String BCAST_ERROR = getPrefix() + "broadcast.ERROR";
    /**
     * One day: 24 * 60 * 60 * 1000. Used only when a load intent has no max-age extra.
     */
    public static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;
    // Extras use a prefix without the "Audio540853" part
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.miritix.backstreetboys.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_FILENAME =
            "com.miritix.backstreetboys.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
            "com.miritix.backstreetboys.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLIS =
            "com.miritix.backstreetboys.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID =
            "com.miritix.backstreetboys.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.miritix.backstreetboys.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
            "com.miritix.backstreetboys.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID =
            "com.miritix.backstreetboys.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.miritix.backstreetboys.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Static, so it outlives each service instance; a save or an expansion works on whatever the
     * last successful load or expansion stored here.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand writes it on the main thread while the worker reads it.
     * Nothing in the class clears it, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile so that a cancel on the main thread sees the expander or loader that the worker
     * assigned most recently.
     */
    private volatile PlaylistExpander expander;
    private volatile PlaylistLoader loader;
    private volatile PlaylistStatus status;

    /**
     * The name passed to super names the worker thread. The UNKNOWN status is set only in memory;
     * the preferences keep their last stored value until the first setStatus call.
     */
    public Audio540853_PlaylistManager() {
        super("Audio540853_PlaylistManager");

        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Creates an Intent to load a playlist file
     *
     * @param ctx      the context in which to call startService(Intent intent)
     * @param filename the filename from which to load the playlist.
     */
    static Intent newLoadIntent(Context ctx, String filename) {
        // An explicit component Intent, so the request reaches only this service whatever the
        // action string is.
        Intent svcIntent = new Intent(ACTION_LOAD, null, ctx,
                Audio540853_PlaylistManager.class);
        svcIntent.putExtra(EXTRA_FILENAME, filename);

        /**
         * A max age of 0 disables the staleness check when loading.
         */
        svcIntent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);

        return svcIntent;
    }

    /**
     * Returns a playlist only when the file is read, not cancelled and fresh enough, and returns
     * null in every other case. The status is left for the caller to report. If the loader was
     * cancelled, no status is set here, so the caller still sees LOADING and checks the cancel
     * flags next.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before reading, so the age is measured from the moment of the
                // request and not from when a slow read finishes.
                long millisRequest = System.currentTimeMillis();
                loader.load(this, filename);

                // Only go on if reading was neither cancelled nor failed.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A negative age means the file's timestamp is in the future, and that also
                    // counts as stale. Example: with maxAgeMillis 86400000 and a file modified 25
                    // hours ago, fileAgeMillis is 90000000, so the status is STALE, null is
                    // returned and the caller broadcasts PLAYLIST_NOT_LOADED with STATUS=STALE.
                    long fileAgeMillis = millisRequest - loader.savedTime;
                    // Any maxAgeMillis of zero or below skips the age check, so the 0 written by
                    // newLoadIntent accepts a file of any age.
                    if (maxAgeMillis > 0
                            && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
                        // The file exists but is older than maxAgeMillis,
                        // so it needs to be refreshed.
                        setStatus(PlaylistStatus.STALE);
                    } else {

                        // AudioService is told about the playlist only in this fresh branch, never
                        // for stale or failed loads.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Hand the loaded playlist to AudioService
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the last PlaylistStatus saved to the package preferences.
     * The status checks of this class are implemented by calling readStatus().
     *
     * @param ctx the context in which to retrieve the package preferences.
     * @return the last saved PlaylistStatus value, or UNKNOWN if none was saved.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        // Static and takes a context, so callers outside the running service can check progress.
        // It returns the last status committed, even if the service is no longer running.
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        // The preference file name is the prefix without its trailing dot; it has to match the
        // name built in saveStatus or the two would use different files.
        SharedPreferences typedPrefs = ctx.getSharedPreferences(getPrefix()
                        .substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
        if (typedPrefs != null && typedPrefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            s = PlaylistStatus.valueOf(typedPrefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    /**
     * The same prefix builds the action and broadcast names and the preference file name, so
     * changing it changes all of them at once.
     */
    public static String getPrefix() {
        return "com.miritix.backstreetboys.Audio540853." +
                "PlaylistManager" + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips writing and goes straight to ERROR_SAVING.
     * A success ends in SAVED followed by a saved broadcast, and an IOException ends in
     * ERROR_SAVING followed by an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        if (playlist == null || filename == null || "".equals(filename)) {
            error = true;
        } else {

            setStatus(PlaylistStatus.SAVING);
            try {
                loader = new PlaylistLoader(playlist);
                if (loader == null) {
                    return;
                } else {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, so the field used in broadcasts and the stored copy
     * read by readStatus stay in step.
     */
    private void setStatus(PlaylistStatus s) {

        status = s;
        saveStatus("STATUS", s);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit() writes synchronously on the worker thread, so a readStatus call made after
     * setStatus returns already sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus s) {

        SharedPreferences typedPrefs = getSharedPreferences(getPrefix()
                        .substring(0, getPrefix().length() - 1), MODE_PRIVATE);
        if (typedPrefs != null) {

            SharedPreferences.Editor typedEditor = typedPrefs.edit();
            if (typedEditor != null) {
                typedEditor.putString(key, s.name());
                typedEditor.commit();
            }
        }
    }

    // Null arguments are left out of the broadcast.
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers must call setStatus before broadcastError
        // for the broadcast to carry the right reason.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Indicates whether the playlist manager
     * is engaged in expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        // Reads the stored status, not the field, so it works from any context.
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether the playlist manager
     * is engaged in loading and/or expanding a playlist.
     *
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        // LOADING stays stored after a cancelled load, because that path sets CANCELLED_LOADING
        // only after loadPlaylist returns.
        PlaylistStatus s = readStatus(ctx);
        return s == PlaylistStatus.LOADING
                || s == PlaylistStatus.EXPANDING;
    }

    /**
     * SAVING is also the stored value while an ACTION_SAVE request waits in savePlaylist.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        return s == PlaylistStatus.SAVING
                || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, since every broadcast in the class goes through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A stored status of SAVING leaves the loader alone so that the file write can finish.
     * Otherwise, a loader that is loading or saving is switched to ABORT, and a pending or running
     * expander is cancelled.
     */
    @Override
    public void onDestroy() {
        // Let a save in progress complete, but otherwise cancel any
        // running load or expansion.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isLoading()) {
                loader.cancelMode = PlaylistLoader.CancelMode.ABORT;
            } else if (loader.isSaving()) {
                loader.cancelMode = PlaylistLoader.CancelMode.ABORT;
            }
        }
        if (expander != null) {
            if (expander.isPending()) {
                expander.cancel();
            } else if (expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Only ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE are handled here. ACTION_CANCEL
     * is handled in onStartCommand().
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {

        // The status is set at the start of each branch, so readStatus shows the work in progress
        // while it runs.
        if (workIntent != null) {
            final String action = workIntent.getAction();
            Playlist playlist;
            String filename;
            String playlistId;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = workIntent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to the one-day default, while newLoadIntent always
                // passes 0 and so turns the age check off.
                long maxAgeMillis = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DEFAULT_MAX_AGE_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancels are checked before the result: a cancel, even one that arrives after
                    // the file was read, is reported as CANCELLED_LOADING and not as loaded.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so receivers
                            // that call getCurrentPlaylist get the new one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Report that no playlist was loaded, along with the current status
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A missing or empty filename is reported as ERROR_LOADING, and the broadcast
                    // has no filename extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currPlaylist = currentPlaylist;
                playlistId = (currPlaylist != null ? currPlaylist.id : null);
                playlist = null;
                if (currPlaylist != null) {
                    // A missing resource-id extra reads as 0, which is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException for it.
                    int filesResid = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResid = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResid = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResid = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = workIntent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename extra gives null, and "".equals(null) is false, so the
                    // flag then depends only on the boolean extra. savePlaylist later turns a null
                    // filename into ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) &&
                            workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel before expansion starts is reported here. A cancel during
                    // expansion is seen through expander.isCancelled() below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currPlaylist.id);
                    } else if (currPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // A new expander is stored in the field before it runs, so a cancel on
                            // the main thread can reach it.
                            expander = new PlaylistExpander(currPlaylist.id, currPlaylist.name);
                            if (expander != null) {

                                String[] files = res
                                        .getStringArray(filesResid);
                                String[] titles = res
                                        .getStringArray(titlesResid);
                                String[] descriptions = res
                                        .getStringArray(descriptionsResid);
                                String[] trackTypes = res
                                        .getStringArray(trackTypesResid);

                                // Carry the properties of the playlist being expanded
                                // over to the expander.
                                expander.attributes = currPlaylist.attributes;
                                expander.defaults = currPlaylist.defaults;
                                expander.options = currPlaylist.options;
                                expander.extras = currPlaylist.extras;

                                // Expansion
                                playlist = expander
                                        .expand(files, titles, descriptions,
                                                trackTypes)
                                        .getResult();
                            }
                        }
                    }
                    // The expander is checked first, so a cancel during expansion is reported as
                    // CANCELLED_EXPANDING even if a partial result came back.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Notify AudioService about the playlist that was expanded
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // which also makes it the playlist a later ACTION_SAVE writes.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs in the same worker call, so the stored status moves
                        // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Expansion needs a current playlist from an earlier load or expansion;
                    // without one the error broadcast has neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                // Saves the static current playlist; if no load or expansion has stored one,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, workIntent
                        .getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, before it is queued, so a cancel can
     * take effect while the worker is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent workIntent, int flags, int startId) {
        if (workIntent != null) {
            final String action = workIntent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = PlaylistLoader.CancelMode.ABORT;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancel checks for the
                // loader and expander.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(workIntent, flags, startId);
    }
}
