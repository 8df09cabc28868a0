/*
 * Tests how Playlist is built, expanded, saved, loaded and moved through. audio540830 is the
 * shared builder, also used by the service and screen tests, that turns the Audio540830 resource
 * arrays into a four-track playlist. The navigation tests start from that playlist and move
 * currentIndex with advance and previous under each repeat and shuffle mode. Expanding Audio540853
 * needs the stub server, and saving and loading go through files in the app's private storage.
 */
package com.miritix.backstreetboys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;

import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

  private final Context context = RuntimeEnvironment.getApplication();

  /** Audio540830's playlist, built from its arrays as the screen builds it. */
  static Playlist audio540830(Context context) {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
    // The folder part before the slash matches the assetFolder that the first test expects after
    // build.
    expander.key = "Audio540830/playlist_0";
    return expander.withTracks(context, R.array.Audio540830_track_files,
        R.array.Audio540830_track_titles, R.array.Audio540830_track_descriptions,
        R.array.Audio540830_track_types).build();
  }

  @Test
  public void audio540830IsBuiltFromItsArrays() {
    // The Audio540830 arrays need no expansion, so withTracks can build from them directly.
    assertFalse(Playlist.isExpandable(context, R.array.Audio540830_track_types,
        R.array.Audio540830_track_files));
    Playlist playlist = audio540830(context);
    assertEquals(4, playlist.size());
    assertEquals("Audio540830", playlist.assetFolder);
    // Index 0 is an asset, index 2 can be downloaded, and index 3 is live and so cannot be
    // downloaded.
    assertTrue(playlist.getItem(0).isAsset());
    assertEquals("Track Two", playlist.getItem(1).title);
    assertTrue(playlist.getItem(2).isDownloadable());
    assertTrue(playlist.getItem(3).trackType.isLive());
    assertFalse(playlist.getItem(3).isDownloadable());
  }

  @Test
  public void audio540853ExpandsItsRemotePlaylist() throws Exception {
    assertTrue(Playlist.isExpandable(context, R.array.Audio540853_track_types,
        R.array.Audio540853_track_files));
    try (StubServer server = new StubServer(8765)) {
      Resources res = context.getResources();
      Playlist.PlaylistExpander expander =
          new Playlist.PlaylistExpander("owner", "Audio540853/playlist_1");
      // An expander made from owner and key strings is pending until expand runs.
      assertTrue(expander.isPending());
      // expand takes four parallel arrays in this order: files, titles, descriptions, types;
      // getResult gives the built playlist.
      Playlist playlist = expander.expand(res.getStringArray(R.array.Audio540853_track_files),
          res.getStringArray(R.array.Audio540853_track_titles),
          res.getStringArray(R.array.Audio540853_track_descriptions),
          res.getStringArray(R.array.Audio540853_track_types)).getResult();
      assertEquals(3, playlist.size());
      assertEquals("First Song", playlist.getItem(0).title);
      assertEquals("http://localhost:8765/Audio540853/song1.wav", playlist.getUri(0));
      assertTrue(playlist.isItemPlayable(2));
      // sameAs holds against a playlist built from a new expander with the same owner and key that
      // was never expanded.
      assertTrue(playlist.sameAs(new Playlist.PlaylistExpander("owner", "Audio540853/playlist_1").build()));
    }
  }

  @Test
  public void aFailedOrCancelledExpansionHasNoResult() {
    // The same array also serves as titles and descriptions, since only the failure matters here;
    // a failed download leads to a null result and no exception.
    String[] files = { "http://localhost:1/nothing.m3u" };
    String[] types = { "playlist" };
    assertNull(new Playlist.PlaylistExpander("owner", "x/y")
        .expand(files, files, files, types).getResult());
    Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("owner", "x/y");
    // Cancelling before expand gives a null result even for a plain asset entry.
    cancelled.cancel();
    assertNull(cancelled.expand(new String[] { "a.wav" }, files, files, new String[] { "asset" })
        .getResult());
  }

  @Test
  public void savedPlaylistLoadsBack() throws Exception {
    Playlist playlist = audio540830(context);
    // Index and repeat mode are changed before saving, so the load can be checked to restore them
    // as well as the tracks.
    playlist.setCurrentIndex(2);
    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    new Playlist.PlaylistLoader(playlist).save(context, "test_playlist.json");

    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    loader.load(context, "test_playlist.json");
    assertFalse(loader.hasFailed());
    // savedTime is in milliseconds and must be within a minute of now.
    assertTrue(System.currentTimeMillis() - loader.savedTime < 60000);
    Playlist loaded = loader.getPlaylist(context);
    assertTrue(loaded.isIdentical(playlist));
    assertEquals(2, loaded.currentIndex());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
    assertEquals("Audio540830", loaded.assetFolder);
  }

  /**
   * A file that does not exist throws, while a file that exists but cannot be parsed only sets
   * hasFailed, as the next test shows.
   */
  @Test(expected = FileNotFoundException.class)
  public void missingFileIsNotFound() throws Exception {
    new Playlist.PlaylistLoader().load(context, "no_such_playlist.json");
  }

  @Test
  public void fileThatIsNoPlaylistFails() throws Exception {
    // Mode 0 is MODE_PRIVATE, the same app-private storage the loader reads from.
    java.io.FileOutputStream out = context.openFileOutput("bad.json", 0);
    out.write("not json".getBytes("UTF-8"));
    out.close();
    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    loader.load(context, "bad.json");
    assertTrue(loader.hasFailed());
  }

  @Test
  public void repeatOffStopsAtTheEnds() {
    Playlist playlist = audio540830(context);
    playlist.setCurrentIndex(3);
    // At index 3, the last track, with repeat off, neither kind of advance moves and the index
    // stays 3.
    assertFalse(playlist.advance(Playlist.AdvanceType.AUTOMATIC));
    assertFalse(playlist.advance(Playlist.AdvanceType.MANUAL));
    assertEquals(3, playlist.currentIndex());
    playlist.setCurrentIndex(0);
    // previous at index 0 fails, but advance from index 0 moves to 1.
    assertFalse(playlist.previous());
    assertEquals(0, playlist.currentIndex());
    assertTrue(playlist.advance(Playlist.AdvanceType.AUTOMATIC));
    assertEquals(1, playlist.currentIndex());
  }

  @Test
  public void repeatOneRepeatsOnlyAtATracksEnd() {
    Playlist playlist = audio540830(context);
    playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    playlist.setCurrentIndex(1);
    // ONE_TRACK repeats only on an automatic advance, so index 1 stays at 1; a manual advance
    // moves to 2.
    assertTrue(playlist.advance(Playlist.AdvanceType.AUTOMATIC));
    assertEquals(1, playlist.currentIndex());
    assertTrue(playlist.advance(Playlist.AdvanceType.MANUAL));
    assertEquals(2, playlist.currentIndex());
  }

  @Test
  public void repeatAllWrapsAround() {
    Playlist playlist = audio540830(context);
    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    playlist.setCurrentIndex(3);
    // ALL_TRACKS wraps both ways: from 3 forward to 0, and back from 0 to 3.
    assertTrue(playlist.advance(Playlist.AdvanceType.AUTOMATIC));
    assertEquals(0, playlist.currentIndex());
    assertTrue(playlist.previous());
    assertEquals(3, playlist.currentIndex());
  }

  @Test
  public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
    Playlist playlist = audio540830(context);
    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    playlist.setCurrentIndex(2);
    // Shuffling from index 2 keeps 2 as the current track, so it is the first index in seen.
    playlist.shuffle();
    java.util.Set<Integer> seen = new java.util.HashSet<>();
    seen.add(playlist.currentIndex());
    while (playlist.advance(Playlist.AdvanceType.AUTOMATIC)) {
      // A false add would mean a track came back; four distinct indexes mean every track played
      // once before advance returned false.
      assertTrue(seen.add(playlist.currentIndex()));
    }
    assertEquals(4, seen.size());
    int last = playlist.currentIndex();
    assertTrue(playlist.previous());
    // Stepping back and then forward manually returns to the last track of the shuffled order.
    assertTrue(playlist.advance(Playlist.AdvanceType.MANUAL));
    assertEquals(last, playlist.currentIndex());
  }
}
