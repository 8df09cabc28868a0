/*
 * Shows a playlist of audio tracks with play, pause, seek, shuffle and repeat controls, and drives
 * playback through a bound AudioService and download state through a bound AudioCacheService. Both
 * services are bound in onStart and unbound in onStop, and local broadcast receivers registered in
 * the same pair feed playback state, position, now-playing text and playlist-manager results back
 * into the views. The playlist is either built at once from resource arrays or loaded and expanded
 * by the Audio540830_PlaylistManager service, which answers with broadcasts. Shuffle and repeat
 * choices are stored in shared preferences and pushed to both the local and the service playlist.
 * Setting a ringtone first needs the WRITE_SETTINGS grant, then storage permission, with the
 * pending type and track index kept in fields between the steps.
 */
package com.miritix.backstreetboys;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as item-click and context-menu
 * listener for PlaylistAdapter; refreshAdapter passes this activity to the adapter in all three
 * roles.
 */
public class Audio540830 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnContextMenuListener
{
  private static boolean enabledByDefault = true;
  /**
   * One shared helper for all instances; isParentReachable asks it whether the "material" theme is
   * active.
   */
  private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
  /**
   * Set in onCreate from AppNames.getAppNameRes and later passed to AppNames.getAppName to build
   * the fallback share text.
   */
  int appNameRes = -1;
  /**
   * Only overwritten by onToolbarSwatchReady when it gets a primary color other than -1, and then
   * also used as the background of the controls bar.
   */
  private int toolbarColor;
  
  /**
   * Holds the ringtone type (1 ringtone, 2 notification, 3 alarm) while the permission dialogs are
   * open, and pendingTrackIndex holds the playlist position; every ending path of the flow sets
   * both back to -1.
   */
  private int     pendingRequestCode = -1;
  private int     pendingTrackIndex = -1;
  private boolean resumeRetained;        // True if we kept some things from a prior incarnation.
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Last text given to setTrackTitle; it is saved across recreation and compared with the no_track
   * string to decide whether the service's now-playing text may replace what is shown.
   */
  private String statusText;
  /**
   * Null until onCreateOptionsMenu finds the refresh item, or when that item was removed;
   * showRefreshAction then sets startProgressPending so the spinner is applied once the menu
   * exists.
   */
  private MenuItem      refreshMenuItem;
  private boolean       startProgressPending;             // true to start the spinner when a menu item is created.
  private boolean       needRefreshAction;                // true if there is a refresh menu item.
  private boolean       playlistExpandable;               // true if the playlist can be expanded.
  /**
   * May be swapped for the service's own Playlist object when the two are sameAs, so the adapter
   * and the service then share the current index.
   */
  private Playlist playlist;                         // active playlist.
  private AudioDialog audioDialog;
  private AudioService audioService;
  /**
   * Runs when AudioService binds: stores the service, refreshes the controls, reconciles the
   * service playlist with the local one and then performs any auto-play that was waiting for the
   * service.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {

    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      // The service comes out of the LocalBinder's reference, and every later use checks
      // audioService for null.
      audioService = (AudioService) ((LocalBinder)service).serviceReference.get();
      serviceBound = true;
      updateControls();
      // A paused service that is playing this screen's playlist makes the current time blink, so
      // the paused state is visible right after rebinding.
      if (audioService != null && isPlaylistActive())
      {
        if (audioService.getState() == AudioService.PlaybackState.Paused)
        {
          if (blinker != null)
            blinker.start();
        }
      }
      
      if (playlist != null && audioService != null)
      {
        // An empty service playlist simply gets the local one; a sameAs playlist is adopted from
        // the service instead, so indexes and state already held by the service are kept. Any
        // other service playlist is left alone.
        Playlist svcPlaylist = audioService.getPlaylist();
        if (svcPlaylist == null || svcPlaylist.size() == 0)
        {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setForceRestart(false);
        }
        else if (playlist.sameAs(svcPlaylist))
        {
          playlist = svcPlaylist;
          audioService.startIndex = 0;
          audioService.setForceRestart(false);

          // Need to give the adapter the service's new playlist
          final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null)
            adapter.setPlaylist(svcPlaylist);
        }
        
        // An explicit track from the launch intent wins over the pending flag, which plays index
        // 0; both are cleared so a later reconnect does not start playback again.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      
      // The icons are redrawn after binding because getShuffleMode and getRepeatMode can fall back
      // on service values.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      // Only the flag is cleared; audioService keeps its last reference, so code checking it for
      // null still sees the old service.
      serviceBound = false;
    }
  };
  /**
   * When the cache service binds it selects the shared cache file, merges this screen's own cache
   * file into it, and only then starts CacheSyncTask, so the sync sees the merged entries.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      audioCacheService = (AudioCacheService) ((LocalBinder)service).serviceReference.get();
      cacheBound = true;
      audioCacheService.setCurrentCache("audio_cache.dat");
      audioCacheService.mergeAndDeleteCache("Audio540830_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.owner = Audio540830.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      cacheBound = false;
      // Clears the audio dialog reference together with the cache binding.
      audioDialog = null;
    }
  };
  private AudioCacheService audioCacheService;

  /**
   * True while the track-info dialog (id 2) is meant to be visible; its OK and cancel handlers
   * reset it, and it is saved so a recreated activity reopens the dialog.
   */
  boolean  showingTrackInfo;
  private boolean  serviceBound = false;
  /**
   * Set when bindService is called before the connection arrives, so onStart does not bind twice
   * and onStop can unbind a bind that has not connected yet.
   */
  private boolean  bindRequested = false;
  private CacheSyncTask cacheSyncTask;
  private boolean  cacheBound;
  private boolean  autoPlayPending;
  /**
   * Track index from the "AutoPlayTrack" intent extra; -1 means none, and it is reset to -1 once
   * played.
   */
  private int      autoPlayTrack = -1;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Display rotation captured in onCreate.
   */
  private int         rotation = -1;
  private Toast       toast = null;
  /**
   * Starting colors only; applyThemeColors, called at the end of onCreate and after the toolbar
   * swatch is ready, replaces both.
   */
  private int         activeColor = 0xDFFFFFFF;
  private int         inactiveColor = 0xDFFFFFFF;
  private SeekBar     seekBar;
  private TextView    currentTimeView;
  private TextView    totalTimeView;
  private TextView    titleView;
  /**
   * These flags decide which entries onCreateContextMenu adds, and onContextItemSelected checks
   * them again before acting.
   */
  private boolean     ringtoneEnabled = true;
  private boolean     notificationEnabled = true;
  private boolean     alarmEnabled = true;
  private boolean     shareEnabled = true;
  private boolean     shareMenuEnabled = true;
  private View        trackInfoView;

