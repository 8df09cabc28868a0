/*
 * Drives the two audio screens, Audio540830 and Audio540853, under Robolectric. Each test opens a
 * screen with start(), then acts on it through clicks, options-menu items or rowMenu's context
 * choices, and calls host.run() after each such step. It then checks views, toasts, dialogs,
 * started intents and host.audioService. setUp gives every media source a 1500 ms length, which
 * the time labels, the seek bar and endTrack all rest on. A new server on port 8765 and a new Host
 * serve each test, and the controller field holds only the latest screen.
 */
package com.miritix.backstreetboys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * What each screen does, started through its launcher intent with the host doing
 * Android's part, and the stand-in server on the port that the track arrays name.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
  /**
   * A fresh folder per test; only the 30-song playlist test uses it, as the root of a replacement
   * server.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  /**
   * May be replaced during a test; tearDown closes whichever one is current.
   */
  private StubServer server;
  private Host host;
  /**
   * The screen last opened by start(), which tearDown destroys; start() overwrites it without
   * destroying the earlier one, so tests that open a second screen destroy the first themselves.
   */
  private ActivityController<? extends Activity> controller;

  /**
   * With 1500 ms per track the checks below expect "0:01" in time_total and a seek bar max of
   * 1500, and endTrack's 1600 ms idle passes the end of a track.
   */
  @Before
  public void setUp() throws Exception {
    // Each track lasts 1.5 s and is ready at once.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
    server = new StubServer(8765);
    host = new Host();
  }

  /**
   * The screen goes first, host.run() then handles whatever its pause, stop and destroy set going,
   * and only after that are the host and the server stopped.
   */
  @After
  public void tearDown() throws Exception {
    if (controller != null) {
      controller.pause().stop().destroy();
    }
    host.run();
    host.stop();
    server.close();
  }

  /**
   * Opens the screen as the launcher would, with setup() taking it through create, start and
   * resume, then runs the host once so the caller's checks see what startup set going.
   */
  private Activity start(Class<? extends Activity> screen) {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(host.app, screen);
    controller = Robolectric.buildActivity(screen, launcher).setup();
    host.run();
    return controller.get();
  }

  /**
   * Casts without checking, so an id that names no TextView throws ClassCastException, and one
   * missing from the layout throws NullPointerException.
   */
  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private static String text(Dialog dialog, int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  private static int visibility(Activity activity, int id) {
    return activity.findViewById(id).getVisibility();
  }

  private static RecyclerView list(Activity activity) {
    return (RecyclerView) activity.findViewById(R.id.recycler);
  }

  /**
   * Fakes a choice from a row's context menu: the item id is taken as the row's adapter position
   * and the group id picks the action. For example, rowMenu(songs, 4, 2) shares the third row, as
   * the share test shows; group 6 opens track info and group 1 sets a ringtone.
   */
  private void rowMenu(Activity activity, int group, int position) {
    RoboMenuItem item = new RoboMenuItem(position);
    item.setGroupId(group);
    activity.onContextItemSelected(item);
    host.run();
  }

  /**
   * Idles the main looper 100 ms past the 1500 ms track length so the end of the track is reached,
   * then runs the host so what follows the track's end is done before the checks.
   */
  private void endTrack() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
    host.run();
  }

  @Test
  public void eachScreenStartsWithItsListTitleAndControls() {
    Activity songs = start(Audio540830.class);
    assertEquals("Songs", songs.getTitle().toString());
    assertEquals(4, list(songs).getAdapter().getItemCount());
    // getChildAt counts laid-out rows, so index 0 is adapter position 0 only while the list sits
    // unscrolled; the 30-song test, which scrolls, looks rows up by adapter position instead.
    assertEquals("Track One", text(list(songs).getChildAt(0), R.id.title));
    assertEquals("No track", text(songs, R.id.track_title));
    assertEquals("0:00", text(songs, R.id.time_total));
    assertEquals(View.VISIBLE, visibility(songs, R.id.play));
    assertEquals(View.GONE, visibility(songs, R.id.pause));
    for (int id : new int[] { R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar }) {
      assertEquals(View.VISIBLE, visibility(songs, id));
    }
    // Destroyed here because start() replaces the controller, which leaves tearDown only the
    // second screen.
    controller.pause().stop().destroy();

    Activity more = start(Audio540853.class);
    assertEquals("More Songs", more.getTitle().toString());
    assertEquals(3, list(more).getAdapter().getItemCount());
    assertEquals("No track", text(more, R.id.track_title));
  }

  private static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  @Test
  public void audio540853ExpandsSavesAndNextTimeLoadsItsPlaylist() {
    Activity first = start(Audio540853.class);
    // On a fresh app the first start expands the playlist and saves it as
    // Audio540853_playlist.json in the app's files folder.
    assertEquals(PlaylistStatus.SAVED, Audio540853_PlaylistManager.readStatus(first));
    assertTrue(first.getFileStreamPath("Audio540853_playlist.json").exists());
    assertEquals("Second Song", text(list(first).getChildAt(1), R.id.title));
    controller.pause().stop().destroy();
    // Runs the host once more so whatever the destroyed screen set going is done before the second
    // start.
    host.run();

    Activity second = start(Audio540853.class);
    // LOAD found a fresh file, and the screen saved it back.
    assertEquals(PlaylistStatus.SAVED, Audio540853_PlaylistManager.readStatus(second));
    assertEquals(3, list(second).getAdapter().getItemCount());

    // The refresh item starts a service whose action is the manager's prefix plus "action.EXPAND".
    // peekNextStartedService reads it without taking it off the queue, and only after host.run()
    // is the status checked again, still SAVED with three rows.
    assertTrue(shadowOf(second).clickMenuItem(R.id.refresh));
    assertEquals(Audio540853_PlaylistManager.getPrefix() + "action.EXPAND",
        shadowOf(host.app).peekNextStartedService().getAction());
    host.run();
    assertEquals(PlaylistStatus.SAVED, Audio540853_PlaylistManager.readStatus(second));
    assertEquals(3, list(second).getAdapter().getItemCount());
  }

  @Test
  public void tappingARowPlaysItsTrack() {
    Activity songs = start(Audio540830.class);
    list(songs).getChildAt(1).performClick();
    host.run();
    assertTrue(host.audioService.isPlaying());
    assertEquals("Track Two", text(songs, R.id.track_title));
    // 1500 ms shows as whole seconds, "0:01", and the seek bar's max is the length in ms.
    assertEquals("0:01", text(songs, R.id.time_total));
    assertEquals(View.GONE, visibility(songs, R.id.play));
    assertEquals(View.VISIBLE, visibility(songs, R.id.pause));
    assertEquals(1500, ((SeekBar) songs.findViewById(R.id.seekbar)).getMax());
    assertTrue(list(songs).getChildAt(1).isActivated());
    controller.pause().stop().destroy();

    Activity more = start(Audio540853.class);
    list(more).getChildAt(2).performClick();
    host.run();
    assertEquals("Third Song", text(more, R.id.track_title));
    assertTrue(host.audioService.isStreaming());
  }

  @Test
  public void controlsWorkTheServiceOrTheList() {
    // The service holds another playlist, so next only moves this list's current track.
    host.audioService.setPlaylist(new Playlist.PlaylistExpander("other", "other/list")
        .expand(new String[] { "a.wav" }, new String[] { "A" }, new String[] { "" },
            new String[] { "asset" }).getResult());
    Activity songs = start(Audio540830.class);
    songs.findViewById(R.id.next).performClick();
    host.run();
    assertFalse(host.audioService.isPlaying());
    assertTrue(list(songs).getChildAt(0).isActivated());

    songs.findViewById(R.id.play).performClick();
    host.run();
    assertEquals("Track One", host.audioService.getNowPlayingText());
    songs.findViewById(R.id.next).performClick();
    host.run();
    assertEquals("Track Two", text(songs, R.id.track_title));
    songs.findViewById(R.id.prev).performClick();
    host.run();
    assertEquals("Track One", text(songs, R.id.track_title));

    SeekBar seekBar = (SeekBar) songs.findViewById(R.id.seekbar);
    // The listener is called directly with fromUser true, as a drag would call it; idling the main
    // looper lets the seek and the label update run, and 1200 ms shows as "0:01".
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200, true);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1200, host.audioService.getPosition());
    assertEquals("0:01", text(songs, R.id.time_current));

    songs.findViewById(R.id.pause).performClick();
    host.run();
    assertTrue(host.audioService.isPaused());
    assertEquals(View.VISIBLE, visibility(songs, R.id.play));
    assertTrue(shadowOf(songs).clickMenuItem(R.id.stop));
    host.run();
    assertTrue(host.audioService.isStopped());
  }

  @Test
  public void shuffleAndRepeatAreKeptShownAndFollowed() {
    Activity songs = start(Audio540830.class);
    songs.findViewById(R.id.indicator_shuffle).performClick();
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    // Modes are kept in the preferences file "com.miritix.backstreetboys.AudioActivity": shuffle
    // on is stored under PLAYLIST_MODE as "SHUFFLE" and repeat-all under REPEAT_MODE as
    // "ALL_TRACKS".
    assertEquals("SHUFFLE", songs.getSharedPreferences("com.miritix.backstreetboys.AudioActivity", 0)
        .getString("PLAYLIST_MODE", null));
    songs.findViewById(R.id.indicator_shuffle).performClick();
    assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

    View repeat = songs.findViewById(R.id.indicator_repeat);
    // The icon's resource id before the click; a different id after it shows the indicator
    // changed.
    int offTint = shadowOf(((android.widget.ImageView) repeat).getDrawable()).getCreatedFromResId();
    repeat.performClick();
    assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
    assertNotEquals(offTint,
        shadowOf(((android.widget.ImageView) repeat).getDrawable()).getCreatedFromResId());

    // After one click, repeat covers the current song, so when Track Two ends it plays again.
    list(songs).getChildAt(1).performClick();
    host.run();
    endTrack();
    assertEquals("Track Two", host.audioService.getNowPlayingText());
    assertTrue(host.audioService.isPlaying());

    assertTrue(shadowOf(songs).clickMenuItem(R.id.repeat_mode_off));
    assertEquals(Playlist.RepeatMode.OFF, host.audioService.getRepeatMode());
    endTrack();
    assertEquals("Track Three", host.audioService.getNowPlayingText());
    assertTrue(shadowOf(songs).clickMenuItem(R.id.repeat_mode_all));
    assertEquals("ALL_TRACKS", songs.getSharedPreferences("com.miritix.backstreetboys.AudioActivity", 0)
        .getString("REPEAT_MODE", null));
  }

  @Test
  public void shareTellsWhatIsPlaying() {
    Activity songs = start(Audio540830.class);
    list(songs).getChildAt(0).performClick();
    host.run();
    // For Track One the text has only the title; Track Three, shared from its row menu, and
    // Audio540853's first song also carry their URLs on the test server.
    assertTrue(shadowOf(songs).clickMenuItem(R.id.share));
    Intent send = shadowOf(songs).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("Listening to Track One", send.getStringExtra(Intent.EXTRA_TEXT));

    rowMenu(songs, 4, 2);
    send = shadowOf(songs).getNextStartedActivity();
    assertEquals("Listening to Track Three http://localhost:8765/Audio540830/track3.wav",
        send.getStringExtra(Intent.EXTRA_TEXT));
    controller.pause().stop().destroy();

    Activity more = start(Audio540853.class);
    list(more).getChildAt(0).performClick();
    host.run();
    assertTrue(shadowOf(more).clickMenuItem(R.id.share));
    assertEquals("Listening to First Song http://localhost:8765/Audio540853/song1.wav",
        shadowOf(more).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
  }

  /**
   * Waits in up to 200 rounds of 10 ms, about 2 s, running the host each round, until the latest
   * dialog is a showing AlertDialog. On timeout it still returns whatever dialog came last, so the
   * caller's own checks fail.
   */
  private Dialog trackInfo(Activity activity, int position) throws InterruptedException {
    rowMenu(activity, 6, position);
    for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog
        && ShadowDialog.getLatestDialog().isShowing()); ++i) {
      Thread.sleep(10);
      host.run();
    }
    return ShadowDialog.getLatestDialog();
  }

  @Test
  public void trackInfoOfAnAssetAndOfTheLiveStream() throws Exception {
    Activity songs = start(Audio540830.class);
    Dialog info = trackInfo(songs, 0);
    assertTrue(info.isShowing());
    assertEquals("Track One", text(info, R.id.title_text));
    assertEquals("The first track, played from the app.", text(info, R.id.description_text));
    assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    info.dismiss();
    // Android prepares a managed dialog at each show, Robolectric only when it makes one: drop it
    // so that the next show prepares it, as Android would.
    songs.removeDialog(2);

    info = trackInfo(songs, 3);
    // The live row's title adds the song title from the server's statistics line, and "64 kbps" is
    // the server's 8000 samples a second times 8 bits, divided by 1000.
    assertEquals("Live Radio\n\nPlaceholder tone", text(info, R.id.title_text));
    assertTrue(text(info, R.id.shoutcast_text).startsWith("The stream is online."));
    assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 64 kbps"));
  }

  @Test
  public void ringtoneIsSetThroughThePermissionSteps() {
    shadowOf((android.telephony.TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
        .setPhoneType(android.telephony.TelephonyManager.PHONE_TYPE_GSM);
    ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    Activity songs = start(Audio540830.class);
    // Write-settings access is denied first, so choosing a ringtone (group 1, row 1) asks, and the
    // positive button opens the system's write-settings screen for a result.
    shadowOf((AppOpsManager) songs.getSystemService(Context.APP_OPS_SERVICE)).setMode(
        AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), songs.getPackageName(), AppOpsManager.MODE_ERRORED);
    rowMenu(songs, 1, 1);
    AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
    ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS,
        shadowOf(songs).getNextStartedActivityForResult().intent.getAction());

    shadowOf((AppOpsManager) songs.getSystemService(Context.APP_OPS_SERVICE)).setMode(
        AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), songs.getPackageName(), AppOpsManager.MODE_ALLOWED);
    ((Audio540830) songs).onActivityResult(50, Activity.RESULT_OK, null);
    assertEquals(1, shadowOf(songs).getLastRequestedPermission().requestCode);

    shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // The grant is delivered by hand as well; once the host has run, a default ringtone URI is
    // set.
    songs.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
        new int[] { PackageManager.PERMISSION_GRANTED });
    host.run();
    assertTrue(RingtoneManager.getActualDefaultRingtoneUri(songs, RingtoneManager.TYPE_RINGTONE) != null);
  }

  @Test
  public void rotationKeepsTheTrackInfoDialog() throws Exception {
    Activity songs = start(Audio540830.class);
    trackInfo(songs, 1);
    // recreate() stands for rotation: a new instance is built from saved state, and
    // controller.get() now returns it with the dialog still up for Track Two.
    controller.recreate();
    host.run();
    Dialog info = ShadowDialog.getLatestDialog();
    assertTrue(info.isShowing());
    assertEquals("Track Two", text(info, R.id.title_text));
    assertTrue(((Audio540830) controller.get()).showingTrackInfo);
  }

  @Test
  public void goToCurrentTrackScrollsToItsRow() throws Exception {
    Activity songs = start(Audio540830.class);
    list(songs).getChildAt(2).performClick();
    host.run();
    // Row 2 is on screen, so going to it shows no toast; the count before and after must match.
    int toasts = ShadowToast.shownToastCount();
    assertTrue(shadowOf(songs).clickMenuItem(R.id.goto_current_track));
    assertEquals(toasts, ShadowToast.shownToastCount());
    controller.pause().stop().destroy();

    // A 30-song M3U in place of the served one.
    StringBuilder m3u = new StringBuilder();
    // Every entry plays song1.wav under its own title "Tune i", so the rows differ only by title.
    for (int i = 1; i <= 30; ++i) {
      m3u.append("#EXTINF:-1,Tune ").append(i).append("\nsong1.wav\n");
    }
    Files.writeString(new File(folder.newFolder("Audio540853"), "playlist.m3u").toPath(), m3u);
    // The old server must close first to free port 8765 for the new one with the temporary root.
    server.close();
    server = new StubServer(8765, folder.getRoot());
    Activity more = start(Audio540853.class);
    assertTrue(shadowOf(more).clickMenuItem(R.id.goto_current_track));
    assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());

    RecyclerView list = list(more);
    // Scroll, then idle so row 21 is laid out; position 21 is the 22nd entry, "Tune 22".
    list.scrollToPosition(21);
    shadowOf(Looper.getMainLooper()).idle();
    list.findViewHolderForAdapterPosition(21).itemView.performClick();
    host.run();
    assertEquals("Tune 22", text(more, R.id.track_title));
    list.scrollToPosition(0);
    shadowOf(Looper.getMainLooper()).idle();
    // Back at the top, row 21 is no longer laid out, so the next go-to must scroll to it, and does
    // so without a toast.
    assertTrue(list.findViewHolderForAdapterPosition(21) == null);
    toasts = ShadowToast.shownToastCount();
    assertTrue(shadowOf(more).clickMenuItem(R.id.goto_current_track));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(list.findViewHolderForAdapterPosition(21) != null);
    assertEquals(toasts, ShadowToast.shownToastCount());
  }
}
