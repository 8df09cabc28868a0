/*
 * Presents one fixed playlist of audio tracks as a list with playback controls, and drives a
 * playback service and a download cache service through bindings, started intents and local
 * broadcasts. onStart binds both services and registers three receivers, and onStop undoes each
 * step. When the playback service connects, the activity either adopts the service's matching
 * shared playlist or hands its own over, and the cache connection starts a background task that
 * reconciles cache records with files on disk. The playlist is built from resource arrays or, when
 * they need expanding, loaded and expanded by a playlist manager service that replies by
 * broadcast. Shuffle and repeat modes persist in shared preferences.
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

public class Audio540853 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener
{
	/**
	 * Ids of the two managed dialogs. Choosing Track info shows PROGRESS_DIALOG, and its
	 * onPrepareDialog starts a metadata loader. showShoutcastInfo later removes it and shows
	 * TRACK_INFO_DIALOG, which onPrepareDialog fills from the trackInfo fields.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int PROGRESS_DIALOG = 3;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult. It is kept
	 * apart from the storage permission request codes 1 to 3, which reuse the context menu group
	 * ids.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Key given to every playlist expander built here. PLAYLIST_FILENAME below names the file that
	 * the playlist manager loads, saves and expands into.
	 */
	private static final String PLAYLIST_NAME = "Audio540853/playlist_1";
	private static final String PLAYLIST_FILENAME = "Audio540853_playlist.json";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms. It is sent as the maximum age of a saved playlist on
	 * normal creation and on restart, and onCreate sends 0 instead when the track info dialog was
	 * showing.
	 */
	private static final long REFRESH_PERIOD_MILLISECS = (1000 * 60 * 60 * 24); // 24 hours

	private static final int TOAST_LENGTH = Toast.LENGTH_LONG;

	private static boolean autoRefreshEnabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the current theme is the material
	 * one.
	 */
	private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

	private int toolbarColor;
	private String trackTitle;
	/**
	 * Set when the playback connection reports the service and cleared in onDestroy. Nearly every
	 * caller checks it for null, because binding completes asynchronously.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Guards against binding the cache service twice. It is cleared in onStop after unbinding and
	 * when the service disconnects.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Background reconciliation started on each cache connection; onStop cancels and drops it.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Root of the inflated track info layout, created per dialog in onCreateDialog.
	 * onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Content of the track info dialog, kept apart from the views so it survives recreation.
	 * fillTrackInfo writes it, onSaveInstanceState stores each value and onCreate reads them back.
	 * onPrepareDialog shows or hides each section according to whether its text is empty.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose metadata is being fetched, non-null only between choosing Track info and the
	 * result or cancel. It is saved as a parcelable so onPrepareDialog can start the fetch again
	 * for a recreated activity.
	 */
	AudioItem pendingItem;
	/**
	 * Loader currently running for pendingItem; it is cancelled when the progress dialog is
	 * cancelled and in onDestroy.
	 */
	MetadataTask infoTask;
	/**
	 * Compared by isNewMetadataUrl to skip reloading a live stream's page. It is volatile, so a
	 * write on another thread is seen by the UI thread. In this class it is only restored in
	 * onCreate and saved in onSaveInstanceState.
	 */
	volatile String lastMetadataUrl;

	/**
	 * True when the track resource arrays need the playlist manager to expand them. It decides
	 * between loading and building directly in onCreate, and whether onStop and onRestart talk to
	 * the manager.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh item from the options menu, or null when the menu is not built or the item was
	 * removed. refreshing records that the spinner was requested before the item existed;
	 * needRefresh decides whether the item stays in the menu at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshing;
	private boolean needRefresh;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioDialog mediaInfo;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 until onCreate resolves the app name resource, which the fallback share text uses.
	 */
	int appNameRes = -1;
	/**
	 * Ringtone type (1 ringtone, 2 notification, 3 alarm) and list position, held while a
	 * confirmation dialog, permission prompt or settings screen is outstanding. -1 means nothing
	 * is pending, and every outcome resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * Translucent white until applyToolbarColors derives colours from the toolbar theme or swatch.
	 * The active colour tints controls and text; the inactive colour tints shuffle and repeat when
	 * they are off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * serviceBinding is set when bindService is called and only cleared in onStop, so onStart
	 * never binds twice while a connection is pending or live.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * All true here. They gate which context menu entries are added and which selections act;
	 * shareActionEnabled decides whether the toolbar share item stays.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	private boolean blinkVisible = false;

	/**
	 * Created on the thread that constructs the activity, so runnables posted to it, such as the
	 * dialog switch in showShoutcastInfo, run on the main thread.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. Whichever of refreshList
	 * or onServiceConnected first sees it with both playlist and service present consumes it.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is this app's LocalBinder and the service comes from its
			// serviceReference; the result is still null-checked below.
			audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
			serviceBound = true;

			// Refresh first so the seek bar, title and buttons match the service before the
			// playlists are reconciled.
			refreshPlaybackUi();
			// A paused service on this playlist is signalled by blinking the elapsed time.
			if ((audioService != null) && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) blinker.start();
				}
			}
			// Copy playlist state metadata to the playlist
			if ((playlist != null) && (audioService != null)) {
				// A missing or empty shared playlist is replaced by ours. A non-empty one is
				// adopted only when sameAs matches; otherwise neither side changes.
				Playlist sharedPlaylist = audioService.getPlaylist();
				if ((sharedPlaylist != null) && (sharedPlaylist.size() != 0)) {
					if (playlist.sameAs(sharedPlaylist)) {
						// Adopting the service's instance means the list and the service hold the
						// same object, so the list shows the service's current index and state.
						playlist = sharedPlaylist;
						audioService.startIndex = 0;
						audioService.setForceRestart(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(sharedPlaylist);
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setForceRestart(false);
				}
				// A track from the launching intent wins over autoPlayPending. Both are cleared so
				// a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Modes come from preferences, so the indicators do not depend on which playlist
			// instance was kept.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cache service is pointed at audio_cache.dat, and the cache file named after this
			// activity is passed to mergeAndDeleteCache before the sync task reads any records.
			cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
			cacheServiceBound = true;
			cacheService.setCurrentCache("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audio540853_cache.dat");
			// The task reads everything through its activity field, which must be set before
			// execute. A new task starts on every connection.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio540853.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			mediaInfo = null;
		}
	};

	/**
	 * Each run flips currentTimeView between visible and invisible. blinkVisible starts false, so
	 * the first run hides the time and the second shows it; stopBlinking leaves it visible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays. It reschedules itself through the seek bar
	 * only when isPlaying is true, so pausing ends the chain. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share text for one track: the title, then album, artist and year in brackets in
	 * that order and comma-separated, then the URI for a remote item. For title Song, no album,
	 * artist Band and year 1999 it gives Song (Band, 1999). Without a title the URI alone is used,
	 * and with neither the description is empty. The result is always wrapped in the listening_to
	 * string.
	 */
	private String describeTrack(AudioItem item) {
		String trackDescription = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) title += ", " + artist;
						if (hasYear) title += ", " + year;
					}
					else {
						if (hasArtist) {
							title += artist;
							if (hasYear) title += ", " + year;
						}
						else if (hasYear) title += year;
					}
					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) title += " ";
					title += item.uri;
				}
				trackDescription = title;
			}
			else if ((item.uri != null) && (item.uri.length() > 0)) {
				trackDescription = item.uri;
			}
		}
		return getString(R.string.listening_to, trackDescription);
	}

	/**
	 * Records the request first, because the rationale dialog, the system prompt and
	 * onRequestPermissionsResult all finish later and read the pending fields. Without storage
	 * permission it either explains first or asks directly, using the menu type 1 to 3 as request
	 * code. With permission it sets the sound at once and clears the pending fields.
	 */
	private void setTypeWithPermission(int type, int selectedItem) {
		pendingRequestCode = type;
		pendingTrackIndex = selectedItem;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								switch (whichButton) {
									case Dialog.BUTTON_POSITIVE:
										// pendingRequestCode still holds the type here, so the
										// result arrives with the code that
										// onRequestPermissionsResult switches on.
										ActivityCompat.requestPermissions(Audio540853.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;

									case Dialog.BUTTON_NEGATIVE:
									default:
										// Declining drops the pending request, so a later settings
										// result cannot act on it.
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else {
			// Menu types 1, 2 and 3 map to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and
			// TYPE_ALARM.
			switch (type) {
				case 1: setAsRingtone(selectedItem, RingtoneManager.TYPE_RINGTONE); break;
				case 2: setAsRingtone(selectedItem, RingtoneManager.TYPE_NOTIFICATION); break;
				case 3: setAsRingtone(selectedItem, RingtoneManager.TYPE_ALARM); break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file and passes the largest
	 * acceptable age. The outcome arrives through PlaylistManagerReceiver, where
	 * PLAYLIST_NOT_LOADED falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.miritix.backstreetboys.Audio540853.PlaylistManager.action.LOAD", null, this, Audio540853_PlaylistManager.class);
		intent.putExtra("com.miritix.backstreetboys.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.miritix.backstreetboys.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the dialog fields from a metadata result. A result that is neither null nor the same
	 * object as MetadataResult.empty() adds its text below the title after two line separators. It
	 * also yields five status lines: online or offline, current and total listeners, peak, maximum
	 * and bitrate. Otherwise only the title is shown. Artist, album and year are always cleared,
	 * so onPrepareDialog hides those sections.
	 */
	private void fillTrackInfo(AudioItem item, MetadataResult metadata) {
		String shoutcastText;
		if ((metadata != null) && (metadata != MetadataResult.empty())) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = (metadata.text().length() > 0) ? item.title + lineSeparator + lineSeparator + metadata.text() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.totalListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
		}
		else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Package-visible entry point for metadata results. The task and pending item are cleared at
	 * once, so a cancel or a save no longer sees the finished fetch. The dialog switch is posted
	 * so it runs on the main thread, and the scroll offset resets so the new dialog opens at its
	 * top.
	 */
	void showShoutcastInfo(final AudioItem item, final MetadataResult metadata) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(PROGRESS_DIALOG);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the active colour. SEQUENTIAL sets the
	 * shuffle icon with the inactive colour, and any other value does the same and returns early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color;
			switch (shuffleMode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this activity's playlist and to the service's shared playlist, which can
	 * be a different object. Entering SHUFFLE reshuffles ours; the shared one is reshuffled only
	 * when it does not include ours, or when we have none. The mode is then shown, committed under
	 * PLAYLIST_MODE for loadShuffleMode, and announced when a message is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		Playlist sharedPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (sharedPlaylist != null) {
			sharedPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!sharedPlaylist.includes(playlist))
						sharedPlaylist.shuffle();
				}
				else
					sharedPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS use the plain repeat icon,
	 * ending up with the inactive and active tint respectively. An unknown mode gets the inactive
	 * tint and returns early.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color;
			switch (repeatMode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and to this playlist, updates the indicator and commits it
	 * under REPEAT_MODE, which loadRepeatMode reads. The options menu passes null, so no toast
	 * appears.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button id. Pressing back or
	 * touching outside goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.show();
	}

	/**
	 * Shows one of play and pause. A playing service counts only when it holds this playlist, so
	 * music from a different playlist leaves the play button showing. The button views are looked
	 * up lazily because the controls come from a ViewStub inflated in onCreate.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns false without a bound cache service or with a null or empty name. Otherwise it asks
	 * the service for the file's path and checks that the file exists. It is called from
	 * CacheSyncTask's background thread.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(cacheService.getCachedFilePath(fileName)).exists();
	}

	/**
	 * A null URL counts as not new, so a live item without a URI skips loading and shows empty
	 * metadata.
	 */
	private boolean isNewMetadataUrl(String url) {
		return (url != null) && !url.equals(lastMetadataUrl);
	}

	/**
	 * On API 23 and later the user must grant write-settings access in the system settings screen.
	 * The request is stored first; after confirmation, that screen opens for this package.
	 * onActivityResult resumes with setTypeWithPermission if access was granted.
	 */
	private void requestWriteSettingsPermission(int type, int selectedItem) {
		pendingRequestCode = type;
		pendingTrackIndex = selectedItem;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					switch (whichButton) {
						case Dialog.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.miritix.backstreetboys"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;

						case Dialog.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	/**
	 * Hands a reloaded playlist to the audio service, keeping the service's current track selected.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Both receiver branches assign the loaded playlist to playlist before calling, so the
		// isIdentical check below compares the shared playlist with the argument itself.
		if ((audioService != null) && (loadedPlaylist != null)) {
			Playlist sharedPlaylist = audioService.getPlaylist();
			if (sharedPlaylist != null) {
				Playlist.prepare();
				if (!sharedPlaylist.isIdentical(playlist)) {
					// A service playlist that is not sameAs the loaded one is left in place, and
					// nothing is handed over.
					if (!sharedPlaylist.sameAs(loadedPlaylist)) return;
					// Carries the service's current track into the loaded copy. The shared index
					// is kept when it still points at the item the service plays; otherwise the
					// item is looked up by identity, then by URI. Example: the shared index is 3
					// but the playing item now sits at 5 in the loaded list, so indexOf yields 5
					// and that becomes current. An index of -1 or out of range leaves the loaded
					// current index unchanged.
					int index = sharedPlaylist.currentIndex();
					if ((index == -1) || !AudioItem.areSameTrack(sharedPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1) index = loadedPlaylist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}
					if (loadedPlaylist.isValidIndex(index)) loadedPlaylist.setCurrentIndex(index);
				}
				// The loaded copy takes over the service's playback state, so the list draws the
				// right row state.
				loadedPlaylist.playbackState = audioService.getState();
			}
			// Also reached when the service had no playlist; the loaded one is then handed over
			// unchanged.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 means no colour was detected. The active colour then comes from the toolbar theme's
	 * default colour, or keeps its previous value when the theme attribute resolves to 0. The
	 * inactive colour is a contrast colour to the active one in the toolbar theme, or equal to it
	 * when there is no theme. Play, pause, previous, next and the texts take the active colour;
	 * shuffle and repeat start inactive until their indicators update.
	 */
	private void applyToolbarColors(int detectedColor) {
		if (detectedColor == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				detectedColor = ThemeUtils.getDefaultColor(ThemeUtils.themedContext(this, toolbarTheme));
				activeColor = detectedColor;
			}
		}
		else
			activeColor = detectedColor;
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			inactiveColor = ThemeUtils.getContrastColor(ThemeUtils.themedContext(this, toolbarTheme), activeColor);

		ImageView playButtonImage = (ImageView) findViewById(R.id.play);
		if (playButtonImage != null) {
			playButtonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButtonImage = (ImageView) findViewById(R.id.pause);
		if (pauseButtonImage != null) {
			pauseButtonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(activeColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(activeColor);

		ImageView imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(activeColor);
	}

	/**
	 * Checks run in order: mounted external storage, a playlist, a valid item, not a live stream,
	 * and a phone when the type is ringtone. Each failure shows its own toast and stops. On
	 * success SetRingtoneService receives the item, the playlist's asset folder and the
	 * RingtoneManager type, and answers with the broadcasts that SetRingtoneReceiver is registered
	 * for.
	 */
	private void setAsRingtone(int selectedItem, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(selectedItem) ? playlist.getItem(selectedItem) : null;
				if (item != null) {
					if (item.trackType.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					else if (!hasPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.miritix.backstreetboys.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.miritix.backstreetboys.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
					intent.putExtra("com.miritix.backstreetboys.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(text);
	}

	/**
	 * The current index is set first, so the playlist's cursor moves even when the adapter has no
	 * item or the service is unknown. The item comes from the adapter, not the playlist. With both
	 * present, the playlist is handed to the service and a play intent carries the index.
	 * trackTitleView is cleared so setTrackTitle looks the view up again. An unbound service is
	 * bound with the same intent, and onServiceConnected then refreshes the UI.
	 */
	private void playTrack(int index) {
		if (playlist != null) playlist.setCurrentIndex(index);
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) item = adapter.getItem(index);
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setForceRestart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.miritix.backstreetboys.extra.TRACK_INDEX", index);
			startService(intent);

			trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(timeText);
	}

	/**
	 * Always yields audio_event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to their display names. Any other value throws
	 * IllegalArgumentException; setAsRingtone's callers here pass only these three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int nameRes;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameRes = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameRes = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameRes = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameRes);
	}

	/**
	 * The title is stored even when the view is missing, so onSaveInstanceState keeps it and
	 * refreshPlaybackUi can compare it against the no_track placeholder.
	 */
	private void setTrackTitle(String title) {
		trackTitle = title;
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(title);
	}

	/**
	 * Unlike the direct build in onCreate, there is no withTracks call here. The expander only
	 * carries the key, source type, modes and owner class, and reaches the manager through its
	 * static setCurrentPlaylist before the service starts. The four track arrays travel as
	 * resource ids, with SAVE_AFTER_EXPANDING set to true. The spinner shows until
	 * PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.miritix.backstreetboys.Audio540853.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio540853_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = PLAYLIST_NAME;
		expander.sourceType = Playlist.PlaylistType.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();

		Audio540853_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.miritix.backstreetboys.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540853_track_files);
		intent.putExtra("com.miritix.backstreetboys.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540853_track_titles);
		intent.putExtra("com.miritix.backstreetboys.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540853_track_descriptions);
		intent.putExtra("com.miritix.backstreetboys.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540853_track_types);
		intent.putExtra("com.miritix.backstreetboys.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.miritix.backstreetboys.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * saved scroll position. Auto-play runs only when both playlist and service exist. It starts a
	 * track only when the service is stopped or paused on a different playlist, so music already
	 * playing is not cut off here. autoPlayTrack is consumed either way.
	 */
	private void refreshList() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio540853));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreScrollPosition();
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean activePlaylist = playlist.sameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !activePlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else {
				if (!autoPlayPending) return;
				boolean activePlaylist = playlist.sameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !activePlaylist))
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * A fixed named file, not the activity's own preferences, holds the shuffle and repeat modes;
	 * list position and player state use getPreferences instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.miritix.backstreetboys.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * loadRepeatMode returns OFF when nothing is stored and null only when no preferences object
	 * exists, so the playlist and service fallbacks apply only then. A stored name that is not a
	 * RepeatMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode: stored mode, then playlist, then service, then SEQUENTIAL. The
	 * stored value itself defaults to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Scrolls to the listIndex written by saveScrollPosition, or to the top when none is stored.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * Saves the list position and the playlist's player state.
	 */
	private void saveScrollPosition() {
		// Nothing is saved before onCreate creates the layout manager. NO_POSITION, meaning no row
		// is completely visible, is stored as 0.
		if (layoutManager != null) {
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first == RecyclerView.NO_POSITION) first = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", first);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Looks the seek bar up again if onStop cleared it, then shows position 0 and 0:00.
	 */
	private void resetPlaybackTime() {
		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * True whenever the service holds a playlist that sameAs ours, whatever its playback state.
	 * Every AudioServiceReceiver callback and the seek, previous and next actions are gated on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.sameAs(audioService.getPlaylist());
	}

	/**
	 * Below API 23, writing system settings needs no runtime grant, so this returns true.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE hides the ringtone entry
	 * and blocks setting a ringtone.
	 */
	private boolean hasPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * With the menu item present, the spinner shows now. Otherwise refreshing is set so
	 * onCreateOptionsMenu shows it once the menu is built; refreshing is also saved across
	 * recreation.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshing = false;
		}
		else
			refreshing = true;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshing = false;
	}

	/**
	 * Re-finds the seek bar each time because onStop drops the reference. With the service on this
	 * playlist, the bar is enabled. When the service is also prepared, the maximum, position and
	 * times come from it, the title does too if it is still a placeholder, and polling starts
	 * while it plays. Otherwise the panel resets to no track and the list is redrawn.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service's text replaces the title only when nothing or the no_track
					// placeholder is shown, so an error title set by the receiver is kept.
					if ((trackTitleView == null) || (trackTitle == null) || trackTitle.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getPosition();
					String timeText;
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					int duration = audioService.getDuration();
					setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else {
					seekBar.setProgress(0);
				}
				// A new listener is installed on every refresh, replacing the old one. Only user
				// drags seek, and only while the service holds this playlist; the elapsed time
				// text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekbar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekbar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Hands the current playlist to the manager through its static setter and asks it to save to
	 * PLAYLIST_FILENAME. The PLAYLIST_SAVED broadcast is received but not acted on.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.miritix.backstreetboys.Audio540853.PlaylistManager.action.SAVE", null, this, Audio540853_PlaylistManager.class);
		intent.putExtra("com.miritix.backstreetboys.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio540853_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Needs the time view to have been found. The time is left visible, so stopping never leaves
	 * it hidden.
	 */
	private void stopBlinking() {
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share)
	 * and the item id carries the list position; onContextItemSelected decodes both. Nothing is
	 * added for an invalid position.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry needs a phone as well as the flag, matching the check in
			// setAsRingtone.
			if (ringtoneMenuEnabled && hasPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio540853_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the system settings screen. When access was granted, the stored request
		// resumes, and it may still ask for storage permission; otherwise it is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
					setTypeWithPermission(pendingRequestCode, pendingTrackIndex);
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) return;
		int id = view.getId();
		// Play hands this playlist to the service and plays from its current index, or from 0
		// without a playlist. Pause and stop only send actions.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.miritix.backstreetboys.extra.TRACK_INDEX", (playlist != null) ? playlist.currentIndex() : 0);
				intent.putExtra("com.miritix.backstreetboys.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop) {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev) {
			// Previous and next go to the service only when it holds this playlist. Otherwise they
			// move this playlist's cursor without playing and redraw the list.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, TOAST_LENGTH).show();
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceType.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, TOAST_LENGTH).show();
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode, and announces
			// the result.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the stored
			// mode.
			switch (getRepeatMode()) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the list position set in onCreateContextMenu. -1 passes the item to the
		// superclass, as does an unknown group. Every handled group returns true, even when its
		// guards stop it from acting.
		int selectedPosition = item.getItemId();
		if (selectedPosition != -1) {

			switch (item.getGroupId()) {
			// Stores the track and shows the progress dialog; onPrepareDialog then starts the
			// matching metadata loader from pendingItem.
			case 6:
				if (playlist != null) {
					AudioItem selectedTrack = playlist.getItem(selectedPosition);
					if (selectedTrack != null) {
						pendingItem = selectedTrack;
						showDialog(PROGRESS_DIALOG);
					}
				}
				break;

			// Without write-settings access the user is sent to the settings screen first, and
			// onActivityResult then retries through setTypeWithPermission.
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						setTypeWithPermission(1, selectedPosition);
					}
					else {
						requestWriteSettingsPermission(1, selectedPosition);
					}
				}
				break;

			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setTypeWithPermission(2, selectedPosition);
					}
					else {
						requestWriteSettingsPermission(2, selectedPosition);
					}
				}
				break;

			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setTypeWithPermission(3, selectedPosition);
					}
					else {
						requestWriteSettingsPermission(3, selectedPosition);
					}
				}
				break;

			// Shares the track's description as plain text through an ACTION_SEND intent; a
			// missing item or playlist gives a toast instead.
			case 4:
				if (shareMenuEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(selectedPosition);
						if (trackItem != null) {
							String shareText = describeTrack(trackItem);
							if (shareText.length() == 0)
								shareText = getString(R.string.listening_to, AppNames.getAppName(this, appNameRes));
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, TOAST_LENGTH).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, TOAST_LENGTH).show();

					if (sendIntent != null)
						startActivity(sendIntent);
				}
				break;

			// Downloads a non-live, downloadable track and plays it when done. The play intent
			// names AudioService and carries the track index, player type 0, playlist id, manager
			// prefix, an optional title, and a PendingIntent that reloads the playlist file. It is
			// wrapped in a PendingIntent with a fresh IdGenerator request code, so it does not
			// replace an earlier one. A bound cache service gets it directly; otherwise it travels
			// in a DOWNLOAD intent with AUTOPLAY set.
			case 11:
				if (playlist != null) {
					AudioItem selectedTrack = playlist.getItem(selectedPosition);
					if ((selectedTrack != null) && selectedTrack.isDownloadable() && !selectedTrack.trackType.isLive()) {
						int autoStartRequestCode = IdGenerator.next();
						Playlist playlistDescriptor = playlist;
						String title = selectedTrack.title;
						Intent playIntent = new Intent("com.miritix.backstreetboys.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.miritix.backstreetboys.extra.TRACK_INDEX", selectedPosition);
						playIntent.putExtra("com.miritix.backstreetboys.extra.PLAYER_TYPE", 0);
						if (playlistDescriptor != null)
							playIntent.putExtra("com.miritix.backstreetboys.extra.PLAYLIST_ID", playlistDescriptor.id);
						playIntent.putExtra("com.miritix.backstreetboys.extra.PLAYLIST_MANAGER_PREFIX", Audio540853_PlaylistManager.getPrefix());

						if ((title != null) && !title.isEmpty())
							playIntent.putExtra("com.miritix.backstreetboys.extra.TITLE", title);

						Intent loadIntent = Audio540853_PlaylistManager.newLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.miritix.backstreetboys.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent autoStartIntent = PendingIntent.getService(this, autoStartRequestCode, playIntent, 0);
						if (autoStartIntent != null) {
							if (cacheService != null)
								cacheService.download(selectedTrack.uri, false, true, autoStartIntent);
							else {
								Intent intent = new Intent("com.miritix.backstreetboys.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.miritix.backstreetboys.extra.FROM_URI", selectedTrack.uri);
								intent.putExtra("com.miritix.backstreetboys.extra.AUTOPLAY", true);
								intent.putExtra("com.miritix.backstreetboys.extra.AUTOPLAY_INTENT", autoStartIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, TOAST_LENGTH).show();
					}
				}
				break;
			// Queues a download without auto-play, either directly or through the cache service's
			// DOWNLOAD intent.
			case 12: {
				if (playlist != null) {
					AudioItem selectedTrack = playlist.getItem(selectedPosition);
					if ((selectedTrack != null) && selectedTrack.isDownloadable() && !selectedTrack.trackType.isLive()) {
						if (cacheService != null)
							cacheService.enqueueDownload(selectedTrack.uri);
						else {
							Intent intent = new Intent("com.miritix.backstreetboys.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.miritix.backstreetboys.extra.FROM_URI", selectedTrack.uri);
							intent.putExtra("com.miritix.backstreetboys.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			// Cancelling needs a bound cache service; without one nothing happens.
			case 13: {
				if ((playlist != null) && (cacheService != null)) {
					AudioItem selectedTrack = playlist.getItem(selectedPosition);
					if (selectedTrack != null) {
						cacheService.cancelDownload(selectedTrack.uri);
					}
				}
				break;
			}
			// Both groups simply play the selected track.
			case 14:
			case 15:
				playTrack(selectedPosition);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when the service holds this playlist and the selected item
			// is playable; startIndex and force restart are reset first.
			case 16: {
				if ((audioService != null) && (playlist != null)) {
					boolean activePlaylist = playlist.sameAs(audioService.getPlaylist()) && playlist.isItemPlayable(selectedPosition);
					if (activePlaylist) {
						audioService.startIndex = 0;
						audioService.setForceRestart(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 17: {
				if ((audioService != null) && (playlist != null)) {
					boolean activePlaylist = playlist.sameAs(audioService.getPlaylist()) && playlist.isItemPlayable(selectedPosition);
					if (activePlaylist) {
						audioService.startIndex = 0;
						audioService.setForceRestart(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			// Restarts the track. When this playlist is active, the service seeks to 0. In either
			// case, a bound cache service has the item's recorded size set to 0. The list is
			// redrawn only if something changed.
			case 18: {
				boolean changed = false;
				if ((audioService != null) && (playlist != null)) {
					boolean activePlaylist = playlist.sameAs(audioService.getPlaylist()) && playlist.isItemPlayable(selectedPosition);
					if (activePlaylist) {
						audioService.startIndex = 0;
						audioService.setForceRestart(false);
						audioService.seekTo(0);
						if (cacheService != null) cacheService.setItemSize(playlist.getUri(selectedPosition), 0);
						changed = true;
					}
					else if (cacheService != null) {
						cacheService.setItemSize(playlist.getUri(selectedPosition), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			// Deletes the cached file, directly or through a DELETE intent to the cache service.
			case 19:
				if (playlist != null) {
					AudioItem selectedTrack = playlist.getItem(selectedPosition);
					if (selectedTrack != null) {
						if (cacheService != null)
							cacheService.deleteCachedFile(selectedTrack.uri);
						else {
							Intent intent = new Intent("com.miritix.backstreetboys.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.miritix.backstreetboys.extra.FROM_URI", selectedTrack.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}

			return true;
		}
		else
			return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflates the control strip, wires the buttons, restores dialog and title state from the
		// bundle, reads the auto-play extra and then obtains the playlist. If the manager is busy,
		// the playlist arrives later by broadcast. Otherwise an expandable playlist is loaded
		// through the manager, and a plain one is built at once from the four resource arrays.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio540853_activity_title);

		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps whatever id the inflated layout's root declares, instead of giving it
			// the stub's id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) stub.setVisibility(View.GONE);
		}

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null) imageButton.setOnClickListener(this);
		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null) imageButton.setOnClickListener(this);
		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) imageButton.setOnClickListener(this);
		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null) imageButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameRes == -1) appNameRes = AppNames.getAppNameRes(this);
		boolean trackInfoWasShown = false;
		// Restores the dialog state. trackInfoWasShown is also true when a metadata fetch was
		// under way, and it later selects a zero maximum age for the load.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoWasShown = showingTrackInfo;
			lastMetadataUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

			trackInfoWasShown = trackInfoWasShown || (pendingItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			trackTitle = savedInstanceState.getString("StatusText");
			if (trackTitle != null) setTrackTitle(trackTitle);
			refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		// Auto-play of the first track is off on every creation.
		autoPlayPending = false;

		if (!Audio540853_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(this, R.array.Audio540853_track_types, R.array.Audio540853_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				// Maximum age 0 when the track info dialog was showing or loading; otherwise the
				// 24-hour period.
				loadPlaylist(!showingTrackInfo && !trackInfoWasShown ? REFRESH_PERIOD_MILLISECS : 0L);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = PLAYLIST_NAME;
				expander = expander.withTracks(this,
					R.array.Audio540853_track_files, R.array.Audio540853_track_titles, R.array.Audio540853_track_descriptions,
					R.array.Audio540853_track_types);

				expander.sourceType = Playlist.PlaylistType.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClass = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else {
			// When the manager is already busy, only a fresh start recomputes expandability, and a
			// recreated activity keeps the restored values. The spinner shows if the manager is
			// expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio540853_track_types, R.array.Audio540853_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio540853_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

		AdHelper.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) displayRotation = display.getRotation();

		// -1 makes applyToolbarColors start from the theme colours until onToolbarSwatchReady
		// supplies a swatch.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// The track info dialog keeps its inflated view in trackInfoView for onPrepareDialog, and
		// OK or cancel clear showingTrackInfo so it is no longer saved as showing. Cancelling the
		// progress dialog cancels the loader and clears the pending item, but only when a loader
		// exists.
		switch(id) {

		case TRACK_INFO_DIALOG:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setCancelable(true)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			})
			.create();
			break;

		case PROGRESS_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(PROGRESS_DIALOG);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is promoted to an always-visible action or removed. The refresh item is
		// kept only for playlists that need the manager, and a spinner requested earlier is shown
		// now that the item exists.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshing) showRefreshAction();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels the metadata loader and drops the service reference; unbinding is done in
		// onStop.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// Scrolls to the playlist's current track, or shows a toast when there is none.
		case R.id.goto_current_track:
			if ((playlist != null) && (playlist.currentIndex() != -1) && (layoutManager != null))
				layoutManager.scrollToPosition(playlist.currentIndex());
			else
				Toast.makeText(this, R.string.no_current_track, TOAST_LENGTH).show();
			handled = true;
			break;
		case R.id.refresh:
			// Saves the scroll position first, so refreshList can restore it once the expanded
			// playlist arrives.
			saveScrollPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.share: {
			// Uses the service's now-playing text plus the remote URI while the service is
			// prepared, even if it plays another playlist. Otherwise it describes this playlist's
			// current item. Empty text falls back to the app name.
			String shareText = "";
			if ((audioService != null) && audioService.isPrepared()) {
				String currentTitle = audioService.getNowPlayingText();
				if ((currentTitle != null) && (currentTitle.length() > 0) && !currentTitle.equals(getString(R.string.no_track)))
					shareText = getString(R.string.listening_to, currentTitle);
				AudioItem currentItem = audioService.getCurrentItem();
				if ((currentItem != null) && currentItem.isRemote()) {
					if (shareText.length() > 0)
						shareText += " ";
					shareText += currentItem.uri;
				}
			}
			else {
				if ((playlist != null) && (playlist.currentIndex() != -1)) {
					shareText = describeTrack(playlist.currentItem());
				}
			}
			if (shareText.length() == 0)
				shareText = getString(R.string.listening_to, AppNames.getAppName(this, appNameRes));

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(sendIntent);

			handled = true;
			break;
		}
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// The shuffle choices return false, so the superclass also sees the item.
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			handled = true;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position is saved on every pause so restoreScrollPosition can return to it.
		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// For the track info dialog it sets the title always, and shows the artist, album, year,
		// stream status and description sections only when their text is non-empty. The
		// description's scroll offset is applied in a posted runnable, after the view has been
		// laid out. For the progress dialog it starts the loader that fits the pending item.
		switch (id) {
		case TRACK_INFO_DIALOG:
			if (showingTrackInfo && (trackInfoView != null)) {

				TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (text != null) text.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) { text.setText(trackInfoArtist); text.setVisibility(View.VISIBLE); }
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) { text.setText(trackInfoAlbum); text.setVisibility(View.VISIBLE); }
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) { text.setText(trackInfoYear); text.setVisibility(View.VISIBLE); }
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) { text.setText(trackInfoShoutcast); text.setVisibility(View.VISIBLE); }
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) { text.setText(trackInfoDescription); text.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
			}
			break;
		case PROGRESS_DIALOG:
			final AudioItem item = pendingItem;
			if (item != null) {

				// Live streams load their page through HtmlMetadataLoader unless the URL equals
				// lastMetadataUrl, in which case empty metadata is shown straight away.
				if (item.trackType.isLive()) {
					if (isNewMetadataUrl(item.uri)) {
						HtmlMetadataLoader shoutcastLoader = new HtmlMetadataLoader(new Audio540853_HtmlMetadataCallback(this, item));
						infoTask = shoutcastLoader;
						shoutcastLoader.execute(item.uri);
					}
					else
						showShoutcastInfo(item, MetadataResult.empty());
				}
				else {
					Audio540853_MetadataCallback callback = new Audio540853_MetadataCallback(this, item);
					// Asset tracks are opened through the AssetManager, prefixed with the
					// playlist's asset folder when one is set; folder music and uri a.mp3 give
					// music/a.mp3. If opening fails, the fetch is cleared and a failure runnable
					// is posted.
					if (item.isAsset()) {
						AssetMetadataLoader assetLoader = new AssetMetadataLoader(callback);
						infoTask = assetLoader;
						try {
							String assetPath = item.uri;
							String playlistFolder = (playlist != null) ? playlist.assetFolder : null;
							if ((playlistFolder != null) && !"".equals(playlistFolder))
								assetPath = playlistFolder + "/" + assetPath;
							AssetFileDescriptor fd = getAssets().openFd(assetPath);
							assetLoader.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) handler.post(new Audio540853_AssetFailureRunnable(this, item));
						}
					}
					else {
						// Other tracks are read from their URI by UrlMetadataLoader.
						UrlMetadataLoader urlLoader = new UrlMetadataLoader(callback);
						infoTask = urlLoader;
						urlLoader.execute(item.uri);
					}
				}
			}
			else {
				// Without a pending item nothing is loaded, and an
				// Audio540853_ClearPendingRunnable is posted instead.
				if (handler != null) handler.post(new Audio540853_ClearPendingRunnable(this));
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Before each display, checks the submenu entries that match the stored shuffle and repeat
		// modes.
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
			if (shuffleSubMenu != null) {
				MenuItem checked = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checked != null) checked.setChecked(true);
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu repeatSubMenu = repeatMenu.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK: checkedId = R.id.repeat_mode_single; break;
				case ALL_TRACKS: checkedId = R.id.repeat_mode_all; break;
				default: break;
				}
				MenuItem checked = repeatSubMenu.findItem(checkedId);
				if (checked != null) checked.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 come from setTypeWithPermission. A grant sets the sound for the
		// pending track; a denial does nothing. The pending fields are cleared for every code,
		// including codes passed to the superclass.
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to the activity, an expandable playlist is expanded again when the manager's
		// status is EXPANDED, or reloaded with the 24-hour limit when it is SAVED.
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio540853_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(REFRESH_PERIOD_MILLISECS);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys match those read in onCreate. The dialog's scroll offset is read from the live view
		// only while the dialog shows; otherwise no offset is stored and onCreate reads 0.
		if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastMetadataUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", refreshing);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", trackTitle);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);
		// Bind to the audio service
		if (!serviceBound && !serviceBinding)
		{
			// Binds the playback service with its START action unless a bind is live or pending.
			serviceBinding = true;
			Intent intent = new Intent("com.miritix.backstreetboys.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.miritix.backstreetboys.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}
		// Counted as bound from the request, so onStop also unbinds a bind that is still pending.
		if (!cacheServiceBound)
			cacheServiceBound = bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		// Each receiver is registered on the local broadcast manager at most once per start and
		// removed in onStop; the null checks prevent a second registration.
		if (audioServiceReceiver == null) {
			IntentFilter stateFilter = new IntentFilter("com.miritix.backstreetboys.broadcast.STATE_CHANGED");
			stateFilter.addAction("com.miritix.backstreetboys.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("com.miritix.backstreetboys.broadcast.POSITION_CHANGED");
			stateFilter.addAction("com.miritix.backstreetboys.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.miritix.backstreetboys.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.miritix.backstreetboys.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.miritix.backstreetboys.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.miritix.backstreetboys.Audio540853.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.miritix.backstreetboys.Audio540853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.miritix.backstreetboys.Audio540853.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.miritix.backstreetboys.Audio540853.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.miritix.backstreetboys.Audio540853.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}
		// While the service is unknown this shows the no-track state; onServiceConnected refreshes
		// again.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on every stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio540853_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// The sync task is cancelled before the cache service is unbound.
		if (cacheTask != null) { cacheTask.cancel(true); cacheTask = null; }

		// A bind that is still pending is unbound too.
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached view references are dropped so later lookups find current views. The spinner is
		// hidden because manager results sent while stopped reach no receiver; onRestart reads the
		// manager's status instead.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarSwatch) {
		// -1 means no swatch colour, so the panel background is left as it is. toolbarSwatch is
		// passed on, where -1 again means falling back to the theme.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controlsPanel = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsPanel != null) controlsPanel.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(toolbarSwatch);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.miritix.backstreetboys.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.miritix.backstreetboys.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// samePlaylist is taken before playlist is replaced. It is true when the service has
			// no playlist or one that sameAs the old list, in which case the new instance is
			// handed to it. Stored modes overwrite those in the loaded playlist.
			if ("com.miritix.backstreetboys.Audio540853.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean samePlaylist = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().sameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio540853_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					// A loaded playlist is saved back to the file with the modes just applied.
					savePlaylist();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();

					if ((audioService != null) && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) blinker.start();
						}
					}
				}
			}
			else if ("com.miritix.backstreetboys.Audio540853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved file, the playlist is expanded from the resource arrays
				// instead.
				expandPlaylist();
			}
			else if ("com.miritix.backstreetboys.Audio540853.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().sameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio540853_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner is hidden whether or not the manager supplied a playlist.
				hideRefreshAction();
			}
			else if ("com.miritix.backstreetboys.Audio540853.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.miritix.backstreetboys.Audio540853.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name must be a PlaylistStatus constant; only ERROR_EXPANDING is acted
				// on, by hiding the spinner.
				String statusName = intent.getStringExtra("com.miritix.backstreetboys.PlaylistManager.extra.STATUS");
				if (statusName != null)	{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service holds this playlist, so another
			// playlist's playback does not change this screen.
			if (!isPlayingThisPlaylist()) return;

			if ("com.miritix.backstreetboys.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.miritix.backstreetboys.extra.STATE");
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				// Preparing already shows the pause button and resets time and progress. Playing
				// refreshes the whole panel, which also restarts the progress polling. Paused
				// starts blinking the time.
				case Preparing:
					if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					resetPlaybackTime();
					updatePlayPauseButtons(false);
					stopBlinking();
					// A stopped service blanks a real title but keeps the no_track placeholder.
					if ((trackTitle != null) && !trackTitle.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) blinker.start();
					break;
				default:
					break;
				}
				// The list is redrawn after every state change so the rows show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.miritix.backstreetboys.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.miritix.backstreetboys.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.miritix.backstreetboys.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.miritix.backstreetboys.extra.NOW_PLAYING_TEXT");
				if ((nowPlaying != null) && (nowPlaying.length() != 0)) {
					// Text arriving while the service is stopped is blanked unless the title is
					// unset or the placeholder. Empty or missing text shows no_track.
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
							&& (trackTitle != null) && !trackTitle.equals(getString(R.string.no_track)))
						nowPlaying = "";
				}
				else {
					nowPlaying = getString(R.string.no_track);
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.miritix.backstreetboys.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.miritix.backstreetboys.broadcast.ERROR".equals(action)) {
				// An error message replaces the title.
				String errorText = intent.getStringExtra("com.miritix.backstreetboys.extra.ERROR_MESSAGE");
				if (errorText != null) setTrackTitle(errorText);
			}
		}
	}

	/**
	 * Reconciles the cache record of each playlist item on a background thread. Pinned items are
	 * unpinned unless Wi-Fi is connected and the file exists; downloaded items are pinned under
	 * the same test or reset to NONE. When the service is known, queued downloads are re-enqueued
	 * while connected, and PLAYING or STREAMING records for other tracks become STOPPED. The
	 * current track's record takes STREAMING, PLAYING or PAUSED. The result says whether any
	 * record changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio540853 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean refreshNeeded = false;
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				boolean wifiConnected = ConnectivityUtils.isWifiConnected();
				boolean connected = ConnectivityUtils.isConnected();

				if (activity.audioService != null) {
					boolean activePlaylist = activity.playlist.sameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, the comparison item is
					// AudioItem.none(), and currentTrack is only acted on together with
					// activePlaylist.
					AudioItem currentItem = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();
					// The cancel flag is checked before each item, so the cancel in onStop ends
					// the loop early.
					for (int index = 0, n = activity.playlist.size(); (index < n) && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) continue;

						String url = item.uri;
						boolean currentTrack = item.isSameTrack(currentItem);
						if (activity.cacheService.isTracked(url)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(url);
							// If the file has been deleted, reset the playlist to non-cache colouring
							if (cacheItem.pinned) {
								if (!(wifiConnected && activity.isCachedFileAvailable(cacheItem.filePath))) {
									activity.cacheService.setItemFlag(url, false);
									refreshNeeded = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (wifiConnected && activity.isCachedFileAvailable(cacheItem.filePath))
									// Pin downloaded cached items
									activity.cacheService.setItemFlag(url, true);
								else
									// delete metadata for files that have been deleted
									activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
								refreshNeeded = true;
							}

							// state is read from the record fetched before the flag and state
							// updates above.
							CacheItem.CacheState state = cacheItem.state;
							if ((connected) && (state == CacheItem.CacheState.QUEUED)) {
								if (item.isDownloadable() && !item.trackType.isLive()) {
									// re-queue any queued downloads
									activity.cacheService.enqueueDownload(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
								// Reset tracks marked as playing that are not the current track
								if (!(activePlaylist && currentTrack)) {
									activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
									refreshNeeded = true;
								}
							}
						}
						// If audio service is playing current track, set cache state to current state
						if (activePlaylist && currentTrack) {
							CacheItem.CacheState cacheState;
							// A stopped service leaves the current track's record unchanged, and
							// continue moves on to the next item.
							if (activity.audioService.isPlaying())
								cacheState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							else if (activity.audioService.isPaused())
								cacheState = CacheItem.CacheState.PAUSED;
							else
								continue;

							activity.cacheService.setItemState(url, cacheState);
							refreshNeeded = true;
						}
					}
				}
				else {
					// Without the service, only the pinning and file checks run.
					for (int index = 0, n = activity.playlist.size(); (index < n) && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) continue;
						String url = item.uri;

						if (activity.cacheService.isTracked(url)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(url);
							if (cacheItem.pinned) {
								if (!(wifiConnected && activity.isCachedFileAvailable(cacheItem.filePath))) {
									// Reset playlist to non-cache colouring
									activity.cacheService.setItemFlag(url, false);
									refreshNeeded = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (wifiConnected && activity.isCachedFileAvailable(cacheItem.filePath))
									// Pin downloaded cached items
									activity.cacheService.setItemFlag(url, true);
								else
									// delete metadata for file that has been deleted
									activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
								refreshNeeded = true;
							}
						}
					}
				}
			}
			return refreshNeeded;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean refreshNeeded) {
			// Redraws the list only for an uncancelled run that changed at least one record.
			if (!isCancelled() && refreshNeeded && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
