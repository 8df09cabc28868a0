/*
 * Foreground music player driven by start commands and read by bound screens. play() turns a
 * playlist index into an AudioItem, builds a MediaPlayer for it and prepares it asynchronously.
 * onPrepared, onCompletion and onError drive the PlaybackState from there, and each change goes
 * out as a local broadcast and is mirrored into the playlist. A play request for a playlist the
 * service lacks fires that playlist's load intent. The request waits until the manager's static
 * hooks post the loaded list to the main thread, where start commands and player callbacks also
 * run.
 */
package com.miritix.backstreetboys;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the current track of a playlist with MediaPlayer: an asset from the playlist's asset
 * folder, a remote file or a live stream. Screens bind to it for its state and start it with the
 * play, pause, stop, previous and next actions; it tells them what happens through local
 * broadcasts, and moves on when a track ends as the repeat and shuffle modes say.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener {

  public enum PlaybackState { Stopped, Preparing, Playing, Paused }

  static final String ACTION_START = "com.miritix.backstreetboys.audio.action.START";
  static final String ACTION_PLAY = "com.miritix.backstreetboys.audio.action.PLAY";
  static final String ACTION_PAUSE = "com.miritix.backstreetboys.audio.action.PAUSE";
  static final String ACTION_STOP = "com.miritix.backstreetboys.audio.action.STOP";
  static final String ACTION_PREV = "com.miritix.backstreetboys.audio.action.PREV";
  static final String ACTION_NEXT = "com.miritix.backstreetboys.audio.action.NEXT";
  static final String BROADCAST_STATE_CHANGED = "com.miritix.backstreetboys.broadcast.STATE_CHANGED";
  static final String BROADCAST_POSITION_CHANGED = "com.miritix.backstreetboys.broadcast.POSITION_CHANGED";
  static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.miritix.backstreetboys.broadcast.NOW_PLAYING_TEXT_CHANGED";
  static final String BROADCAST_TRACK_CHANGED = "com.miritix.backstreetboys.broadcast.TRACK_CHANGED";
  static final String BROADCAST_ERROR = "com.miritix.backstreetboys.broadcast.ERROR";
  static final String EXTRA_TRACK_INDEX = "com.miritix.backstreetboys.extra.TRACK_INDEX";
  static final String EXTRA_PLAYER_TYPE = "com.miritix.backstreetboys.extra.PLAYER_TYPE";
  static final String EXTRA_PLAYLIST_ID = "com.miritix.backstreetboys.extra.PLAYLIST_ID";
  static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.miritix.backstreetboys.extra.PLAYLIST_LOAD_INTENT";
  static final String EXTRA_STATE = "com.miritix.backstreetboys.extra.STATE";
  static final String EXTRA_SEEK_POSITION = "com.miritix.backstreetboys.extra.SEEK_POSITION";
  static final String EXTRA_NOW_PLAYING_TEXT = "com.miritix.backstreetboys.extra.NOW_PLAYING_TEXT";
  static final String EXTRA_ERROR_MESSAGE = "com.miritix.backstreetboys.extra.ERROR_MESSAGE";
  private static final String CHANNEL_ID = "audio_player";
  private static final int NOTIFICATION_ID = 1;

  /**
   * The running service, for the playlist managers' static hooks.
   */
  private static volatile AudioService instance;

  /**
   * The track to play when a play intent names none; a screen resets it when it hands over a
   * playlist.
   */
  public int startIndex;

  private Playlist playlist;
  private AudioItem currentItem;
  private PlaybackState state = PlaybackState.Stopped;
  private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
  private Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
  private String nowPlayingText = "";
  private boolean forceRestart;
  private int playerType;
  private MediaPlayer player;
  /**
   * True while startForeground is in effect, so releasePlayer calls stopForeground(true) only
   * then.
   */
  private boolean foreground;
  /**
   * A pause that came while the track was still preparing; onPrepared leaves it paused.
   */
  private boolean pauseWhenPrepared;
  /**
   * A play request for a playlist that the service does not hold yet; it is played when its
   * manager loads it (onPlaylistLoaded).
   */
  private String pendingPlaylistId;
  /**
   * -1 when no request is waiting. It is set together with pendingPlaylistId and read in
   * takeReloadedPlaylist.
   */
  private int pendingTrackIndex = -1;
  private LocalBroadcastManager broadcastManager;
  /**
   * Bound to the main looper, so playlists handed over from other threads are swapped on the
   * thread that runs start commands and player callbacks.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  /**
   * A playlist that its manager loaded replaces the same playlist in the service.
   */
  static void onPlaylistLoaded(Playlist playlist) {
    replacePlaylist(playlist);
  }

  /**
   * A playlist that its manager expanded replaces the same playlist in the service.
   */
  static void onPlaylistExpanded(Playlist playlist) {
    replacePlaylist(playlist);
  }

  /**
   * Does nothing when no service is running or the playlist is null; otherwise the swap is posted
   * to the main thread.
   */
  private static void replacePlaylist(final Playlist playlist) {
    final AudioService service = instance;
    if (service != null && playlist != null) {
      service.handler.post(new Runnable() {
        @Override
        public void run() {
          service.takeReloadedPlaylist(playlist);
        }
      });
    }
  }

  /**
   * The reloaded playlist keeps the track that the service is on, its state and its modes.
   */
  private void takeReloadedPlaylist(Playlist reloaded) {
    // First case: a play request was waiting for exactly this playlist. The pending fields are
    // cleared before play(index) runs, so the request is served once.
    if (pendingPlaylistId != null && pendingPlaylistId.equals(reloaded.id)) {
      setPlaylist(reloaded);
      int index = pendingTrackIndex;
      pendingPlaylistId = null;
      pendingTrackIndex = -1;
      play(index);
    } else if (playlist != null && playlist != reloaded && playlist.sameAs(reloaded)) {
      // The track now playing is looked up in the reloaded list, first with indexOf and then by
      // uri, and made current there. If neither finds it, the reloaded list keeps its own current
      // index.
      AudioItem item = currentItem != null ? currentItem : playlist.currentItem();
      if (item != null && !AudioItem.areSameTrack(reloaded.currentItem(), item)) {
        int index = reloaded.indexOf(item);
        if (index == -1) {
          index = reloaded.indexOfUri(item.uri);
        }
        if (reloaded.isValidIndex(index)) {
          reloaded.setCurrentIndex(index);
        }
      }
      setPlaylist(reloaded);
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Published for the static playlist hooks; onDestroy clears it only if no newer service has
    // replaced it.
    instance = this;
    broadcastManager = LocalBroadcastManager.getInstance(this);
    // From Android O on, notifications need a channel; IMPORTANCE_LOW shows them without sound.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
          getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
          .createNotificationChannel(channel);
    }
  }

  @Override
  public void onDestroy() {
    releasePlayer();
    if (instance == this) {
      instance = null;
    }
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new LocalBinder<AudioService>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent != null ? intent.getAction() : null;
    if (ACTION_PLAY.equals(action)) {
      // The player type and the index fall back to the current playerType and startIndex when the
      // intent leaves them out.
      playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
      int index = intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex);
      String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
      PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
      // The load path is taken only when the intent carries both an id and a load intent and the
      // service holds no playlist with that id; otherwise the index plays in the current playlist.
      if (playlistId != null && loadIntent != null
          && (playlist == null || !playlistId.equals(playlist.id))) {
        // The playlist is not here (its screen is gone): its manager loads it, then it plays.
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        try {
          loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
          // A cancelled load intent drops the request, with no error broadcast.
          pendingPlaylistId = null;
        }
      } else {
        play(index);
      }
    } else if (ACTION_START.equals(action)) {
      playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
    } else if (ACTION_PAUSE.equals(action)) {
      pause();
    } else if (ACTION_STOP.equals(action)) {
      stop();
    } else if (ACTION_PREV.equals(action)) {
      // previous() moves the playlist back first, and play then plays its new current index.
      if (playlist != null) {
        playlist.previous();
        play(playlist.currentIndex());
      }
    } else if (ACTION_NEXT.equals(action)) {
      // advance(MANUAL) returns false when there is no next track, and the command is then
      // ignored.
      if (playlist != null && playlist.advance(Playlist.AdvanceType.MANUAL)) {
        play(playlist.currentIndex());
      }
    }
    // START_NOT_STICKY: if the system kills the service, it is not recreated until a new command
    // arrives.
    return START_NOT_STICKY;
  }

  public String getPlayAction() {
    return ACTION_PLAY;
  }

  public String getPauseAction() {
    return ACTION_PAUSE;
  }

  public String getStopAction() {
    return ACTION_STOP;
  }

  public String getPrevAction() {
    return ACTION_PREV;
  }

  public String getNextAction() {
    return ACTION_NEXT;
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  /**
   * The service plays the given playlist from now on, in its own repeat and shuffle modes once it
   * has one.
   */
  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    // A null playlist keeps the service's own modes. Otherwise the playlist's modes win and the
    // current state is pushed into it.
    if (playlist != null) {
      repeatMode = playlist.repeatMode;
      shuffleMode = playlist.shuffleMode;
      playlist.playbackState = state;
    }
  }

  /**
   * When false, playing the track that is paused resumes it and playing the track that plays
   * goes on; when true, either starts again from the beginning.
   */
  public void setForceRestart(boolean forceRestart) {
    this.forceRestart = forceRestart;
  }

  public PlaybackState getState() {
    return state;
  }

  public AudioItem getCurrentItem() {
    return currentItem;
  }

  public String getNowPlayingText() {
    return nowPlayingText;
  }

  public Playlist.RepeatMode getRepeatMode() {
    // With a playlist, its mode counts and the service's field is only the fallback; setRepeatMode
    // keeps both in step.
    return playlist != null ? playlist.repeatMode : repeatMode;
  }

  public void setRepeatMode(Playlist.RepeatMode mode) {
    repeatMode = mode;
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
  }

  public Playlist.ShuffleMode getShuffleMode() {
    return playlist != null ? playlist.shuffleMode : shuffleMode;
  }

  public boolean isPlaying() {
    return state == PlaybackState.Playing;
  }

  public boolean isPaused() {
    return state == PlaybackState.Paused;
  }

  public boolean isStopped() {
    return state == PlaybackState.Stopped;
  }

  /**
   * Prepared: a track is playing or paused.
   */
  public boolean isPrepared() {
    // Preparing is excluded, so position, duration and seeks wait until onPrepared; MediaPlayer
    // allows those calls only once prepared.
    return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
  }

  /**
   * The track comes over the network.
   */
  public boolean isStreaming() {
    return isPrepared() && currentItem != null && currentItem.isRemote();
  }

  /**
   * Milliseconds into the track, or -1 with none prepared.
   */
  public int getPosition() {
    return isPrepared() ? player.getCurrentPosition() : -1;
  }

  /**
   * The track's length in milliseconds, or -1 with none prepared or for a live stream.
   */
  public int getDuration() {
    return isPrepared() ? player.getDuration() : -1;
  }

  /**
   * Ignored while nothing is prepared. Listeners get the requested position, not one read back
   * from the player.
   */
  public void seekTo(int position) {
    if (isPrepared()) {
      player.seekTo(position);
      Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
      intent.putExtra(EXTRA_SEEK_POSITION, position);
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void play(int index) {
    // An unplayable index broadcasts an error and leaves the current track and state as they were.
    if (playlist == null || !playlist.isItemPlayable(index)) {
      broadcastError(getString(R.string.error_could_not_get_selected_item));
      return;
    }
    AudioItem item = playlist.getItem(index);
    // The playlist's current index moves even when the same track is already loaded.
    playlist.setCurrentIndex(index);
    // Same track, a live player and no forced restart: a paused track resumes where it stopped and
    // goes back into the foreground. A playing or preparing one keeps going, and any pause queued
    // during preparation is cancelled. A stopped track, or forceRestart, falls through to a fresh
    // player.
    if (!forceRestart && player != null && item.isSameTrack(currentItem)) {
      if (state == PlaybackState.Paused) {
        player.start();
        setState(PlaybackState.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
        foreground = true;
        return;
      }
      if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
        pauseWhenPrepared = false;
        return;
      }
    }
    // releasePlayer also leaves the foreground and drops a queued pause before the new track is
    // set up.
    releasePlayer();
    currentItem = item;
    // Falls back to the uri when the title is null or empty.
    setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
    // Sent after currentItem changes, so a receiver that calls getCurrentItem sees the new track.
    broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
    player = new MediaPlayer();
    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    try {
      if (item.isAsset()) {
        String folder = playlist.assetFolder;
        // An asset path is the playlist's asset folder plus the uri: folder "audio" and uri
        // "a.mp3" open "audio/a.mp3". With no folder the uri is used as it is.
        AssetFileDescriptor afd = getAssets().openFd(
            folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
      } else {
        player.setDataSource(item.uri);
      }
      // Preparing is announced and the service enters the foreground before prepareAsync, which
      // returns at once; onPrepared finishes the start later.
      setState(PlaybackState.Preparing);
      startForeground(NOTIFICATION_ID, buildNotification());
      foreground = true;
      player.prepareAsync();
    } catch (Exception e) {
      releasePlayer();
      setState(PlaybackState.Stopped);
      broadcastError(e.getMessage() != null ? e.getMessage() : e.toString());
    }
  }

  private void pause() {
    // A pause during preparation is only remembered, and onPrepared applies it. A paused or
    // stopped service ignores the call.
    if (state == PlaybackState.Preparing) {
      pauseWhenPrepared = true;
    } else if (state == PlaybackState.Playing) {
      player.pause();
      setPaused();
    }
  }

  private void setPaused() {
    setState(PlaybackState.Paused);
    // false keeps the notification shown while the service leaves the foreground, so a paused
    // track stays visible.
    stopForeground(false);
    foreground = false;
  }

  private void stop() {
    releasePlayer();
    setState(PlaybackState.Stopped);
  }

  private void releasePlayer() {
    pauseWhenPrepared = false;
    if (player != null) {
      player.release();
      player = null;
    }
    if (foreground) {
      // true removes the notification along with the foreground state.
      stopForeground(true);
      foreground = false;
    }
  }

  @Override
  public void onPrepared(MediaPlayer mediaPlayer) {
    // Callbacks from a player that has since been replaced are ignored.
    if (mediaPlayer != player) {
      return;
    }
    if (pauseWhenPrepared) {
      pauseWhenPrepared = false;
      setPaused();
    } else {
      player.start();
      setState(PlaybackState.Playing);
    }
  }

  /**
   * The end of a track moves on as the repeat and shuffle modes say; with nothing next the service
   * stops.
   */
  @Override
  public void onCompletion(MediaPlayer mediaPlayer) {
    if (mediaPlayer != player) {
      return;
    }
    // The player is released before play, which matters when the playlist repeats the same track.
    // With the old player still set and the state Playing, play would take the same-track path and
    // return without restarting.
    if (playlist != null && playlist.advance(Playlist.AdvanceType.AUTOMATIC)) {
      releasePlayer();
      play(playlist.currentIndex());
    } else {
      stop();
    }
  }

  @Override
  public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
    if (mediaPlayer == player) {
      // Returning true marks the error as handled, so MediaPlayer does not also call onCompletion,
      // which would advance the playlist.
      stop();
      broadcastError(getString(R.string.unable_to_play_track, what, extra));
    }
    return true;
  }

  private void setState(PlaybackState newState) {
    // The playlist mirrors every state change, and each broadcast carries the state's name and the
    // playerType.
    state = newState;
    if (playlist != null) {
      playlist.playbackState = newState;
    }
    Intent intent = new Intent(BROADCAST_STATE_CHANGED);
    intent.putExtra(EXTRA_STATE, newState.name());
    intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
    broadcastManager.sendBroadcast(intent);
  }

  private void setNowPlayingText(String text) {
    nowPlayingText = text;
    Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
    intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastError(String message) {
    Intent intent = new Intent(BROADCAST_ERROR);
    intent.putExtra(EXTRA_ERROR_MESSAGE, message);
    broadcastManager.sendBroadcast(intent);
  }

  private Notification buildNotification() {
    // Built from nowPlayingText, so for a new track it has to come after setNowPlayingText, as it
    // does in play.
    return new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
        .setContentTitle(nowPlayingText)
        .setCategory(Notification.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setOngoing(true)
        .setShowWhen(false)
        .build();
  }
}
