/*
 * Keeps one current AudioCacheMap, chosen by a cache filename, and drives four helper services by
 * intents: AudioCacheLoader fills maps, AudioCacheSaver writes them, FileDownloader fetches items
 * and AudioCacheUpdater records downloads for cache files that are not current. Their results come
 * back as local broadcasts to four inner receivers. These update the map, the busy names
 * loadingFileName and savingFileName, and the download counter, then re-broadcast this service's
 * own ACTION_* events. A static registry maps filenames to maps, and switching files goes through
 * it. Started downloads raise a counter that holds the service in the foreground; their outcomes
 * lower it, and at zero any unsaved change is saved. Change and save timestamps decide whether a
 * save is due.
 */
package com.miritix.backstreetboys;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheListener {

    /**
     * Set in onCreate before anything else runs. Every outgoing event and every receiver
     * registration goes through it, so all of this traffic stays inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * When non-null, it is called with each status change after the service has broadcast that
     * change.
     */
    private CacheListener.CacheStatusListener externalStatusListener ;

    /**
     * Name of the save in progress, or "" when none is running. startSaver ignores a second save
     * of this same name. The saver receiver handles only results for this name and then clears it.
     */
    private String savingFileName;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the normal load in progress, or "". startLoader will not start this name again while
     * it is set. Loader results for another name are ignored, except the LOADED result for the
     * current file.
     */
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Count of downloads that hold the foreground notification. Each decrement clamps it at zero,
     * and reaching zero is what releases the foreground.
     */
    private int activeDownloads;

    /**
     * Wall-clock time of the last status change or merge. It is compared with lastSaveTime to
     * decide if a save is needed.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Stamped when a save starts. It is copied to lastSaveTime only when that save reports SAVED.
     */
    private long saveStartTime;

    /**
     * "" means no file has been chosen yet. setCurrentCache treats that as the first switch and
     * merges the startup map into the chosen one.
     */
    private String currentFileName = "";
    /**
     * Name whose load waits for the running save to end. Every saver outcome starts its loader and
     * then clears it, and startLoader also clears it when it loads that name.
     */
    private String pendingFileName = "";

    /**
     * Keys of downloads sent or reported as DOWNLOADING. The set is null when empty and goes back
     * to null when its last key is removed, so readers check for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int cacheCapacity() {
        return 1024;
    }

    // Every started download keeps the service in the foreground until its counter drops to zero
    private void startForegroundWith(Notification notification) {
        // Each increment is paired with a decrement in a receiver when that download ends. Reusing
        // one notification id means repeated calls update a single notification rather than adding
        // new ones.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A non-null cache is stored under filename and a null cache removes the entry. A null or
     * empty filename does nothing. The map is created lazily on first use.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (null != filename && filename.length() > 0) {
            if (null == cacheRegistry) cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            if (null != cacheRegistry) {
                if (null != cache) {
                    cacheRegistry.put(filename, cache);
                }
                else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or for an unknown name.
     */
    public static AudioCacheMap findCache(String filename) {
        AudioCacheMap cache = null;
        if (null != filename && filename.length() > 0) {
            if (null != cacheRegistry) {
                cache = cacheRegistry.get(filename);
            }
        }
        return cache;
    }

    /**
     * Static, so entries outlive a service instance. onDestroy only detaches listeners and leaves
     * the maps registered for the next instance. ConcurrentHashMap rejects null keys and values,
     * which is why registerCache checks both before calling put or remove.
     */
    private static Map<String, AudioCacheMap> cacheRegistry = null;

    /**
     * Given to every map this service creates or reattaches. A successful delete becomes a DELETED
     * broadcast; a failed one becomes an ERROR broadcast carrying the formatted message with the
     * path.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key,path);
            }
            else {
                String msg = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(key, msg);
            }

        }
    };
    /**
     * Exists from construction on. onCreate replaces it only when it is null or
     * AudioCacheMap.EMPTY, and onDestroy sets it to null.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(cacheCapacity(), deleteListener);


    /**
     * Each change first stamps lastChangeTime, so hasUnsavedChanges turns true. It then broadcasts
     * STATUS_CHANGE and finally calls the external listener.
     */
    private CacheListener.CacheStatusListener internalStatusListener = new CacheListener.CacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key,status);
            if (null != externalStatusListener) {
                externalStatusListener.onStatusChanged(key,status);
            }
        }
    };


    /**
     * Stores a lasting flag "notfound_"+filename in private preferences named "AudioCacheService".
     * apply writes it in the background. A null or empty name is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (null != filename && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (null != preferences) {
                SharedPreferences.Editor editor = preferences.edit();
                if (null != editor) {
                    editor.putBoolean("notfound_"+filename, true);
                    editor.apply();
                }
            }
        }
    }


    /**
     * Reads the flag written by markNotFound. It is false for a null or empty name, or when the
     * flag was never set.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean marked = false;
        if (null != filename && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (null != preferences) {
                marked = preferences.getBoolean("notfound_"+filename,false);
            }
        }
        return marked;
    }


    /**
     * Calling this twice for the same name starts the loader once. The second call is dropped
     * until a loader result clears loadingFileName. Example: startLoader("a") twice, then LOADED
     * "a" resets loadingFileName to "", and only then does "a" load again.
     */
    void startLoader(String filename) {
        if (null != filename && filename.length() > 0) {
            if (!filename.equals(loadingFileName)) {
                Intent loader = new Intent(this, AudioCacheLoader.class);
                loader.putExtra(EXTRA_FILENAME, filename);
                loadingFileName = filename;
                startService(loader);
                if (filename.equals(pendingFileName)) pendingFileName = "";
            }
        }
    }

    /**
     * The map is registered under filename and saveStartTime is stamped before the saver starts.
     * When SAVED arrives that stamp becomes lastSaveTime, so changes made after this moment still
     * count as unsaved.
     */
    private void startSaver(String filename, AudioCacheMap currentCache) {
        if (null != filename && filename.length() > 0) {
            if (currentCache != null) {
                if (!filename.equals(savingFileName)) {
                    Intent saver = new Intent(this, AudioCacheSaver.class);
                    registerCache(filename, currentCache);
                    saver.putExtra(EXTRA_FILENAME, filename);
                    savingFileName = filename;
                    saveStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, saver);
                }
            }
        }
    }


    /**
     * Makes the cache for filename current. With no registered cache, a fresh map is
     * registered at once and filled asynchronously by the loader; when its LOADED broadcast
     * arrives this runs again with load true. With load true, entries of the previous current
     * cache are merged into the target, so items added while waiting are kept.
     */
    private void switchToCache(String filename, boolean load) {
        AudioCacheMap nextCache = findCache(filename);
        if (null == nextCache) {
            nextCache = new AudioCacheMap(cacheCapacity(), deleteListener);
            // The listener is attached before the map becomes current, so status changes from then
            // on stamp lastChangeTime and get broadcast.
            nextCache.statusListener = internalStatusListener;
            if (load && currentCache != null) {
                nextCache.mergeFrom(currentCache);
            }
            currentCache = nextCache;
            registerCache(filename, currentCache);
            startLoader(filename);
        }
        else {
            // A registered map may have had both listeners cleared by onDestroy of an earlier
            // instance, so they are attached again here.
            nextCache.deleteListener = deleteListener;
            nextCache.statusListener = internalStatusListener;
            if (load) {
                // The identity check stops a map from merging into itself when the load finishes
                // for the map that is already current.
                if (currentCache != null && nextCache != currentCache) {
                    nextCache.mergeFrom(currentCache);
                }
            }
            currentCache = nextCache;
        }
        currentFileName = filename;
    }

    /**
     * filename must not be null; an empty one is ignored. Cases: the same name as now does
     * nothing. A current name of "" switches with merge, so items added before any file was chosen
     * are kept. Otherwise the current map is saved, then the switch runs without merge. With no
     * current map, it switches directly.
     */
    public void setCurrentCache(String filename) {
        if(filename.length()>0){
            if (null != currentCache) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                if (null == currentFileName || currentFileName.length() <= 0) {
                    switchToCache(filename, true);
                    return;
                }
                // Must run before the switch, because the switch changes currentFileName and
                // currentCache, which this save reads.
                saveCurrentCache();
            }
            switchToCache(filename, false);
        }
    }


    /**
     * The status is sent as the enum constant's name, so receivers get a String rather than the
     * enum.
     */
    void broadcastStatusChange(String file, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction(ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS,status.name());
        intent.putExtra(EXTRA_FILE,file);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String file) {
        Intent intent = new Intent();
        intent.setAction(ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,file);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty EXTRA_FILE and no message, so listeners can only tell that some operation
     * failed.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE,"");
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE,message);
        intent.putExtra(EXTRA_FILE,file);
        broadcastManager.sendBroadcast(intent);
    }


    void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles the four loader outcomes. Normal results count only for loadingFileName or, for
     * LOADED, the current file. Results with EXTRA_MERGE_AND_DELETE belong to mergeAndDeleteCache
     * and follow their own path.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miritix.backstreetboys.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (null != filename && filename.length() > 0) {
                    // The merge path handles a load of another cache file requested by
                    // mergeAndDeleteCache. A result for the current file is ignored here.
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        boolean merged = false;
                        if (null != filename && filename.length() > 0) {
                            if (!filename.equals(currentFileName)) {
                                AudioCacheMap current = findCache(filename);
                                // The merge needs the loaded map to be registered under filename.
                                // Without it nothing is merged, deleted or marked.
                                if (null != current) {
                                    if (current != null) {
                                        current.deleteListener = deleteListener;
                                        current.statusListener = internalStatusListener;
                                        // Example with current "a" and loaded "b": the map for "b"
                                        // takes in a's entries and becomes current, and it is
                                        // registered under "a". File "b" is then deleted, marked
                                        // not found and unregistered, while currentFileName stays
                                        // "a".
                                        if (current != currentCache) {
                                            if (null != currentCache) {
                                                current.mergeFrom(currentCache);
                                            }
                                        }
                                        currentCache = current;
                                        registerCache(currentFileName, currentCache);
                                    }
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory, where the loaded file is looked for.
                                    File deleteFile = getFileStreamPath(filename);
                                    String deletePath = deleteFile.getAbsolutePath();
                                    if (deleteFile.exists()) {
                                        //Delete file asynchronously and add marker to ensure it's not
                                        //going to be called again
                                        FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback() {
                                            @Override
                                            public final void onFinished(boolean success) {
                                            }
                                        };
                                        FileDeleteTask deleteTask = new FileDeleteTask(callback);
                                        deleteTask.execute(deletePath);
                                    }
                                    // The mark is set even if the file was already missing, so
                                    // mergeAndDeleteCache never asks for this name again.
                                    markNotFound(AudioCacheService.this, filename);
                                    if (null != filename && filename.length() > 0) {
                                        if (null != cacheRegistry) cacheRegistry.remove(filename);
                                    }
                                    merged = true;
                                }
                            }
                        }
                        // Stamping the change makes the next saveIfChanged write the merged map.
                        // The LOADED broadcast names the merged file, not the current one.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // A normal load is applied only if its name is still current.
                        // switchToCache with load true then finds the registered map, reattaches
                        // its listeners and merges in the map used while waiting.
                        if (filename.equals(currentFileName)) {
                            switchToCache(filename, true);
                            if (filename.equals(pendingFileName)) pendingFileName = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                        else if (filename.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.miritix.backstreetboys.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load in progress may report a cancel. Stale cancels are ignored.
                if (null != filename && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.miritix.backstreetboys.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // For the merge path, the missing file is marked so it is not requested again. For
                // a normal load, a generic error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (null != filename && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.miritix.backstreetboys.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Merge-path errors are dropped with no broadcast and no mark, so a later
                // mergeAndDeleteCache call asks for that file again.
                if (!mergeAndDelete) {
                    if (null != filename && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Built once and reused. Each setContentText or setProgress call changes this shared builder,
     * so every build shows the most recent text and progress. Its channel "audio_cache" is created
     * in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * If currentFileName is "", registerCache and startSaver both ignore it and nothing is saved.
     */
    private void saveCurrentCache() {
        registerCache(currentFileName, currentCache);
        saveCache(currentFileName);
    }

    /**
     * Both stamps are wall-clock milliseconds. A change in the same millisecond as the last
     * recorded save counts as saved: a change at 1000 and a save at 1000 give false. lastSaveTime
     * is when the save that SAVED reports started, so changes made while it ran still count.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * startSaver still drops this call if a save of the same name is already running.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName,currentCache);
        }
    }


    /**
     * False when no download is pending or the key is null.
     */
    boolean isPending(String key) {
        return null != pendingDownloads && null != key && pendingDownloads.contains(key);
    }

    /**
     * Being a set, it collapses duplicates. A key added by download and added again on DOWNLOADING
     * is stored once, so one outcome clears it.
     */
    private void addPendingDownload(String key) {
        if (null == pendingDownloads) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI,key);
        intent.putExtra(EXTRA_TO_PATH,path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI,key);
        intent.putExtra(EXTRA_TO_PATH,path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI,key);
        intent.putExtra(EXTRA_TO_PATH,path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts the loader directly with the merge flag and bypasses startLoader. loadingFileName is
     * left alone, so this can run beside a normal load. It skips names marked not found and the
     * current name. The result is handled on the merge path of the loader receiver. filename must
     * not be null.
     */
    public void mergeAndDeleteCache(String filename) {
        if (filename.length() > 0) {
            if (!isMarkedNotFound(this, filename)) {
                if (!filename.equals(currentFileName)) {
                    Intent loader = new Intent(this, AudioCacheLoader.class);
                    loader.putExtra(EXTRA_FILENAME, filename);
                    loader.putExtra(EXTRA_MERGE_AND_DELETE, true);
                    startService(loader);
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Gives clients in the same process direct access to this service object.
        return new LocalBinder<AudioCacheService>(AudioCacheService.this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because every receiver registered below and every broadcast goes
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityUtils.init(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later, notifications need their channel to exist first. This one is low
        // importance, without lights, vibration or badge, and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Keeps a map created at construction but replaces a missing or EMPTY one. The status
        // listener is attached in either case.
        if (null == currentCache || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(cacheCapacity(), deleteListener);
        }
        currentCache.statusListener = internalStatusListener;
        // Each receiver is created and registered once. The null checks keep a second onCreate on
        // the same object from registering it twice.
        if (null == downloaderReceiver) {
            IntentFilter filter = new IntentFilter("com.miritix.backstreetboys.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.miritix.backstreetboys.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.miritix.backstreetboys.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.miritix.backstreetboys.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.miritix.backstreetboys.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (null == saverReceiver) {
            IntentFilter filter = new IntentFilter("com.miritix.backstreetboys.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.miritix.backstreetboys.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.miritix.backstreetboys.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Reset to "", so no filename counts as busy when the receiver starts listening.
                savingFileName = "";
            }
        }
        if (null == loaderReceiver) {
            IntentFilter filter = new IntentFilter("com.miritix.backstreetboys.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.miritix.backstreetboys.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.miritix.backstreetboys.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.miritix.backstreetboys.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (null == updaterReceiver) {
            IntentFilter filter = new IntentFilter("com.miritix.backstreetboys.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.miritix.backstreetboys.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.miritix.backstreetboys.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (null != updaterReceiver) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // All receivers are unregistered before the final save, so no helper result reaches the
        // service while it is being torn down.
        if (null != downloaderReceiver) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (null != loaderReceiver) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (null != updaterReceiver) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Any unsaved change starts one last save of the current map under currentFileName.
        saveIfChanged();
        if (null != cacheRegistry) {
            // Maps stay in the static registry, so their listeners are cleared here. The registry
            // then holds no callbacks into this instance, and switchToCache attaches them again
            // later.
            for (AudioCacheMap cache : cacheRegistry.values()) {
                cache.statusListener = null;
                cache.deleteListener = null;
            }
        }
        if (null != currentCache) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intent and its action must be non-null. ACTION_START and ACTION_SET_ITEM do nothing
        // beyond starting the service.
        String action = intent.getAction();
        if (!action.equals(ACTION_START)) {
            if (action.equals(ACTION_SAVE_CACHE)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty or missing filename falls back to the current file. With
                // EXTRA_ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges is true.
                if ((null == filename || filename.length() == 0)
                        && null != currentFileName && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
                if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges()) {
                    saveCache(filename);
                }
            }
            else if (action.equals(ACTION_LOAD_CACHE)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                startLoader((null == filename || filename.length() == 0)
                        && null != currentFileName && currentFileName.length() > 0 ? currentFileName : filename);
            }
            else if (!action.equals(ACTION_SET_ITEM)) {
                if (action.equals(ACTION_DOWNLOAD)) {
                    download(intent.getStringExtra(EXTRA_FROM_URI),
                            intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                            intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                            intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
                }
                else if (action.equals(ACTION_DELETE)) {
                    deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
                }
            }
        }
        // START_NOT_STICKY means the system does not restart the service after killing it, so it
        // is never restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * tracked means the broadcast names the current cache file. An untracked event still updates
     * the current map when that map holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean tracked = null != filename && filename.equals(currentFileName);
            if ("com.miritix.backstreetboys.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (null != fromUri && fromUri.length() > 0) {
                    // Marking the key pending here lets its later outcome lower the counter even
                    // when the download was started for a different cache file.
                    if (tracked || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(ACTION_DOWNLOADING);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.miritix.backstreetboys.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (null != fromUri && fromUri.length() > 0) {
                    if (tracked || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        currentCache.setCached(fromUri, true);
                        currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (null != autoplayIntent) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ignore) {}
                            }
                        }
                        // Computed before the key is removed, because the removal changes what
                        // isPending returns.
                        boolean modifyActiveDownloads = tracked || isPending(fromUri);
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri,toPath);
                        if (modifyActiveDownloads) {
                            activeDownloads--;
                            // At zero the counter is clamped. Unsaved changes are saved, and
                            // stopForeground(true) also removes the notification.
                            if (0 >= activeDownloads) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This also runs when the current map holds the URI, so the owning file is
                    // updated as well.
                    if(!tracked){
                        // The download belongs to another cache file, let the updater record it there
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if(filename!=null && !filename.isEmpty()
                                && fromUri!=null && !fromUri.isEmpty() && toPath!=null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.miritix.backstreetboys.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,getApplicationContext(),AudioCacheUpdater.class);
                            // All original extras, including the autoplay ones, are copied first.
                            // The filename, key and path then set the fields the updater needs.
                            if(intent!=null)updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,filename);
                            updaterIntent.putExtra(EXTRA_KEY,fromUri);
                            updaterIntent.putExtra(EXTRA_PATH,toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.miritix.backstreetboys.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (null != fromUri && fromUri.length() > 0) {
                    if (tracked || currentCache.contains(fromUri)) {
                        long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES,0L);
                        long size = intent.getLongExtra(EXTRA_TOTAL_BYTES,0L);
                        String toFile
                                = intent.getStringExtra(EXTRA_TO_PATH);
                        if (null != toFile) {
                            // Only the file name is shown. Example: "/data/x/a.mp3" shows "a.mp3".
                            // A name without '/' falls back to the last '\\', and with neither it
                            // is shown whole.
                            int slash = toFile.lastIndexOf('/');
                            if (slash < 0) slash = toFile.lastIndexOf('\\');
                            if (slash >= 0) {
                                toFile = toFile.substring(slash+1);
                            }
                        }
                        if (null == toFile) toFile = "";
                        Notification progressNotification = getNotificationBuilder().setContentText(toFile)
                                .setProgress((int) size, (int) progress, false).build();
                        // Uses the same id as the foreground notification, so it updates that
                        // notification in place rather than adding a new one.
                        notificationManager.notify(R.id.audio_download_notification, progressNotification);
                    }
                }
            }
            else if ("com.miritix.backstreetboys.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (null != fromUri && fromUri.length() > 0) {
                    if (tracked || currentCache.contains(fromUri)) {
                        // Only cancels that are tracked or pending lower the counter. That keeps
                        // it in step with the increments made in download.
                        currentCache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        if (tracked || isPending(fromUri)) {
                            if (null != pendingDownloads) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (0 >= activeDownloads) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.miritix.backstreetboys.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (null != fromUri && fromUri.length() > 0) {
                    if (tracked || currentCache.contains(fromUri)) {
                        currentCache.setState(fromUri, CacheItem.CacheState.ERROR);
                        String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // A non-empty message is sent with the URI as EXTRA_FILE. Otherwise a
                        // generic error with an empty file is sent.
                        if (null != error && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(ACTION_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
                            errorIntent.putExtra(EXTRA_FILE, fromUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }
                        if (tracked || isPending(fromUri)) {
                            if (null != pendingDownloads) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (0 >= activeDownloads) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Every outcome frees savingFileName and starts any pending load. Only SAVED moves
     * lastSaveTime, so after a cancel or an error hasUnsavedChanges stays true and the save can be
     * retried.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miritix.backstreetboys.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (null != filename && filename.equals(savingFileName)) {
                    // This uses the save's start time, not the receive time. Changes made while
                    // the save ran stay newer, so they remain unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFileName = "";
                    if (null != pendingFileName && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.miritix.backstreetboys.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (null != filename && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (null != pendingFileName && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.miritix.backstreetboys.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (null != filename && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (null != pendingFileName && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles updater outcomes for downloads that belong to a cache file other than the current
     * one. Only keys still pending lower the download counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miritix.backstreetboys.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (null != key && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (null != autoplayIntent) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignore) {}
                        }
                    }
                    // SAVED always fires autoplay and broadcasts DOWNLOADED. A pending key also
                    // leaves the pending set and lowers the counter.
                    boolean modifyActiveDownloads = isPending(key);
                    if (modifyActiveDownloads) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (0 >= activeDownloads) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.miritix.backstreetboys.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancel only releases the counter for a pending key. Nothing is broadcast.
                String key = intent.getStringExtra(EXTRA_KEY);
                if (null != key && key.length() > 0) {
                    if (isPending(key)) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (0 >= activeDownloads) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.miritix.backstreetboys.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (null != key && key.length() > 0) {
                    if (isPending(key)) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (0 >= activeDownloads) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * This and the setters below do nothing when there is no current map, for example after
     * onDestroy.
     */
    public void setItemSize(String key, int size) {
        if (null != currentCache) {
            currentCache.setSize(key,size);
        }
    }

    public void setItemState(String key, CacheItem.CacheState state) {
        if (null != currentCache) {
            currentCache.setState(key, state);
        }
    }

    public void setItemSizeAndState(String key, int size, CacheItem.CacheState state) {
        if (null != currentCache) {
            currentCache.setSizeAndState(key,size,state);
        }
    }

    public void setItemFlag(String key, boolean flag) {
        if (null != currentCache) {
            currentCache.setCached(key, flag);
        }
    }


    /**
     * Same as download with no overwrite and no autoplay.
     */
    public boolean enqueueDownload(String key) {
        return download(key,false,false,null);

    }

    /**
     * Returns true when the key is already pending, when its cached file exists, or when a
     * download has been sent. Returns false with no map, a null or empty key, or no connectivity.
     */
    public boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(key)){
            return true;
        }
        if (null != currentCache && null != key && key.length() > 0) {
            // The cached flag alone is not enough; the file must still exist on disk. Otherwise
            // the item is downloaded again.
            if (!overwrite && currentCache.isCached(key)) {
                String path = currentCache.getFilePath(key);
                File file = new File(path);
                if (file.exists()) {
                    currentCache.setState(key,CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }
            if (ConnectivityUtils.isAvailable()) {
                // The counter goes up only for a download that is sent, whose outcome lowers it.
                startForegroundWith(getNotificationBuilder()
                        .setContentText("").build());
                currentCache.setState(key, CacheItem.CacheState.QUEUED);
                File cacheDir = new File(currentCache.getDirectory());
                cacheDir.mkdirs();
                // The file name is stored on the key before getFilePath is read below, so the
                // target path uses the new name.
                String fileName = currentCache.createFileName(key);
                currentCache.setFileName(key,fileName);
                Intent downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra(EXTRA_FROM_URI, key);
                downloader.putExtra(EXTRA_TO_PATH, currentCache.getFilePath(key));
                downloader.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                downloader.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tags the download with its cache file, which lets the downloader receiver work
                // out tracked later.
                downloader.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                downloader.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (null != autoplayIntent)
                    downloader.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                downloader.putExtra(EXTRA_OVERWRITE, false);

                // An HTML response is listed as unacceptable content for this download.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                downloader.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                startService(downloader);
                // The key is added after the intent is sent, so a repeat call returns early
                // through isPending.
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The outcome comes back as a CANCELLED
     * broadcast, which lowers the counter.
     */
    public void cancelDownload(String key) {
        if (null != currentCache && null != key && key.length() > 0) {
            CacheItem.CacheState state = currentCache.getState(key);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.miritix.backstreetboys.FileDownloader.action.CANCEL",null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(EXTRA_FROM_URI, key);
                cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                startService(cancelIntent);
            }
        }
    }


    /**
     * Returns false without connectivity, a map or a non-empty key. It returns true as soon as the
     * key is cached, before the background delete ends and even when the path is empty.
     */
    public boolean deleteCachedFile(String key) {
        boolean deleted = false;
        if (null != currentCache
                && null != key && key.length() > 0
                && ConnectivityUtils.isAvailable()) {
            AudioCacheMap cache = AudioCacheService.this.currentCache;
            if (cache.isCached(key)) {
                String path = cache.getFilePath(key);
                if (null != path && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public final void onFinished(boolean success) {
                                if (success) {
                                    // The callback runs after the delete finishes, so it reads the
                                    // map that is current at that time through the service.
                                    AudioCacheService.this.currentCache.setCached(key, false);
                                    AudioCacheService.this.currentCache.setState(key,CacheItem.CacheState.READY);
                                    broadcastDeleted(key,path);
                                }
                                else {
                                    String msg = getString(R.string.unable_to_delete_file, path);
                                    broadcastErrorMessage(key, msg);
                                }
                            }
                        };
                        FileDeleteTask deleteTask = new FileDeleteTask(callback);
                        deleteTask.execute(path);
                    }
                    else {
                        // With the file already gone, the flags are cleared at once and nothing is
                        // broadcast.
                        cache.setCached(key, false);
                        cache.setState(key,CacheItem.CacheState.READY);
                    }
                }
                deleted = true;
            }
        }
        return  deleted;
    }


    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public CacheItem getCacheItem(String key) {
        if (null != currentCache) {
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    public boolean isTracked(String key) {
        boolean tracked = false;
        if (null != currentCache) {
            tracked = currentCache.contains(key);
        }
        return tracked;
    }

    public boolean isCached(String key) {
        boolean cached = false;
        if (null != currentCache) {
            cached = currentCache.isCached(key);
        }
        return cached;
    }

    /**
     * This and the other getters below return "" when there is no current map.
     */
    public String getCachedFilePath(String key) {
        String path = "";
        if (null != currentCache) {
            path = currentCache.getFilePath(key);
        }
        return path;
    }

    public String getTempPath(String key) {
        String path = "";
        if (null != currentCache) {
            path = currentCache.getTempPath(key);
        }
        return path;
    }


    public String getCacheDirectory() {
        String dir = "";
        if (null != currentCache) {
            dir = currentCache.getDirectory();
        }
        return dir;
    }



    /**
     * Strings containing ".action." are commands sent to this service; those containing
     * ".broadcast." are events it sends to the app.
     */
    public static final String ACTION_START = "com.miritix.backstreetboys.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.miritix.backstreetboys.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.miritix.backstreetboys.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.miritix.backstreetboys.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.miritix.backstreetboys.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.miritix.backstreetboys.AudioCache.action.DELETE";
    public static final String ACTION_STATUS_CHANGE = "com.miritix.backstreetboys.AudioCache.broadcast.STATUS_CHANGE";
    public static final String ACTION_LOADED = "com.miritix.backstreetboys.AudioCache.broadcast.LOADED";
    public static final String ACTION_SAVED = "com.miritix.backstreetboys.AudioCache.broadcast.SAVED";
    public static final String ACTION_DOWNLOADING = "com.miritix.backstreetboys.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED = "com.miritix.backstreetboys.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_ALREADY_IN_CACHE = "com.miritix.backstreetboys.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_DELETED = "com.miritix.backstreetboys.AudioCache.broadcast.DELETED";
    public static final String ACTION_CANCELLED = "com.miritix.backstreetboys.AudioCache.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.miritix.backstreetboys.AudioCache.broadcast.ERROR";

    /**
     * EXTRA_FILENAME names a cache file, while EXTRA_FILE carries an item key in status and error
     * broadcasts, or "" in a generic error.
     */
    public static final String EXTRA_FILENAME = "com.miritix.backstreetboys.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.miritix.backstreetboys.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_STATUS = "com.miritix.backstreetboys.extra.STATUS";
    public static final String EXTRA_FILE = "com.miritix.backstreetboys.extra.FILE";
    public static final String EXTRA_MERGE_AND_DELETE = "com.miritix.backstreetboys.extra.MERGE_AND_DELETE";
    public static final String EXTRA_ERROR_MESSAGE = "com.miritix.backstreetboys.extra.ERROR_MESSAGE";
    
    public static final String EXTRA_FROM_URI
            = "com.miritix.backstreetboys.extra.FROM_URI";
    public static final String EXTRA_TO_PATH
            = "com.miritix.backstreetboys.extra.TO_PATH";
    public static final String EXTRA_PROGRESS_BYTES
            = "com.miritix.backstreetboys.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES
            = "com.miritix.backstreetboys.extra.TOTAL_BYTES";

    /**
     * Set on download and cancel intents, and read back from downloader broadcasts to tell which
     * cache file a download belongs to.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME
            = "com.miritix.backstreetboys.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_ACCEPT_HEADER
            = "com.miritix.backstreetboys.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES
            = "com.miritix.backstreetboys.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_AUTOPLAY
            = "com.miritix.backstreetboys.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT
            = "com.miritix.backstreetboys.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_OVERWRITE
            = "com.miritix.backstreetboys.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP
            = "com.miritix.backstreetboys.extra.TIMESTAMP";

    /**
     * Key and path of an item in intents to and from the updater.
     */
    public static final String EXTRA_KEY = "com.miritix.backstreetboys.extra.KEY";
    public static final String EXTRA_PATH = "com.miritix.backstreetboys.extra.PATH";

}
