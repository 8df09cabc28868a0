/*
 * Tests both playlist managers by calling their onHandleIntent through reflection with action
 * intents built from a shared prefix. The main looper is then idled so their local broadcasts land
 * in one list. runIntents walks a fixed sequence on one file name, and each step relies on the
 * file the step before it left. A Host stays alive around the expand step so that a live
 * AudioService can be handed the new playlist. The cancel test sends CANCEL through onStartCommand
 * ahead of a load.
 */
package com.miritix.backstreetboys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each manager through its intents, handed to it as Android would: LOAD of a missing file, EXPAND
 * with a save after it, a fresh LOAD, a stale LOAD, and CANCEL.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * Both managers use this extra-key prefix; only their action prefixes differ.
   */
  private static final String EXTRA = "com.miritix.backstreetboys.PlaylistManager.extra.";
  /**
   * One day in milliseconds, used as every load's max age.
   */
  private static final long DAY = 24 * 60 * 60 * 1000L;

  private final Context context = RuntimeEnvironment.getApplication();
  /** Each broadcast's last name part, with its STATUS extra when it has one. */
  private final List<String> broadcasts = new ArrayList<>();

  private void listen(String prefix) {
    IntentFilter filter = new IntentFilter();
    // Every category on an intent must also be in the filter, so adding CATEGORY_DEFAULT lets
    // broadcasts that carry it still match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
        "PLAYLIST_EXPANDED", "ERROR" }) {
      filter.addAction(prefix + "broadcast." + name);
    }
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        String action = intent.getAction();
        String status = intent.getStringExtra(EXTRA + "STATUS");
        // For example, an action ending in broadcast.PLAYLIST_NOT_LOADED with STATUS NOT_FOUND is
        // recorded as "PLAYLIST_NOT_LOADED NOT_FOUND", and one with no STATUS is recorded as its
        // name alone.
        broadcasts.add(action.substring(action.lastIndexOf('.') + 1)
            + (status != null ? " " + status : ""));
      }
    }, filter);
  }

  /**
   * onHandleIntent is protected on IntentService, so it is looked up by reflection and opened with
   * setAccessible. getDeclaredMethod sees only methods the manager class declares itself, so each
   * manager must declare its own onHandleIntent. Exceptions come out wrapped in
   * InvocationTargetException. The call runs on the test thread, and idle then delivers the
   * broadcasts.
   */
  private <T extends IntentService> void handle(T manager, String prefix, String action,
                                                 Intent extras) throws Exception {
    Intent intent = new Intent(prefix + "action." + action, null, context, manager.getClass());
    if (extras != null) {
      intent.putExtras(extras);
    }
    java.lang.reflect.Method onHandleIntent =
        manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
    onHandleIntent.setAccessible(true);
    onHandleIntent.invoke(manager, intent);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static Intent load(String file, long maxAge) {
    Intent intent = new Intent();
    intent.putExtra(EXTRA + "FILENAME", file);
    intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    return intent;
  }

  private static Intent expand(String screen, String file) throws Exception {
    Intent intent = new Intent();
    // Arrays are looked up by name: screen "Audio540830" gives R.array.Audio540830_track_files,
    // and so on for the other arrays. An array that does not exist throws NoSuchFieldException.
    intent.putExtra(EXTRA + "FILES_RES_ID", R.array.class.getField(screen + "_track_files").getInt(null));
    intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.class.getField(screen + "_track_titles").getInt(null));
    intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID",
        R.array.class.getField(screen + "_track_descriptions").getInt(null));
    intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.class.getField(screen + "_track_types").getInt(null));
    intent.putExtra(EXTRA + "FILENAME", file);
    intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    return intent;
  }

  @Test
  public void audio540830ManagerLoadsExpandsAndSaves() throws Exception {
    Audio540830_PlaylistManager manager =
        Robolectric.buildIntentService(Audio540830_PlaylistManager.class).create().get();
    Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(context);
    skeleton.key = "Audio540830/playlist_0";
    Playlist current = skeleton.build();
    // An empty playlist that has only a key is made current. The test ends expecting four tracks,
    // so the expand must replace it.
    Audio540830_PlaylistManager.setCurrentPlaylist(current);
    runIntents(manager, current, "com.miritix.backstreetboys.Audio540830.PlaylistManager.", "Audio540830", 4);
    // The last stored status is ERROR_LOADING because runIntents ends with a load of the corrupted
    // file.
    assertEquals(PlaylistStatus.ERROR_LOADING, Audio540830_PlaylistManager.readStatus(new ContextWrapper(context)));
    assertEquals(4, Audio540830_PlaylistManager.getCurrentPlaylist().size());
  }

  @Test
  public void audio540853ManagerLoadsExpandsAndSaves() throws Exception {
    Audio540853_PlaylistManager manager =
        Robolectric.buildIntentService(Audio540853_PlaylistManager.class).create().get();
    Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(context);
    skeleton.key = "Audio540853/playlist_1";
    Playlist current = skeleton.build();
    Audio540853_PlaylistManager.setCurrentPlaylist(current);
    // Expanding the Audio540853 arrays needs the stub server, which is closed once the sequence
    // ends.
    try (StubServer server = new StubServer(8765)) {
      runIntents(manager, current, "com.miritix.backstreetboys.Audio540853.PlaylistManager.", "Audio540853", 3);
    }
    assertEquals(PlaylistStatus.ERROR_LOADING, Audio540853_PlaylistManager.readStatus(new ContextWrapper(context)));
    assertEquals("Second Song", Audio540853_PlaylistManager.getCurrentPlaylist().getItem(1).title);
  }

  private void runIntents(IntentService manager, Playlist current, String prefix, String screen,
                          int tracks) throws Exception {
    String file = screen + "_playlist.json";
    listen(prefix);
    handle(manager, prefix, "LOAD", load(file, DAY));
    // No file has been saved yet, so the first load reports NOT_FOUND.
    assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), broadcasts);

    broadcasts.clear();
    // Made before EXPAND so a bound AudioService already holds the current playlist when the
    // expansion finishes.
    Host host = new Host();
    host.audioService.setPlaylist(current);
    handle(manager, prefix, "EXPAND", expand(screen, file));
    // SAVE_AFTER_EXPANDING makes the save follow the expansion, so the two broadcasts come in this
    // order.
    assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
    assertTrue(context.getFileStreamPath(file).exists());
    // The service playing the playlist is handed the expanded one.
    assertEquals(tracks, host.audioService.getPlaylist().size());
    host.stop();

    broadcasts.clear();
    handle(manager, prefix, "LOAD", load(file, DAY));
    assertEquals(List.of("PLAYLIST_LOADED"), broadcasts);

    broadcasts.clear();
    File saved = context.getFileStreamPath(file);
    // Back-dates the file by a day and an hour, so its age is over the one-day max age by an hour
    // and the load reports STALE.
    assertTrue(saved.setLastModified(System.currentTimeMillis() - DAY - 3600000));
    handle(manager, prefix, "LOAD", load(file, DAY));
    assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), broadcasts);

    broadcasts.clear();
    // Writing the file makes it fresh again, so this load fails on its content and reports
    // ERROR_LOADING, not STALE.
    Files.write(saved.toPath(), "not a playlist".getBytes("UTF-8"));
    handle(manager, prefix, "LOAD", load(file, DAY));
    assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), broadcasts);
  }

  @Test
  public void cancelStopsTheNextLoad() throws Exception {
    Audio540830_PlaylistManager manager =
        Robolectric.buildIntentService(Audio540830_PlaylistManager.class).create().get();
    String prefix = "com.miritix.backstreetboys.Audio540830.PlaylistManager.";
    listen(prefix);
    // The cancel has to come before the load it stops. That load then broadcasts only ERROR with
    // CANCELLED_LOADING, and the stored status matches it.
    manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
    handle(manager, prefix, "LOAD", load("Audio540830_playlist.json", DAY));
    assertEquals(List.of("ERROR CANCELLED_LOADING"), broadcasts);
    assertEquals(PlaylistStatus.CANCELLED_LOADING,
        Audio540830_PlaylistManager.readStatus(new ContextWrapper(context)));
  }
}
