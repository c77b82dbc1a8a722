/*
 * Shows a radio playlist in a RecyclerView and controls a bound AudioService by sending it
 * start-service intents for play, pause, stop, previous and next. The playlist is either built
 * directly from string-array resources in onCreate or, when it is expandable, loaded and expanded
 * by Radio238978_PlaylistManager, which reports back through local broadcasts that
 * PlaylistManagerReceiver handles. AudioServiceReceiver turns playback broadcasts into updates of
 * the title, time text, seek bar, blinker and play/pause buttons, but only while the bound service
 * holds this activity's list. onStart binds the service and registers the receivers, and onStop
 * unbinds and unregisters them, so UI updates from broadcasts happen only between those two calls.
 * Context-menu actions for track info, sound setting, sharing and caching run through dialogs,
 * permission requests and service intents.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

public class Radio238978 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Registered in onStart for the set-ringtone result and error actions, and unregistered and
     * dropped in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev335074.app440690.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev335074.app440690.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered with the local broadcast manager in onStart for the state, position, now-playing
     * text, track and error broadcasts, and turns each of them into changes to this screen's
     * playback controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            AudioService.PlaybackState state;
            String action;
            String status;
            int seekPos;

            action = intent.getAction();
            // Broadcasts about a list other than this activity's are dropped here, so a service
            // playing a different playlist never changes these controls or the list rows.
            if (!isPlaybackOfThisList()) { return; }

            if ("com.mivorio.dev335074.app440690.broadcast.STATE_CHANGED".equals(action)) {
                status = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.STATE");
                intent.getIntExtra("com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", 0);
                // The state extra must be the exact name of a PlaybackState constant; Enum.valueOf
                // throws for an unknown name and for a missing extra.
                state = AudioService.PlaybackState.valueOf(status);
                switch (state) {
                    // Preparing means a new track is about to play: the pause button is shown, the
                    // blinker is stopped, and the seek bar and time are reset to zero before any
                    // position broadcast arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // Stopping the blinker alone could leave the time text hidden in the
                        // middle of a blink, so its visibility is forced back on.
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // seekBar is cleared in onStop, so it is looked up again here; if the
                        // layout has no seekbar view, the lookup returns null and only the time
                        // text is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared only when it is not already the no-track
                        // placeholder, so that placeholder stays on screen after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // syncPlaybackUi re-reads the position from the service and starts the
                        // one-second progress updater while the service reports that it is
                        // playing.
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // While paused, the blinker flashes the time text to mark the pause; the
                    // Playing, Preparing and Stopped cases stop it again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }   // switch state

                // The adapter is rebound after every state change so that each row is redrawn with
                // the new playback state.
                android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else if ("com.mivorio.dev335074.app440690.broadcast.POSITION_CHANGED".equals(action)) {
                // The same position value drives both the seek bar progress and the formatted time
                // text; without a seek bar only the text is updated.
                if (seekBar != null) {
                    seekPos = intent.getIntExtra("com.mivorio.dev335074.app440690.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    String status2 = TimeFormat.format(seekPos);
                    setTimeText(status2);
                } else {
                    seekPos = intent.getIntExtra("com.mivorio.dev335074.app440690.extra.SEEK_POSITION", 0);
                    String status2 = TimeFormat.format(seekPos);
                    setTimeText(status2);
                }
            } else if ("com.mivorio.dev335074.app440690.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text becomes the no-track placeholder. Non-empty text is
                // replaced by an empty title when the service is stopped and the title is not the
                // placeholder. For example, "Station A" arriving after a stop while the title
                // reads "Station A" blanks the title.
                status = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.NOW_PLAYING_TEXT");
                if (status != null && status.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        status = "";
                    }
                } else {
                    status = getString(R.string.no_track);
                }
                setTrackTitle(status);
            } else if (!"com.mivorio.dev335074.app440690.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev335074.app440690.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.ERROR_MESSAGE");
                if (status != null) {
                    setTrackTitle(status);
                }
            }
        }
    }

    /**
     * Handles the load, expand, save and error broadcasts of Radio238978_PlaylistManager. The
     * playlist itself is not carried in the intent; it is read from the manager's static
     * current-playlist slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev335074.app440690.Radio238978.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // Because && binds tighter than ||, updateService is false when there is no
                // service, or when the service holds a non-null list that is not this one. A
                // service that holds no list at all is still updated.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // Every loaded or expanded list starts with repeat off. The shuffle mode comes
                // from getShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null result leaves the activity's list, the service and the UI as they were.
                Playlist currentPlaylist = Radio238978_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track over to the loaded
                    // list and hands it to the service unless the service is on another list.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Saving right after a load writes the list back with repeat off and the
                    // current shuffle mode.
                    savePlaylistFile();
                    // The service is given the list again only when it had no list or already held
                    // this one, so playback of another activity's list is not replaced.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = MODE_STREAM;
                    }
                    // After the list swap, the title, time and buttons are rebuilt from the
                    // service, and the blinker restarts if this list is paused.
                    syncPlaybackUi();
                    if (audioService != null && isPlaybackOfThisList()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }   // if (currentPlaylist != null)
            } else if ("com.mivorio.dev335074.app440690.Radio238978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the list is rebuilt from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.mivorio.dev335074.app440690.Radio238978.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, with the same updateService rule, but the file is not saved
                // here because the expand intent asks the manager to save after expanding. The
                // refresh progress shown by expandPlaylist is hidden at the end.
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Radio238978_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = MODE_STREAM;
                    }
                }   // if (currentPlaylist != null)
                hideRefreshAction();
            } else if (!"com.mivorio.dev335074.app440690.Radio238978.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev335074.app440690.Radio238978.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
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

	/**
	 * Reconciles the cache service's records for every item of the activity's list with the cache
	 * files on disk and with the service's playback state. It returns a Boolean that tells whether
	 * any record changed, and onPostExecute then rebinds the list. The activity field must be set
	 * before execute, because doInBackground reads it and the constructor leaves it null.
	 */
	final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When the cache preference is off, no file is checked and cacheFileExists stays
                // false. Every flagged item is then unflagged, and every DOWNLOADED item is reset
                // to NONE.
                boolean clearFailures = CachePrefs.isCacheEnabled();
                boolean autoCache = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // isPlaying means the service holds this list. Otherwise curItem is the
                    // placeholder from AudioItem.empty(), and no row is treated as the current
                    // track.
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem curItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is tested on each pass, so cancel(true) from onStop ends the
                    // walk over the list early.
                    for (int i = 0; i < count && !isCancelled(); i += 1) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean isCurrent = item.matches(curItem);
                            if (activity.audioCacheService.hasItem(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                                // A record flagged as cached keeps its flag only while its file
                                // still exists.
                                if (cacheItem.cached) {
                                    boolean cacheFileExists = false;
                                    if (clearFailures) {
                                        cacheFileExists = activity.isCachedFile(cacheItem.fileName);
                                    }
                                    if (!cacheFileExists) {
                                        activity.audioCacheService.setItemFlag(fileName, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = false;
                                    if (clearFailures) {
                                        cacheFileExists = activity.isCachedFile(cacheItem.fileName);
                                    }
                                    if (cacheFileExists) {
                                        activity.audioCacheService.setItemFlag(fileName, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // status is read from the CacheItem fetched at the top of this
                                // pass, after the flag or status calls above.
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, queued items start downloading, except
                                // live streams and items that report they cannot be downloaded.
                                if (autoCache && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaying || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item gets its live state: STREAMING or PLAYING while
                            // playing, depending on isStreaming, and PAUSED when paused. In any
                            // other service state, continue leaves its record unchanged.
                            if (isPlaying && isCurrent) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    playState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(fileName, playState);
                                changed = true;
                            }
                        }   // if item != null
                    }   // for i
                } else {    // audioService == null
                    // Without a bound audio service, only the cache flags are reconciled with the
                    // files; download and play-state updates are skipped.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i += 1) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            if (activity.audioCacheService.hasItem(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                                if (cacheItem.cached) {
                                    boolean cacheFileExists = false;
                                    if (clearFailures) {
                                        cacheFileExists = activity.isCachedFile(cacheItem.fileName);
                                    }
                                    if (!cacheFileExists) {
                                        activity.audioCacheService.setItemFlag(fileName, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = false;
                                    if (clearFailures) {
                                        cacheFileExists = activity.isCachedFile(cacheItem.fileName);
                                    }
                                    if (cacheFileExists) {
                                        activity.audioCacheService.setItemFlag(fileName, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }   // if (audioService != null)
            } else if (activity.playlist != null) {
            }   // if cacheService == null
            // The boolean is autoboxed to a Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is rebound only when the task was not cancelled and at least one record
            // changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
				android.support.v7.widget.RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            }
        }

		CacheSyncTask() {
			super();
		}

		Radio238978 activity;
	}

	/**
	 * This file name is given to the playlist manager for loading, saving and expanding, and to
	 * the load intent used by download-and-play.
	 */
	private static final String FILENAME_PLAYLIST = "Radio238978_playlist.json";

    /**
     * These codes serve both as runtime permission request codes and as values of
     * pendingRequestCode. requestSavePermission and onRequestPermissionsResult map them to the
     * ringtone, notification and alarm sound types.
     */
    private static final int REQUEST_CODE_SAVE_RINGTONE = 1;
    private static final int REQUEST_CODE_SAVE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SAVE_ALARM = 3;

    /**
     * Assigned to audioService.playerType and passed as the PLAYER_TYPE extra on the play paths in
     * this activity.
     */
    private static final int MODE_STREAM = 3;

    /**
     * The list index, player state and current track go to this activity's own getPreferences file
     * in saveListState. The shuffle and repeat modes go to the named file returned by getPrefs.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_PLAYBACK_MODE = "PLAYLIST_MODE";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys for values kept across recreation in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Launch-intent extra giving a track index to play. onCreate reads it only on a fresh start,
     * so recreation does not replay the track.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACKINFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACKINFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Action of the AudioService intent wrapped in a PendingIntent for download-and-play.
     */
    private static final String PLAY_TRACK = "com.mivorio.dev335074.app440690.audio.action.PLAY";
    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int LOADING_DIALOG = 3;
    /**
     * SERVICE_AUDIO is the action used to bind the audio service in onStart. SERVICE_AUDIO_CACHE
     * starts a download through an intent when no cache service is bound.
     */
    private static final String SERVICE_AUDIO = "com.mivorio.dev335074.app440690.audio.action.START";
    private static final String SERVICE_AUDIO_CACHE = "com.mivorio.dev335074.app440690.AudioCache.action.DOWNLOAD";
    /**
     * Broadcast actions that onStart registers for AudioServiceReceiver; the receiver compares
     * incoming actions with the same literal strings.
     */
    private static final String BROADCAST_AUDIO_SERVICE_STATE_CHANGED = "com.mivorio.dev335074.app440690.broadcast.STATE_CHANGED";
    private static final String BROADCAST_AUDIO_SERVICE_POSITION_CHANGED = "com.mivorio.dev335074.app440690.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_AUDIO_SERVICE_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev335074.app440690.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_AUDIO_SERVICE_TRACK_CHANGED = "com.mivorio.dev335074.app440690.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_AUDIO_SERVICE_ERROR = "com.mivorio.dev335074.app440690.broadcast.ERROR";

    /**
     * Request code for the system write-settings screen; onActivityResult continues the
     * sound-setting flow when that screen returns.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	private static boolean radioEnabled = true;
	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it about this
	 * activity.
	 */
	private static MivorioActivity.ActivityDefaults parentChecker = new MivorioActivity.ActivityDefaults();

    /**
     * True when the resource arrays call for expansion. It decides whether the list comes from the
     * playlist manager or is built directly, and whether onStop saves the file and onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    private LocalBroadcastManager localBroadcastManager;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    int trackInfoScrollY;
    /**
     * True while the track-info dialog is open; the dialog's OK button and cancel clear it. It is
     * saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. It is set when the context menu asks for track info,
     * cleared when a loader finishes or is cancelled, and saved across recreation.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoLoader;
    /**
     * Uri of the last live stream whose info lookup came back empty. isNewHtml compares against
     * it, so the same stream is not queried again and the empty info dialog is shown at once.
     */
    volatile String lastBadHtml;
    /**
     * Last text passed to setTrackTitle, even when no title view was found. It is saved across
     * recreation and compared with the no-track placeholder.
     */
    private String statusText;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

	private ServiceTask cacheSession;
	private AudioServiceReceiver audioServiceReceiver;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private MenuItem refreshMenuItem;
	private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Sound request and list position waiting on a permission; -1 means nothing is pending. Each
     * dialog outcome, permission result and settings result resets them.
     */
    private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created with the activity, so the loader callbacks post their dialog and toast work through
     * it onto the activity's thread.
     */
    private final Handler handler = new Handler();
	private Radio238978.CacheSyncTask cacheSyncTask;
	private AudioService audioService;
	private boolean needRefreshAction;
	/**
	 * Set when refresh progress is asked for before the refresh menu item exists;
	 * onCreateOptionsMenu then starts the progress once the item is created.
	 */
	private boolean startProgressWhenReady;
    /**
     * List index from the launch intent; -1 means none. refreshList or onServiceConnected uses it
     * once, whichever first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * True on a fresh launch not coming from a notification. It asks for track 0 to be played once
     * the playlist and the service are both ready.
     */
    private boolean autoPlayPending;
    /**
     * serviceStarting covers the gap between bindService and onServiceConnected, so that onStart
     * does not bind twice. onStop unbinds when either flag is set.
     */
    private boolean serviceStarting = false;
    private boolean serviceBound = false;
    private Toast toast = null;
    /**
     * These flags decide which track context-menu entries are added and which selected entries are
     * acted on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean configRetained;
	/**
	 * Flipped on each blinker tick to alternate the time text between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Tint colors recomputed in applyToolbarColor.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Resolved once in onCreate; it names the app in the fallback share text.
	 */
	int appNameId = -1;
	private int toolbarSwatchColor;

    /**
     * Builds "title (album, artist, year)" from the parts that are not empty, appends the uri for
     * URL items, and falls back to the uri when there is no title. For example, title "Jazz" with
     * no album, artist "Band" and year "1999" gives "Jazz (Band, 1999)". The result is wrapped in
     * the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    result = title + " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist) {
                            result += ", " + artist;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasArtist) {
                        result += artist;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                } else {
                    result = title;
                }
                if (item.isUrl()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {    // no title
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    result = item.uri;
                }
            }
        }
        String nowPlaying = getString(R.string.listening_to, result);
        return nowPlaying;
    }

    /**
     * The code and position are stored first so the rationale dialog and
     * onRequestPermissionsResult know which sound and track to set. There are three paths: explain
     * and then ask, ask at once, or, when permission is already granted, set the sound now.
     */
    private void requestSavePermission(int which, int arg) {
        pendingRequestCode = which;
        pendingRequestArg = arg;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested
                // again once the user accepts it.
                DialogInterface.OnClickListener listener
                        = new DialogInterface.OnClickListener() {
                    // One listener serves both buttons. The positive button asks again using
                    // pendingRequestCode as the request code, so the result is routed to the
                    // matching sound type.
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio238978.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }   // switch which
                    }   // onClick
                };
                DialogInterface.OnCancelListener cancelListener
                        = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }   // onCancel
                };  // cancelListener
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        which);
            }
        } else {    // permission is granted
            // With permission already granted the sound is set at once and the pending request is
            // cleared; unknown codes only clear it.
            switch (which) {
                case REQUEST_CODE_SAVE_RINGTONE:
                    setAsSound(arg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SAVE_NOTIFICATION:
                    setAsSound(arg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SAVE_ALARM:
                    setAsSound(arg, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }   // switch which
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }   // permission is granted
    }   // requestSavePermission

    private void loadPlaylist(long maxAge) {
        // The file name and maxAge travel as intent extras to the manager service. Callers pass
        // one day (24 × 60 × 60 × 1000 = 86400000 ms) or zero, and the outcome arrives as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent loadIntent = new Intent("com.mivorio.dev335074.app440690.Radio238978.PlaylistManager.action.LOAD",
                null, this, Radio238978_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        loadIntent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Entry point of the stream-info listener. Clearing the loader and item first means a later
     * cancel of the loading dialog finds nothing to cancel. The dialog work is posted through the
     * handler.
     */
    private void showTrackInfo(final AudioItem item, final MediaTrack trackInfo) {
        trackInfoLoader = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(LOADING_DIALOG);
                    fillTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    // When the lookup came back empty, the listener has already stored this uri in
                    // lastBadHtml, so the label here is "Invalid 7.html".
                    String valid7label = isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
					Analytics.logEvent("Radio", "Show Track Info", valid7label);
                }
            });
        }
    }

    /**
     * The mode is set on both the activity's list and the service's list, because these can be
     * separate objects. It is then saved under its enum name and optionally announced with a
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioServicePlaylist
                = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYBACK_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * The mode goes to the service through setRepeatMode, to the activity's list, and to the
     * preferences under its enum name; an empty or null message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }   // if (prefs != null)
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void fillTrackInfo(AudioItem item, MediaTrack metaData) {
        // MediaTrack.empty() is compared by identity, as the loaders use it as the no-data result.
        // With data, the song title follows the item title after a blank line, and the stream
        // lines list status, listeners, peak, maximum and bitrate.
        if (metaData != null && metaData != MediaTrack.empty()) {
            String lineSep = System.getProperty("line.separator");
            String title = item.title;
            if (metaData.getSongTitle().length() > 0) {
                title += lineSep + lineSep + metaData.getSongTitle();
            }
            trackInfoTitle = title;
            trackInfoShoutcast = getString(metaData.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                    + lineSep + getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metaData.currentListeners),
                            Integer.valueOf(metaData.uniqueListeners))
                    + lineSep + getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metaData.peakListeners))
                    + lineSep + getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metaData.maxListeners))
                    + lineSep + getString(R.string.metadata_bitrate,
                            Integer.valueOf(metaData.bitrate));
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are blanked on this path, so onPrepareDialog hides those sections
        // for live streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener buttonListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share buttonListener, which tells them apart by the which argument; back or
        // outside-tap goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing is true and the service holds this list; in
        // every other case the play button shows. For example, the service playing another
        // activity's list still shows play here.
        boolean isActive = playing && isPlaybackOfThisList();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isCachedFile(String fileName) {
        // Resolves the record's file path through the cache service. It returns false when no
        // cache service is bound or the name is null or empty.
        boolean result = false;
        if (audioCacheService != null
                && fileName != null && fileName.length() > 0) {
            String filePath = audioCacheService.getItemPath(fileName);
            File cacheFile = new File(filePath);
            result = cacheFile.exists();
        }
        return result;
    }

    private boolean isNewHtml(String html) {
        // A null uri is never new, and any uri other than the last one that came back empty is.
        return html != null && !html.equals(lastBadHtml);
    }

	private void showToast(String msg) {
		// A single Toast is reused, so quick repeated toggles replace its text instead of queueing
		// new toasts.
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void requestWriteSettingsPermission(int which, int arg) {
		// The positive button opens the system write-settings screen for this package, and
		// onActivityResult then continues into requestSavePermission with the stored code and
		// position.
		pendingRequestCode = which;
		pendingRequestArg = arg;
		DialogInterface.OnClickListener listener
				= new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface di, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev335074.app440690"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRequestArg = -1;
						break;
				}   // switch which
			}   // onClick
		};
		DialogInterface.OnCancelListener cancelListener
				= new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface di) {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}   // onCancel
		};  // cancelListener
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				listener, cancelListener);
	}

    private void syncServicePlaylist(Playlist newList) {
        // When the service's list does not match this activity's list but is the same list as
        // newList, the service's current track is carried into newList. The service's own index is
        // trusted if it still points at the service's current item; otherwise the item is looked
        // up in newList, first by item and then by uri. For example, with index 4 stale and the
        // item found at 2, newList gets index 2.
        if (audioService != null && newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    // A service on a different list is left untouched; the early return also skips
                    // setPlaylist below.
                    if (!servicePlaylist.isSamePlaylist(newList)) {
                        return;
                    }
                    // Preserve the current track
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        // Find current item in new list
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrack = newList.indexOf(item);
                            if (currentTrack == -1) {
                                currentTrack = newList.indexOfUri(item.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // Set new list's current track
                    if (newList.isValidIndex(currentTrack)) {
                        newList.setCurrentIndex(currentTrack);
                    }
                }   // if not the same list
                // The service's playback state is copied onto the new list before the list is
                // handed over.
                newList.state = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = MODE_STREAM;
        }
    }

	private void applyToolbarColor(int toolbarColor) {
		// -1 means no toolbar color was supplied, and the theme's toolbar text color is used. The
		// secondary color comes from the theme accent, with the primary color as fallback. The
		// play, pause and stop icons and the title and time texts are tinted with the primary
		// color.
		if (toolbarColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				primaryColor = toolbarColor;
			}
		} else {
			primaryColor = toolbarColor;
		}
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme),
					primaryColor);
		}

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		view = (ImageView) findViewById(R.id.stop);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}   // applyToolbarColor

    private void setAsSound(int trackIndex, int type) {
        // Checks run in this order: external storage mounted, playlist present, valid index, not a
        // live stream, and telephony for ringtones. Each failure shows a long toast; only when all
        // pass is SetRingtoneService started with the item, folder and type.
        if (isStorageMounted()) {
            AudioItem toSet = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    toSet = playlist.getItem(trackIndex);
                }
                if (toSet != null) {
                    if (toSet.type.isLiveStream()) {
                        String title = getSoundTypeName(type);
                        String msg = getString(R.string.unable_to_set_live_stream, title);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setIntent = new Intent(this, SetRingtoneService.class);
                        setIntent.putExtra("com.mivorio.dev335074.app440690.SetRingtoneService.AUDIO_ITEM", toSet);
                        setIntent.putExtra("com.mivorio.dev335074.app440690.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setIntent.putExtra("com.mivorio.dev335074.app440690.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setIntent);
                    }
                } else {    // toSet == null
                    String msg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }   // if (toSet != null)
            } else {    // if (playlist == null)
                String msg = getString(R.string.error_no_playlist);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }   // if (playlist == null)
        } else {
            String name = getSoundTypeName(type);
			String msg = getString(R.string.unable_to_set_no_external_storage, name);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String timeText) {
        // The time view is looked up lazily and cached; it is cleared in neither onStop nor
        // elsewhere here.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void playTrack(int trackIndex) {
        // The list's current index is moved even when nothing can be played. Playback starts only
        // when the adapter has the item and a service reference exists.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = MODE_STREAM;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev335074.app440690.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes syncPlaybackUi fetch and set the new
            // now-playing title, since it sets the title only when this view is null.
            trackTitleView = null;
            // When not yet bound, binding makes onServiceConnected sync the UI; when bound, the
            // sync happens here.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when no title view exists, so the title survives recreation
        // through onSaveInstanceState.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private String getSoundTypeName(int type) {
        // Maps the three RingtoneManager types to display names; any other type throws
        // IllegalArgumentException.
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return name;
    }

    private static String getEventName() {
        // Lower-cases "Radio" and appends "_event", giving "radio_event".
        String result = "Radio".toLowerCase();
        result += "_event";
        return result;
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio238978");
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id carries the list position;
        // onContextItemSelected decodes both. The ringtone entry also needs telephony, while the
        // info entry needs a non-null item.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio238978_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names are read from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the write-settings screen, a granted permission with a pending request continues
        // into the storage-permission flow; a refusal drops the pending request.
        switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRequestArg != -1) {
						requestSavePermission(pendingRequestCode, pendingRequestArg);
					}
				} else {    // can't write settings
					pendingRequestCode = -1;
					pendingRequestArg = -1;
				}   // can't write settings
				break;
        }   // switch requestCode
        super.onActivityResult(requestCode, resultCode, data);
    }   // onActivityResult

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // The service is given this list, then asked to play its current index, or
                    // index 0 when there is no list.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = MODE_STREAM;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev335074.app440690.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", MODE_STREAM);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio238978");
                    }   // if audioService
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // When the service holds this list it moves the track itself; otherwise only
                    // the activity's list cursor moves and the rows are redrawn, and without a
                    // list a toast is shown.
                    if (isPlaybackOfThisList()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    // Same rule as previous: the service advances when it holds this list;
                    // otherwise the local cursor moves with MANUAL advance mode.
                    if (isPlaybackOfThisList()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggle: from SEQUENTIAL it goes to SHUFFLE, and from any other mode it goes
                    // back to SEQUENTIAL.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a missing
                    // list or null mode as OFF.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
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
                    }   // switch repeatMode
                    break;
                default:
                    break;
            }   // switch (v.getId())
        }
    }

    /**
     * Called when a context menu item has been clicked.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        AudioItem currentTrack = null;
        Intent intent = null;

        int id = item.getItemId();
        // An item id of -1 skips the track actions and goes straight to the superclass.
        if (id != -1) {
            // A track context menu item was selected
            // The group id indicates the menu, the item id is the list position
            switch (item.getGroupId()) {
                case 6:     // Track info
                    // Only the item is stored here; showDialog triggers onPrepareDialog, which
                    // starts the matching loader for it.
                    if (playlist != null) {
                        currentTrack = playlist.getItem(id);
                        if (currentTrack != null) {
                            trackInfoItem = currentTrack;
                            showDialog(LOADING_DIALOG);
                        }
                    }
                    handled = true;
                    break;
                case 1:     // Ringtone
                    // For each sound type the write-settings permission is checked first, and only
                    // then the storage permission; the position is carried as the pending
                    // argument.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSavePermission(REQUEST_CODE_SAVE_RINGTONE, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SAVE_RINGTONE, id);
                        }
                    }
                    handled = true;
                    break;
                case 2:     // Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSavePermission(REQUEST_CODE_SAVE_NOTIFICATION, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SAVE_NOTIFICATION, id);
                        }
                    }
                    handled = true;
                    break;
                case 3:     // Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSavePermission(REQUEST_CODE_SAVE_ALARM, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SAVE_ALARM, id);
                        }
                    }
                    handled = true;
                    break;
                case 4:     // Share
                    if (shareEnabled) {
                        // The share text comes from getNowPlayingText for the chosen row, with an
                        // app-name fallback when that text is empty; a missing item or list shows
                        // a toast instead.
                        String sharePrompt = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(id);
                            if (trackItem != null) {
                                sharePrompt = getNowPlayingText(trackItem);
                                if (sharePrompt.length() == 0) {
                                    sharePrompt = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, sharePrompt);
                            } else {    // item == null
                                sharePrompt = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, sharePrompt, Toast.LENGTH_LONG).show();
                            }
                        } else {    // playlist == null
                            sharePrompt = getString(R.string.error_no_playlist);
                            Toast.makeText(this, sharePrompt, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
				case 11:    // Download and play
                    // Builds a PendingIntent that starts AudioService with PLAY_TRACK for this
                    // index, this playlist's id and a pending load intent for the playlist file.
                    // It then asks for a download with autoplay, through the bound cache service
                    // or else a start intent. Each PendingIntent takes a fresh RequestCodes.next()
                    // code so they do not replace one another.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null && trackItem.isDownloadable()
                                && !trackItem.type.isLiveStream()) {
                            int cacheRequestCode = RequestCodes.next();
                            Playlist trackList = playlist;
                            String title = trackItem.title;
                            intent = new Intent(PLAY_TRACK, null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev335074.app440690.extra.TRACK_INDEX", id);
                            intent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", MODE_STREAM);
                            if (trackList != null) {
                                intent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYLIST_ID", trackList.id);
                            }
                            intent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio238978_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev335074.app440690.extra.TITLE", title);
                            }
							Intent playlistLoadIntent = Radio238978_PlaylistManager.createLoadIntent(this, FILENAME_PLAYLIST);
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0);
                            intent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent service = PendingIntent.getService(this, cacheRequestCode, intent, 0);
                            if (service != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(trackItem.uri, false, true, service);
                                } else {
                                    intent = new Intent(SERVICE_AUDIO_CACHE, null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev335074.app440690.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.mivorio.dev335074.app440690.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev335074.app440690.extra.AUTOPLAY_INTENT", service);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
								Analytics.logEvent("Radio", "Play", "Radio238978");
                            } else {    // service == null
                                String errorMsg = getString(R.string.error_unable_to_start_audio_service);
                                Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                    break;
                case 12:    // Download
                    // A plain download without autoplay, skipped for live streams and items that
                    // cannot be downloaded.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null && trackItem.isDownloadable()
                                && !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(trackItem.uri);
                            } else {
                                intent = new Intent(SERVICE_AUDIO_CACHE, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev335074.app440690.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev335074.app440690.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 13:
                    // Cancelling needs a bound cache service; otherwise the entry does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    handled = true;
                    break;
                case 14:
                case 15:
                    // Both groups play the row exactly as a tap would.
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio238978");
                    handled = true;
                    break;
                case 16:    // Pause
                    // Pause and stop act only when the row is the current track of this list in
                    // the service.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = MODE_STREAM;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                case 17:    // Stop
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = MODE_STREAM;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                case 18:    // Reset position
                    // For the current track of this list, playback stops and the saved progress is
                    // set to 0. For any other row only the progress is reset, which needs the
                    // cache service; the rows are redrawn only if something was reset.
                    if (audioService != null && playlist != null) {
                        boolean doNotify = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = MODE_STREAM;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(
                                        playlist.getItemUri(id), 0);
                            }
                            doNotify = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.getItemUri(id), 0);
                            doNotify = true;
                        }
                        if (doNotify) {
							android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
                        }
                    }
                    handled = true;
                    break;
                case 19:    // Delete
                    // Deletes the cached file through the bound cache service, or else through a
                    // DELETE start intent.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(trackItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev335074.app440690.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev335074.app440690.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    break;
            }   // switch (item.getGroupId())
        }   // a context menu item was selected
        // Unhandled groups and the -1 id go to the superclass.
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio238978_activity_title);

        // The radio controls are inflated into the music_controls stub; the later findViewById
        // calls for play, pause and stop depend on this.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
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
        // The layout must contain the recycler view, as later code uses recyclerView without null
        // checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean trackInfoActive;
        // A saved trackInfoItem means a lookup was still running, which counts as track info being
        // active.
        if (state != null) {
            trackInfoActive = state.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoActive;
            lastBadHtml = state.getString(STATE_LAST_BAD_HTML);
            trackInfoItem = (AudioItem) state.getParcelable(STATE_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = state.getString(STATE_TRACKINFO_TITLE);
            trackInfoAlbum = state.getString(STATE_TRACKINFO_ALBUM);
            trackInfoArtist = state.getString(STATE_TRACKINFO_ARTIST);
            trackInfoYear = state.getString(STATE_TRACKINFO_YEAR);
            trackInfoShoutcast = state.getString(STATE_TRACKINFO_SHOUTCAST);
            trackInfoDescription = state.getString(STATE_TRACKINFO_DESCRIPTION);
            trackInfoScrollY = state.getInt(STATE_TRACKINFO_SCROLL_Y, 0);
            statusText = state.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = state.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = state.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = state.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoActive = false;
        }   // if (state != null)
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play extra is read only on a fresh start, so rotation does not start the
            // track again.
            if (state == null) {
                autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh launch that does not come from a notification asks to auto-play track 0 once the
        // list and the service are ready.
        autoPlayPending = state == null && !fromNotification;
        // If the manager is idle, an expandable list is loaded from file and any other list is
        // built directly. If it is busy, only the flags are restored, and its result arrives
        // through PlaylistManagerReceiver once onStart registers it.
        if (!Radio238978_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this
                    , R.array.Radio238978_track_types
                    , R.array.Radio238978_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The file may be one day old (86400000 ms) normally, but zero is passed while
                // track info is showing or loading.
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            } else {
                // The key and settings are the same as in expandPlaylist, and repeat starts off.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Radio238978/radio_playlist_9";
                Playlist.PlaylistBuilder listBuilder = builder.addTracks(this
                        , R.array.Radio238978_track_files
                        , R.array.Radio238978_track_titles
                        , R.array.Radio238978_track_descriptions
                        , R.array.Radio238978_track_types);
                listBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
                listBuilder.shuffleMode = getShuffleMode();
                listBuilder.repeatMode = Playlist.RepeatMode.OFF;
                listBuilder.ownerClassName = getClass().getName();
                playlist = listBuilder.build();
                refreshList();
            }   // handle playlist
        } else {    // handle loading
            // On a fresh start during loading, the expandable flag is recomputed, as it could not
            // come from saved state.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this
                        , R.array.Radio238978_track_types
                        , R.array.Radio238978_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio238978_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }   // handle loading
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Passing -1 makes applyToolbarColor take the theme defaults.
        applyToolbarColor(-1);  // triggers theme defaults
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
            // reach its fields and scroll position; OK and cancel both clear showingTrackInfo.
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialogBuilder
                        = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok
                        , new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                });
                result = dialogBuilder.create();
                break;
            case LOADING_DIALOG:
                // Cancelling the loading dialog cancels the running loader and removes the dialog
                // so a later request builds a new one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(LOADING_DIALOG);
                        }
                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is shown as an action when there is room, or removed when sharing is off.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }   // if (item != null)
        } else {    // removing share menu item
            menu.removeItem(R.id.share);
        }   // removing share menu item
        // The refresh item is kept only for expandable lists; refresh progress requested before
        // this point starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        result = true;
        result = super.onCreateOptionsMenu(menuInflater, menu, result);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The running loader is cancelled and the service reference dropped before the superclass
        // tears the activity down.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * A menu item was selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (id) {
            // Repeat mode click
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }   // if changing playlist mode
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // Shuffle mode click
            case R.id.shuffle_mode_off:
                // The shuffle cases leave handled false, so the superclass also receives the item
                // after the mode is set.
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshList can
                // restore it.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio238978");
				Analytics.logEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.goto_current_track:
                String info = getString(R.string.no_current_track);
                Toast.makeText(this, info, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // Prefers the service's now-playing text plus the uri of a URL item, otherwise the
                // text for the list's current item, and finally the app-name fallback.
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null
                            && playingItem.isUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem current = playlist.getCurrentItem();
                    shareText = getNowPlayingText(current);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

	@Override
	public void onPause()
	{
		// The list position and player state are saved on every pause, and configRetained is
		// reset.
		super.onPause();

		saveListState();

		configRetained = false;
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id) {

			// Each section's heading, divider and text are shown only when its value is not empty
			// and hidden otherwise; a missing title shows the no-title string.
			case TRACK_INFO_DIALOG: if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0
										? trackInfoTitle : getString(R.string.track_has_no_title);
					textView.setText(title);
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {    // artist is blank
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}   // artist is blank
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {    // album is blank
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}   // album is blank
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {    // year is blank
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}   // year is blank
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {    // shoutcast is blank
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}   // shoutcast is blank
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new text has been laid out;
						// otherwise scrollTo could be limited by the old content height.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {    // description is blank
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}   // description is blank
			}   // if showing track info
			break;

			// Picks the loader: live streams use StreamInfoTask unless the uri last came back
			// empty, assets use AssetInfoTask with an opened file descriptor, and any other item
			// uses HtmlTrackInfoTask.
			case LOADING_DIALOG: if (trackInfoItem != null) {
				final AudioItem item = trackInfoItem;
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						trackInfoItem = item;
						StreamInfoTask.PlaybackListener listener = new StreamInfoTask.PlaybackListener() {
							@Override
							public void onTrackInfo(MediaTrack track) {
								// An empty result remembers the uri, so asking again skips the
								// lookup and shows the empty info dialog at once.
								if (track == null || track == MediaTrack.empty()) {
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, track);
							}
						};
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						trackInfoLoader = streamTask;
						streamTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, MediaTrack.empty());
					}
				} else {    // not a live stream
					trackInfoItem = item;
					MetadataListener listener = new MetadataListener() {
						@Override
						public void onMetadataLoaded(TrackMetadata metadata) {
							// A null metadata result is accepted; the title then falls back to the
							// item's own title and the other fields become null.
							final String title = metadata != null ? metadata.title : null, album = metadata != null ? metadata.album : null;
							final String artist = metadata != null ? metadata.artist : null, year = metadata != null ? metadata.year : null;
							trackInfoLoader = null;
							trackInfoItem = null;
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(LOADING_DIALOG);
									trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG);
								}
							});
						}
					};
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoLoader = assetTask;
						try {
							String fileName = item.uri;
							String playlistFolder = playlist != null ? playlist.folder : null;
							// Assets sit under the playlist folder when one is set. For example,
							// folder "radio" and uri "a.mp3" give "radio/a.mp3".
							if (playlistFolder != null && !"".equals(playlistFolder)) {
								fileName = playlistFolder + "/" + fileName;
							}
							AssetFileDescriptor afd = getAssets().openFd(fileName);
							assetTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException ioe) {
							// If the asset cannot be opened, the loader state is cleared, the
							// dialog closed and a toast names the uri.
							ioe.printStackTrace();
							trackInfoLoader = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(LOADING_DIALOG);
										String info = getString(R.string.unable_to_get_track_metadata, item.uri);
										Toast.makeText(Radio238978.this, info, Toast.LENGTH_LONG).show();
									}
								});
							}
						}   // IOException catch clause
					} else {    // not an asset
						HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(listener);
						trackInfoLoader = htmlTask;
						htmlTask.execute(new String[] { item.uri });
					}
				}   // not a live stream
			} else {    // trackInfoItem == null
				// Without an item there is nothing to load, so the dialog is closed with an error
				// toast and the error is logged.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(LOADING_DIALOG);
							String info = getString(R.string.unable_to_get_track_info);
							Toast.makeText(Radio238978.this, info, Toast.LENGTH_LONG).show();
						}
					});
				}
				Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
			}   // track info loading
			break;
		}

	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // A cancelled request gives empty grant results, so the sound is set only on an explicit
        // grant. The pending argument gives the track, and the pending state is cleared whatever
        // the outcome.
        switch (requestCode) {
            case REQUEST_CODE_SAVE_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_SAVE_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_SAVE_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
		pendingRequestArg = -1;
    }   // onRequestPermissionsResult

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable lists the manager's stored status decides what happens: EXPANDED
		// re-expands, SAVED reloads with a one-day limit, and any other status does nothing.
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Radio238978_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}   // onRestart

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when the activity will start interacting with the user.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Retain custom instance object
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // it.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// The scroll position is read from the live dialog only while it is showing; otherwise the
		// key is not written and onCreate uses 0.
		if (trackInfoItem != null) {
			state.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
		}
		state.putString(STATE_LAST_BAD_HTML, lastBadHtml);
		state.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt(STATE_TRACKINFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		state.putString(STATE_TRACKINFO_TITLE, trackInfoTitle);
		state.putString(STATE_TRACKINFO_ALBUM, trackInfoAlbum);
		state.putString(STATE_TRACKINFO_ARTIST, trackInfoArtist);
		state.putString(STATE_TRACKINFO_YEAR, trackInfoYear);
		state.putString(STATE_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
		state.putString(STATE_TRACKINFO_DESCRIPTION, trackInfoDescription);
		state.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		state.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		state.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		state.putString(STATE_STATUS_TEXT, statusText);
	}   // onSaveInstanceState

    @Override
    public void onStart() {
        super.onStart();

        // The playback mode is refreshed from preferences on every start.
        playerType = PodcastPreferences.getPlaybackMode(this);
        // Binds only when neither bound nor already binding; serviceStarting is set first so a
        // second onStart does not bind twice.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent serviceIntent = new Intent(SERVICE_AUDIO, null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", MODE_STREAM);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when null; onStop unregisters it and sets
        // it back to null.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_AUDIO_SERVICE_STATE_CHANGED);
            intentFilter.addAction(BROADCAST_AUDIO_SERVICE_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(BROADCAST_AUDIO_SERVICE_POSITION_CHANGED);
            intentFilter.addAction(BROADCAST_AUDIO_SERVICE_TRACK_CHANGED);
            intentFilter.addAction(BROADCAST_AUDIO_SERVICE_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }   // if (audioServiceReceiver == null)

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev335074.app440690.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev335074.app440690.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }   // if (setRingtoneReceiver == null)

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev335074.app440690.Radio238978.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev335074.app440690.Radio238978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev335074.app440690.Radio238978.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev335074.app440690.Radio238978.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev335074.app440690.Radio238978.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }   // if (playlistManagerReceiver == null)

        // Uses whatever service reference is present at this point; onServiceConnected repeats the
        // sync once binding completes.
        syncPlaybackUi();
    }   // onStart

    @Override
    public void onStop() {
        super.onStop();
        // The list file is saved only for expandable lists and only when the manager is not
        // already saving or expanding.
        if (playlistExpandable && !Radio238978_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind that has not yet connected, which is why serviceStarting is
        // checked as well.
        if (serviceBound || serviceStarting) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again, and hideRefreshAction also clears
        // startProgressWhenReady.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }   // onStop

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int actionBarColor) {
        // -1 means no swatch; the actionBarColor is still passed on, and -1 there selects the
        // theme defaults.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(actionBarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void expandPlaylist() {
        // An empty list with the same key and modes is placed in the manager's static slot before
        // the service starts. The intent carries the resource array ids and asks the manager to
        // save after expanding. Progress stays shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // broadcast hides it.
        Intent expandIntent = new Intent("com.mivorio.dev335074.app440690.Radio238978.PlaylistManager.action.EXPAND"
                , null, getApplicationContext(), Radio238978_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Radio238978/radio_playlist_9";
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist uncompleted = builder.build();
        Radio238978_PlaylistManager.setCurrentPlaylist(uncompleted);
        expandIntent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILES_RES_ID"
                , R.array.Radio238978_track_files);
        expandIntent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.TITLES_RES_ID"
                , R.array.Radio238978_track_titles);
        expandIntent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.DESCRIPTIONS_RES_ID"
                , R.array.Radio238978_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.TRACK_TYPES_RES_ID"
                , R.array.Radio238978_track_types);
        expandIntent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        expandIntent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }   // expandPlaylist

    private void refreshList() {
        // The adapter is created once and afterwards only given the new list, and the saved scroll
        // position is restored each time.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
				android.support.v7.widget.RecyclerView.Adapter adapter
                        = new PlaylistAdapter(this, this, this
                                , playlist, R.layout.audio_list_row_radio238978);
                recyclerView.setAdapter(adapter);
            } else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
            }
            restoreListPosition();
            if (playlist != null && audioService != null) {
                // An explicit track plays when the service is stopped, or paused on another list,
                // and is then used up. For example, autoPlayTrack 3 with the service paused on
                // this list plays nothing but still resets to -1.
                if (autoPlayTrack >= 0) {
                    boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrack(autoPlayTrack);
                    } else if (audioService.isPaused()) {
                        if (!playingList) {
                            playTrack(autoPlayTrack);
                        }
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrack(0);
                    } else if (audioService.isPaused()) {
                        if (!playingList) {
                            playTrack(0);
                        }
                    }
                } else {
                    // With nothing asked for there is no flag to clear, so the method returns
                    // here.
                    return;
                }   // if (autoPlayTrack >= 0)
                autoPlayPending = false;
            }   // if (playlist != null && audioService != null)
        }   // if (recyclerView != null)
    }   // refreshList

    private SharedPreferences getPrefs() {
        // Named preferences file holding the shuffle and repeat modes, separate from this
        // activity's getPreferences file.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev335074.app440690.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The saved preference wins, and valueOf throws on an unknown name. Otherwise the mode
        // comes from the list, then from the service, and defaults to SEQUENTIAL.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PREF_PLAYBACK_MODE, null);
            if (modeName != null) {
                mode = Playlist.ShuffleMode.valueOf(modeName);
            }
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void restoreListPosition() {
        // The saved index defaults to 0, the top of the list.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listPos = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPos);
            }
        }
    }

    private void saveListState() {
        int listItem = 0;
        if (layoutManager != null) {
            // The first fully visible row is saved, and NO_POSITION when no row is fully visible
            // becomes 0. The list's state must be non-null, because its name is written.
            listItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listItem == RecyclerView.NO_POSITION) {
                listItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listItem);
                    if (playlist != null) {
                        String playerState = playlist.state.name();
                        editor.putString(PREF_PLAYER_STATE, playerState);
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }   // if editor != null
            }   // if prefs != null
        }   // if layoutManager != null
    }   // saveListState

    /**
     * True only when a service is bound and holds a list that isSamePlaylist says is this activity's.
     */
    private boolean isPlaybackOfThisList() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean result = false;
        // Since Android 6.0 (API 23) the write-settings permission is granted by the user at
        // runtime; older versions have it without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    private boolean hasTelephony() {
        // A device with no TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means
        // it has none.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        // The sound is written to external storage, so it must be mounted read-write.
        boolean mounted = Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState());
        return mounted;
    }

    private void showRefreshAction() {
		// When the menu item does not exist yet, the request is remembered so onCreateOptionsMenu
		// starts the progress later.
		boolean startProgress;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgress = false;
		} else {
			startProgress = true;
		}
		startProgressWhenReady = startProgress;
    }

    private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
    }

    private void syncPlaybackUi() {
        // Acts only when the service holds this list. The title is set only when the title view is
        // not cached, and a position of -1 shows "0:00". The progress updater is started when the
        // service is playing and a time view exists.
        if (audioService != null && isPlaybackOfThisList()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                int seekPos = audioService.getPosition();
                String nowPlaying = seekPos != -1 ? TimeFormat.format(seekPos) : "0:00";
                setTimeText(nowPlaying);
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {    // not in prepared state
                String nowPlaying = "0:00";
                setTimeText(nowPlaying);
            }   // not in prepared state
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    private void savePlaylistFile() {
        // The list is placed in the manager's static slot before the service starts, since the
        // save request carries only the file name.
        Intent saveIntent = new Intent("com.mivorio.dev335074.app440690.Radio238978.PlaylistManager.action.SAVE"
                , null, this, Radio238978_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        Radio238978_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }   // savePlaylistFile

    /**
     * onServiceConnected takes the service from the binder, syncs the UI, reconciles the two
     * playlists and then handles pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

			@Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // Bound to AudioService; get the service instance from the binder
                ServiceBinder binder = (ServiceBinder) service;
                // serviceRef.get() can yield null; the null checks below keep that case from going
                // further.
                audioService = (AudioService) binder.serviceRef.get();
                serviceBound = true;
                syncPlaybackUi();
                if (audioService != null && isPlaybackOfThisList()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
                // Find current list in audioService
                if (playlist != null && audioService != null) {
                    // If the service already holds this list, the activity adopts the service's
                    // object so both share one index and state. A service with no list or an empty
                    // one is given this activity's list. A different non-empty list is left alone.
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList != null && serviceList.size() != 0) {
                        if (playlist.isSamePlaylist(serviceList)) {
                            playlist = serviceList;
                            audioService.playerType = MODE_STREAM;
                            audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(serviceList);
                            }
                        }   // lists are the same
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = MODE_STREAM;
                        audioService.setAutoPlay(false);
                    }
                    // mayStart is true when the service is stopped, or paused on another list. For
                    // example, if the service is paused on this list, nothing new starts.
                    boolean mayStart = audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                    if (autoPlayTrack >= 0) {
                        if (mayStart) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                        // An explicit track takes priority and clears both requests, so track 0
                        // does not also play.
                        return;
                    }
                    // Track 0 plays here only when the service is stopped, or paused on another
                    // list, as in refreshList.
                    if (autoPlayPending) {
                        if (mayStart) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }   // if (playlist != null && audioService != null)
            }   // onServiceConnected

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };  // audioServiceConnection

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

			@Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // Bound to AudioCacheService; get the service instance from the binder
                ServiceBinder binder = (ServiceBinder) service;
                audioCacheService = (AudioCacheService) binder.serviceRef.get();
                cacheServiceBound = true;
                // The cache file is switched first, then the merge and delete of this activity's
                // own cache file starts.
                audioCacheService.switchCacheFile("audio_cache.dat");
                audioCacheService.startMergeAndDelete("Radio238978_cache.dat");
            }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Dropping cacheSession ties it to the life of the binding.
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time text between visible and invisible; the Playing, Preparing
            // and Stopped broadcasts stop it and force the text visible.
            if (timeCurrentView != null) {
                int newVisibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility(newVisibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs every 1000 ms while the service is playing and stops rescheduling once it is
            // not. It uses the seek bar's queue when there is a seek bar and the time view's queue
            // otherwise, and a position of -1 shows "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        String s = TimeFormat.format(seekPos);
                        setTimeText(s);
                    } else {    // seek pos == -1
                        seekBar.setProgress(seekPos);
                        String nowPlaying = "0:00";
                        setTimeText(nowPlaying);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {    // seekBar == null
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setTimeText(TimeFormat.format(seekPos));
                    } else {
                        String nowPlaying = "0:00";
                        setTimeText(nowPlaying);
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }   // seekBar == null
            }   // if (audioService != null)
        }   // progressUpdater.run
    };
}   // Radio238978
