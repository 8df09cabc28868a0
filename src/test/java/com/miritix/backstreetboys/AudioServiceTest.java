/*
 * Drives AudioService under Robolectric by calling onStartCommand directly with play, pause, next,
 * previous and stop intents, then running the main looper. After each command it checks both the
 * service's getters and the local broadcasts it sent. setUp makes every media source a one-second
 * track that is ready at once. It also registers one receiver that sorts state broadcasts and
 * now-playing text broadcasts into two lists, and gives the service the Audio540830 playlist built
 * by PlaylistTest. Every send must come after setUp, because play commands pick their track by
 * index from that playlist.
 */
package com.miritix.backstreetboys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * State names from BROADCAST_STATE_CHANGED, in the order they arrive; tests compare the whole
   * list, so one extra or missing state fails them.
   */
  private final List<String> states = new ArrayList<>();
  /**
   * Now-playing texts in the order they arrive; tests read only the last one.
   */
  private final List<String> texts = new ArrayList<>();
  private AudioService service;
  private Playlist playlist;

  @Before
  public void setUp() {
    // Each track lasts one second and is ready at once.
    ShadowMediaPlayer.setMediaInfoProvider(
        (DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    // One filter covers both actions, and the receiver tells them apart by action: anything that
    // is not a state change is taken as a text change.
    IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
    filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
          states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
        } else {
          texts.add(intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
        }
      }
    }, filter);
    // create() runs onCreate but sends no start command, so every command in these tests goes
    // through send.
    service = Robolectric.buildService(AudioService.class).create().get();
    playlist = PlaylistTest.audio540830(context);
    service.setPlaylist(playlist);
  }

  /**
   * A negative trackIndex leaves out EXTRA_TRACK_INDEX, for commands that take no track. The
   * direct onStartCommand call stands in for Android's delivery, and idle() then runs what the
   * service posted, so state and broadcasts have settled when send returns.
   */
  private void send(String action, int trackIndex) {
    Intent intent = new Intent(action, null, context, AudioService.class);
    if (trackIndex >= 0) {
      intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
    }
    service.onStartCommand(intent, 0, 1);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void endTrack() {
    // 1100 ms of looper time passes the faked 1000 ms track length with 100 ms to spare, so the
    // track completes and the service moves on as its repeat mode says.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
  }

  @Test
  public void playsATrackAndBroadcastsItsStates() {
    send(service.getPlayAction(), 1);
    assertEquals(List.of("Preparing", "Playing"), states);
    assertEquals("Track Two", texts.get(texts.size() - 1));
    assertTrue(service.isPlaying());
    assertEquals(1000, service.getDuration());
    // The service's current item and the playlist's playbackState both have to follow the track
    // the service is playing.
    assertEquals(playlist.getItem(1), service.getCurrentItem());
    assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
  }

  @Test
  public void pauseResumeStopNextAndPrevious() {
    send(service.getPlayAction(), 0);
    send(service.getPauseAction(), -1);
    assertEquals(AudioService.PlaybackState.Paused, service.getState());
    // Playing index 0 again while paused resumes the track: the expected state list has only one
    // "Preparing".
    send(service.getPlayAction(), 0);
    assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states);
    assertFalse(shadowOf(service).isForegroundStopped());
    send(service.getNextAction(), -1);
    assertEquals("Track Two", service.getNowPlayingText());
    send(service.getPrevAction(), -1);
    assertEquals("Track One", service.getNowPlayingText());
    send(service.getStopAction(), -1);
    assertTrue(service.isStopped());
    // After stop the position reads -1, not 0.
    assertEquals(-1, service.getPosition());
  }

  @Test
  public void aPauseWhileATrackPreparesHoldsWhenItIsReady() {
    // A 500 ms preparing delay keeps the track in Preparing when the pause arrives; after 600 ms
    // it is ready, and it must stay paused.
    ShadowMediaPlayer.setMediaInfoProvider(
        (DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 500));
    send(service.getPlayAction(), 2);
    send(service.getPauseAction(), -1);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    assertTrue(service.isPaused());
    send(service.getPlayAction(), 2);
    assertTrue(service.isPlaying());
  }

  @Test
  public void aTrackEndMovesOnAsTheRepeatModeSays() {
    send(service.getPlayAction(), 1);
    endTrack();
    // With the default repeat mode, the end of index 1 moves to index 2, Track Three.
    assertEquals("Track Three", service.getNowPlayingText());

    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    endTrack();
    assertEquals("Track Three", service.getNowPlayingText());
    assertTrue(service.isPlaying());

    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    // From index 3, the last of four tracks, ALL_TRACKS wraps to index 0 and OFF stops.
    send(service.getPlayAction(), 3);
    endTrack();
    assertEquals("Track One", service.getNowPlayingText());

    service.setRepeatMode(Playlist.RepeatMode.OFF);
    send(service.getPlayAction(), 3);
    endTrack();
    assertTrue(service.isStopped());
  }

  @Test
  public void aReloadedPlaylistKeepsTheCurrentTrack() {
    send(service.getPlayAction(), 2);
    Playlist reloaded = PlaylistTest.audio540830(context);
    // onPlaylistLoaded is static, so it reaches the service without a reference to it. The
    // identity check requires the service to adopt the new object, with its index set to the
    // playing track, 2.
    AudioService.onPlaylistLoaded(reloaded);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(service.getPlaylist() == reloaded);
    assertEquals(2, reloaded.currentIndex());

    // With one file listed twice, the reloaded playlist's own index already on the playing entry
    // is kept.
    service.setPlaylist(tuneTwice());
    send(service.getPlayAction(), 1);
    reloaded = tuneTwice();
    // Both entries share one URI, so the playing track matches either of them; the assertion
    // requires the reloaded index 1 to stay as it was.
    reloaded.setCurrentIndex(1);
    AudioService.onPlaylistLoaded(reloaded);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, reloaded.currentIndex());
  }

  /**
   * Builds a new object on each call, so the reload compares equal content in a different
   * instance: the same URL twice as "url" tracks, titled Tune 1 and Tune 2, with no descriptions.
   */
  private static Playlist tuneTwice() {
    String tune = "http://localhost:8765/Audio540830/track3.wav";
    return new Playlist.PlaylistExpander("tunes", "tunes/list").expand(new String[] { tune, tune },
        new String[] { "Tune 1", "Tune 2" }, null, new String[] { "url", "url" }).getResult();
  }
}
