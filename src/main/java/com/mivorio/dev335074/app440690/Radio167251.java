/*
 * Drives a stream playlist screen: it lists tracks in a RecyclerView, binds to AudioService for
 * playback, and keeps its buttons, title and time text in step through local broadcasts from the
 * audio service, the ringtone setter and the playlist manager. The playlist is either built at
 * once from four resource arrays or, when those arrays are expandable, loaded or expanded by
 * Radio167251_PlaylistManager, whose broadcasts hand the result back through its static
 * current-playlist slot. onStart binds and registers the receivers, and onStop saves, unbinds and
 * unregisters them, so the two must stay paired. Track info runs from the context menu through
 * pendingTrack and a progress dialog whose preparation starts a lookup task, then showTrackInfo
 * opens the info dialog. Setting a sound passes through a write-settings step and a
 * storage-permission step, which carry the user's choice in pendingSoundType and
 * pendingTrackIndex.
 */
package com.mivorio.dev335074.app440690;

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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
 * The activity is passed as `this` three times to PlaylistAdapter in setupAdapter, serving as its
 * context, track click listener and track menu listener, and onCreate wires the play, pause and
 * stop buttons to onClick.
 */
public class Radio167251 extends MivorioActivity
    implements View.OnClickListener,
	    PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

	private static boolean enabledByDefault = true;
	/**
	 * Shared by every instance and used only by isParentReachable, which asks it about this
	 * activity with the "material" key.
	 */
	private static MivorioActivity.ActivityDefaults parentChecker = new MivorioActivity.ActivityDefaults();

	/**
	 * Values 1 to 3 serve three roles: they are stored in pendingSoundType, passed as the
	 * requestCode to requestPermissions, and switched on in both setSoundWithPermission and
	 * onRequestPermissionsResult to choose the RingtoneManager type.
	 */
	private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen; it is kept apart from 1 to 3 so
	 * onActivityResult can tell this result from the storage-permission codes.
	 */
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog builds each dialog
	 * and onPrepareDialog fills it in, both switching on these values.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * -1 means the id has not been looked up yet; onCreate fills it, and the share paths use it
	 * when they fall back to the app name.
	 */
	int appNameId = -1;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Both hold -1 when no sound request is in flight; they are set together before a permission
	 * step and reset together after every outcome, whether success, refusal or cancel.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;

	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	private AudioService audioService;
	/**
	 * Bound becomes true only in onServiceConnected, while binding is set as soon as bindService
	 * is called, so onStart can skip a second bind and onStop unbinds even if the connection never
	 * arrived.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;

	/**
	 * Set by cacheServiceConnection; the download, cancel and delete menu actions call the cache
	 * service directly when it is connected and fall back to starting it with an intent otherwise.
	 */
	private boolean audioCacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Cleared when the cache service disconnects; onStop cancels cacheSyncTask with interruption
	 * before releasing the other services.
	 */
	private ServiceTask serviceTask;
	private CacheSyncTask cacheSyncTask;

	private View trackInfoView;
	/**
	 * True while the info dialog is open; its OK button and cancel both reset it, and onCreate and
	 * onSaveInstanceState carry it across recreation under "ShowingTrackInfo".
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; non-null from the menu choice until showTrackInfo or a
	 * cancel clears it, and it is saved as a Parcelable so a recreated activity knows a lookup was
	 * under way.
	 */
	AudioItem pendingTrack;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last stream whose lookup returned null or the empty MediaTrack; isNewBadHtml
	 * compares against it so that stream is not fetched again, and volatile makes a write from one
	 * thread visible to reads on another.
	 */
	volatile String lastBadHtml;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainedForConfigChange;
	/**
	 * True when the resource arrays must be expanded by the playlist manager; it decides whether
	 * onStop saves the playlist to file and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;

	/**
	 * Non-null only after onCreateOptionsMenu has kept the refresh item, which happens only when
	 * needRefreshAction is true.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh that was requested before the menu item existed, so onCreateOptionsMenu
	 * can start the animation once the item is available; it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the options menu keeps its refresh item; it is true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton, pauseButton, stopButton;

	private int textColor = 0xDFFFFFFF;
	private int highlightColor = 0xDFFFFFFF;
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing, so it can be
	 * saved and shown again after recreation.
	 */
	private String statusText;

	/**
	 * Feature switches read by onCreateTrackContextMenu and onContextItemSelected; a menu item is
	 * added, and its action run, only when the matching flag is true.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * One toast is created lazily and reused, so a new message replaces the text of the one on
	 * screen instead of queuing another toast.
	 */
	private Toast toast = null;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * Playlist being displayed; it may be replaced by the service's own instance in
	 * onServiceConnected, or by the manager's playlist when a load or expand broadcast arrives.
	 */
	private Playlist playlist;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none; it
	 * takes precedence over autoPlayPending, and whichever of onServiceConnected or setupAdapter
	 * first has both a playlist and the service consumes it.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True for a fresh launch that did not come from a notification; it requests playback of track
	 * 0 unless the service is already busy with this playlist.
	 */
	private boolean autoPlayPending;

	private int initialRotation = -1;

	/**
	 * Created with the no-argument constructor, so it is tied to the looper of the thread
	 * constructing the activity, and runnables posted from lookup callbacks run there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Visibility to apply on the next blink; each run of the blinker flips it.
	 */
	private boolean blinkOn = false;

	/**
	 * Connection for AudioService, created once per activity and reused by each bind in onStart
	 * and playTrack.
	 */
	private ServiceConnection audioServiceConnection =
			new ServiceConnection() {
		@Override
		public final void onServiceConnected(
				ComponentName className, IBinder service) {
			// we've bound to the audio service, get its instance from the binder
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioServiceBound = true;

			// make sure the controls are in sync with the service
			isTimeTextEnabled();
			updateNowPlaying();
			// A service that is paused on this playlist starts the time text blinking straight
			// away, matching what the Paused broadcast would do.
			if (audioService != null
					&& isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// When the service already holds a non-empty playlist equal to ours, its instance
			// replaces ours so index, state and modes stay shared; when the service holds nothing,
			// ours is handed over; a different non-empty playlist in the service is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// use playlist that is synch'd with audio service
						playlist = servicePlaylist;
						// Player type 3 is set wherever this activity hands a playlist to the
						// service, and it is also sent as the PLAYER_TYPE extra on play and start
						// intents.
						audioService.playerType = 3;
						audioService.setAutoPlay(isCacheEnabled());
						isCacheEnabled();

						// update playlist in case repeat mode or shuffle mode changed
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// nothing currently playing
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCacheEnabled());
				}
				isCacheEnabled();

				// Plays only if the service is stopped, or paused on another playlist. For
				// example, if the service is paused on this same playlist, nothing starts and the
				// paused track is kept; the return also cancels any autoPlayPending request.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped()
							|| (audioService.isPaused()
									&& !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				// Same rule as above but for track 0; the flag is cleared even when nothing plays,
				// so the request fires at most once.
				if (autoPlayPending) {
					// autoplay first track unless currently playing or paused
					if (audioService.isStopped()
							|| (audioService.isPaused()
									&& !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection =
			new ServiceConnection() {
		@Override
		public final void onServiceConnected(
				ComponentName className, IBinder service) {
			// we've bound to the cache service, get its instance from the binder
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			audioCacheBound = true;
			// Switches the service to the shared cache file first, then merges this activity's own
			// cache file into it and deletes the source, in that order.
			audioCacheService.switchCacheFile("audio_cache.dat");
			audioCacheService.startMergeAndDelete("Radio167251_cache.dat");
			isCacheEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			audioCacheBound = false;
			// A lost cache connection also drops serviceTask.
			serviceTask = null;
			isCacheEnabled();
		}
	};

	/**
	 * Each run flips the time text between visible and invisible; Blinker decides the timing, and
	 * stopBlinking forces the view visible again so a stop can't leave it hidden.
	 */
	private Blinker blinker =
			new Blinker(
					new Runnable() {
						@Override
						public final void run() {
							// blink the time view (while playback is paused)
							if (timeCurrentView != null) {
								timeCurrentView.setVisibility(
										(blinkOn ?
										View.VISIBLE :
											View.INVISIBLE));
								blinkOn = !blinkOn;
							}
						}
					});

	/**
	 * Reads the service position, with -1 meaning no position, shown as "0:00", and reposts itself
	 * every 1000 ms only while the service reports playing, so the loop ends on its own after a
	 * pause or stop.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					// With a seek bar the updater is posted on the bar and returns early;
					// otherwise it falls through to the time-text-only path below, which posts on
					// the time view.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setTimeText(TimeFormat.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setTimeText("0:00");
					}
					// No repost once playback stops, which ends the loop; updateNowPlaying
					// restarts it.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(positionUpdater, 1000);
					}
					return;
				}
				isTimeTextEnabled();
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					setTimeText(TimeFormat.format(currentPosition));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(positionUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Fixed feature switches: album art off, time text on, track title on, cache off. Their
	 * callers branch on the results, or call them for no result.
	 */
	private static boolean isAlbumArtEnabled() {
		return false;
	}

	private static boolean isTimeTextEnabled() {
		return true;
	}

	private static boolean isTrackTitleEnabled() {
		return true;
	}

	private static boolean isCacheEnabled() {
		return false;
	}

	private static Playlist.RepeatMode getCurrentRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Lower-cases "Radio" and appends "_event", giving "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text for an item. For title "Song", empty album, artist "Band" and year
	 * "1999" it gives "Song (Band, 1999)"; URL items get their uri appended after a space, and
	 * items without a title fall back to the uri alone.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String playingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parentheses are added only when at least one of album, artist or year is
				// non-empty; priorItem inserts ", " before each later part.
				if (hasAlbum || hasArtist || hasYear) {
					String displayName = title + " (";
					boolean priorItem = false;
					if (hasAlbum) {
						displayName += album;
						priorItem = true;
					}
					if (hasArtist) {
						if (priorItem) {
							displayName += ", ";
						}
						displayName += artist;
						priorItem = true;
					}
					if (hasYear) {
						if (priorItem) {
							displayName += ", ";
						}
						displayName += year;
					}
					title = displayName + ")";
				}
				if (item.isUrl()) {
					playingText = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					playingText = title;
				}
			} else {
				String path = item.uri;
				if (path != null && path.length() > 0) {
					playingText = item.uri;
				}
			}
		}
		// Even a null item or a blank uri yields the listening_to string, formatted with an empty
		// argument.
		return getString(R.string.listening_to, playingText);
	}

	/**
	 * Stores type and index first, because the rationale dialog and the permission result arrive
	 * later and read them from the fields; type doubles as the permission request code.
	 */
	private void setSoundWithPermission(int type, int index) {
		pendingSoundType = type;
		pendingTrackIndex = index;

		// first we have to check for permission to write to external storage
		boolean perm =
				(ContextCompat.checkSelfPermission(
						this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)
						== PackageManager.PERMISSION_GRANTED);
		// Without permission there are two routes: a rationale dialog whose OK asks Android for
		// permission, or an immediate request. Both return, and the outcome arrives in
		// onRequestPermissionsResult.
		if (!perm) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// explain why we want permission to write to external storage
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Cancel and any button other than OK abandon the request by
								// resetting both pending values.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// ask Android for permission
										ActivityCompat.requestPermissions(
												Radio167251.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingSoundType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// we won't be setting the sound for this time
										pendingSoundType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								// we won't be setting the sound for this time
								pendingSoundType = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			// we can ask Android for permission immediately
			ActivityCompat.requestPermissions(
					this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					type);
			// Waits for onRequestPermissionsResult, which reads pendingTrackIndex set at the top.
			return;
		}
		// permission already granted - let's set the sound!
		switch (type) {
			// Maps the request code to a RingtoneManager type; an unknown code sets nothing but
			// still clears the pending values below.
			case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
				setSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
				setSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
				setSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Starts the playlist manager's LOAD action for the JSON file and passes the age limit in
	 * milliseconds; PlaylistManagerReceiver is registered for the matching PLAYLIST_LOADED and
	 * PLAYLIST_NOT_LOADED actions.
	 */
	private void loadPlaylist(long maxTrackAgeMillis) {
		// load saved playlist
		Intent intent = new Intent(
				"com.mivorio.dev335074.app440690.Radio167251.PlaylistManager.action.LOAD",
				null,
				this,
				Radio167251_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME",
				"Radio167251_playlist.json");
		intent.putExtra(
				"com.mivorio.dev335074.app440690.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxTrackAgeMillis);
		// onCreate passes one day, or 0 while track info is shown or being restored; onRestart
		// always passes one day.
		startService(intent);
	}

	/**
	 * Clears the finished lookup at once, then posts the dialog work to handler, so a callback on
	 * another thread still touches dialogs only on the handler's thread.
	 */
	private void showTrackInfo(final AudioItem selectedItem, final MediaTrack trackInfo) {
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Removing the progress dialog first means a later showDialog for it calls
					// onCreateDialog and onPrepareDialog again, which starts a new lookup.
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					setTrackInfo(selectedItem, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					// For a stream whose lookup has just failed, lastBadHtml already equals its
					// uri, so isNewBadHtml is false and "Invalid 7.html" is logged; other items
					// log "Valid 7.html".
					Analytics.logDetail(
							"Radio",
							"Show Track Info",
							(isNewBadHtml(selectedItem.uri) ?
									"Valid 7.html" :
									"Invalid 7.html"));
				}
			});
		}
	}

	/** Clears the finished lookup, as showTrackInfo does. */
	static void resetTrackInfo(Radio167251 activity) {
		activity.trackInfoTask = null;
		activity.pendingTrack = null;
	}

	/** The new info starts at the top of its text. */
	static void refreshTrackInfoViews(Radio167251 activity) {
		activity.trackInfoScrollY = 0;
	}

	/** The info dialog is built anew, so onPrepareDialog fills it with the new fields. */
	static void prepareTrackInfoDialog(Radio167251 activity) {
		// Removing the managed dialog discards the cached instance, so the next showDialog runs
		// onCreateDialog, which inflates a new trackInfoView.
		activity.removeDialog(TRACK_INFO_DIALOG);
	}

	/**
	 * Sets the mode on the displayed playlist and on the service's playlist, which may be the same
	 * object, then persists it under PLAYLIST_MODE; getCurrentShuffleMode reads that key before
	 * anything else.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		// save preference for future instances
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				// commit writes synchronously, so the saved mode is readable as soon as this
				// returns.
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}

		// Menu callers pass null and get no toast; the shuffle button passes a message.
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Same pattern as setShuffleMode, except the service receives the mode through setRepeatMode
	 * rather than through its playlist, and the key is REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// save preference for future instances
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Fills the fields that onPrepareDialog shows. The empty MediaTrack is compared by identity,
	 * so it counts as no metadata. Artist, album and year are cleared, which hides those sections.
	 */
	private void setTrackInfo(AudioItem item, MediaTrack trackInfo) {
		String streamText;
		if (trackInfo != null && trackInfo != MediaTrack.empty()) {
			String eol = System.getProperty("line.separator");
			// A song title is put under the item title after two line separators; for example,
			// "Station" with song "Tune" gives "Station", a blank line, then "Tune".
			trackInfoTitle = (trackInfo.getSongTitle().length() > 0 ?
					item.title + eol + eol + trackInfo.getSongTitle() :
					item.title);
			// A non-zero status picks the online text; the remaining lines list current and unique
			// listeners, peak, maximum and bitrate, each on its own line.
			int resid =
					(trackInfo.status != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline);
			streamText =
					getString(resid) + eol +
					getString(
							R.string.metadata_current_listeners,
							trackInfo.currentListeners,
							trackInfo.uniqueListeners) + eol +
					getString(
							R.string.metadata_peak_listeners,
							trackInfo.peakListeners) + eol +
					getString(
							R.string.metadata_max_listeners,
							trackInfo.maxListeners) + eol +
					getString(
							R.string.metadata_bitrate,
							trackInfo.bitrate);
		} else {
			// no stream metadata
			trackInfoTitle = item.title;
			streamText = "";
		}
		trackInfoShoutcast = streamText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * One listener serves both buttons, so callers switch on the which argument; the cancel
	 * listener covers back presses and outside taps, which reach neither button.
	 */
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Pause is shown only when the service is playing this activity's playlist; playing some other
	 * playlist still shows Play here. The buttons are looked up lazily in case they were missing
	 * when onCreate ran.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause =
				isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the cache service is not connected or the path is null or empty; otherwise it
	 * checks whether the file at the service-mapped path exists on disk.
	 */
	private boolean isCachedFileExisting(String path) {
		return audioCacheService != null
				&& path != null
				&& path.length() > 0
				&& new File(audioCacheService.getItemPath(path)).exists();
	}

	/**
	 * True for any non-null uri other than the last one whose lookup failed; null returns false.
	 */
	private boolean isNewBadHtml(String html) {
		return (
				html != null
				&& !html.equals(lastBadHtml));
	}

	/**
	 * Keeps the choice in the pending fields, then asks for confirmation before opening the system
	 * write-settings screen for this package; onActivityResult continues with request code 50.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingSoundType = type;
		pendingTrackIndex = index;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(
									Uri.parse("package:com.mivorio.dev335074.app440690"));
							startActivityForResult(
									intent, PERMISSION_REQUEST_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// we won't be setting the sound for this time
							pendingSoundType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Hands newPlaylist to the service, carrying the service's current track and playback state
	 * over to it. It does nothing when either the service or the playlist is null.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentAudioPlaylist = audioService.getPlaylist();
			// With no playlist in the service, newPlaylist is handed over directly and no index or
			// state is copied.
			if (currentAudioPlaylist != null) {
				Playlist.prepare();
				// Index matching runs only when the service's playlist differs from the field
				// playlist, which the receivers have already set to newPlaylist.
				if (!currentAudioPlaylist.matches(playlist)) {
					// If the service is busy with an unrelated playlist, this returns without
					// replacing it, so that playback keeps running.
					if (!currentAudioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is trusted unless it is -1 or points at a different
					// item than the one playing; then the playing item is searched in newPlaylist,
					// first by item and then by uri.
					int trackIndex = currentAudioPlaylist.getCurrentIndex();
					if (trackIndex == -1
							|| !AudioItem.areSame(
									currentAudioPlaylist.getItem(trackIndex),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								// try matching path/stream
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index not found stays -1, which fails this check, so newPlaylist keeps
					// its own current index.
					if (newPlaylist.isValidIndex(trackIndex)) {
						// sync current track
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// remember playback state
				newPlaylist.state = audioService.getState();
			}
			// Reached when the service had no playlist, or after the sync above.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			// Created once, with empty text, and reused; later calls only change the text and show
			// it again.
			if (toast == null) {
				toast = Toast.makeText(
						this,
						"",
						Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * -1 asks for the toolbar theme's text color; if the theme attribute is missing, textColor
	 * keeps its previous value.
	 */
	private void applyColors(int defaultColor) {
		if (defaultColor == -1) {
			int toolbarStyleRes = ThemeUtils.getThemeResId(
					this, R.attr.toolbar_theme);
			if (toolbarStyleRes != 0) {
				defaultColor = ThemeUtils.getTextColor(
						ThemeUtils.getThemedContext(
								this, toolbarStyleRes));
				textColor = defaultColor;
			}
		} else {
			textColor = defaultColor;
		}

		// set highlight color based on text color
		highlightColor = textColor;
		// The highlight defaults to the text color and becomes the toolbar theme's accent only
		// when that theme is found.
		int toolbarStyleRes = ThemeUtils.getThemeResId(
				this, R.attr.toolbar_theme);
		if (toolbarStyleRes != 0) {
			highlightColor = ThemeUtils.getAccentColor(
					ThemeUtils.getThemedContext(
							this, toolbarStyleRes), textColor);
		}

		// apply the colors
		ImageView view;
		// Play, pause and stop icons are tinted with SRC_IN, so the icon shape takes textColor
		// fully.
		view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(
					textColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(
					textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle =
				(TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(textColor);
		}
		TextView timeCurrent =
				(TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(textColor);
		}
		view = (ImageView) findViewById(R.id.stop);
		if (view != null) {
			view.setColorFilter(
					textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in order: storage mounted, playlist present, index valid, item not a live stream,
	 * then for ringtones a phone radio. Each failure shows a long toast and stops; success hands
	 * the work to SetRingtoneService.
	 */
	private void setSound(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item =
						playlist.isValidIndex(index) ?
								playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Only ringtones need a phone radio; notification and alarm sounds skip this
					// check, matching the menu, which offers ringtones only when isCellular holds.
					if (!isCellular()
							&& type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					// have the SetRingtoneService do the work
					Intent intent = new Intent(
							this,
							SetRingtoneService.class);
					// The item, its playlist folder and the RingtoneManager type are all passed,
					// so the service needs no further state from this activity.
					intent.putExtra("com.mivorio.dev335074.app440690.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev335074.app440690.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev335074.app440690.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(
						this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}
			// no playlist yet
			Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(
				this,
				getString(
						R.string.unable_to_set_no_external_storage,
						getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Looks the view up lazily, because onStop or a failed lookup can leave the field null.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView =
					(TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Marks index as current, looks the item up through the adapter, then starts the service's
	 * play action with that index. Nothing happens without an adapter item or a service instance.
	 */
	private void playTrack(int index) {
		// make sure current track index is up to date
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter =
				(PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track =
				(adapter != null ?
						adapter.getItem(index) :
							null);
		if (track != null && audioService != null) {
			// tell audio service to use this playlist
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// The intent carries the service's own play action and class, so it works with
			// whichever service instance is connected.
			Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev335074.app440690.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached view makes updateNowPlaying set the title again from the
			// service.
			trackTitleView = null;
			// When not bound, the same intent is also used to bind, and the return leaves
			// updateNowPlaying to onServiceConnected.
			if (!audioServiceBound) {
				audioServiceBinding = true;
				bindService(
						intent,
						audioServiceConnection,
						BIND_AUTO_CREATE);
				return;
			}
			updateNowPlaying();
		}
	}

	/**
	 * statusText is stored even when the view can't be found, so onSaveInstanceState still keeps
	 * it.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView =
					(TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private String getSoundTypeName(int type) {
		int resid;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			resid = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resid = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resid = R.string.ringtone;
			break;
		// Only the three RingtoneManager types are mapped; any other value throws, and every
		// caller in this class passes one of the three.
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resid);
	}

	/**
	 * Unlike onCreate's direct build, no tracks are added here. The track data goes to the manager
	 * as four resource ids, and SAVE_AFTER_EXPANDING asks it to save the result to the same JSON
	 * file.
	 */
	private void expandPlaylist() {
		// unpack and load playlist from track definitions
		Intent intent = new Intent(
				"com.mivorio.dev335074.app440690.Radio167251.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio167251_PlaylistManager.class);
		Playlist.PlaylistBuilder builder =
				new Playlist.PlaylistBuilder(this);
		builder.key = "Radio167251/radio_playlist_13";
		builder.creationMode =
				Playlist.CreationMode.AUTOMATIC;
		builder.shuffleMode = getCurrentShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		// The manager reads the builder's playlist from this static slot, not from the intent, so
		// it must be set before startService.
		Radio167251_PlaylistManager.setCurrentPlaylist(
				builder.build());
		intent.putExtra(
				"com.mivorio.dev335074.app440690.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio167251_track_files);
		intent.putExtra(
				"com.mivorio.dev335074.app440690.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio167251_track_titles);
		intent.putExtra(
				"com.mivorio.dev335074.app440690.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio167251_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev335074.app440690.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio167251_track_types);
		intent.putExtra(
				"com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME",
				"Radio167251_playlist.json");
		intent.putExtra(
				"com.mivorio.dev335074.app440690.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		// The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls
		// stopRefreshing.
		startService(intent);

		startRefreshing();
	}

	/**
	 * Does nothing without a recycler. It creates the adapter once and later swaps its playlist,
	 * restores the saved scroll position, and then runs the same autoplay rule as
	 * onServiceConnected.
	 */
	private void setupAdapter() {
		// setup up views based on new playlist
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(
							this, this, this, playlist, R.layout.audio_list_row_radio167251));
		} else {
			// update the existing adapter with the current playlist
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			// The service must be stopped, or paused on another playlist. For example, if the
			// service is paused on this same playlist, mustSync is true and the paused track
			// stays; autoPlayTrack is cleared either way.
			if (autoPlayTrack >= 0) {
				// autoplay specified
				boolean mustSync =
						playlist.isSamePlaylist(
								audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !mustSync)) {
					playTrack(autoPlayTrack);
				}
				// play is no longer pending
				autoPlayTrack = -1;
			} else {
				// With no pending request there is nothing more to do.
				if (!autoPlayPending) {
					return;
				}
				boolean mustSync =
						playlist.isSamePlaylist(
								audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !mustSync)) {
					// autoplay first track unless currently playing or paused
					playTrack(0);
				}
			}
			// play is no longer pending
			autoPlayPending = false;
		}
	}

	/**
	 * A named file, unlike the activity-private one used for list position, so the shuffle and
	 * repeat choices are shared with any code that opens the same name.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.mivorio.dev335074.app440690.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Checks the saved preference first, then the displayed playlist, then the service, and
	 * finally defaults to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getCurrentShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		// saved preference
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String savedMode = prefs.getString("PLAYLIST_MODE", null);
			if (savedMode != null) {
				// valueOf throws IllegalArgumentException if the stored name matches no constant.
				shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
			}
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				// active playlist
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				// active player
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Reads "listIndex" from the activity-private preferences, defaulting to 0, and scrolls to it.
	 */
	private void restoreScrollPosition() {
		// get last position in list, if possible
		SharedPreferences prefs =
				getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row as the list position, using 0 when none is fully visible,
	 * plus the playlist's state name and current index.
	 */
	private void saveState() {
		// persist UI state
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					// save list position
					edit.putInt("listIndex", listIndex);

					// save current player mode
					if (playlist != null) {
						edit.putString(
								"playerState",
								playlist.state.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// write changes
					edit.commit();
				}
			}
		}
	}

	/**
	 * Needs both the blinker and the view; it ends with the view visible, because a stop mid-blink
	 * could otherwise leave it hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True only when the service exists and holds a playlist equal to the displayed one.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no runtime write-settings permission, so this returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Looks the seek bar up lazily and resets it to 0; the time text goes back to "0:00" even
	 * without a bar.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Starts from true, so a missing TelephonyManager counts as cellular; only PHONE_TYPE_NONE
	 * makes it false.
	 */
	private boolean isCellular() {
		boolean isCellular = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			isCellular = false;
		}
		return isCellular;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());
	}

	/**
	 * With a menu item the refresh action view expands now; otherwise startProgressWhenReady
	 * remembers the request for onCreateOptionsMenu.
	 */
	private void startRefreshing() {
		// start refresh animation
		boolean startWhenReady = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		}
		startProgressWhenReady = startWhenReady;
	}

	private void stopRefreshing() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Acts only while the service plays this activity's playlist; it refreshes the title, time and
	 * buttons and restarts positionUpdater while playback runs.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				// The title is taken from the service only when the view field is null, which
				// happens on first use and after playTrack or onStop clear it.
				if (trackTitleView == null) {
					// another chance to set the track title in case the broadcast was missed
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentPosition = audioService.getPosition();
				setTimeText(currentPosition != -1 ?
						TimeFormat.format(currentPosition) :
						"0:00");

				// Restarts the once-a-second position loop, which ends by itself when playback
				// stops.
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(positionUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Sends the playlist through the manager's static slot, not the intent, then starts the SAVE
	 * action with the same file name that load and expand use.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent(
				"com.mivorio.dev335074.app440690.Radio167251.PlaylistManager.action.SAVE",
				null,
				this,
				Radio167251_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME",
				"Radio167251_playlist.json");
		Radio167251_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	@Override
	public final void onTrackClick(int index) {
		// Negative indices are ignored; larger ones are left to playTrack, which needs an adapter
		// item.
		if (index < 0) {
			// invalid track number
			return;
		}

		// start playing
		playTrack(index);

		// report user activity
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio167251");
	}

	/**
	 * Each item's group id selects the action in onContextItemSelected and its item id carries the
	 * track index; group 6 is track info and groups 1 to 4 are ringtone, notification, alarm and
	 * share.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered only on devices with a phone radio, the same test that setSound
			// applies.
			if (ringtoneEnabled && isCellular()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio167251_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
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

	/**
	 * Delegates to the shared parentChecker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings result is handled here; if the permission is now granted and a
		// choice is pending, the flow moves on to the storage permission, and otherwise the choice
		// is dropped.
		if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// next step: ask for permission to write to external storage
				if (pendingSoundType != -1
						&& pendingTrackIndex != -1) {
					setSoundWithPermission(pendingSoundType, pendingTrackIndex);
				}
			} else {
				// we won't be setting the sound for this time
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		}
		// Every result, handled or not, also goes to the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();

		// Play needs the connected service. It hands over the playlist and plays its current
		// index, or index 0 when there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				int index = (playlist != null ?
						playlist.getCurrentIndex() :
						0);

				Intent intent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				intent.putExtra("com.mivorio.dev335074.app440690.extra.TRACK_INDEX", index);
				intent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", 3);
				startService(intent);

				// report user activity
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio167251");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service is playing this playlist, previous goes through the service;
			// otherwise only the playlist's current index moves and the list is redrawn, with no
			// playback.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(
						audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				// no playlist
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceMode.MANUAL);

				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				// no playlist
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// toggle shuffle mode
			if (getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// toggle repeat mode
			Playlist.RepeatMode currentMode =
					(playlist != null && playlist.repeatMode != null ?
							playlist.repeatMode :
							Playlist.RepeatMode.OFF);
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a missing playlist or null mode
			// counts as OFF.
			switch (currentMode) {
			case OFF:
				// set to repeat current song
				setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				// set to repeat all songs
				setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				// set to repeat off
				setRepeatMode(
						Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}

	/**
	 * The item id is the track index; -1 and groups not listed here go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();

		// Track info only records the item and shows the progress dialog; onPrepareDialog for that
		// dialog starts the lookup.
		if (group == 6) {
			// track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					pendingTrack = audioItem;
					showDialog(GETTING_TRACK_INFO_DIALOG);
				}
			}
			return true;
		}

		switch (group) {
			// For each sound type, the write-settings permission is checked first, then storage
			// permission in setSoundWithPermission; a disabled feature flag ignores the choice.
			case 1: // set ringtone
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
					}
				}
				break;
			case 2: // set notification sound
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, index);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, index);
					}
				}
				break;
			case 3: // set alarm sound
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, index);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, index);
					}
				}
				break;
			case 4: { // share
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String playingText = buildNowPlayingText(audioItem);
							// buildNowPlayingText wraps its text in the listening_to string, and
							// the app name fallback applies only when that yields an empty string.
							if (playingText.length() == 0) {
								// "nothing", get name of the app
								playingText = getString(
										R.string.listening_to,
										AppInfo.getAppName(
												this,
												appNameId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(
									Intent.EXTRA_TEXT,
									playingText);
						} else {
							// error - could not get selected item
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						// error - playlist is null
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}
			// Download-then-play: it builds a play PendingIntent with the track, playlist id,
			// manager prefix and a reload PendingIntent, and gives it to the cache service to fire
			// when the download finishes.
			case 11: { // download, then play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null
							&& audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own code from RequestCodes.next, so the play
						// and load PendingIntents are not treated as the same PendingIntent.
						int requestCode = RequestCodes.next();

						String titleOrFileName = audioItem.title;
						Intent playIntent = new Intent(
								"com.mivorio.dev335074.app440690.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						playIntent.putExtra("com.mivorio.dev335074.app440690.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", 3);
						if (playlist != null) {
							playIntent.putExtra(
									"com.mivorio.dev335074.app440690.extra.PLAYLIST_ID",
									playlist.id);
						}
						playIntent.putExtra(
								"com.mivorio.dev335074.app440690.extra.PLAYLIST_MANAGER_PREFIX",
								Radio167251_PlaylistManager.getActionPrefix());
						if (titleOrFileName != null
								&& !titleOrFileName.isEmpty()) {
							playIntent.putExtra(
									"com.mivorio.dev335074.app440690.extra.TITLE",
									titleOrFileName);
						}
						// The load intent is wrapped in its own PendingIntent, so the play intent
						// carries a way to reload this playlist's JSON file.
						Intent loadIntent =
								Radio167251_PlaylistManager.createLoadIntent(
										this,
										"Radio167251_playlist.json");
						playIntent.putExtra(
								"com.mivorio.dev335074.app440690.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(
										this,
										RequestCodes.next(),
										loadIntent,
										0));
						PendingIntent playPendingIntent = PendingIntent.getService(
								this,
								requestCode,
								playIntent,
								0);
						if (playPendingIntent != null) {
							// A connected cache service gets the request directly; otherwise the
							// cache service is started with a DOWNLOAD intent that carries the
							// same autoplay PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.requestDownload(
										audioItem.uri,
										false,
										true,
										playPendingIntent);
							} else {
								// "start" service
								Intent downloadIntent = new Intent(
										"com.mivorio.dev335074.app440690.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra(
										"com.mivorio.dev335074.app440690.extra.FROM_URI",
										audioItem.uri);
								downloadIntent.putExtra(
										"com.mivorio.dev335074.app440690.extra.AUTOPLAY",
										true);
								downloadIntent.putExtra(
										"com.mivorio.dev335074.app440690.extra.AUTOPLAY_INTENT",
										playPendingIntent);
								startService(downloadIntent);
							}

							// report user activity
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio167251");
						} else {
							// could not create pending intent
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Plain download without autoplay; as in case 11, downloadable non-stream items only.
			case 12: { // download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null
							&& audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							// "start" service
							Intent intent = new Intent(
									"com.mivorio.dev335074.app440690.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev335074.app440690.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra(
									"com.mivorio.dev335074.app440690.extra.AUTOPLAY",
									false);
							startService(intent);
						} else {
							audioCacheService.downloadFile(
									audioItem.uri);
						}
					}
				}
				break;
			}
			// Cancelling needs the connected cache service; without it the choice is ignored.
			case 13: { // cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(
								audioItem.uri);
					}
				}
				break;
			}
			case 14: // play stream
			case 15:
				playTrack(index);

				// report user activity
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio167251");
				break;
			// Pause and stop act only when the chosen row is the current track of the service's
			// playlist, so other rows never interrupt playback.
			case 16: // pause stream
				if (audioService != null
						&& playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()));
				}
				break;
			case 17: // stop stream
				if (audioService != null
						&& playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()));
				}
				break;
			// Stops playback if the row is the service's current track and resets its download
			// progress to 0. For any other row, only the progress is reset, and only when the
			// cache service is connected; the list is redrawn when anything changed.
			case 18: // stop stream & reset download progress
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();

						if (audioCacheService != null) {
							audioCacheService.setItemProgress(
									playlist.getItemUri(index),
									0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(
								playlist.getItemUri(index),
								0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletion goes through the connected cache service, or through a DELETE intent that
			// starts the service.
			case 19: { // delete from cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService == null) {
							// "start" service
							Intent intent = new Intent(
									"com.mivorio.dev335074.app440690.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev335074.app440690.extra.FROM_URI",
									audioItem.uri);
							startService(intent);
						} else {
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}
				break;
			}
			// Unknown groups return whatever the superclass returns; the handled groups fall
			// through to true.
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Order matters: the controls are inflated and wired, the recycler is set up, saved state is
	 * restored before the intent is read, and only then is the playlist source chosen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager =
				LocalBroadcastManager.getInstance(this);

		// set up activity parameters
		setToolbarTitle(R.string.Radio167251_activity_title);

		ViewStub v = (ViewStub) findViewById(R.id.music_controls);
		if (v != null) {
			v.setLayoutResource(
					R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id its own layout gives it, instead of taking
			// one from the stub.
			v.setInflatedId(View.NO_ID);
			View infView = v.inflate();
			if (infView == null) {
				// error inflating the view for some reason
				v.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// recyclerView is used without a null check, so the content layout must contain the
		// recycler id.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}
		// A showing dialog or a pending lookup counts as restoring; either one makes the load age
		// limit 0 below.
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = this.showingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrack != null) {
				restoringTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// we won't know until the dialog is shown whether the view is active - but we can save
			// the scroll Y just in case it is and the user rotated immediately
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// A restored title is shown at once, before the service can broadcast a new one.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// handle intent
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// autoplay a song?
			if (savedInstanceState == null) {
				// Autoplay is read only on a fresh creation, so recreation after rotation does not
				// restart the track.
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}

			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = ((savedInstanceState == null) && !fromNotification);

		// initiate expanding playlist if necessary (only if not already loading or expanding)
		if (!Radio167251_PlaylistManager.isLoadingOrExpanding(
				this)) {
			// Reached only when the manager is neither loading nor expanding, so no second request
			// is started; an expandable playlist is loaded from its saved file, and any other is
			// built right here.
			playlistExpandable =
					Playlist.isExpandable(
							this,
							R.array.Radio167251_track_types,
							R.array.Radio167251_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Normally DAY_IN_MILLIS, 86,400,000 ms; 0 while track info is showing or being
				// restored.
				long loadMaxAge = ((!showingTrackInfo && !restoringTrackInfo) ?
						DateUtils.DAY_IN_MILLIS :
						0L);

				loadPlaylist(
						loadMaxAge);
			} else {
				// create a playlist with the track data
				Playlist.PlaylistBuilder builder =
						new Playlist.PlaylistBuilder(this);
				builder.key = "Radio167251/radio_playlist_13";
				builder = builder.addTracks(
						this,
						R.array.Radio167251_track_files,
						R.array.Radio167251_track_titles,
						R.array.Radio167251_track_descriptions,
						R.array.Radio167251_track_types);
				builder.creationMode = Playlist.CreationMode.AUTOMATIC;
				builder.shuffleMode = getCurrentShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				// The directly built playlist is ready at once, so the adapter is set up now
				// rather than after a broadcast.
				playlist = builder.build();

				setupAdapter();
			}
		} else {
			// already loading or expanding playlist
			if (savedInstanceState == null) {
				// While the manager is busy, the flags are recomputed only on a fresh start; after
				// recreation they come from the saved bundle.
				boolean isResourcePlaylist =
						Playlist.isExpandable(
								this, R.array.Radio167251_track_types, R.array.Radio167251_track_files);
				playlistExpandable = isResourcePlaylist;
				needRefreshAction = isResourcePlaylist;
			}

			if (Radio167251_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}

		// Set hardware volume keys to control the stream volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation at creation is kept in initialRotation.
		Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) {
			initialRotation = d.getRotation();
		}

		// -1 selects the toolbar theme's text color; onToolbarSwatchReady may apply a swatch color
		// later.
		applyColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG:
				// The inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info,
						null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(
								android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialog,
											int which) {
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case GETTING_TRACK_INFO_DIALOG:
				// Indeterminate, because the lookup reports no progress.
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;

				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// kill off task
						if (trackInfoTask != null) {
							// Cancelling interrupts the task, clears the lookup and removes the
							// dialog, so the next request builds a new one; with no task present,
							// the cancel does nothing more.
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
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
		inflater.inflate(
				R.menu.radio_list_options_menu, menu);

		// The share item is forced to show always, with its icon; with sharing turned off it is
		// removed.
		if (showShareAction) {
			MenuItem item = menu.findItem(
					R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only for expandable playlists, and a refresh requested before the
		// menu existed starts now.
		if (needRefreshAction) {
			// get refresh item
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				// start progress animation (it wasn't ready when initiated)
				startRefreshing();
			}
		} else {
			// remove refresh action item
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(
				inflater,
				menu,
				true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Interrupts any running lookup before the activity goes, and drops the service reference.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(
						this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				break;

			// The list position is saved before re-expanding, so setupAdapter can scroll back to
			// it afterwards.
			case R.id.refresh:
				saveState();
				expandPlaylist();

				// report user activity
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio167251");
				Analytics.logDetail("Radio", "Refresh", null);
				break;

			// Repeat choices need a playlist; without one they report unhandled and the superclass
			// sees them.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;

			// Prefers the service's now-playing text unless it equals no_track; stream URLs are
			// appended after a space. Without a current service track it uses the playlist's
			// current item.
			case R.id.share: {
				String playingText = "";
				if (audioService != null
						&& audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null
							&& title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						playingText = getString(
								R.string.listening_to,
								title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null
							&& currentItem.isUrl()) {
						// add stream URL
						if (playingText.length() > 0) {
							playingText += " ";
						}
						playingText += currentItem.uri;
					}
				} else if (playlist != null
						&& playlist.getCurrentIndex() != -1) {
					playingText = buildNowPlayingText(playlist.getCurrentItem());
				}
				// An empty result falls back to the app name wrapped in listening_to.
				if (playingText.length() == 0) {
					// "nothing", get name of the app
					playingText = getString(
							R.string.listening_to,
							AppInfo.getAppName(
									this,
									appNameId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
				startActivity(shareIntent);
				break;
			}

			// Both shuffle items set the mode but leave handled false, so
			// super.onOptionsItemSelected also receives them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()));
				}
				break;

			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// UI state is saved on every pause, so list position survives even if the activity never
		// reaches onStop.
		saveState();
		retainedForConfigChange = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case TRACK_INFO_DIALOG:
			// Each of artist, album, year, stream text and description has a heading, line and
			// text, and all three are shown only when that value is non-empty; the title falls
			// back to track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv;
				View heading;
				View line;

				// update "text" according to track selection
				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// restore the previous scroll position
						final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted, because the text's layout is not done yet when the
						// dialog is prepared.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
			break;

		case GETTING_TRACK_INFO_DIALOG: {
			// The lookup is chosen by item kind: live streams use the stream task, assets use the
			// asset task, and everything else uses the HTML task. A null item closes the progress
			// dialog and logs an error.
			final AudioItem item = pendingTrack;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// For a stream whose lookup has already failed, no task runs; the dialog shows
					// the item's own fields with the empty MediaTrack.
					if (isNewBadHtml(item.uri)) {
						// get stream metadata from the 7.html page
						pendingTrack = item;
						// For example, the first request for stream U with lastBadHtml null starts
						// this task; if it returns empty, lastBadHtml becomes U and the next
						// request for U skips the fetch.
						StreamInfoTask task =
								new StreamInfoTask(new StreamInfoTask.PlaybackListener() {
									@Override
									public void onTrackInfo(MediaTrack trackInfo) {
										if (trackInfo == null
												|| trackInfo == MediaTrack.empty()) {
											// remember the stream whose 7.html gave no metadata
											lastBadHtml = item.uri;
										}
										showTrackInfo(item, trackInfo);
									}
								});
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
						return;
					}
					// no metadata available for this stream
					showTrackInfo(
							item,
							MediaTrack.empty());
					return;
				}

				// TrackMetadataCallback receives both the activity and the item, so the result can
				// be tied to the track that was asked for.
				pendingTrack = item;
				MetadataListener trackInfoListener =
						new TrackMetadataCallback(this, item);
				if (item.isAsset()) {
					AssetInfoTask task =
							new AssetInfoTask(trackInfoListener);
					trackInfoTask = task;
					try {
						String fileName = item.uri;
						String folderName = playlist != null ? playlist.folder : null;
						// With folder "radio" and file "a.mp3" the path is "radio/a.mp3"; a null
						// or empty folder leaves "a.mp3".
						String assetPath =
								(folderName != null
										&& !"".equals(folderName) ?
										folderName + "/" + fileName :
										fileName);
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						return;
					} catch (IOException e) {
						// If the asset can't be opened, the info dialog still opens with the
						// item's title and description and no stream data.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrack = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(GETTING_TRACK_INFO_DIALOG);
									setTrackInfo(item, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG);
								}
							});
						}
						return;
					}
				}
				// Not a stream and not an asset, so the uri goes to the HTML task.
				HtmlTrackInfoTask task =
						new HtmlTrackInfoTask(trackInfoListener);
				trackInfoTask = task;
				task.execute(new String[] { item.uri });
				return;
			}

			// unable to get track info - no item selected
			if (handler != null) {
				// The progress dialog is removed on the handler, as in showTrackInfo.
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				});
			}
			Analytics.logDetail(
					"Radio",
					"Show Track Info",
					"Error (AudioItem null)");
			break;
		}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code picks the sound type; the index comes from pendingTrackIndex, which is
	 * still set here. Both pending values are reset afterwards, whatever the result or code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only expandable playlists are refreshed: an EXPANDED status triggers a new expand, SAVED
	 * reloads with a one-day age limit, and other statuses leave things as they are.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.reset();

			// make sure playlist is loaded and expanded
			PlaylistStatus status = Radio167251_PlaylistManager.readStatus(
					this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks a configuration-change retain; onPause sets the flag back to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys match those read in onCreate; the scroll offset is read from the live view only while
	 * the info dialog is showing, and otherwise the last stored value is kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// persist task in progress (if applicable)
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		// persist dialog view state (if applicable)
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The playback mode preference is reread on each start.
		playbackMode = PodcastPreferences.getPlaybackMode(this);

		// bind to audio service
		if (!audioServiceBound && !audioServiceBinding) {
			// Binding uses the START action with player type 3, and BIND_AUTO_CREATE creates the
			// service if it isn't running.
			audioServiceBinding = true;
			Intent intent = new Intent(
					"com.mivorio.dev335074.app440690.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", 3);
			bindService(
					intent,
					audioServiceConnection,
					BIND_AUTO_CREATE);
		}

		// listen for broadcasts from audio service
		if (audioServiceReceiver == null) {
			// Each receiver is registered only when its field is null, and onStop nulls the
			// fields, so repeated starts never register a receiver twice.
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev335074.app440690.broadcast.STATE_CHANGED");
			filter.addAction(
					"com.mivorio.dev335074.app440690.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction(
					"com.mivorio.dev335074.app440690.broadcast.POSITION_CHANGED");
			filter.addAction(
					"com.mivorio.dev335074.app440690.broadcast.TRACK_CHANGED");
			filter.addAction(
					"com.mivorio.dev335074.app440690.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver =
					new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(
						audioServiceReceiver, filter);
			}
		}

		// listen for broadcasts from ringtone setter service
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev335074.app440690.SetRingtoneService.RINGTONE_SET");
			filter.addAction(
					"com.mivorio.dev335074.app440690.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver =
					new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(
						setRingtoneReceiver, filter);
			}
		}

		// listen for broadcasts from playlist manager service
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev335074.app440690.Radio167251.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.mivorio.dev335074.app440690.Radio167251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.mivorio.dev335074.app440690.Radio167251.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.mivorio.dev335074.app440690.Radio167251.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
					"com.mivorio.dev335074.app440690.Radio167251.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver =
					new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(
						playlistManagerReceiver, filter);
			}
		}

		// Before the service connects this does nothing; onServiceConnected calls it again.
		updateNowPlaying();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable
				&& !Radio167251_PlaylistManager.isSavingOrExpanding(this)) {
			// make sure playlist is up-to-date in case we need it later
			savePlaylistToFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Close the connection to the audio service without stopping playing
		if (audioServiceBound || audioServiceBinding) {
			// Unbinding does not stop playback started with startService; both flags are reset so
			// onStart binds again.
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		// No longer need to receive broadcasts from the audio service
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// No longer need to receive broadcasts from ringtone setter service
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// No longer need to receive broadcasts from playlist manager service
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping the cached views makes the next updateNowPlaying set the title again and makes
		// lookups find the views anew.
		trackTitleView = null;
		seekBar = null;

		// stop progress animation if refreshing wasn't finished
		stopRefreshing();
	}

	/**
	 * A swatch of -1 leaves the controls' background as it was; titleBodyColor goes to
	 * applyColors, where -1 means the theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(
			int swatchColor, int titleBodyColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls =
					(LinearLayout) findViewById(
							R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(titleBodyColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Both actions are received, and neither branch does anything.
	 */
	public class SetRingtoneReceiver
	extends BroadcastReceiver {

		@Override
		public void onReceive(
				Context context,
				Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev335074.app440690.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				// set operation completed
			} else if ("com.mivorio.dev335074.app440690.SetRingtoneService.ERROR"
					.equals(action)) {
				// set operation failed
			}
		}
	}

	/**
	 * Handles the playlist manager's answers; loaded and expanded playlists are taken from the
	 * manager's static slot, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// forCurrentAudio is computed before the playlist field is replaced, so it compares
			// the service's playlist with the one shown until now, and it is true when the service
			// has no playlist.
			if ("com.mivorio.dev335074.app440690.Radio167251.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// playlist was loaded from disk
				boolean forCurrentAudio = (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
				Playlist.ShuffleMode shuffleMode =
						getCurrentShuffleMode();
				// The loaded playlist gets the current repeat and shuffle modes, is synced with
				// the service, is shown, and is then saved back to file.
				Playlist loadedPlaylist = Radio167251_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					setupAdapter();

					// persist the loaded playlist
					savePlaylistToFile();

					// Only when the service was on the old playlist, or had none, is the new
					// instance forced into it.
					if (forCurrentAudio) {
						// sync position + play/pause state in audio service
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					isAlbumArtEnabled();
					isTimeTextEnabled();
					updateNowPlaying();

					// A service paused on this playlist starts the blink, as onServiceConnected
					// does.
					if (audioService != null
							&& isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					isCacheEnabled();
				}
			} else if ("com.mivorio.dev335074.app440690.Radio167251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// extract playlist from package resources
				expandPlaylist();
			} else if ("com.mivorio.dev335074.app440690.Radio167251.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// playlist was expanded from the track definitions
				boolean forCurrentAudio = (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist)));

				// Same adoption as for a loaded playlist, but without saving, since the expand
				// request already asked the manager to save; the refresh animation stops
				// afterwards.
				Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
				Playlist.ShuffleMode shuffleMode =
						getCurrentShuffleMode();
				Playlist loadedPlaylist = Radio167251_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					setupAdapter();

					if (forCurrentAudio) {
						// sync position + play/pause state in audio service
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCacheEnabled();
				}

				stopRefreshing();
			} else if ("com.mivorio.dev335074.app440690.Radio167251.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// nothing to do once the playlist has been saved
			} else if ("com.mivorio.dev335074.app440690.Radio167251.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// a status message indicates why there's an error
				String statusString = intent.getStringExtra(
						"com.mivorio.dev335074.app440690.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws if the status names no constant; only ERROR_EXPANDING stops
					// the refresh animation.
					PlaylistStatus status =
							PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshing();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(
				Context context,
				Intent intent) {
			isCacheEnabled();
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver
	extends BroadcastReceiver {

		@Override
		public void onReceive(
				Context context,
				Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev335074.app440690.broadcast.STATE_CHANGED"
					.equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.STATE");
				intent.getIntExtra("com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", 0);

				// Preparing shows the title and pause button and resets progress; Stopped resets
				// progress and blanks the title unless it reads no_track; Playing refreshes via
				// updateNowPlaying; Paused shows play and blinks.
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					isAlbumArtEnabled();
					isTimeTextEnabled();
					updateNowPlaying();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				// redraw playlist with "playing" indicator on the current row
				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev335074.app440690.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// POSITION_CHANGED defaults to 0 when the extra is missing, and the seek bar is
				// updated only if it has been found.
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.mivorio.dev335074.app440690.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormat.format(position));
				} else {
					isTimeTextEnabled();
					int position = intent.getIntExtra(
							"com.mivorio.dev335074.app440690.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormat.format(position));
				}
			} else if ("com.mivorio.dev335074.app440690.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				isTrackTitleEnabled();
				String nowPlaying =
						intent.getStringExtra("com.mivorio.dev335074.app440690.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; while stopped, a title other than no_track is
				// blanked.
				if (nowPlaying == null
						|| nowPlaying.length() == 0) {
					nowPlaying =
							getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					// stay blank while stopped
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev335074.app440690.broadcast.TRACK_CHANGED"
					.equals(action)) {
				// nothing to do when the track changes
			} else if ("com.mivorio.dev335074.app440690.broadcast.ERROR"
					.equals(action)) {
				// Error messages replace the title; a null message leaves it unchanged.
				String message = intent.getStringExtra(
						"com.mivorio.dev335074.app440690.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Reconciles each playlist item's cache record with the files on disk and with the current
	 * playback, in the background, and reports whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		/**
		 * Must be assigned before execute, because doInBackground reads it without a null check.
		 */
		Radio167251 activity;

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// With caching not permitted, every cached file counts as missing, so each cached
				// flag is cleared and each DOWNLOADED record goes back to NONE.
				boolean permitCreate = CachePrefs.isCacheEnabled();
				boolean permitDownload = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// Playback status is applied only when the service plays this same playlist;
					// otherwise currentItem is AudioItem.empty().
					boolean forCurrentPlay = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = (forCurrentPlay ?
							activity.audioService.getCurrentItem() :
							AudioItem.empty());
					int numItems = activity.playlist.size();
					for (int i = 0; i < numItems && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
							boolean isCurrentItem = item.matches(currentItem);
							if (activity.audioCacheService.hasItem(path)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
								// A cached record whose file is gone loses its flag; a DOWNLOADED
								// record gets its flag if the file exists and otherwise goes back
								// to NONE.
								if (cacheItem.cached) {
									// validate cached file on disk
									boolean exists = permitCreate
											&& activity.isCachedFileExisting(cacheItem.fileName);
									if (!exists) {
										activity.audioCacheService.setItemFlag(path, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = permitCreate
											&& activity.isCachedFileExisting(cacheItem.fileName);
									if (exists) {
										activity.audioCacheService.setItemFlag(path, true);
									} else {
										activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// validate state
								CacheItem.CacheState cacheState = cacheItem.state;
								// QUEUED downloads are requested again only when auto-download is
								// allowed; PLAYING or STREAMING on any item other than the one
								// playing becomes STOPPED.
								if (permitDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()
											&& !item.type.isLiveStream()) {
										// re-queue download
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!forCurrentPlay || !isCurrentItem)) {
									activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The item playing gets STREAMING, PLAYING or PAUSED from the
							// service's live state; a stopped service leaves it as it is.
							if (forCurrentPlay && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without an audio service, only the on-disk checks run and no playback states
					// change.
					int numItems = activity.playlist.size();
					for (int i = 0; i < numItems && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
							if (activity.audioCacheService.hasItem(path)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
								if (cacheItem.cached) {
									// validate cached file on disk
									boolean exists = permitCreate
											&& activity.isCachedFileExisting(cacheItem.fileName);
									if (!exists) {
										activity.audioCacheService.setItemFlag(path, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = permitCreate
											&& activity.isCachedFileExisting(cacheItem.fileName);
									if (exists) {
										activity.audioCacheService.setItemFlag(path, true);
									} else {
										activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// The loops stop early once the task is cancelled.
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The list is redrawn only for a finished, uncancelled run that changed something.
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