  // Track info
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose metadata is being fetched; it is set before showDialog(3), and a non-null value is
   * what makes onPrepareDialog start a loader.
   */
  AudioItem pendingTrack;
  MetadataTask metadataTask;
  /**
   * Compared with a live stream's uri by isNewMetadataUrl and stored under the "LastBad7Html" key;
   * volatile because loader callbacks may touch it from another thread.
   */
  volatile String lastMetadataUrl;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private boolean blinkState = false;
  /**
   * Each run toggles the current-time view between visible and invisible, which gives the paused
   * state its blink; hideBlinker stops it and forces the view visible again.
   */
  private Blinker blinker = new Blinker(new Runnable()
  {
    @Override
    public void run()
    {
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
        blinkState = !blinkState;
      }
    }
  });
  /**
   * Created on the thread that builds the activity, so posted runnables such as the dialog work in
   * onMetadataLoaded run on the UI thread.
   */
  private final Handler handler = new Handler();
  /**
   * Moves the seek bar and time label to the service position once a second, and re-posts itself
   * only while the service reports playing, so pause or stop ends the loop after one more tick.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if (audioService == null)
        return;
      
      if (seekBar != null)
      {
        int position = audioService.getPosition();
        // A position of -1 means the service has none, so the label shows 0:00 instead of a
        // formatted time.
        if (position != -1)
        {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
        else
        {
          seekBar.setProgress(position);
          setCurrentTime("0:00");
        }
        
        if (audioService.isPlaying())
          seekBar.postDelayed(progressUpdater, 1000);
      }
    }
  };
  
  /**
   * Builds the share text for a track. With title "Song", artist "B" and year "1999" but no album,
   * the text becomes "Song (B, 1999)"; with an album "A" as well it becomes "Song (A, B, 1999)". A
   * remote track gets a space and its uri appended. With no title only the uri is used, and the
   * result is always wrapped in the listening_to string.
   */
  private String describeTrack(AudioItem track)
  {
    String title = "";
    if (track != null)
    {
      String trackTitle = track.title;
      if (trackTitle != null && trackTitle.length() > 0)
      {
        String album  = track.album;
        String artist = track.artist;
        String year   = track.year;
        boolean hasAlbum  = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear   = year != null && year.length() > 0;
        if (hasAlbum || hasArtist || hasYear)
        {
          trackTitle += " (";
          if (hasAlbum)
          {
            trackTitle += album;
            if (hasArtist)
              trackTitle += ", " + artist;
            if (hasYear)
              trackTitle += ", " + year;
          }
          else if (hasArtist)
          {
            trackTitle += artist;
            if (hasYear)
              trackTitle += ", " + year;
          }
          else if (hasYear)
            trackTitle += year;
          trackTitle += ")";
        }
        
        title = trackTitle;
        if (track.isRemote())
        {
          if (title.length() > 0)
            title += " ";
          title += track.uri;
        }
      }
      else
      {
        String uri = track.uri;
        if (uri != null && uri.length() > 0)
          title = track.uri;
      }
    }
    
    return getString(R.string.listening_to, title);
  }

  /**
   * Applies AudioService broadcasts to the controls, but only while the service plays this
   * screen's playlist; broadcasts about any other playlist are dropped at the top.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlaylistActive())
        return;
      
      if ("com.miritix.backstreetboys.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.miritix.backstreetboys.extra.STATE");
        // valueOf throws if the extra is missing or is not a PlaybackState name.
        switch(AudioService.PlaybackState.valueOf(state))
        {
        // Preparing shows the new title and the pause button and resets position to the start
        // before playback begins.
        case Preparing:
          if (audioService != null)
            setTrackTitle(audioService.getNowPlayingText());
          updatePlayPauseButtons(true);
          
          hideBlinker();
          if (seekBar != null)
            seekBar.setProgress(0);
          setCurrentTime("0:00");
          break;
        case Stopped:
          // onStop nulls seekBar, so it is looked up again here before being reset.
          if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
          if (seekBar != null)
            seekBar.setProgress(0);
          setCurrentTime("0:00");
          updatePlayPauseButtons(false);

          hideBlinker();
          // The title is blanked on stop unless it already shows the no_track text.
          if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            setTrackTitle("");
          break;
          
        case Playing:
          updateControls();
          updatePlayPauseButtons(true);
          hideBlinker();
          break;
          
        case Paused:
          updatePlayPauseButtons(false);
          if (blinker != null)
            blinker.start();
          break;
          
        default:
        }
        
        // Rows are rebound after every state change so they reflect the new playback state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.miritix.backstreetboys.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // A missing position extra counts as 0.
          int position = intent.getIntExtra("com.miritix.backstreetboys.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      }
      else if ("com.miritix.backstreetboys.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.miritix.backstreetboys.extra.NOW_PLAYING_TEXT");
        // A non-empty text is still blanked when the service is stopped and the title is not the
        // no_track text; a null or empty text shows no_track.
        if (text != null && text.length() != 0)
        {
          if (audioService != null &&
              audioService.getState() == AudioService.PlaybackState.Stopped &&
              statusText != null && !statusText.equals(getString(R.string.no_track)))
            text = "";
        }
        else
          text = getString(R.string.no_track);
        setTrackTitle(text);
      }
      else if ("com.miritix.backstreetboys.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.miritix.backstreetboys.broadcast.ERROR".equals(action))
      {
        // Error text replaces the title only when present.
        String msg = intent.getStringExtra("com.miritix.backstreetboys.extra.ERROR_MESSAGE");
        if (msg != null)
        {
          setTrackTitle(msg);
        }
      }
    }
  }
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }
  
  /**
   * Brings the cache service's entries for every playlist track in line with the files on disk and
   * with what the audio service is playing. It runs off the UI thread, reading the owner's fields
   * directly, and returns true when any entry changed so onPostExecute can refresh the list.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
  {
    Audio540830      owner;

    /* ---------------------------------------------------
     * doInBackground(Void[]) - thread entry point
     * --------------------------------------------------- */ 
    @Override
    protected final Boolean doInBackground(Void[] params)
    {
      boolean changed = false;
      if (owner.playlist != null && owner.audioCacheService != null)
      {
        boolean isConnected = ConnectivityUtils.isConnected();
        boolean isWifiConnected = ConnectivityUtils.isWifiConnected();
        // The audio-service branch also updates playing, streaming and queued states; without a
        // service only the file checks in the else branch run.
        boolean isCurrent = owner.audioService != null;
        if (isCurrent)
        {
          // isCurrent is narrowed to whether the service is playing this same playlist; otherwise
          // AudioItem.none() stands for the current track so no item matches it.
          isCurrent = owner.playlist.sameAs(owner.audioService.getPlaylist());
          AudioItem currentTrack = isCurrent ? owner.audioService.getCurrentItem() :
                                               AudioItem.none();
          int trackCount = owner.playlist.size();
          for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex)
          {
            // Checked each track so cancel from onStop stops the loop early.
            if (isCancelled())
              break;
            AudioItem track = owner.playlist.getItem(trackIndex);
            if (track != null)
            {
              String uri = track.uri;
              boolean isCurrentPlaying = track.isSameTrack(currentTrack);
              if (owner.audioCacheService.isTracked(uri))
              {
                // If the item is queued and the device is connected to WIFI, start download.
                // Otherwise if it is streaming and not playing, stop streaming.
                CacheItem cachedItem = owner.audioCacheService.getCacheItem(uri);
                if (cachedItem.pinned)
                {
                  // cached is false whenever the device is not connected, as well as when the file
                  // path is empty or the file is missing; a pinned item that is not cached loses
                  // its pin flag.
                  boolean cached = isConnected && owner.audioCacheService != null && cachedItem.filePath != null && cachedItem.filePath.length() > 0 && new File(owner.audioCacheService.getCachedFilePath(cachedItem.filePath)).exists();
                  if (! cached)
                  {
                    owner.audioCacheService.setItemFlag(uri,  false);
                    changed = true;
                  }
                }
                else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  boolean cached = isConnected && owner.audioCacheService != null && cachedItem.filePath != null && cachedItem.filePath.length() > 0 && new File(owner.audioCacheService.getCachedFilePath(cachedItem.filePath)).exists();
                  if (cached)
                    owner.audioCacheService.setItemFlag(uri, true);
                  else
                    owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  changed = true;
                }
                
                CacheItem.CacheState state = cachedItem.state;
                // Queued items start downloading only on Wi-Fi and only if they are downloadable
                // and not live; a playing or streaming entry that is not the service's current
                // track is marked STOPPED.
                if (isWifiConnected && state == CacheItem.CacheState.QUEUED)
                {
                  if (track.isDownloadable() && ! track.trackType.isLive())
                    owner.audioCacheService.enqueueDownload(track.uri);
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (! isCurrent || ! isCurrentPlaying))
                {
                  owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              
              // If the item is playing, update its state in the cache.
              if (isCurrent && isCurrentPlaying)
              {
                if (owner.audioService.isPlaying())
                {
                  owner.audioCacheService.setItemState(uri,
                          owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                  changed = true;
                }
                else if (owner.audioService.isPaused())
                {
                  owner.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          // Without the audio service, only refresh the state of the cached files.
          int trackCount = owner.playlist.size();
          for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex)
          {
            if (isCancelled())
              break;
            AudioItem track = owner.playlist.getItem(trackIndex);
            if (track != null)
            {
              String uri = track.uri;
              if (owner.audioCacheService.isTracked(uri))
              {
                CacheItem cachedItem = owner.audioCacheService.getCacheItem(uri);
                if (cachedItem.pinned)
                {
                  boolean cached = isConnected && owner.audioCacheService != null && cachedItem.filePath != null && cachedItem.filePath.length() > 0 && new File(owner.audioCacheService.getCachedFilePath(cachedItem.filePath)).exists();
                  if (! cached)
                  {
                    owner.audioCacheService.setItemFlag(uri,  false);
                    changed = true;
                  }
                }
                else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  boolean cached = isConnected && owner.audioCacheService != null && cachedItem.filePath != null && cachedItem.filePath.length() > 0 && new File(owner.audioCacheService.getCachedFilePath(cachedItem.filePath)).exists();
                  if (cached)
                    owner.audioCacheService.setItemFlag(uri, true);
                  else
                    owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  changed = true;
                }
              }
            }
          }
        }
      }
      
      return changed;
    }

    /* ---------------------------------------------------
     * onCancelled()
     * --------------------------------------------------- */ 
    @Override
    protected final void onCancelled()
    {
    }
    
    /* ---------------------------------------------------
     * onPostExecute
     * --------------------------------------------------- */ 
    @Override
    protected final void onPostExecute(Boolean changed)
    {
      // Rows are rebound only when the task finished uncancelled and reported a change.
      if (! isCancelled() && changed)
      {
        if (owner.recyclerView != null)
        {
          RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  @Override
  public void onItemClick(int position)
  {
    // Negative positions are ignored.
    if (position < 0)
      return;
    playTrack(position);
    String action = buildEventName();
    String label = getActivityTitleForAnalytics();
  }

  /**
   * Second step of setting a sound: with storage permission already granted the sound is set at
   * once; otherwise the system request uses the ringtone type (1, 2 or 3) as request code, and
   * onRequestPermissionsResult finishes the job with the stored track index. When the system says
   * a rationale is due, a confirm dialog comes first.
   */
  private void requestRingtonePermission(final int ringtoneType, final int position)
  {
    pendingRequestCode = ringtoneType;
    pendingTrackIndex = position;
    if (ContextCompat.checkSelfPermission(this,
                                          Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                              Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request),
                          new DialogInterface.OnClickListener()
                          {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                              switch(which)
                              {
                              case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still equals ringtoneType here, so the request
                                // code is 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio540830.this,
                                                                  new String[]
                                                                  { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                  pendingRequestCode);
                                break;
                              case DialogInterface.BUTTON_NEGATIVE:
                              default:
                                // Negative, back or any other choice abandons the flow.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                              }
                            }
                          },
                          new DialogInterface.OnCancelListener()
                          {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                              // Dismissing the dialog also abandons the flow.
                              pendingRequestCode = -1;
                              pendingTrackIndex = -1;
                            }
                          });
      }
      else
      {
        // Get permission from the user to write to external storage.
        ActivityCompat.requestPermissions(this,
                                          new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                          ringtoneType);
      }
    }
    else  // permission already granted.
    {
      
      // Permission available. Set the ringtone.
      switch(ringtoneType)
      {
      // Maps the menu type to a RingtoneManager constant; any other type sets nothing but still
      // clears the pending fields.
      case 1:
        setRingtone(position, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setRingtone(position, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }  // if permission already granted.
  }
  
  @Override
  public void onCreateContextMenu(ContextMenu menu, int position)
  {
    // Each entry uses the group id for the action and the item id for the track position, which
    // onContextItemSelected decodes. The track-info entry (group 6) only appears for a non-null
    // item, and the ringtone entry only on devices with a phone radio.
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem playableAsset = playlist.getItem(position);
      if (playableAsset != null)
      {
        menu.setHeaderTitle(playableAsset.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      
      if (ringtoneEnabled && hasPhone())
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      if (notificationEnabled)
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      if (alarmEnabled)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      if (shareEnabled)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio540830_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    // The parent screen can only be reached under the "material" theme.
    return themeHelper.isTheme(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // 50 is the request code requestWriteSettingsPermission uses for the system write-settings
    // screen. On return with the grant, the storage-permission step resumes with the stored type
    // and position; without it the flow is abandoned.
    if (requestCode == 50)  // ACTION_MANAGE_WRITE_SETTINGS
    {
      // Check if the WRITE_SETTINGS permission was granted.
      if (canWriteSettings())
      {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1)
          requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
      }
      else
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }

    // Other request codes go to the superclass unchanged.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v)
  {
    // Play hands the local playlist to the service and starts it at the playlist's current index,
    // or 0 without a playlist. Pause and stop send service actions. Previous and next go to the
    // service only while it plays this playlist; otherwise they move the local cursor and rebind
    // the rows.
    if (v != null)
    {
      int id = v.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          // The action and class come from the bound service, so the intent reaches the same
          // service that is bound.
          Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          playIntent.putExtra("com.miritix.backstreetboys.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
          playIntent.putExtra("com.miritix.backstreetboys.extra.PLAYER_TYPE", 0);
          startService(playIntent);
          
          String action = buildEventName();
          String label = getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      }
      else if (id == R.id.prev)
      {
        if (isPlaylistActive())
        {
          Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          startService(prevIntent);
        }
        else
        {
          if (playlist != null)
          {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
          else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next)
      {
        if (isPlaylistActive())
        {
          Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(nextIntent);
        }
        else
        {
          if (playlist != null)
          {
            playlist.advance(Playlist.AdvanceType.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
          else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        // Toggle the shuffle mode.
        
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // Toggle: any mode other than SEQUENTIAL counts as on, so it turns off.
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat)
      {
        // Toggle the repeat mode.
        
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming each new
        // mode.
        switch(repeatMode)
        {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
          break;
        default:
          break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // Item id is the track position and group id the action, as set in onCreateContextMenu. An id
    // of -1 means no position, so the superclass handles it.
    boolean handled = true;
    int position = item.getItemId();
    if (position == -1)
      return super.onContextItemSelected(item);
    
    int groupId = item.getGroupId();
    switch(groupId)
    {
    // Groups 1 to 3 first need the WRITE_SETTINGS grant; with it the storage step follows at once,
    // otherwise the system settings screen is offered first.
    case 1:   // ringtone
      if (ringtoneEnabled)
      {
        boolean canWriteSettings = canWriteSettings();
        if (canWriteSettings)
          requestRingtonePermission(1, position);
        else
          requestWriteSettingsPermission(1, position);
      }
      break;
    case 2:   // Notification
      if (notificationEnabled)
      {
        boolean canWriteSettings = canWriteSettings();
        if (canWriteSettings)
          requestRingtonePermission(2, position);
        else
          requestWriteSettingsPermission(2, position);
      }
      break;
    case 3:   // Alarm
      if (alarmEnabled)
      {
        boolean canWriteSettings = canWriteSettings();
        if (canWriteSettings)
          requestRingtonePermission(3, position);
        else
          requestWriteSettingsPermission(3, position);
      }
      break;
    // Shares the describeTrack text of the chosen track through a text/plain send intent.
    case 4:   // Share
      if (shareEnabled)
      {
        Intent sendIntent = null;
        if (playlist != null)
        {
          AudioItem track = playlist.getItem(position);
          if (track != null)
          {
            String title = describeTrack(track);
            // Falls back to a listening-to text built from the app name.
            if (title.length() == 0)
              title = getString(R.string.listening_to,
                                AppNames.getAppName(this, appNameRes));
            sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, title);
          }
          else
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG).show();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        if (sendIntent != null)
          startActivity(sendIntent);
      }
      break;
    // Stores the track and shows the progress dialog; onPrepareDialog for id 3 then starts the
    // metadata loader.
    case 6:   // display track info.
      if (playlist != null)
      {
        AudioItem track = playlist.getItem(position);
        if (track != null)
        {
          pendingTrack = track;
          showDialog(3);
        }
      }
      break;
    case 11:    // Download & play.
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null)
        {
          // Downloadable, non-live items only; break leaves the switch with handled still true.
          if (! audioItem.isDownloadable() || audioItem.trackType.isLive())
            break;
          
          // Both PendingIntents get fresh request codes from IdGenerator so they do not match an
          // existing PendingIntent with an equal intent.
          int nextId = IdGenerator.next();
          Playlist thePlaylist = playlist;
          String title = audioItem.title;
          Intent playIntent = new Intent("com.miritix.backstreetboys.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.miritix.backstreetboys.extra.TRACK_INDEX", position);
          playIntent.putExtra("com.miritix.backstreetboys.extra.PLAYER_TYPE", 0);
          if (thePlaylist != null)
            playIntent.putExtra("com.miritix.backstreetboys.extra.PLAYLIST_ID", thePlaylist.id);
          playIntent.putExtra("com.miritix.backstreetboys.extra.PLAYLIST_MANAGER_PREFIX", Audio540830_PlaylistManager.getActionPrefix());
          if (title != null && ! title.isEmpty())
            playIntent.putExtra("com.miritix.backstreetboys.extra.TITLE", title);
          
          // The play intent carries a PendingIntent that can reload this screen's saved playlist,
          // so the service can rebuild the playlist when the download finishes.
          Intent loadIntent = Audio540830_PlaylistManager.createLoadIntent(this,
                                                               "Audio540830_playlist.json");
          playIntent.putExtra("com.miritix.backstreetboys.extra.PLAYLIST_LOAD_INTENT",
                              PendingIntent.getService(this, IdGenerator.next(),
                                                       loadIntent, 0));
          
          PendingIntent playPIntent = PendingIntent.getService(this, nextId, playIntent, 0);
          if (playPIntent != null)
          {
            // A bound cache service downloads directly; otherwise a DOWNLOAD intent starts it with
            // the same autoplay PendingIntent.
            if (audioCacheService != null)
              audioCacheService.download(audioItem.uri, false, true, playPIntent);
            else
            {
              Intent intent = new Intent("com.miritix.backstreetboys.AudioCache.action.DOWNLOAD", null,
                                         getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.miritix.backstreetboys.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.miritix.backstreetboys.extra.AUTOPLAY", true);
              intent.putExtra("com.miritix.backstreetboys.extra.AUTOPLAY_INTENT", playPIntent);
              startService(intent);
            }
            
            buildEventName();
            getActivityTitleForAnalytics();
          }
          else
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
        }
      }
      break;
    case 12:    // Download
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null)
        {
          if (! audioItem.isDownloadable() || audioItem.trackType.isLive())
            break;

          // Without a bound cache service the download is requested by intent with autoplay off.
          if (audioCacheService == null)
          {
            Intent intent = new Intent("com.miritix.backstreetboys.AudioCache.action.DOWNLOAD", null,
                                       getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.miritix.backstreetboys.extra.FROM_URI", audioItem.uri);
            intent.putExtra("com.miritix.backstreetboys.extra.AUTOPLAY", false);
            startService(intent);
          }
          else
            audioCacheService.enqueueDownload(audioItem.uri);
        }
      }
      break;
    case 13:    // Remove
      // Cancel needs the bound cache service; without it nothing happens.
      if (playlist != null && audioCacheService != null)
      {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null)
          audioCacheService.cancelDownload(audioItem.uri);
      }
      break;
    case 14:
    case 15: // Play track.
      playTrack(position);
      
      String action = buildEventName();
      String label = getActivityTitleForAnalytics();
      break;

    case 16: // Pause
      // Pause and stop act only when the service plays this playlist and the item at that position
      // is playable.
      if (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()))
      {
        if (playlist.isItemPlayable(position))
        {
          audioService.startIndex = 0;
          audioService.setForceRestart(false);
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
      }
      break;
    case 17: // Stop
      if (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()))
      {
        if (playlist.isItemPlayable(position))
        {
          audioService.startIndex = 0;
          audioService.setForceRestart(false);
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      }
      break;
    case 18: // Restart
      // When the service plays this playlist and the item is playable, playback seeks to 0 and the
      // cached size is reset to 0. For any other playlist only the cached size is reset, and only
      // with a bound cache service.
      if (audioService != null && playlist != null)
      {
        boolean changed = false;
        if (playlist.sameAs(audioService.getPlaylist()) && playlist.isItemPlayable(position))
        {
          audioService.startIndex = 0;
          audioService.setForceRestart(false);
          audioService.seekTo(0);
          if (audioCacheService != null)
            audioCacheService.setItemSize(playlist.getUri(position), 0);
          changed = true;
        }
        else if (audioCacheService != null)
        {
          audioCacheService.setItemSize(playlist.getUri(position), 0);
          changed = true;
        }
        
        if (changed)
        {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
      break;
    case 19: // Delete
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null)
        {
          // Deleting by intent covers the case where the cache service is not bound.
          if (audioCacheService == null)
          {
            Intent intent = new Intent("com.miritix.backstreetboys.AudioCache.action.DELETE", null,
                                       getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.miritix.backstreetboys.extra.FROM_URI", audioItem.uri);
            startService(intent);
          }
          else
            audioCacheService.deleteCachedFile(audioItem.uri);
        }
      }
      break;
    default:
      handled = super.onContextItemSelected(item);
      break;
    }
    
    return handled;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Sets up the controls, the list and the playlist. A playlist backed by the manager service is
    // loaded asynchronously and arrives through PlaylistManagerReceiver; otherwise it is built
    // here from the resource arrays.
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio540830_activity_title);

    // Setup controls.
    
    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    // The stub swaps itself for the music_controls layout; if inflation yields nothing the stub is
    // hidden.
    if (controlsStub != null)
    {
      controlsStub.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID as the inflated id, the inflated controls keep the id from their layout
      // file.
      controlsStub.setInflatedId(View.NO_ID);
      View inflated = controlsStub.inflate();
      if (inflated == null)
        controlsStub.setVisibility(View.GONE);
    }
    
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);
    
    // Setup the audio list.
    
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // The list's own size does not depend on its content, which lets RecyclerView skip relayout
    // when items change.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // -1 means the app name resource has not been looked up yet.
    if (appNameRes == -1)
      appNameRes = AppNames.getAppNameRes(this);
    
    boolean needTrackInfo = false;

    // Restore controls state from (possibly) earlier activity if there is one.
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

      lastMetadataUrl        = savedInstanceState.getString("LastBad7Html");
      pendingTrack          = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrack != null)
        needTrackInfo = true;
      trackInfoTitle         = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum         = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist        = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear          = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast     = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription   = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY       = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);

      startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    
    Intent intent = getIntent();
    if (intent != null)
    {
      // Track to auto-play once the service binds or the adapter is set, -1 for none.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      autoPlayPending = intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // Without a load in progress, an expandable playlist is loaded from its saved file with a
    // 24-hour age limit (24 * 60 * 60 * 1000 = 86,400,000 ms), or with 0 when track info must be
    // restored; a fixed playlist is built here from the resource arrays.
    if (! Audio540830_PlaylistManager.isLoading(this))
    {
      playlistExpandable = Playlist.isExpandable(this,
                                                 R.array.Audio540830_track_types,
                                                 R.array.Audio540830_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        loadPlaylist(needTrackInfo || showingTrackInfo ? 0 : 24 * 60 * 60 * 1000);  // Max age is 24 hours
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key              = "Audio540830/playlist_0";
        Playlist.PlaylistExpander trackExpander = expander.withTracks(this,
                            R.array.Audio540830_track_files,
                            R.array.Audio540830_track_titles,
                            R.array.Audio540830_track_descriptions,
                            R.array.Audio540830_track_types);
        trackExpander.sourceType = Playlist.PlaylistType.AUTOMATIC;
        trackExpander.shuffleMode = getShuffleMode();
        trackExpander.repeatMode = getRepeatMode();
        trackExpander.ownerClass = getClass().getName();
        playlist = trackExpander.build();

        refreshAdapter();
      }
    }
    else
    {
      // A load is already running, so none is started; on a fresh start the expandability is
      // worked out again, and a running expansion shows the spinner.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this,
                                                   R.array.Audio540830_track_types,
                                                   R.array.Audio540830_track_files);
        needRefreshAction = playlistExpandable;
      }
      
      if (Audio540830_PlaylistManager.isExpanding(this))
        showRefreshAction();
    }

    // Hardware volume keys control the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.showBanner(this, adLayout);

    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null)
      rotation = display.getRotation();
    
    // -1 tells applyThemeColors to take the accent from the toolbar theme.
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int which)
  {
    Dialog dialog = null;
    // Dialog 2 shows track info from a view kept in trackInfoView so onPrepareDialog can fill it;
    // both OK and cancel clear showingTrackInfo.
    if (which == 2)
    {
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                             .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                             {
                               @Override
                               public void onClick(DialogInterface dialog, int which)
                               {
                                 showingTrackInfo = false;
                               }
                             })
                             .setOnCancelListener(new DialogInterface.OnCancelListener()
                             {
                               @Override
                               public void onCancel(DialogInterface dialog)
                               {
                                 showingTrackInfo = false;
                               }
                             }).create();
    }
    else if (which == 3)
    {
      // Dialog 3 is the wait shown during a metadata fetch; cancelling it stops the loader, drops
      // the pending track and removes the dialog so the next showDialog(3) builds a new one.
      final ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          if (metadataTask != null)
          {
            metadataTask.cancel(true);
            metadataTask = null;
            pendingTrack = null;
            removeDialog(3);
          }
        }
      });
    }
    else
      dialog = super.onCreateDialog(which);
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // Share is forced into the toolbar when enabled and removed otherwise.
    if (shareMenuEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
      menu.removeItem(R.id.share);
    
    // The refresh item is kept only for expandable playlists; a spinner requested before the menu
    // existed is applied now.
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressPending)
        showRefreshAction();
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    // Shows the banner again once the delayed ad load fires.
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.showBanner(this, adLayout);
  }

  @Override
  public void onDestroy()
  {
    // A running metadata fetch is cancelled so its callback does not act after the activity is
    // gone.
    if (metadataTask != null)
    {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingTrack = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    switch (item.getItemId())
    {
    case R.id.goto_current_track:
      // Scrolls to the current track, or shows a toast when there is none.
      if (playlist != null && playlist.currentIndex() != -1 && layoutManager != null)
        layoutManager.scrollToPosition(playlist.currentIndex());
      else
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;

    case R.id.refresh:
    {
      // Position is saved first so the list can scroll back after the expanded playlist replaces
      // the adapter's data.
      saveListPosition();
      expandPlaylist();
      String action = buildEventName();
      String label = getActivityTitleForAnalytics();
      handled = true;
      break;
    }
    case R.id.share:
    {
      String title = "";
      // A prepared service supplies the now-playing text, followed by the uri for remote items.
      // Without one, the playlist's current item is described, and if that gives nothing the
      // app-name fallback is used.
      if (audioService != null && audioService.isPrepared())
      {
        String artistTitle = audioService.getNowPlayingText();
        if (artistTitle != null && artistTitle.length() > 0 &&
            ! artistTitle.equals(getString(R.string.no_track)))
        {
          title = getString(R.string.listening_to, artistTitle);
        }

        AudioItem audioItem = audioService.getCurrentItem();
        if (audioItem != null && audioItem.isRemote())
        {
          if (title.length() > 0)
            title += " ";
          title += audioItem.uri;
        }
      }
      else if (playlist != null && playlist.currentIndex() != -1)
        title = describeTrack(playlist.currentItem());

      // Fallback when neither source produced text.
      if (title.length() == 0)
        title = getString(R.string.listening_to,
                          AppNames.getAppName(this, appNameRes));
      
      Intent sendIntent = new Intent(Intent.ACTION_SEND);
      sendIntent.setType("text/plain");
      sendIntent.putExtra(Intent.EXTRA_TEXT, title);
      startActivity(sendIntent);
      handled = true;
      break;
    }
    // The shuffle entries leave handled false, so the superclass sees them as well.
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
      
    case R.id.repeat_mode_off:
      // Repeat entries need a playlist; without one they go to the superclass.
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_single:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_all:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
      
    case R.id.stop:
      if (audioService != null)
      {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }
      handled = true;
      break;
      
    default:
      break;
    }

    // Any item not handled here goes to the superclass.
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // Keeps the first fully visible row so the list returns there on the next adapter refresh.
    saveListPosition();
    resumeRetained = false;
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    // Runs on every showDialog, so dialogs 2 and 3 are refilled each time they appear.
    super.onPrepareDialog(id, dialog);
    
    // Set up the track info dialog.
    if (id == 2)
    {
      // Each of the five sections (artist, album, year, stream status, description) shows its
      // heading, rule and text only when the value is non-empty, and hides all three otherwise; a
      // missing title shows the track_has_no_title text.
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));

        View headingView = trackInfoView.findViewById(R.id.artist_heading);
        View lineView = trackInfoView.findViewById(R.id.artist_line);
        TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (headingView != null)
            headingView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (headingView != null)
            headingView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        headingView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (headingView != null)
            headingView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (headingView != null)
            headingView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        headingView = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (headingView != null)
            headingView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (headingView != null)
            headingView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView    = trackInfoView.findViewById(R.id.shoutcast_line);
        textView    = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (headingView != null)
            headingView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (headingView != null)
            headingView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        headingView = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (headingView != null)
            headingView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)
                                          trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // Posted because the text has not been laid out yet; scrolling now would be clamped
              // to the old content height.
              scrollView.post(new Runnable()
              {
                @Override
                public void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (headingView != null)
            headingView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }
      }
    }
    else if (id == 3)
    {
      if (pendingTrack != null)
      {
        // A live stream's HTML metadata is fetched only when its uri differs from lastMetadataUrl.
        // Otherwise the dialog opens with an empty result.
        if (pendingTrack.trackType.isLive())
        {
          AudioItem track = pendingTrack;
          // Live streams use the HTML metadata loader, which reports back through
          // Audio540830_HtmlMetadataCallback.
          if (isNewMetadataUrl(track.uri))
          {
            Audio540830_HtmlMetadataCallback callback = new Audio540830_HtmlMetadataCallback(this,
                                                                     track);
            metadataTask = new HtmlMetadataLoader(callback);
            ((HtmlMetadataLoader)metadataTask).execute(track.uri);
          }
          else
            onMetadataLoaded(track, MetadataResult.empty());
        }
        else if (pendingTrack != null)
        {
          AudioItem track = pendingTrack;
          Audio540830_MetadataCallback callback = new Audio540830_MetadataCallback(this, track);
          if (track.isAsset())
          {
            // Asset tracks open their file from the app's assets; with assetFolder "music" and uri
            // "a.mp3" the path becomes "music/a.mp3". A failure to open drops the pending state
            // and posts the failure runnable instead of leaving the progress dialog waiting.
            metadataTask = new AssetMetadataLoader(callback);
            try
            {
              String assetPath = track.uri;
              String playlistPath = playlist.assetFolder;
              if (playlistPath != null && ! "".equals(playlistPath))
                assetPath = playlistPath + "/" + assetPath;
              AssetFileDescriptor afd = getAssets().openFd(assetPath);
              ((AssetMetadataLoader)metadataTask).execute(afd);
            }
            catch(IOException ioe)
            {
              ioe.printStackTrace();
              metadataTask = null;
              pendingTrack = null;
              if (handler != null)
                handler.post(new Audio540830_AssetFailureRunnable(this, track));
            }
          }
          else
          {
            // Other tracks are read from their uri.
            metadataTask = new UrlMetadataLoader(callback);
            ((UrlMetadataLoader)metadataTask).execute(track.uri);
          }
        }
      }
      else if (handler != null)
        handler.post(new Audio540830_ClearPendingRunnable(this));
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleParent = menu.findItem(R.id.shuffle_mode);
    if (shuffleParent != null)
    {
      SubMenu shuffleMenu = shuffleParent.getSubMenu();
      if (shuffleMenu != null)
      {
        // Checks the shuffle submenu entry matching the current mode.
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int focusId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem item = shuffleMenu.findItem(focusId);
        if (item != null)
          item.setChecked(true);
      }
    }

    MenuItem repeatParent = menu.findItem(R.id.repeat_mode);
    if (repeatParent != null)
    {
      SubMenu repeatMenu = repeatParent.getSubMenu();
      if (repeatMenu != null)
      {
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        // OFF and any unknown mode check repeat_mode_off.
        int focusId = R.id.repeat_mode_off;
        switch(repeatMode)
        {
        case ONE_TRACK:
          focusId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          focusId = R.id.repeat_mode_all;
          break;
        case OFF:
        default:
          break;
        }
        MenuItem item = repeatMenu.findItem(focusId);
        if (item != null)
          item.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] granted)
  {
    // Request codes 1 to 3 are the ringtone types used by requestRingtonePermission; on a grant
    // the stored track position is set as that type. A denial or an empty result sets nothing.
    int position = -1;
    switch(requestCode)
    {
    case 1: // Ringtone
      if (granted.length > 0 && granted[0] == PackageManager.PERMISSION_GRANTED)
      {
        // Permission granted. Set ringtone.
        
        position = pendingTrackIndex;
        setRingtone(position, RingtoneManager.TYPE_RINGTONE);
      }
      break;

    case 2: // Notification sound.
      if (granted.length > 0 && granted[0] == PackageManager.PERMISSION_GRANTED)
      {
        // Permission granted. Set notification sound.
        
        position = pendingTrackIndex;
        setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;

    case 3: // Alarm sound.
      if (granted.length > 0 && granted[0] == PackageManager.PERMISSION_GRANTED)
      {
        // Permission granted. Set alarm sound.
        
        position = pendingTrackIndex;
        setRingtone(position, RingtoneManager.TYPE_ALARM);
      }
      break;

    default:
      super.onRequestPermissionsResult(requestCode, permissions, granted);
      break;
    }

    // Cleared for every request code, including ones passed to the superclass.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    
    // Back from the background, an expandable playlist is refreshed: EXPANDED status starts a new
    // expansion and SAVED reloads the file with the 24-hour limit.
    if (playlistExpandable)
    {
      AdHelper.resume();
      PlaylistStatus status = Audio540830_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (status == PlaylistStatus.SAVED)
        loadPlaylist(24 * 60 * 60 * 1000);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Set when the activity is kept across a configuration change; onPause clears it.
    resumeRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // Saved so a fetch interrupted by recreation can be restarted in onCreate.
    if (pendingTrack != null)
      outState.putParcelable("GettingTrackInfo", pendingTrack);

    outState.putString("LastBad7Html", lastMetadataUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null)
    {
      // Scroll offset is read from the live dialog view at save time so the description reopens at
      // the same place.
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }
  
  @Override
  public void onStart()
  {
    super.onStart();

    // Player type is re-read from preferences each time the screen starts.
    playerType = PodcastPreferences.getPlayerType(this);
    
    // Binding with BIND_AUTO_CREATE creates the audio service if needed; the START action and
    // player type 0 are part of the bind intent.
    if (! serviceBound && ! bindRequested)
    {
      bindRequested = true;
      Intent startIntent = new Intent("com.miritix.backstreetboys.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.miritix.backstreetboys.extra.PLAYER_TYPE", 0);
      bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    // Counted as bound from the request, so onStop also unbinds a bind that is still pending.
    if (! cacheBound)
      cacheBound = bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                               cacheConnection, Context.BIND_AUTO_CREATE);
    
    // Receivers are registered once per start with LocalBroadcastManager and set back to null in
    // onStop, so each start registers them again.
    if (audioReceiver == null)
    {
      IntentFilter audioFilter = new IntentFilter("com.miritix.backstreetboys.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.miritix.backstreetboys.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.miritix.backstreetboys.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.miritix.backstreetboys.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.miritix.backstreetboys.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
    
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
        broadcastManager.registerReceiver(audioReceiver, audioFilter);
    }
    
    if (ringtoneReceiver == null)
    {
      IntentFilter ringtoneFilter = new IntentFilter("com.miritix.backstreetboys.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.miritix.backstreetboys.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
    }
    
    if (playlistReceiver == null)
    {
      IntentFilter playlistFilter = new IntentFilter("com.miritix.backstreetboys.Audio540830.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.miritix.backstreetboys.Audio540830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.miritix.backstreetboys.Audio540830.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.miritix.backstreetboys.Audio540830.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.miritix.backstreetboys.Audio540830.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
    }
    
    // Controls are redrawn with whatever service state is known before the connection arrives.
    updateControls();
  }

  @Override
  public void onStop()
  {
    super.onStop();
    
    // An expandable playlist is written back unless a save is already running.
    if (playlistExpandable && ! Audio540830_PlaylistManager.isSaving(this))
      savePlaylist();

    // The cache sync task reads this activity's fields, so it is cancelled before the services it
    // uses are unbound.
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    
    // A bind that is still pending is unbound too.
    if (serviceBound || bindRequested)
    {
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBound)
    {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    
    if (audioReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    
    if (ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    
    if (playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    
    // These views are looked up again on next use, and the spinner is dropped because its menu may
    // not survive.
    titleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  /**
   * Applies results from the playlist manager service: a loaded or expanded playlist replaces the
   * local one, a missing saved playlist starts an expansion, and an expansion error stops the
   * spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.miritix.backstreetboys.Audio540830.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Worked out before the playlist is replaced, so it compares the service with the old
        // local playlist; a service with no playlist also counts as playing it.
        boolean playlistIsPlaying = false;
        if (audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist)))
          playlistIsPlaying = true;
        // The user's current repeat and shuffle modes are carried onto the new playlist.
        Playlist.RepeatMode repeatMode     = getRepeatMode();
        Playlist.ShuffleMode shuffleMode    = getShuffleMode();
        Playlist svcPlaylist = Audio540830_PlaylistManager.getCurrentPlaylist();
        if (svcPlaylist != null)
        {
          playlist = svcPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          
          syncServicePlaylist(playlist);
          
          refreshAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // The loaded playlist is written back so the saved file matches the modes just applied.
          savePlaylist();
          
          if (playlistIsPlaying)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          
          updateControls();
          if (audioService != null && isPlaylistActive())
          {
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
              if (blinker != null)
                blinker.start();
            }
          }
        }
      }
      else if ("com.miritix.backstreetboys.Audio540830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // Expand playlist.
        expandPlaylist();
      }
      else if ("com.miritix.backstreetboys.Audio540830.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean playlistIsPlaying = false;
        if (audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist)))
          playlistIsPlaying = true;
        Playlist.RepeatMode repeatMode     = getRepeatMode();
        Playlist.ShuffleMode shuffleMode    = getShuffleMode();
        Playlist svcPlaylist = Audio540830_PlaylistManager.getCurrentPlaylist();
        if (svcPlaylist != null)
        {
          playlist = svcPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          
          syncServicePlaylist(playlist);
          
          refreshAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // Update the audio service playlist.
          if (playlistIsPlaying)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        
        // The spinner stops even when the manager returned no playlist.
        hideRefreshAction();
      }
      else if ("com.miritix.backstreetboys.Audio540830.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.miritix.backstreetboys.Audio540830.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String str = intent.getStringExtra("com.miritix.backstreetboys.PlaylistManager.extra.STATUS");
        if (str != null)
        {
          // valueOf throws if the status extra is not a PlaylistStatus name; only ERROR_EXPANDING
          // changes anything.
          PlaylistStatus status = PlaylistStatus.valueOf(str);
          switch(status)
          {
          case ERROR_EXPANDING:
            hideRefreshAction();
            break;
          default:
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Both ringtone results are received and matched, but neither changes the screen.
      if ("com.miritix.backstreetboys.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.miritix.backstreetboys.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }
  
  @Override
  protected void onUserLeaveHint()
  {
  }

  private boolean isPlaylistActive()
  {
    // True only when the service is known and its playlist is sameAs the local one; most controls
    // and receivers use this to ignore playback of other playlists.
    return audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist());
  }

  @Override
  protected void onToolbarSwatchReady(int primaryColor, int accentColor)
  {
    // -1 means no primary color, so the controls keep their background.
    if (primaryColor != -1)
    {
      toolbarColor = primaryColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null)
        controls.setBackgroundColor(toolbarColor);
    }

    applyThemeColors(accentColor);
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  private boolean canWriteSettings()
  {
    // Before API 23 there is no WRITE_SETTINGS runtime grant, so it counts as available.
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      canWrite = Settings.System.canWrite(this);
    }

    return canWrite;
  }
  private void     expandPlaylist()
  {
    // Start the PlaylistManager service.
    Intent playlistIntent = new Intent("com.miritix.backstreetboys.Audio540830.PlaylistManager.action.EXPAND", null,
                                       getApplicationContext(),
                                       Audio540830_PlaylistManager.class);
    // The manager is seeded with a playlist built from only the key, source type, modes and owner
    // class; the track resource ids travel in the intent for the service to expand. The result is
    // saved to the same json file that loadPlaylist reads.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key              = "Audio540830/playlist_0";
    expander.sourceType       = Playlist.PlaylistType.AUTOMATIC;
    expander.shuffleMode      = getShuffleMode();
    expander.repeatMode       = getRepeatMode();
    expander.ownerClass       = getClass().getName();
    Audio540830_PlaylistManager.setCurrentPlaylist(expander.build());
    playlistIntent.putExtra("com.miritix.backstreetboys.PlaylistManager.extra.FILES_RES_ID",
                            R.array.Audio540830_track_files);
    playlistIntent.putExtra("com.miritix.backstreetboys.PlaylistManager.extra.TITLES_RES_ID",
                            R.array.Audio540830_track_titles);
    playlistIntent.putExtra("com.miritix.backstreetboys.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            R.array.Audio540830_track_descriptions);
    playlistIntent.putExtra("com.miritix.backstreetboys.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            R.array.Audio540830_track_types);
    playlistIntent.putExtra("com.miritix.backstreetboys.PlaylistManager.extra.FILENAME", "Audio540830_playlist.json");
    playlistIntent.putExtra("com.miritix.backstreetboys.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(playlistIntent);

    // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
    showRefreshAction();
  }
  
  private void     refreshAdapter()
  {
    if (recyclerView == null)
      return;

    // The adapter is created once and then only given the new playlist, keeping the RecyclerView's
    // scroll state.
    if (recyclerView.getAdapter() == null)
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                  R.layout.audio_list_row_audio540830));
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }

    restoreListPosition();

    // Auto-play only runs with a bound service, and only when the service is stopped or paused on
    // a different playlist, so it never interrupts playback of this playlist. The early return
    // leaves autoPlayPending set for the service connection to handle.
    if (playlist != null && audioService != null)
    {
      if (autoPlayTrack >= 0)
      {
        boolean playlistIsPlaying = playlist.sameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && ! playlistIsPlaying))
          playTrack(autoPlayTrack);
        autoPlayTrack = -1;
      }
      else if (autoPlayPending)
      {
        boolean playlistIsPlaying = playlist.sameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && ! playlistIsPlaying))
          playTrack(0);
      }
      else
        return;
      autoPlayPending = false;
    }
  }

  /**
   * Hands the given playlist to the audio service, keeping the service's current
   * track when it is playing an equivalent playlist.
   */
  private void     syncServicePlaylist(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null)
    {
      Playlist audioPlaylist = audioService.getPlaylist();
      if (audioPlaylist != null)
      {
        Playlist.prepare();
        // Callers set the playlist field to newPlaylist before calling, so this compares the
        // service playlist with the new one; an identical playlist needs no index fix-up, and a
        // playlist that is not sameAs is left untouched.
        if (! audioPlaylist.isIdentical(playlist))
        {
          if (! audioPlaylist.sameAs(newPlaylist))
            return;
          // The service playlist's index is kept if it still points at the playing item; otherwise
          // the playing item is searched in the new playlist, first as an item and then by uri.
          // For example, if the service is on its index 3 but playing the item at index 5 of the
          // new list, the new list's index becomes 5.
          int index = audioPlaylist.currentIndex();
          if (index == -1 ||
              ! AudioItem.areSameTrack(audioPlaylist.getItem(index),
                                       audioService.getCurrentItem()))
          {
            AudioItem playableAsset = audioService.getCurrentItem();
            if (playableAsset != null)
            {
              index = newPlaylist.indexOf(playableAsset);
              if (index == -1)
                index = newPlaylist.indexOfUri(playableAsset.uri);
            }
            else
              index = -1;
          }
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // Playback state is copied so rows drawn from the new playlist show the service's state.
        newPlaylist.playbackState = audioService.getState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  private Playlist.RepeatMode getRepeatMode()
  {
    // Preferences come first; loadRepeatPref gives OFF for a missing key, so the playlist and
    // service fallbacks only apply when no preferences object is returned.
    Playlist.RepeatMode repeatMode = loadRepeatPref();
    if (repeatMode == null)
    {
      if (playlist != null)
        repeatMode = playlist.repeatMode;
      else if (audioService != null)
        repeatMode = audioService.getRepeatMode();
      else
        repeatMode = Playlist.RepeatMode.OFF;
    }
    
    return repeatMode;
  }

  private Playlist.ShuffleMode getShuffleMode()
  {
    // Same order as getRepeatMode, with SEQUENTIAL as the default for a missing key.
    Playlist.ShuffleMode shuffleMode = loadShufflePref();
    if (shuffleMode == null)
    {
      if (playlist != null)
        shuffleMode = playlist.shuffleMode;
      else if (audioService != null)
        shuffleMode = audioService.getShuffleMode();
      else
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    
    return shuffleMode;
  }

  private void     hideRefreshAction()
  {
    // Removing the action view puts the plain refresh icon back, and clearing the flag stops
    // onCreateOptionsMenu from restarting the spinner.
    if (refreshMenuItem != null)
      MenuItemCompat.setActionView(refreshMenuItem, null);
    startProgressPending = false;
  }

  private boolean  hasPhone()
  {
    // Without a TelephonyManager the device is assumed to have a phone.
    boolean phone = true;
    TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (telMgr != null)
      phone = telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    
    return phone;
  }

  private static boolean isExternalStorageMounted()
  {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  private boolean  isNewMetadataUrl(String url)
  {
    // A null url is never new, so a live track without a uri never starts an HTML fetch.
    return url != null && ! url.equals(lastMetadataUrl);
  }

  private void     loadPlaylist(long maxAge)
  {
    // Start the PlaylistManager service.
    Intent playlistIntent = new Intent("com.miritix.backstreetboys.Audio540830.PlaylistManager.action.LOAD", null,
                                       this, Audio540830_PlaylistManager.class);
    // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
    // receiver expand the playlist.
    playlistIntent.putExtra("com.miritix.backstreetboys.PlaylistManager.extra.FILENAME", "Audio540830_playlist.json");
    playlistIntent.putExtra("com.miritix.backstreetboys.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(playlistIntent);
  }
  
  void     onMetadataLoaded(final AudioItem track, final MetadataResult loadResult)
  {
    // Cleared at once so a later showDialog(3) without a new track goes to the clear-pending path.
    metadataTask = null;
    pendingTrack = null;
    
    if (handler == null)
      return;
    
    handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        // The progress dialog is removed, not dismissed, so it is built again for the next fetch.
        removeDialog(3);
        
        String trackStatus = null;
        // MetadataResult.empty() is compared by identity; that instance means no stream data, so the
        // status section stays empty.
        if (loadResult != null && loadResult != MetadataResult.empty())
        {
          String newLine = System.getProperty("line.separator");
          // With stream text, the title becomes the track title, a blank line and that text; the
          // status block lists online or offline, current and total listeners, peak, maximum and
          // bitrate on separate lines.
          trackInfoTitle = loadResult.text().length() > 0 ?
                           track.title + newLine + newLine + loadResult.text() :
                           track.title;
          trackStatus = getString(loadResult.online != 0 ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline) + newLine +
                        getString(R.string.metadata_current_listeners,
                                  loadResult.currentListeners,
                                  loadResult.totalListeners) + newLine +
                        getString(R.string.metadata_peak_listeners,
                                  loadResult.peakListeners) + newLine +
                        getString(R.string.metadata_max_listeners,
                                  loadResult.maxListeners) + newLine +
                        getString(R.string.metadata_bitrate,
                                  loadResult.bitrate);
        }
        else
        {
          trackInfoTitle = track.title;
          trackStatus = "";
        }
        
        trackInfoShoutcast = trackStatus;
        // Artist, album and year are emptied so onPrepareDialog hides those sections for the
        // metadata result.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
        trackInfoScrollY = 0;
        
        // Marking the dialog as shown before showDialog lets onPrepareDialog fill it and lets
        // onSaveInstanceState keep it.
        showingTrackInfo = true;
        showDialog(2);
      }
    });
  }
  
  @SuppressWarnings("SameParameterValue")
  private void     setShuffleMode(Playlist.ShuffleMode mode, String toast)
  {
    if (playlist != null)
    {
      // Turning shuffle on reorders the local playlist immediately; turning it off only changes
      // the mode.
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();      
    }
    
    Playlist svcPlaylist = null;
    if (audioService != null)
      svcPlaylist = audioService.getPlaylist();
    if (svcPlaylist != null)
    {
      svcPlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        // The service playlist is shuffled only when there is no local playlist or
        // svcPlaylist.includes(playlist) is false.
        if (playlist == null || ! svcPlaylist.includes(playlist))
          svcPlaylist.shuffle();
      }
    }
    
    updateShuffleIcon(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        // commit writes synchronously, so getShuffleMode sees the new value immediately.
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    
    if (toast != null && toast.length() > 0)
      showToast(toast);
  }
  
  private void     savePlaylist()
  {
    // Start the PlaylistManager service.
    Intent playlistIntent = new Intent("com.miritix.backstreetboys.Audio540830.PlaylistManager.action.SAVE", null,
                                       this, Audio540830_PlaylistManager.class);
    playlistIntent.putExtra("com.miritix.backstreetboys.PlaylistManager.extra.FILENAME", "Audio540830_playlist.json");
    // The playlist is handed over through a static setter before the SAVE intent, because the
    // intent carries only the file name.
    Audio540830_PlaylistManager.setCurrentPlaylist(playlist);
    startService(playlistIntent);
  }
  
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.miritix.backstreetboys.AudioActivity", MODE_PRIVATE);
  }
  
  private Playlist.RepeatMode loadRepeatPref()
  {
    SharedPreferences prefs = getPrefs();
    // valueOf throws if the stored string is not a RepeatMode name; a missing key yields OFF.
    Playlist.RepeatMode repeatMode = prefs != null ?
      Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
      : null;
    
    return repeatMode;
  }

  private Playlist.ShuffleMode loadShufflePref()
  {
    SharedPreferences prefs = getPrefs();
    Playlist.ShuffleMode shuffleMode;
    shuffleMode = prefs != null ?
      Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
        Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

    return shuffleMode;
  }
  
  /**
   * Makes the given index current, hands the playlist to the service and asks it to play that
   * index. The track is looked up through the adapter, so nothing plays before the adapter exists
   * or without a bound service.
   */
  private void     playTrack(int trackIndex)
  {
    if (playlist != null)
      playlist.setCurrentIndex(trackIndex);
      
    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem track = playlistAdapter != null ? playlistAdapter.getItem(trackIndex)
                                                : null;
    if (track != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setForceRestart(false);
      
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.miritix.backstreetboys.extra.TRACK_INDEX", trackIndex);
      
      startService(playIntent);
      // titleView is nulled so updateControls treats the title as unset and shows the service's
      // now-playing text.
      titleView = null;
      // The play intent doubles as a bind intent when no connection exists yet.
      if (! serviceBound)
      {
        bindRequested = true;
        bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else
        updateControls();        
    }
  }
  
  private void     restoreListPosition()
  {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      // A missing entry scrolls to the top; the activity's own private preferences are used, not
      // the shared AudioActivity file.
      int index = prefs.getInt("listIndex", 0);
      
      if (layoutManager != null)
        layoutManager.scrollToPosition(index);
    }
  }

  private void     saveListPosition()
  {
    if (layoutManager != null)
    {
      // NO_POSITION, when no row is fully visible, is stored as 0; the playback state and current
      // index are stored beside it.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION)
        index = 0;
      
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", index);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.currentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void     requestWriteSettingsPermission(final int type, final int position)
  {
    // The type and position are kept so onActivityResult can continue after the system settings
    // screen returns with request code 50.
    pendingRequestCode = type;
    pendingTrackIndex = position;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
             {
                @Override
                public void onClick(DialogInterface dialogInterface, int which)
                {
                   switch(which)
                   {
                     case DialogInterface.BUTTON_POSITIVE:
                     {
                       // The package uri opens the write-settings page for this app directly.
                       String pkg = "package:com.miritix.backstreetboys";
                       Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                       intent.setData(Uri.parse(pkg));
                       startActivityForResult(intent, 50);
                       break;
                     }
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                       pendingRequestCode = -1;
                       pendingTrackIndex = -1;
                     }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                }
            });
  }

  private void     setCurrentTime(String text)
  {
    // The view is looked up lazily, so calls before the controls exist do nothing.
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(text);
  }
  
  private void     setRepeatMode(Playlist.RepeatMode mode, String toast)
  {
    // Both the service and the local playlist get the mode, and it is saved under REPEAT_MODE with
    // a synchronous commit.
    if (audioService != null)
      audioService.setRepeatMode(mode);
    if (playlist != null)
      playlist.repeatMode = mode;
    
    updateRepeatIcon(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    
    if (toast != null && toast.length() > 0)
      showToast(toast);
  }
  
  private void     setTrackTitle(String text)
  { 
    // statusText is stored even when the view is missing, so the text can still be restored later.
    statusText = text;
    if (titleView == null)
      titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null)
      titleView.setText(text);
  }
  
  private void     setTotalTime(String text)
  {
    if (totalTimeView == null)
      totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(text);
  }
  
  private void     updateControls()
  {
    // The seek bar is looked up again each time because onStop clears it.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null)
      return;
    
    // Without a service playing this playlist every control is reset to its idle look and the rows
    // are rebound.
    if (audioService == null || ! isPlaylistActive())
    {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      hideBlinker();
      
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
      
      return;
    }
    
    seekBar.setEnabled(true);
    
    // Duration and position are only read from a prepared service; either value of -1 shows 0:00.
    // The service title replaces the shown title only when it is unset or shows no_track.
    if (audioService.isPrepared())
    {
      seekBar.setMax(audioService.getDuration());
      if (titleView == null || statusText == null ||
          statusText.equals(getString(R.string.no_track)))
      {
        setTrackTitle(audioService.getNowPlayingText());
      }
      
      int pos = audioService.getPosition();
      if (pos != -1)
      {
        seekBar.setProgress(pos);
        setCurrentTime(TimeFormatter.format(pos));
      }
      else
      {
        seekBar.setProgress(0);
        setCurrentTime("0:00");
      }
      
      int duration = audioService.getDuration();
      if (duration != -1)
        setTotalTime(TimeFormatter.format(duration));
      else
        setTotalTime("0:00");
      
      // Starts the once-a-second progress loop while playing.
      if (audioService.isPlaying())
        seekBar.postDelayed(progressUpdater, 1000);
    }
    else
      seekBar.setProgress(0);
    
    // A new listener replaces the old one on every call; only user drags seek, and only while this
    // playlist is active.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      @Override
      public void onProgressChanged(SeekBar s, int position, boolean changedByUser)
      {
        if (changedByUser && audioService != null)
        {
          if (isPlaylistActive())
            audioService.seekTo(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) { }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) { }
    });
    
    updatePlayPauseButtons(audioService.isPlaying());
  }
  
  private void     updatePlayPauseButtons(boolean running)
  {
    // Exactly one of play and pause is visible; pause shows only when running and this playlist is
    // active.
    boolean playing = running && isPlaylistActive();
    
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
    {
      if (playing)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    } 
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
    {
      if (playing)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }
  
  private void     updateRepeatIcon(Playlist.RepeatMode mode)
  {
    ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null)
    {
      int color;
      switch(mode)
      {
      // OFF and any unknown mode use the plain repeat icon in the inactive color; ONE_TRACK
      // switches to the repeat-one icon and both on modes end in the active color.
      default:
      case OFF:
        repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = inactiveColor;
        break;
      case ALL_TRACKS:
        repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        color = activeColor;
        break;
      case ONE_TRACK:
        repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = activeColor;
        break;
      }
      
      repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  private void     updateShuffleIcon(Playlist.ShuffleMode mode)
  {
    ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null)
    {
      int color;
      // SHUFFLE keeps the current drawable and only recolors it; SEQUENTIAL resets the drawable
      // and uses the inactive color.
      switch(mode)
      {
      case SEQUENTIAL:
        shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = inactiveColor;
        break;
      case SHUFFLE:
        color = activeColor;
        break;
      default:
        shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      
      shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  private void     showConfirmDialog(String message,
                         DialogInterface.OnClickListener onChoiceListener,
                           DialogInterface.OnCancelListener onCancelListener)
  {
    // The same click listener serves both buttons and tells them apart by its which argument; the
    // cancel listener covers back and outside taps.
    new AlertDialog.Builder(this).setMessage(message)
                    .setPositiveButton(android.R.string.ok, onChoiceListener)
                    .setNegativeButton(android.R.string.cancel, onChoiceListener)
                    .setOnCancelListener(onCancelListener)
                    .show();
  }
  
  private void     hideBlinker()
  {
    // Stopped only when the time view exists, which also makes sure the view ends visible.
    if (blinker != null && currentTimeView != null)
    {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  private void     showRefreshAction()
  {
    // Without the menu item the request is remembered and onCreateOptionsMenu applies it later.
    startProgressPending = refreshMenuItem == null;
    if (refreshMenuItem != null)
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
  }
  
  private static String buildEventName()
  {
    // Always returns "audio_event".
    String action = "Audio";
    return action.toLowerCase() + "_event";
  }

  private void     showToast(String msg)
  {
    if (msg != null && msg.length() > 0)
    {
      // One Toast is reused, so quick repeated toggles replace the shown text instead of queueing
      // toasts.
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null)
      {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  private void     applyThemeColors(int accentColor)
  {
    // -1 takes the active color from the toolbar theme; then the inactive color is that theme's
    // contrast color against it, or equals the active color when the theme cannot be resolved.
    if (accentColor == -1)
    {
      int id = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
      if (id != 0)
        activeColor = ThemeUtils.getDefaultColor(ThemeUtils.themedContext(this, id));
    }
    else
      activeColor = accentColor;

    inactiveColor = activeColor;
    int id = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
    if (id != 0)
      inactiveColor = ThemeUtils.getContrastColor(ThemeUtils.themedContext(this, id), activeColor);
    
    // Play, pause, previous, next, the title and both times get the active color; shuffle and
    // repeat start in the inactive color until their update methods run.
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null)
      playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    playView = (ImageView)findViewById(R.id.pause);
    if (playView != null)
      playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null)
      textView.setTextColor(activeColor);
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null)
      textView.setTextColor(activeColor);
    playView = (ImageView)findViewById(R.id.prev);
    if (playView != null)
      playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    playView = (ImageView)findViewById(R.id.next);
    if (playView != null)
      playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    playView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (playView != null)
      playView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    playView = (ImageView)findViewById(R.id.indicator_repeat);
    if (playView != null)
      playView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null)
      textView.setTextColor(activeColor);
  }
  
  /**
   * Checks external storage, the playlist, the position and that the track is not live before
   * handing the item, its asset folder and the type to SetRingtoneService. The phone ringtone type
   * also needs a phone radio; notification and alarm sounds do not.
   */
  private void     setRingtone(int position, int type)
  {
    // Try to get the list item that is to be set as a ringtone.
    if (isExternalStorageMounted())
    {
      if (playlist != null)
      {
        AudioItem playableAsset = null;
        if (playlist.isValidIndex(position))
          playableAsset = playlist.getItem(position);
        if (playableAsset != null)
        {
          if (playableAsset.trackType.isLive())
          {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
          }
          if (hasPhone() || type != RingtoneManager.TYPE_RINGTONE)
          { 
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.miritix.backstreetboys.SetRingtoneService.AUDIO_ITEM", playableAsset);
            intent.putExtra("com.miritix.backstreetboys.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
            intent.putExtra("com.miritix.backstreetboys.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
          else
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
                          Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this,
                  getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                  Toast.LENGTH_LONG).show();
    }
  }
  /**
   * Gives the localized name for RingtoneManager's ringtone, notification and alarm types, and
   * throws IllegalArgumentException for any other type.
   */
  private String getRingtoneTypeName(int type)
  {
    int nameId;
    switch(type)
    {
    case RingtoneManager.TYPE_RINGTONE:
      nameId = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      nameId = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM:
      nameId = R.string.alarm_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + type);    
    }
    
    return getString(nameId);
  }
}
