/*
 * Shows one playlist of tracks, plays it through a bound AudioService and keeps its transport
 * controls in step with that service through local broadcasts. onCreate either builds the playlist
 * directly from four string-array resources or, when the playlist is expandable, asks
 * Radio113596_PlaylistManager to load or expand it; PlaylistManagerReceiver then installs the
 * result and hands it to the service. onStart binds the service and registers the receivers, and
 * onStop saves, unbinds and unregisters them. Commands such as play, pause and stop go out as
 * service intents, while state, position and title come back as broadcasts that only change the
 * screen while the service holds this playlist. Row context menus set ringtone, notification or
 * alarm sounds after write-settings and storage permission checks, share a track, show a
 * track-info dialog, or manage cached downloads through AudioCacheService.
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
 * Serves as the click listener for the transport buttons and as the track click and track menu
 * listener for PlaylistAdapter, which setupPlaylistView creates with this activity passed in for
 * all three constructor roles.
 */
public class Radio113596 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered with the local broadcast manager in onStart for STATE_CHANGED,
     * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR, and unregistered in
     * onStop, so it only runs while the activity is started and, as LocalBroadcastManager delivers
     * on the main thread, can touch views directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service holds a playlist isSamePlaylist with this screen's,
            // so playback started from another screen never changes these controls.
            if (!isPlaylistPlaying()) {
                return;
            }

            // The STATE extra holds the name of a PlaybackState constant; valueOf throws
            // IllegalArgumentException for a name that is not a constant and NullPointerException
            // when the extra is missing.
            if ("com.mivorio.dev335074.app440690.broadcast.STATE_CHANGED".equals(action)) {
                String sPlaybackState =
                        intent.getStringExtra("com.mivorio.dev335074.app440690.extra.STATE");
                intent.getIntExtra("com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter;
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(sPlaybackState);
                switch (playbackState) {
                    // Preparing shows the pause button at once and resets the seek bar and time to
                    // 0:00, so the old track's position does not linger while the new one loads.
                    // The blinker is stopped and the time view forced visible because a blink tick
                    // may have left it hidden.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // seekBar is looked up again here because onStop sets it to null. The title is
                    // cleared unless it already shows the no_track string, so a "no track" message
                    // stays in place after stopping.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // syncPlaybackUi reads the current position from the service and starts the
                    // one-second progressUpdater loop; the blink of a previous pause is stopped
                    // with the time left visible.
                    case Playing:
                        syncPlaybackUi();

                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused starts the blinker, whose runnable flips currentTimeView between
                    // visible and invisible on each tick to mark the frozen time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so they are drawn against the new service
                // state.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev335074.app440690.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra feeds both the seek bar and the time text; with no seek
                // bar only the text changes. A missing extra reads as 0 and is shown as
                // TimeFormat.format(0).
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev335074.app440690.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormat.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.mivorio.dev335074.app440690.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormat.format(seekPos));
                }
            } else if ("com.mivorio.dev335074.app440690.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text is shown as the no_track string. A non-empty text is
                // replaced by an empty title when the service is stopped and the title already
                // shows something other than no_track, so a stopped player does not keep
                // announcing the last track.
                String text = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev335074.app440690.broadcast.TRACK_CHANGED".equals(action)) {
                // a track change needs no update here
            } else if ("com.mivorio.dev335074.app440690.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without a message leaves
                // the title as it was.
                String msg = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev335074.app440690.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev335074.app440690.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives results from Radio113596_PlaylistManager, which hands the playlist over through its
     * static getCurrentPlaylist rather than inside the broadcast intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String sStatus;
            PlaylistStatus status;

            if ("com.mivorio.dev335074.app440690.Radio113596.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // This is decided before the playlist field is replaced, because isSamePlaylist has to
                // compare the service's list with the playlist the screen held before the load.
                boolean shouldAutoPlay = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat is reset to OFF and shuffle is taken from getShuffleMode, which reads the
                // saved preference first, so the loaded list gets this screen's shuffle setting
                // rather than the one stored with it.
                Playlist.RepeatMode origRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode origShuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio113596_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = origRepeatMode;
                    playlist.shuffleMode = origShuffleMode;

                    // The new list goes to the service first, carrying over the service's current
                    // track where it can be found, then to the adapter, and is finally written
                    // back to Radio113596_playlist.json through savePlaylist.
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    savePlaylist();
                    // shouldAutoPlay was decided against the old playlist; when it holds, the
                    // service is handed the new list with player type 3 even in the cases where
                    // syncServicePlaylist returned without changing it.
                    if (shouldAutoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // The controls are re-synced from the service after the swap, and a paused
                    // service restarts the blink, so the screen matches the service without
                    // waiting for the next STATE_CHANGED broadcast.
                    syncPlaybackUi();
                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkController != null) {
                                    blinkController.start();
                                }
                            }
                        }
                    }
                }
            } else if (
                    "com.mivorio.dev335074.app440690.Radio113596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                            .equals(action)) {
                // When no saved copy could be loaded, the playlist is expanded from the resource
                // arrays instead; refreshPlaylist also starts the refresh spinner, which the
                // EXPANDED and ERROR branches below stop.
                refreshPlaylist();
            } else if (
                    "com.mivorio.dev335074.app440690.Radio113596.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                            .equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, except that savePlaylist is not called here,
                // because refreshPlaylist already passes SAVE_AFTER_EXPANDING with the expand
                // request. The spinner is stopped whether or not a playlist came back.
                boolean shouldAutoPlay = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode origRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode origShuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio113596_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = origRepeatMode;
                    playlist.shuffleMode = origShuffleMode;

                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    if (shouldAutoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if (
                    "com.mivorio.dev335074.app440690.Radio113596.PlaylistManager.broadcast.PLAYLIST_SAVED"
                            .equals(action)) {
                // nothing to do once the playlist is saved
            } else if (
                    "com.mivorio.dev335074.app440690.Radio113596.PlaylistManager.broadcast.ERROR"
                            .equals(action)) {
                // The STATUS extra names a PlaylistStatus constant. Only ERROR_EXPANDING has an
                // effect: it stops the refresh spinner so it does not keep spinning after a failed
                // expand.
                sStatus = intent.getStringExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.STATUS");
                if (sStatus != null) {
                    status = PlaylistStatus.valueOf(sStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's entry in audioCacheService with the
     * files on disk and with the service's playback state, returning whether any entry changed so
     * onPostExecute knows to redraw. doInBackground dereferences the activity field, so it has to
     * be set before execute is called; onStop cancels the running pass, and the loops check
     * isCancelled between items.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Radio113596 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;

            // Without a playlist or a bound cache service the pass does nothing and reports no
            // change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service holds this playlist, currentItem is its current item;
                    // otherwise it is AudioItem.empty(), so no row counts as current in the checks
                    // below.
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playing
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    AudioItem item;
                    CacheItem cacheItem;
                    String path;
                    CacheItem.CacheState cacheState;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            path = item.uri;
                            boolean current = item.matches(currentItem);

                            // Only items the cache already tracks are reconciled against the disk;
                            // untracked items go straight to the playing-state step.
                            if (activity.audioCacheService.hasItem(path)) {
                                cacheItem = activity.audioCacheService.getCacheItem(path);
                                // A cached entry loses its flag when caching is disabled or its
                                // file is gone. For example, with cacheEnabled true and an empty
                                // fileName, cachedFileExists returns false, so the flag is cleared
                                // and changed becomes true.
                                if (cacheItem.cached) {
                                    boolean keepFile = cacheEnabled
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (!keepFile) {
                                        activity.audioCacheService.setItemFlag(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepFile = cacheEnabled
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (keepFile) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                cacheState = cacheItem.state;
                                // With auto-download on, a QUEUED entry starts downloading unless
                                // the item is not downloadable or is a live stream. Otherwise an
                                // entry still marked PLAYING or STREAMING whose track is no longer
                                // current in the service is set to STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playing || !current)) {
                                    activity.audioCacheService.setItemStatus(path,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's entry is then set to STREAMING or PLAYING while
                            // the service plays, or PAUSED while it is paused; when the service is
                            // neither, continue skips the change flag for this row.
                            if (playing && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(path,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(path,
                                            CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }

                } else {
                    // Without a service no track can be current, so only the file checks run here.
                    // continue skips rows whose entry is left as it was, and every other path
                    // through an entry marks the pass as changed.
                    int count = activity.playlist.size();
                    AudioItem item;
                    CacheItem cacheItem;
                    String path;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            path = item.uri;

                            if (activity.audioCacheService.hasItem(path)) {
                                cacheItem = activity.audioCacheService.getCacheItem(path);
                                if (cacheItem.cached) {
                                    boolean keepFile = cacheEnabled
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (keepFile) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(path, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepFile = cacheEnabled
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (keepFile) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path,
                                                CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The redraw is skipped for a cancelled pass, when nothing changed, or when there is
            // no recycler view.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Background colour received in onToolbarSwatchReady and applied to the music controls layout;
     * only values other than -1 are stored.
     */
    private int toolbarColor;

    /**
     * -1 means the app name id has not been read yet. onCreate fills it from AppInfo.
     */
    int appNameId = -1;

    /**
     * The pending sound request: code 1, 2 or 3 for ringtone, notification or alarm, and the
     * playlist row it is for. Both are -1 when nothing is pending, and they carry the request
     * across the write-settings screen and the storage permission prompt.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestArg = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackMode preferredPlayerType = PlaybackMode.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the shown text instead of queueing
     * another toast.
     */
    private Toast toast = null;

    /**
     * Colours for the control icons and texts; applyToolbarTheme replaces them from the toolbar
     * theme or from the swatch colour.
     */
    private int textColor = -536870913;
    private int secondaryTextColor = -536870913;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
     * a bind still in progress is undone too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Context-menu switches: ringtone, notification and alarm start off and share starts on. Each
     * flag both adds its item in onCreateTrackContextMenu and guards its handling in
     * onContextItemSelected; shareMenuEnabled controls the toolbar share item instead.
     */
    private boolean ringtoneOptionEnabled = false;
    private boolean notificationOptionEnabled = false;
    private boolean alarmOptionEnabled = false;
    private boolean shareOptionEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the pause blink; the blinker runnable flips it on every tick.
     */
    private boolean infoBlinkOn = false;

    /**
     * Shared by all instances; isParentReachable consults it.
     */
    private static MivorioActivity.ActivityDefaults activityDefaults = new MivorioActivity.ActivityDefaults();
    private static boolean initialized = true;
    private AudioService audioService;

    /**
     * The Paused state starts this blinker and the other states stop it; after stopping, callers
     * set the time view visible again because the last tick may have left it invisible.
     */
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (infoBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                infoBlinkOn = !infoBlinkOn;
            }
        }
    });

    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers one only
     * when the field is null, and onStop unregisters it and nulls the field, so repeated onStart
     * calls do not register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;

    private View trackInfoView;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * fetch callbacks run on the UI thread.
     */
    final private Handler uiHandler = new Handler();

    /**
     * Contents of the track-info dialog (id 2). showTrackInfo fills them, onPrepareDialog copies
     * them into the view, and onSaveInstanceState and onCreate carry them, with the scroll offset,
     * across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem is the item whose info is being fetched and currentTask the fetch running for
     * it. Both are cleared when a result is shown, when the progress dialog is cancelled, and in
     * onDestroy; pendingItem is also saved, so onPrepareDialog can start the fetch again when the
     * progress dialog is restored.
     */
    AudioItem pendingItem;
    TrackInfoTask currentTask;
    /**
     * Uri of the last live stream whose fetch returned MediaTrack.empty(); a request for that same
     * uri shows empty info without fetching again.
     */
    volatile String lastBadTrackInfoHtml;

    /**
     * True when the resource arrays describe a playlist the manager has to expand; the playlist is
     * then loaded, expanded and saved through Radio113596_PlaylistManager instead of being built
     * in onCreate.
     */
    private boolean playlistExpandable;

    /**
     * autoPlayPending is set on a first launch and asks for track 0 once both the service and the
     * playlist are ready; autoPlayTrackIndex, taken from the AutoPlayTrack extra, asks for a given
     * row and takes precedence. Whichever of onServiceConnected or setupPlaylistView first sees
     * both ready consumes the request.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem stays null until the options menu is built; startProgressWhenReady remembers
     * a spinner request made before then so onCreateOptionsMenu can start it. needRefreshAction
     * decides whether the refresh item is kept in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * True while the info dialog should be showing; its OK button and cancel clear it, and it is
     * saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * May be replaced by the service's own instance when the two are the same playlist, in which
     * case current index and state are shared with the service.
     */
    private Playlist playlist;

    /**
     * Row to auto-play once the service connects; -1 means none.
     */
    private int autoPlayTrackIndex = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Set only while the cache service connection is up; every cache operation checks it for null
     * or falls back to a service intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private ImageButton stopButton;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is a ServiceBinder holding a reference to the service, read through
            // serviceRef.get(); the code below checks the result for null before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // The controls are refreshed before the playlist is reconciled, and a paused service
            // on this playlist restarts the blink, since a paused state produces no new broadcast
            // on connecting.
            syncPlaybackUi();

            if (audioService != null) {
                if (isPlaylistPlaying()) {
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }

            // The service adopts this playlist when it has none or an empty one. When it already
            // holds the same playlist, the screen adopts the service's instance instead, so both
            // share one current index and state, and the adapter is pointed at it. A different
            // non-empty list in the service is left in place.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // Auto-play only interrupts a stopped service, or one paused on another playlist;
                // a playing service, or one paused on this playlist, is left alone. The pending
                // request is consumed either way, so it does not fire on a later connect.
                boolean mayPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrackIndex >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(
                ComponentName className, IBinder binder) {
            // On connect the cache service is switched to audio_cache.dat, and merge-and-delete is
            // then started for Radio113596_cache.dat, in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchCacheFile("audio_cache.dat");
            audioCacheService.startMergeAndDelete("Radio113596_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingTask = null;
        }
    };
    private ServiceTask pendingTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private String statusText;
    /**
     * Self-rescheduling tick: it shows the service's position and re-posts itself one second later
     * only while the service is playing, so the loop ends by itself after pause or stop. A
     * position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormat.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setCurrentTimeText(TimeFormat.format(seekPos));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Builds the share text: the title, then album, artist and year in that order inside
     * parentheses with empty parts skipped, then the uri for url items, all passed through the
     * listening_to format string. For example, title "Song", artist "A", year "1999" and no album
     * give "Song (A, 1999)". Without a title only the uri is used, and a null item gives the
     * format with an empty argument.
     */
    private String describeNowPlaying(AudioItem item) {
        String desc = "";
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
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Url items also carry their address; title is non-empty on this path, so the
                // separating space is added before it.
                if (item.isUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                desc = title;
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    desc = item.uri;
                }
            }
        }

        String text = getString(R.string.listening_to, desc);
        return text;
    }

    /**
     * requestCode is 1 to 3, and position is a playlist row. Both are stored first. When storage
     * permission is already held, the sound is set at once and the pending request is cleared.
     * Otherwise a rationale dialog or the system prompt follows, and the result arrives in
     * onRequestPermissionsResult.
     */
    private void requestSoundPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        permissionRequestArg = position;

        // Only WRITE_EXTERNAL_STORAGE is checked here; the write-settings grant is checked before
        // this is called, by onContextItemSelected or onActivityResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission
                .WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog,
                            int which) {
                        // Only the positive button goes on to the system prompt, reusing the
                        // stored code so onRequestPermissionsResult can choose the sound type;
                        // negative or any other button drops the pending request.
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio113596.this,
                                        new String[] {
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        permissionRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                                break;
                        }
                    }
                };

                // Backing out of the rationale dialog drops the pending request just like the
                // negative button.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestArg = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        clickListener, cancelListener);

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Codes 1 to 3 map to the RingtoneManager ringtone, notification and alarm types; any
            // other code sets nothing, but the pending request is still cleared below.
            switch (requestCode) {
                case 1:
                    setSoundFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            permissionRequestCode = -1;
            permissionRequestArg = -1;
        }
    }

    /**
     * Starts the manager service with a LOAD action for Radio113596_playlist.json, passing
     * maxAgeMillis as MAX_AGE_MILLISECS; PlaylistManagerReceiver is registered for the
     * PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev335074.app440690.Radio113596.PlaylistManager.action.LOAD",
                null, this, Radio113596_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME",
                "Radio113596_playlist.json");
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /** A fetch's result is in: no fetch is pending any more. */
    void clearTrackInfo() {
        currentTask = null;
        pendingItem = null;
    }

    /** New info is shown from its top. */
    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    /** The info dialog is built anew, so onPrepareDialog fills it with the new fields. */
    void updateTrackInfoView() {
        removeDialog(2);
    }

    /**
     * Ends the fetch and, on the UI thread, swaps the progress dialog (id 3) for the info dialog
     * (id 2) after filling the trackInfo fields. A null or empty MediaTrack shows only the item's
     * title and description; otherwise the title gains the song title after a blank line, and a
     * five-line status block is built from the status, listener and bitrate numbers.
     */
    private void showTrackInfo(final AudioItem item, final MediaTrack trackInfo) {
        // The fetch fields are cleared at once rather than in the posted runnable, so a cancel
        // arriving in between finds no task to cancel.
        currentTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so it is not kept or
                    // restored with the activity and showDialog(3) builds a fresh one next time.
                    removeDialog(3);

                    String separator = System.getProperty("line.separator");
                    // MediaTrack.empty() is compared by identity, the same marker the live-stream
                    // callback in onPrepareDialog uses to record a bad uri.
                    if (trackInfo != null && trackInfo != MediaTrack.empty()) {
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + trackInfo
                                    .getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status selects the online text. The lines are joined with the
                        // platform line separator; for example current and unique listener counts
                        // go into one formatted line, followed by peak, max and bitrate lines.
                        trackInfoShoutcast = getString(trackInfo.status != 0 ? R.string
                                .metadata_status_online : R.string.metadata_status_offline)
                                + separator + getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners) + separator
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                + separator + getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners) + separator
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those three sections for fetched info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // The analytics label depends on isDifferentFromLastBad for the item's uri,
                    // which is false right after onTrackInfo has recorded that uri as bad.
                    Analytics.logEvent("Radio", "Show Track Info", isDifferentFromLastBad(item.uri)
                            ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Applies the mode to the screen's playlist and to the service's list (they may be the same
     * object), then saves it under PLAYLIST_MODE, which getShuffleMode reads first. commit writes
     * synchronously. A null or empty message shows no toast; the options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The mode reaches the service through setRepeatMode and the screen's playlist directly, and
     * is saved under REPEAT_MODE. Playlists built, loaded or expanded by this screen start at OFF
     * regardless of the saved value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel both go to the same click listener, which tells them apart by its which
     * argument; back or a tap outside goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True whenever the service holds a playlist isSamePlaylist with this screen's, whatever its
     * play state; false with no service or no playlist.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Pause is shown and play hidden only when playing is true and the service holds this
     * playlist; in every other case play is shown. Buttons are looked up lazily because they come
     * from the inflated stub.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playlistPlaying = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playlistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playlistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resolves fileName through the cache service's item path; false when the service is unbound
     * or the name is null or empty.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Callers pass an item uri; true for any non-null value other than lastBadTrackInfoHtml.
     */
    private boolean isDifferentFromLastBad(String html) {
        return html != null && !html.equals(lastBadTrackInfoHtml);
    }

    /**
     * Below API 23 the WRITE_SETTINGS permission has no runtime grant, so it counts as held.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    /**
     * Stores the request, then on OK opens the system write-settings screen for this app's package
     * with request code 50. onActivityResult picks up from there: with the grant it continues into
     * requestSoundPermission, without it the stored request is dropped.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        permissionRequestArg = position;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev335074.app440690"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case Dialog.BUTTON_NEGATIVE:
                    default: {
                        permissionRequestCode = -1;
                        permissionRequestArg = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestArg = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener,
                cancelListener);
    }

    // Hands the new playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a list. A service with no list simply receives the
        // new one.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service's list does not match the playlist field, it must still be
                // isSamePlaylist with the new list, or the service is left untouched. The current
                // track is then found again: the service list's current index is kept when its
                // item equals the service's current item, otherwise the new list is searched by
                // item and then by uri.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = serviceList.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(serviceList.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index outside the new list, including -1 when the track was not found,
                    // leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's playback state, which saveListPosition later
                // stores.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as no
     * phone, which hides the ringtone menu item and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        }

        if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }

        return true;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Empty or null messages are ignored; otherwise the shared toast's text is swapped and shown
     * again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Acts only when the service holds this playlist. With no current track the time resets to
     * 0:00. Otherwise the title is refilled from the service only when trackTitleView is null,
     * which playTrack and onStop arrange, the position is shown, and the one-second updater is
     * posted while playing.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (!audioService.hasCurrentTrack()) {
                setCurrentTimeText("0:00");
            } else {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    setCurrentTimeText(TimeFormat.format(seekPos));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The time view is looked up lazily, since the controls come from a ViewStub and onCreate does
     * not cache this view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the playlist's current index, then acts only if the adapter yields an item at that row
     * and the service is present: the service gets this playlist with player type 3 and auto-play
     * off, and a play intent with TRACK_INDEX is started.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev335074.app440690.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing the cached title view makes the next syncPlaybackUi refill the title
                // from the service's now-playing text.
                trackTitleView = null;

                // If the connection is not up yet, the same intent is used to bind and
                // onServiceConnected refreshes the screen; otherwise the screen syncs now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    syncPlaybackUi();
                }
            }
        }
    }

    /**
     * statusText keeps the text even when the view is missing, so it is saved in
     * onSaveInstanceState and compared by the receivers against the no_track string.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, an item at a valid position, not a
     * live stream, and telephony when a ringtone is asked for. The first failure shows a long
     * toast. On success SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setSoundFromItem(int position, int soundType) {
        int soundId;

        if (isStorageMounted()) {
            Playlist list = playlist;
            AudioItem item = null;
            if (list != null) {
                if (list.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent svcIntent = new Intent(this, SetRingtoneService.class);
                        svcIntent.putExtra("com.mivorio.dev335074.app440690.SetRingtoneService.AUDIO_ITEM",
                                item);
                        svcIntent.putExtra("com.mivorio.dev335074.app440690.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        svcIntent.putExtra("com.mivorio.dev335074.app440690.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(svcIntent);
                    }
                } else {
                    soundId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, soundId, Toast.LENGTH_LONG).show();
                }
            } else {
                soundId = R.string.error_no_playlist;
                Toast.makeText(this, soundId, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other type throws
     * IllegalArgumentException, including when called from the toasts in setSoundFromItem.
     */
    private String getSoundTypeLabel(int type) {
        String soundType;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundType = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundType = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundType = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundType;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen. resultCode is ignored and the
        // grant is checked again directly; with it and a stored request the storage step runs
        // next, without it the request is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1
                            && permissionRequestArg != -1) {
                        requestSoundPermission(permissionRequestCode,
                                permissionRequestArg);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionRequestArg = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the service this playlist and starts the playlist's current index, or 0
            // without a playlist, with player type 3.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev335074.app440690.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio113596");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service only when it holds this playlist; otherwise they
                // just move the screen's playlist index and redraw the rows without starting
                // playback.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int message = R.string.error_no_playlist;
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int message = R.string.error_no_playlist;
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and announces the
                // new mode; any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each
                // step with its toast; a missing playlist or mode counts as OFF.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager has to exist before onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio113596_activity_title);

        // The transport controls are inflated into the music_controls stub here; the button
        // lookups below depend on that happening first.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID keeps the inflated layout's own id rather than giving it a new one.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        // The recycler view is used without a null check here and in several later methods, so the
        // layout must provide it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean isGettingTrackInfo = false;
        // Restores what onSaveInstanceState wrote. isGettingTrackInfo is true when a fetch was in
        // progress at save time, and a saved status text is put back into the title.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            isGettingTrackInfo = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        boolean firstLaunch;

        Intent intent = getIntent();
        if (intent != null) {
            if (savedInstanceState == null) {
                // AutoPlayTrack is read only on a fresh start, so a recreated screen does not
                // replay the requested row.
                autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A first launch is a fresh start not opened from a notification; only then is track 0
        // queued for auto-play.
        firstLaunch = (savedInstanceState == null && !fromNotification);
        autoPlayPending = firstLaunch;

        // When the manager is idle, the screen decides now how to obtain its playlist. When it is
        // already loading or expanding, no new request is made: only the refresh flags are set on
        // a fresh start, and the spinner runs while expanding.
        if (!Radio113596_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio113596_track_types,
                    R.array.Radio113596_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 is passed instead when the track info dialog is shown or being
                // fetched across recreation.
                long maxAgeMillis = (!showingTrackInfo && !isGettingTrackInfo) ?
                        DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built in place from the files, titles, descriptions
                // and types arrays, with key Radio113596/radio_playlist_10, shuffle from
                // getShuffleMode and repeat OFF.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Radio113596/radio_playlist_10";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Radio113596_track_files,
                        R.array.Radio113596_track_titles, R.array.Radio113596_track_descriptions,
                        R.array.Radio113596_track_types);
                trackBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                setupPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio113596_track_types,
                        R.array.Radio113596_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio113596_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read once at creation and kept in displayRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarTheme take the text colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // Id 3 is the indeterminate progress dialog shown while track info is fetched.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch and removes the dialog so it is
                        // rebuilt next time; with no task running the dialog is only cancelled.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            // Id 2 is the info dialog around the audio_track_info view; both of its exits clear
            // showingTrackInfo so it is not re-shown after recreation.
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
            default: {
                dialog = super.onCreateDialog(id);
            }
            break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set; a spinner requested before
        // the menu existed is started now that the item can be found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        AudioItem item;

        // Each item's group id is the action and its item id is the row position, which
        // onContextItemSelected reads back. Only valid positions get a menu; a row whose item is
        // null still gets the sound and share options but no info item.
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneOptionEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationOptionEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmOptionEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareOptionEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        Intent intent;
        AudioItem audioItem;

        // -1 as item id cannot be a row, so such items go to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                // Sound items need write-settings first: with it the storage flow in
                // requestSoundPermission runs at once, otherwise the write-settings dialog is
                // shown and the request resumes in onActivityResult. The same pattern serves
                // groups 2 and 3.
                if (ringtoneOptionEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationOptionEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmOptionEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
                if (shareOptionEnabled) {
                    intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // If describeNowPlaying yields an empty text, the share falls back to
                            // listening_to with the app name.
                            String text = describeNowPlaying(audioItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // pendingItem must be set before showDialog(3), because onPrepareDialog
                        // reads it to choose and start the fetch.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                // download the track and play it once it is cached
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    // Live streams and non-downloadable items are skipped. A PendingIntent wraps a
                    // PLAY intent for AudioService with the row, player type 3, playlist id, the
                    // manager's action prefix, the title when present, and a nested PendingIntent
                    // that reloads Radio113596_playlist.json; it is handed over to be sent once
                    // the download finishes.
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent resultIntent;

                        Playlist list = playlist;
                        String title = audioItem.title;

                        Intent cachedPlaybackServiceIntent = new Intent(
                                "com.mivorio.dev335074.app440690.audio.action.PLAY",
                                null, this, AudioService.class);
                        cachedPlaybackServiceIntent.putExtra(
                                "com.mivorio.dev335074.app440690.extra.TRACK_INDEX", position);
                        cachedPlaybackServiceIntent.putExtra(
                                "com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", 3);
                        if (list != null) {
                            cachedPlaybackServiceIntent.putExtra(
                                    "com.mivorio.dev335074.app440690.extra.PLAYLIST_ID", list.id);
                        }
                        cachedPlaybackServiceIntent.putExtra(
                                "com.mivorio.dev335074.app440690.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio113596_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            cachedPlaybackServiceIntent.putExtra(
                                    "com.mivorio.dev335074.app440690.extra.TITLE", title);
                        }

                        Intent loadPlaylistIntent =
                                Radio113596_PlaylistManager.createLoadIntent(this,
                                        "Radio113596_playlist.json");
                        cachedPlaybackServiceIntent.putExtra(
                                "com.mivorio.dev335074.app440690.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadPlaylistIntent, 0));

                        resultIntent = PendingIntent.getService(this, requestCode,
                                cachedPlaybackServiceIntent, 0);

                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with AUTOPLAY true carries the same PendingIntent to the cache service.
                        if (resultIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri, false, true,
                                        resultIntent);
                            } else {
                                Intent cacheServiceIntent = new Intent(
                                        "com.mivorio.dev335074.app440690.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra(
                                        "com.mivorio.dev335074.app440690.extra.FROM_URI", audioItem.uri);
                                cacheServiceIntent.putExtra(
                                        "com.mivorio.dev335074.app440690.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra(
                                        "com.mivorio.dev335074.app440690.extra.AUTOPLAY_INTENT",
                                        resultIntent);
                                startService(cacheServiceIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio113596");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    // Downloads without playing afterwards, through the bound service when there
                    // is one or a DOWNLOAD intent with AUTOPLAY false otherwise.
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev335074.app440690.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev335074.app440690.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev335074.app440690.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling a download needs the bound cache service; without it the item is
                // ignored.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio113596");
                break;

            case 16:
                // Pause, and stop below, act only when the row is the current track of the
                // playlist the service holds.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18:
                // Resets the row's saved progress to 0; when the row is the service's current
                // track, playback is stopped first. Without a cache service only that stop
                // happens, and only for the current row; the rows redraw whenever something
                // changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.getItemUri(position),
                                    0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(
                                playlist.getItemUri(position),
                                0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletes the cached file through the bound service, or through a DELETE
                        // intent when the service is not bound.
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev335074.app440690.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev335074.app440690.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This screen answers go-to-current with the no_current_track message whatever is
                // playing.
                int message = R.string.no_current_track;
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved before expanding, because setupPlaylistView
                // restores it once the new list arrives.
                saveListPosition();
                refreshPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio113596");
                Analytics.logEvent("Radio", "Refresh", null);

                consumed = true;
                break;
            }

            case R.id.share: {
                String text = "";
                // Prefers the service's now-playing text unless it is the no_track string, then
                // appends the current item's uri for url items. With no current track in the
                // service, the playlist's current item is described instead; with neither, the app
                // name is used.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeNowPlaying(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(sendIntent);
                consumed = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consumed = true;
                break;

            // The shuffle items do not set consumed, so the superclass still receives them and its
            // answer is returned; the repeat items below are consumed only when there is a
            // playlist.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            default:
                break;
        }

        if (!consumed) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The visible row is saved on every pause, so restoreScrollPosition finds it when the
        // adapter is next set up.
        saveListPosition();

        this.configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 3: {
                // Runs each time the progress dialog is shown and picks the fetch by item kind:
                // live streams go to StreamInfoTask unless their uri is the last bad one, assets
                // go to AssetInfoTask, and anything else goes to HtmlTrackInfoTask with the uri.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastBad(item.uri)) {
                            pendingItem = item;

                            StreamInfoTask.PlaybackListener streamCallback = new StreamInfoTask.PlaybackListener() {
                                @Override
                                public void onTrackInfo(MediaTrack trackInfo) {
                                    // An empty result marks this uri as bad, so the next request
                                    // for the same stream shows empty info without fetching.
                                    if (trackInfo == MediaTrack.empty()) {
                                        lastBadTrackInfoHtml = item.uri;
                                    }
                                    showTrackInfo(item, trackInfo);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(streamCallback);
                            currentTask = task;
                            task.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(item, MediaTrack.empty());
                        }
                    } else {
                        pendingItem = item;

                        MetadataListener callback = new Radio113596$16(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            currentTask = task;
                            try {
                                String filename = item.uri;
                                // Asset names are relative to the playlist folder when one is set;
                                // for example folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    filename = playlist.folder + "/" + filename;
                                }
                                // openFd throws for a missing asset and for a compressed one; that
                                // path clears the fetch and shows the info dialog with no track
                                // data.
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            HtmlTrackInfoTask task = new HtmlTrackInfoTask(callback);
                            currentTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    // Without an item the dialog has nothing to fetch, so it is removed on the
                    // next pass of the message loop and the failure is logged.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
            }
            break;
            case 2: {
                // Each section, artist, album, year, trackInfoShoutcast and description, shows its
                // heading, divider and text only when its field is non-empty, and views missing
                // from the layout are skipped. The title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv;

                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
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

                            // The scroll offset is applied in a post so it runs after layout has
                            // measured the text; it is restored only when a description is shown.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
            }
            break;
            default: {
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Back on the screen, an expandable playlist is refreshed according to the manager's last
        // status: EXPANDED expands again, SAVED reloads the file with a one-day maximum age, and
        // any other status changes nothing.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus playlistStatus = Radio113596_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves what onCreate reads back. The scroll offset is read from the live dialog only
        // while it shows; otherwise the key is left out and onCreate falls back to 0.
        AudioItem item = pendingItem;
        if (item != null) {
            outState.putParcelable("GettingTrackInfo", item);
        }

        outState.putString("LastBad7Html", lastBadTrackInfoHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reloaded on every start so a setting changed elsewhere takes effect.
        this.preferredPlayerType = PodcastPreferences.getPlaybackMode(this);

        // The START intent is used only for binding; with BIND_AUTO_CREATE the service lives while
        // bound unless it is also started, which play commands do through startService.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent =
                    new Intent("com.mivorio.dev335074.app440690.audio.action.START", null, this,
                            AudioService.class);
            intent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev335074.app440690.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev335074.app440690.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev335074.app440690.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev335074.app440690.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev335074.app440690.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev335074.app440690.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev335074.app440690.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev335074.app440690.Radio113596.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev335074.app440690.Radio113596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev335074.app440690.Radio113596.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev335074.app440690.Radio113596.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev335074.app440690.Radio113596.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Syncs with whatever audioService reference is still held; onServiceConnected syncs again
        // once the fresh connection arrives.
        syncPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The expandable playlist is saved unless the manager is already saving or expanding it,
        // then the cache pass is cancelled, the service unbound and the receivers removed.
        if (playlistExpandable) {
            if (!Radio113596_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so they are looked up again, and syncPlaybackUi refills the
        // title after restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    private void setupPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // Creates the adapter on first use with row layout audio_list_row_radio113596, or swaps
        // the playlist into the existing one, then restores the saved scroll row. With a connected
        // service, any pending auto-play runs under the same rule as onServiceConnected and is
        // then consumed.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio113596));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPlayerPreferences() {
        // Preference file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from the
        // activity's own preferences used for the list position.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev335074.app440690.AudioActivity",
                Context.MODE_PRIVATE);

        return prefs;
    }

    /**
     * Lowercases the type name and adds a suffix: "Radio" gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        String activityTypeName = "Radio";
        String actionName = activityTypeName.toLowerCase();
        actionName += "_event";

        return actionName;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio113596_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The saved preference wins; a stored name must be a ShuffleMode constant or valueOf
        // throws. Without one the playlist's mode is used, then the service's, then SEQUENTIAL.
        SharedPreferences prefs = getPlayerPreferences();
        String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = modeName != null ? Playlist.ShuffleMode.valueOf(modeName) : null;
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

    private void refreshPlaylist() {
        // Seeds the manager with a playlist carrying only this screen's key and modes, then asks
        // it to expand the four resource arrays into Radio113596_playlist.json and to save after
        // expanding, and starts the spinner; PlaylistManagerReceiver handles the EXPANDED and
        // ERROR broadcasts.
        Intent intent = new Intent("com.mivorio.dev335074.app440690.Radio113596.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio113596_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Radio113596/radio_playlist_10";
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio113596_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio113596_track_files);
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio113596_track_titles);
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio113596_track_descriptions);
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio113596_track_types);
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME",
                "Radio113596_playlist.json");
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    private void startRefreshSpinner() {
        // Expands the refresh action view when the menu item exists; otherwise
        // startProgressWhenReady keeps the request for onCreateOptionsMenu.
        boolean waitForActionItem = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            waitForActionItem = false;
        }
        startProgressWhenReady = waitForActionItem;
    }

    /**
     * Collapses the spinner if the item exists and drops any pending start request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The playlist reaches the manager through setCurrentPlaylist before the SAVE intent is
     * started, since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.mivorio.dev335074.app440690.Radio113596.PlaylistManager.action.SAVE",
                        null, this, Radio113596_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME",
                "Radio113596_playlist.json");
        Radio113596_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored; others start that row like the play context item.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio113596");
    }

    private void restoreScrollPosition() {
        // Scrolls to listIndex from the activity's own preferences, or row 0 when nothing was
        // saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int track = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(track);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved, or 0 when none is fully visible, together with
            // the playlist's state name and current index; commit writes at once.
            int track = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (track == RecyclerView.NO_POSITION) {
                track = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", track);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private void applyToolbarTheme(int toolbarColor) {
        // -1 means take the text colour from the toolbar theme, and a theme id of 0 leaves
        // textColor unchanged. The secondary colour becomes the theme's accent colour, defaulting
        // to textColor; the play, pause and stop icons are tinted with SRC_IN and the title and
        // time texts recoloured.
        if (toolbarColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.textColor = toolbarColor;
            }
        } else {
            this.textColor = toolbarColor;
        }

        this.secondaryTextColor = this.textColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.secondaryTextColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, themeId), this.textColor);
        }

        ImageView imgView = (ImageView) findViewById(R.id.play);
        if (imgView != null) {
            imgView.setColorFilter(this.textColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imgView = (ImageView) findViewById(R.id.pause);
        if (imgView != null) {
            imgView.setColorFilter(this.textColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView tView = (TextView) findViewById(R.id.track_title);
        if (tView != null) {
            tView.setTextColor(this.textColor);
        }

        tView = (TextView) findViewById(R.id.time_current);
        if (tView != null) {
            tView.setTextColor(this.textColor);
        }

        imgView = (ImageView) findViewById(R.id.stop);
        if (imgView != null) {
            imgView.setColorFilter(this.textColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A background colour of -1 leaves the controls' background as it was; the text colour is
        // applied in either case.
        if (bgColor != -1) {
            this.toolbarColor = bgColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityDefaults.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch and drops the service reference; the binding itself was
        // already undone in onStop.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ones requestSoundPermission uses; the pending request is cleared
        // afterwards in every case, including other codes passed on to the superclass.
        switch (requestCode) {
            case 1:
                // On a grant, the sound is set for the stored position.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(permissionRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionRequestArg = -1;
    }
}
