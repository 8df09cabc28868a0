/*
 * Tests the screen helpers one at a time under Robolectric: text formatting of times, a toggle
 * driven by the looper, two async metadata loaders, the ringtone intent service and the playlist
 * row adapter. Async loaders report through callbacks that fill an AtomicReference, and await
 * polls it while idling the main looper so that posted callbacks can run. The network tests use
 * the stub server or a JDK HttpServer on the loopback address, on a port the system picks.
 */
package com.miritix.backstreetboys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The parts the screens stand on: times, the paused-time blinker, track info, ringtones and the
 * playlist rows.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenPartsTest {
  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * Polls at most 200 times, 10 ms apart, so a callback that never fires gives null after about
   * two seconds instead of hanging. Each round idles the main looper so callbacks posted to it
   * run.
   */
  private static <T> T await(AtomicReference<T> result) throws InterruptedException {
    for (int i = 0; i < 200 && result.get() == null; ++i) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return result.get();
  }

  @Test
  public void timesShowMinutesAndHours() {
    // Negative times show as 0:00. 59999 ms rounds down to 0:59, and 725000 ms is 12 min 5 s.
    // Hours appear only from one hour up: 3601000 ms shows as 1:00:01.
    assertEquals("0:00", TimeFormatter.format(-1));
    assertEquals("0:59", TimeFormatter.format(59999));
    assertEquals("12:05", TimeFormatter.format(725000));
    assertEquals("1:00:01", TimeFormatter.format(3601000));
  }

  @Test
  public void blinkerTogglesUntilStopped() {
    // A one-element array, so the lambda can change the count.
    int[] ticks = new int[1];
    Blinker blinker = new Blinker(() -> ticks[0]++);
    blinker.start();
    // A second start must not add a timer; if it did, more ticks would land in the same 1600 ms.
    blinker.start();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
    assertEquals(3, ticks[0]);
    blinker.stop();
    // After stop, 2000 ms more of looper time add no ticks.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    assertEquals(3, ticks[0]);
  }

  /** Runs the live-stream statistics loader on a stream of the given server. */
  private MetadataResult liveInfo(int port, List<String> progress) throws Exception {
    AtomicReference<MetadataResult> result = new AtomicReference<>();
    // Progress is recorded as "code message"; the result fills the reference that await polls.
    new HtmlMetadataLoader(new MetadataTask.ProgressListener() {
      @Override
      public void onResult(MetadataResult metadata) {
        result.set(metadata);
      }

      @Override
      public void onProgress(String message, int code) {
        progress.add(code + " " + message);
      }
    }).execute("http://localhost:" + port + "/live");
    return await(result);
  }

  @Test
  public void liveStatisticsAreReadFromTheStreamsServer() throws Exception {
    try (StubServer server = new StubServer(0)) {
      List<String> progress = new ArrayList<>();
      MetadataResult result = liveInfo(server.port(), progress);
      // A successful read reports no progress at all.
      assertEquals(List.of(), progress);
      assertEquals(1, result.online);
      assertEquals(0, result.currentListeners);
      assertEquals(32, result.maxListeners);
      assertEquals(64, result.bitrate);
      assertEquals("Placeholder tone", result.text());
    }
  }

  @Test
  public void aBadStatisticsPageIsReported() throws Exception {
    // Port 0 makes the system pick a free port; the page is HTML without the statistics the loader
    // looks for.
    HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    other.createContext("/", exchange -> {
      byte[] body = "<html><body>Not here</body></html>".getBytes("UTF-8");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    other.start();
    int port = other.getAddress().getPort();
    List<String> progress = new ArrayList<>();
    try {
      // The identity check requires the loader to return the shared MetadataResult.empty() on
      // failure, not a new empty result.
      assertTrue(liveInfo(port, progress) == MetadataResult.empty());
    } finally {
      // The server is stopped here, so the second run below finds nothing on that port.
      other.stop(0);
    }
    // An unreadable page reports code -1 with the URL; the closed port in the second run reports
    // -3.
    assertEquals(List.of("-1 http://localhost:" + port + "/live"), progress);
    progress.clear();
    assertTrue(liveInfo(port, progress) == MetadataResult.empty());
    assertEquals(List.of("-3 http://localhost:" + port + "/live"), progress);
  }

  @Test
  public void assetTagsAreRead() throws Exception {
    AssetFileDescriptor afd = context.getAssets().openFd("Audio540830/track1.wav");
    // The tags are stored under a DataSource made from the same descriptor, offset and length that
    // the loader is given, so its retriever finds them.
    DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    AtomicReference<TrackTags> tags = new AtomicReference<>();
    new AssetMetadataLoader(tags::set).execute(afd);
    assertEquals("The Band", await(tags).artist);
    assertEquals("1999", tags.get().year);
    // No album tag was added, so the loader leaves album null.
    assertNull(tags.get().album);
  }

  @Test
  public void ringtoneNotificationAndAlarmAreSet() {
    List<Intent> results = new ArrayList<>();
    IntentFilter filter = new IntentFilter(SetRingtoneService.PREFIX + "RINGTONE_SET");
    filter.addAction(SetRingtoneService.PREFIX + "ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        results.add(intent);
      }
    };
    LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    // An asset item; the folder given in the intent says where its file lies.
    AudioItem track = new AudioItem("Track One", "", "track1.wav", AudioItem.TrackType.ASSET);
    SetRingtoneService service = Robolectric.buildIntentService(SetRingtoneService.class).create().get();
    for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
        RingtoneManager.TYPE_ALARM }) {
      Intent intent = new Intent(context, SetRingtoneService.class);
      intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, track);
      intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio540830");
      intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
      service.onHandleIntent(intent);
      shadowOf(Looper.getMainLooper()).idle();
      // Each type is checked against the latest broadcast, whose URI has to equal the system
      // default for that type.
      Intent result = results.get(results.size() - 1);
      assertEquals(SetRingtoneService.PREFIX + "RINGTONE_SET", result.getAction());
      assertEquals(result.getStringExtra(SetRingtoneService.EXTRA_URI),
          RingtoneManager.getActualDefaultRingtoneUri(context, type).toString());
    }
    // Unregistered so the receiver does not outlive this test.
    LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
  }

  @Test
  public void rowsShowTracksAndPassOnTapsAndLongPresses() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    Playlist playlist = PlaylistTest.audio540830(activity);
    playlist.setCurrentIndex(1);
    // A paused track at index 1 makes its row show the state text "Paused".
    playlist.playbackState = AudioService.PlaybackState.Paused;
    List<String> events = new ArrayList<>();
    RecyclerView list = new RecyclerView(activity);
    list.setLayoutManager(new LinearLayoutManager(activity));
    list.setAdapter(new PlaylistAdapter(activity, position -> events.add("tap " + position),
        (ContextMenu menu, int position) -> events.add("menu " + position), playlist,
        R.layout.audio_list_row_audio540830));
    activity.setContentView(list);
    // Idling lets the RecyclerView lay out its rows, so getChildAt finds them.
    shadowOf(Looper.getMainLooper()).idle();

    View second = list.getChildAt(1);
    assertEquals("Track Two", ((TextView) second.findViewById(R.id.title)).getText().toString());
    assertTrue(second.isActivated());
    assertEquals("Paused", ((TextView) second.findViewById(R.id.state)).getText().toString());
    assertFalse(list.getChildAt(0).isActivated());
    // Only the current row is activated; other rows hide their state view completely.
    assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.state).getVisibility());

    second.performClick();
    list.getChildAt(2).performLongClick();
    // A tap reaches the first listener and a long press reaches the context-menu listener, each
    // with its row position.
    assertEquals(List.of("tap 1", "menu 2"), events);
  }
}
