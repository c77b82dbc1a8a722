/*
 * Plays a list of radio and audio tracks through a bound AudioService and mirrors its state in
 * play and pause buttons, a title and a time label. The list comes straight from resource arrays
 * or, when expandable, from a playlist manager service that loads, expands and saves it and
 * answers by local broadcast. onStart binds the service and registers three receivers, and onStop
 * undoes both. The service connection and the arrival of the list both run the same autoplay
 * rules, so whichever happens last starts playback. Context-menu actions open a track info dialog,
 * share, manage cached downloads, or set a track as a system sound once the needed permissions are
 * granted.
 */
package com.mivorio.dev335074.app440690;

import android.Manifest;
import android.app.Activity;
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

import com.mivorio.dev335074.app440690.AudioService.PlaybackState;
import com.mivorio.dev335074.app440690.CacheItem.CacheState;
import com.mivorio.dev335074.app440690.Playlist.AdvanceMode;
import com.mivorio.dev335074.app440690.Playlist.CreationMode;
import com.mivorio.dev335074.app440690.Playlist.PlaylistBuilder;
import com.mivorio.dev335074.app440690.Playlist.RepeatMode;
import com.mivorio.dev335074.app440690.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the button click listener and the two PlaylistAdapter listener interfaces.
 * refreshList passes this activity as the first three adapter arguments, and
 * onCreateTrackContextMenu tags each entry so onContextItemSelected can act on the chosen row.
 */
public class Radio238976 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Shared by all instances. Its only use here is isParentReachable, which asks it whether the
     * parent screen is reachable under the "material" key.
     */
    static private ActivityDefaults themeHelper = new ActivityDefaults();
    static private boolean sEnabled = true;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It goes to and
     * comes back from the saved-state bundle under StatusText. The Stopped and
     * NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string to decide whether to
     * blank the title.
     */
    private String statusText;

    private LinearLayoutManager layoutManager;
    /**
     * The list this screen shows. It can be replaced wholesale, by the service's instance when the
     * service connects or by the manager's result on PLAYLIST_LOADED and PLAYLIST_EXPANDED. Code
     * must therefore reread the field rather than keep its own copy.
     */
    private Playlist playlist;
    private RecyclerView recycler;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Almost every playback path tests it for
     * null first and does nothing until the service is connected.
     */
    private AudioService audioService;
    /**
     * The refresh menu entry, present only after onCreateOptionsMenu ran with needRefreshAction
     * set. While it is null, showRefreshAction cannot expand it and records the request in
     * startProgressWhenReady instead.
     */
    private MenuItem refreshItem;
    /**
     * Deferred request to show the refresh progress action. onCreateOptionsMenu carries it out
     * once the menu exists, hideRefreshAction clears it, and it survives recreation through the
     * saved-state bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh entry. It is set when the playlist can be
     * expanded from its resource arrays.
     */
    private boolean needRefreshAction;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True while the track info dialog is on screen: showTrackInfo sets it and the dialog's OK and
     * cancel listeners clear it. When it is restored as true in onCreate, the playlist is loaded
     * with a maximum age of zero.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's text. onSaveInstanceState captures it only while the
     * dialog shows, onPrepareDialog reapplies it, and each new lookup result resets it to 0.
     */
    int infoScrollY;
    /**
     * The track fields here hold the strings the info dialog shows. showTrackInfo fills them, and
     * onPrepareDialog hides any section whose string is null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose information is being fetched. The context menu sets it before showing dialog 3,
     * and onPrepareDialog reads it to start the lookup; showTrackInfo or a cancel clears it. It is
     * saved as a Parcelable, so a recreated activity knows a lookup was under way.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose info lookup returned no result. isNewHtml compares against
     * it, so a second request for the same stream skips the network task and shows the item's
     * basic info at once.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * Resource id of the app name, resolved once in onCreate; -1 means not resolved yet. It feeds
     * the fallback share text.
     */
    int appNameId = -1;
    /**
     * A ringtone action waiting on a permission. The type is 1 for ringtone, 2 for notification or
     * 3 for alarm, and the item is the playlist index. Both are -1 when nothing waits, and every
     * path that ends the wait, granted or not, resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    /**
     * Reread from PodcastPreferences on each onStart.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    private TextView trackTitleView;

    /**
     * Requests playback of track 0 once both the list and the service are ready. It is set only on
     * a fresh launch that did not come from a notification, and the service connection or
     * refreshList consumes it, whichever finds both ready.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, that is, while the
     * activity is being recreated for a configuration change.
     */
    private boolean configChanging;
    /**
     * playerBound is true only while the audio connection is live, and bindRequested marks a bind
     * that was issued but may not have connected yet. onStart binds only when both are false and
     * onStop unbinds when either is true, so each bind meets one unbind.
     */
    private boolean playerBound = false;
    private boolean bindRequested = false;
    /**
     * Index from the AutoPlayTrack extra, read only when there is no saved state so that
     * recreation does not replay it; -1 means none. It takes precedence over autoPlayPending and
     * returns to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation captured in onCreate; -1 until it is read.
     */
    private int displayRotation = -1;

    /**
     * Flags that gate the ringtone, notification and alarm entries of the track context menu and
     * their handlers. They start false, so with these values the menu offers only track info and
     * share.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled controls the share item in the options menu; shareAllowed controls the share
     * entry in the track context menu.
     */
    private boolean shareEnabled = true;
    private boolean shareAllowed = true;

    /**
     * Looked up lazily by setTimeText. The blinker and progressUpdater act on it only once it is
     * non-null.
     */
    private TextView currentTimeView;

    /**
     * Single Toast reused by showToast, so consecutive messages replace each other's text.
     */
    private Toast toast = null;

    /**
     * toolbarColor becomes the controls' background in onToolbarSwatchReady. The two tint fields
     * start at a fixed ARGB value, which applyThemeColor replaces with the theme or swatch colors.
     */
    private int toolbarColor;
    private int toolbarTint = -536870913;
    private int toolbarTintDark = -536870913;

    private boolean cacheBound;
    /**
     * Cache service instance and its bind flag, both set by cacheConnection. Menu actions call the
     * service directly when it is non-null and otherwise send an intent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private ServiceTask cacheLoadTask;
    private View infoView;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Phase of the blink. When it is true the next blinker run makes the time visible, when false
     * invisible, and the run then flips it.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread. It removes dialog 3 and shows dialog 2 on behalf of task callbacks.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Runs once the audio service binding completes. If the service already holds a non-empty list
     * that isSamePlaylist matches with ours, the local playlist is replaced by the service's instance, so both share
     * one current index and one state. Otherwise the service is given the local list. Autoplay
     * runs only after this, so playTrack sees the final list.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose serviceRef yields the service. That result may
            // be null, which is why the following steps check audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            playerBound = true;
            // Refreshes the title, time and buttons. syncPlaybackUi returns at once unless the
            // service already plays this screen's list.
            syncPlaybackUi();
            // If the service is paused on this list, the time label starts blinking again to show
            // the paused state.
            if (audioService != null && isPlaybackActive()
                    && audioService.getState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // Case one: the service holds a non-empty list, and it is adopted here only when
                // isSamePlaylist matches it; a different list is left alone. Case two: the service
                // has no list or an empty one, so this screen's list is handed to it.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        // Every path that hands a list to the service also sets playerType 3 and
                        // turns off the service's own autoplay.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Playback may start if the service is stopped, or paused on a different list.
                // Example: a service paused on this same list gives false, so an autoplay request
                // is dropped instead of restarting the paused track.
                boolean mayStart = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track index wins, and the return keeps the autoPlayPending branch
                // from also starting track 0. Both requests are cleared even when mayStart is
                // false, so each runs at most once.
                if (autoPlayTrack >= 0) {
                    if (mayStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (mayStart) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            playerBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Stores the cache service, then calls switchCacheFile twice: first with the generic
            // cache file name and then with this screen's own file name.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchCacheFile("audio_cache.dat");
            cacheService.switchCacheFile("Radio238976_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the bind flag and cacheLoadTask; cacheService itself is not nulled here.
            cacheBound = false;
            cacheLoadTask = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each run alternates the time label. With blinkState false the label becomes
            // INVISIBLE and the flag turns true, so the next run makes it VISIBLE again. Nothing
            // happens before the label has been found.
            if (currentTimeView != null) {
                int visibility;

                if (blinkState) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkState = !blinkState;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Shows the service position and reposts itself one second later only while the
            // service reports playing, so the loop ends by itself on pause or stop. A position of
            // -1 means there is none and is shown as 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormat.format(currentPosition));
                    } else {
                        // The seek bar still receives the -1 here; only the text is replaced with
                        // 0:00.
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio238976.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar, the next tick is posted on the time label, which setTimeText
                // has just looked up.
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setTimeText(TimeFormat.format(currentPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(Radio238976.this.progressUpdater, 1000L);
                }
            }
        }
    };

    private static String getEventName() {
        // Builds the fixed string radio_event by lowercasing "Radio" and adding the suffix.
        return "Radio".toLowerCase() + "_event";
    } // for Analytics

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    // Resume pending action now that permission has been granted
                    if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                        this.requestStorageAndSet(pendingPermissionRequest,pendingPermissionItem);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionItem = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        final Context context;
        Intent intent;
        int id;

        // Null views are ignored; every other click is dispatched on the view id.
        if (v == null) {
            return;
        }
        id = v.getId();
        context = Radio238976.this;

        if (id == R.id.play) {
            if (audioService != null) {
                // Hands the current list to the service before sending the play intent, so
                // TRACK_INDEX refers to that list. The index is the list's current one, or 0 when
                // there is no list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(), null, context, audioService.getClass());
                intent.putExtra("com.mivorio.dev335074.app440690.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent
                        .putExtra("com.mivorio.dev335074.app440690.extra.PLAYER_TYPE",
                                3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio238976");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null,
                        context, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null,
                        context, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this list, the service moves to the previous track. Otherwise
            // only the local current index changes and the rows are redrawn to show the selection,
            // without starting playback. With no list, a toast explains.
            if (this.isPlaybackActive()) {
                intent = new Intent(audioService.getPreviousAction(), null,
                        context, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio238976.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else if (id == R.id.next) {
            // Same split as for previous: the service handles next when it plays this list;
            // otherwise the local list advances with AdvanceMode.MANUAL and the rows are redrawn.
            if (this.isPlaybackActive()) {
                startService(new Intent(audioService.getNextAction(), null,
                        Radio238976.this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio238976.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, starting from getPlaylistMode, which prefers
            // the saved preference. setShuffleMode then stores the new mode and shows the toast.
            if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the current mode
            // counts as OFF, so a press sends ONE_TRACK to the service and the preference.
            switch (playlist != null ? playlist.repeatMode : RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position given to menu.add in onCreateTrackContextMenu,
        // and the group id picks the action. An id of -1 is not a position and goes to super.
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;

        switch (item.getGroupId()) {
            // Groups 1, 2 and 3 become the ringtone, notification and alarm types. When system
            // settings may be written, the storage check follows directly. Otherwise the user is
            // first sent to the write-settings screen, and onActivityResult resumes the request.
            case 1:
                if (ringtoneAllowed) {
                    // Android 6+ require user consent to modify system settings
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        requestStorageAndSet(1,id);
                    } else {
                        requestWriteSettings(1, id);
                    }
                }
                return true;
            case 2:
                if (notificationAllowed) {
                    // Android 6+ require user consent to modify system settings
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        requestStorageAndSet(2,id);
                    }  else {
                        requestWriteSettings(2, id);
                    }
                }
                return true;
            case 3:
                if (alarmAllowed) {
                    // Android 6+ require user consent to modify system settings
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        requestStorageAndSet(3,id);
                    } else {
                        requestWriteSettings(3, id);
                    }
                }
                return true;
            case 4:
                // Shares a text that trackLabel builds from the selected item. When that text is
                // empty, the listening_to string with the app name is used instead; a missing list
                // or item gives an error toast.
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(id);
                        if (playlistItem != null) {
                            String shareText = trackLabel(playlistItem);
                            if (shareText.length() == 0) {
                                String appName = AppInfo.getAppName(this,appNameId);
                                shareText = getString(R.string.listening_to,appName);
                            }
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            startActivity(shareIntent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            // Track info: the item is remembered and progress dialog 3 is shown, and
            // onPrepareDialog for dialog 3 starts the actual lookup.
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null) {
                        pendingItem = trackItem;
                        showDialog(3);
                    }
                }
                return true;
            // Acts only on downloadable items that are not live streams. It builds a PendingIntent
            // that starts AudioService playing this index of this list with player type 3. That
            // PendingIntent goes with the download request as the autoplay action, either to the
            // bound cache service or inside a DOWNLOAD intent.
            case 11: // play cached file
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(id);
                    if (playItem != null) {
                        if (playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                            // Each PendingIntent takes its own code from RequestCodes.next(). The
                            // system treats PendingIntents with equal intents and the same request
                            // code as one, so separate codes keep one request's intent from
                            // replacing another's.
                            int requestCode = RequestCodes.next();
                            Playlist currentList = playlist;
                            String title = playItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev335074.app440690.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev335074.app440690.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", 3);
                            if (currentList != null) {
                                playIntent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYLIST_ID",
                                        currentList.id);
                            }
                            // Besides the track, the intent carries the playlist id, the playlist
                            // manager's action prefix and a PendingIntent that loads the saved
                            // playlist file. The title is added only when it is non-empty.
                            playIntent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio238976_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev335074.app440690.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio238976_PlaylistManager.createLoadIntent(this,
                                    "Radio238976_playlist.json");
                            playIntent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playAction = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // A null PendingIntent stops the request, and the user gets an error
                            // toast instead of a download.
                            if (playAction != null) {
                                if (cacheService != null) {
                                    cacheService.requestDownload(playItem.uri, false,
                                            true, playAction);
                                } else {
                                    intent = new Intent(
                                            "com.mivorio.dev335074.app440690.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev335074.app440690.extra.FROM_URI",
                                            playItem.uri);
                                    intent.putExtra("com.mivorio.dev335074.app440690.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev335074.app440690.extra.AUTOPLAY_INTENT",
                                            playAction);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio238976");
                            } else {
                                Toast.makeText(
                                        Radio238976.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                return true;
            // Downloads without playing. The bound service is called directly; otherwise a
            // DOWNLOAD intent is sent with AUTOPLAY false. Live streams and non-downloadable items
            // are skipped silently.
            case 12: // download file
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(id);
                    if (downloadItem != null) {
                        if (downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(downloadItem.uri);
                            } else {
                                intent = new Intent(
                                        "com.mivorio.dev335074.app440690.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev335074.app440690.extra.FROM_URI",
                                        downloadItem.uri);
                                intent.putExtra("com.mivorio.dev335074.app440690.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it this entry does nothing.
            case 13: // stop download
                if (playlist != null && cacheService != null) {
                    AudioItem stopItem = playlist.getItem(id);
                    if (stopItem != null) {
                        cacheService.cancelDownload(stopItem.uri);
                    }
                }
                return true;
            // Groups 14 and 15 both start the track at the item's position and log a Play event.
            case 14: // stop
            case 15: // play
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio238976");
                return true;
            case 16: // pause
                // Pause acts only when the service holds this list and the chosen position is its
                // current index. For any other row the entry is ignored.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 17: // stop
                // Stop follows the same rule as pause: it acts only on the current item of the
                // list the service is playing.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 18: // clear progress
                // Clears the item's saved playback progress. If it is the current item of the
                // service's list, playback is stopped first, and the reset itself needs the bound
                // cache service. Rows are redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean update = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(id), 0);
                        }
                        update = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(id), 0);
                        update = true;
                    }
                    if (update) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19: // delete file
                // Deletes the item's cached file through the bound service, or by a DELETE intent
                // when the service is not bound.
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(id);
                    if (deleteItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(deleteItem.uri);
                        } else {
                            intent = new Intent(
                                    "com.mivorio.dev335074.app440690.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev335074.app440690.extra.FROM_URI",
                                    deleteItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        boolean showRefreshIndicator;

        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio238976_activity_title);

        // The control stub is inflated with the radio_controls layout. NO_ID lets the inflated
        // view keep its own layout id, which onToolbarSwatchReady uses to find it.
        ViewStub playerButtons = (ViewStub) findViewById(R.id.music_controls);
        if (playerButtons != null) {
            playerButtons.setLayoutResource(R.layout.radio_controls);
            playerButtons.setInflatedId(View.NO_ID);
            View resultView = playerButtons.inflate();
            if (resultView == null) {
                // Either no layout file specified or it was not applied.
                playerButtons.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already set and may be missing from the layout,
        // hence the null checks before this activity is wired as its click listener.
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

        // The recycler is required: it is used without a null check here and in playTrack.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean trackInfoPending;
        // Restores the state written by onSaveInstanceState under the same keys, LastBad7Html
        // included.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            // A lookup that was in progress counts as pending track info, just like a dialog that
            // was showing.
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last title is shown again at once, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        boolean fromNotification = false;
        intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh start; after recreation the saved state
            // exists and the extra is ignored.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Example: a launch from a notification with no saved state gives false, so the screen
        // opens without starting track 0.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When isLoadingOrExpanding reports false, the list source is chosen here. Otherwise the
        // manager's broadcast will deliver the list, and only the flags and the refresh indicator
        // are handled.
        if (!Radio238976_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio238976_track_types, R.array.Radio238976_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
            }
            if (playlistExpandable) {
                // The saved file's maximum age is one day, 1 * 24 * 60 * 60 * 1000 = 86,400,000
                // ms, or 0 when track info is shown or pending. The value reaches the manager as
                // MAX_AGE_MILLISECS.
                long maxAge;
                if (!showingTrackInfo && !trackInfoPending) {
                    maxAge = 1 * 24 * 60 * 60 * 1000L; // days
                } else {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Non-expandable list: built at once from the four resource arrays with the fixed
                // key, automatic creation, the saved shuffle mode and repeat OFF, then shown.
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.key = "Radio238976/radio_playlist_11";
                PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Radio238976_track_files,
                        R.array.Radio238976_track_titles,
                        R.array.Radio238976_track_descriptions,
                        R.array.Radio238976_track_types);
                trackBuilder.creationMode = CreationMode.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flags are computed here; after recreation they were
            // already restored. The spinner is requested if the manager is expanding, and with no
            // menu yet the request is only recorded.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio238976_track_types, R.array.Radio238976_track_files);
                needRefreshAction = playlistExpandable;
            }
            showRefreshIndicator = Radio238976_PlaylistManager.isExpanding(this);
            if (showRefreshIndicator) {
                showRefreshAction();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColor to take the tint from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
            	// The inflated view is kept in infoView so that onPrepareDialog and
            	// onSaveInstanceState can reach its fields and scroll position.
            	infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dlg,
                                                        int which) {
                                        // Both OK and cancel clear the flag, so saved state no
                                        // longer reports the dialog as open.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog)
                        .setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlgInterface) {
                                // Cancelling stops the lookup and removes dialog 3, so the next
                                // request creates it anew. With no task running, the cancel does
                                // nothing more.
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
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
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Saves the scroll position before asking the manager to rebuild the list, so
            // restoreListIndex can return to it. expandPlaylist shows the refresh spinner.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio",
                        "Refresh",
                        "Radio238976");
                Analytics.logDetail("Radio",
                        "Refresh",
                        null);
                handled = true;
                break;
            case R.id.share: {
                // If the service has a current track, its now-playing text is used unless it is
                // empty or equals no_track, and the item's uri is appended when the item is a URL.
                // Otherwise the label of the local current item is used. Example: now-playing Song
                // with a URL item gives the listening_to text for Song, a space and the uri.
                String shareText = "";
                String trackTitle;
                if (audioService != null && audioService.hasCurrentTrack()) {
                    trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null
                            && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = trackLabel(playlist.getCurrentItem());
                }
                // Falls back to the app name when nothing else produced text.
                if (shareText.length() == 0) {
                    String appName = AppInfo.getAppName(this,appNameId);
                    shareText = getString(R.string.listening_to,appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            default:
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && infoView != null) {
                View headerView;
                TextView headerTextView;
                TextView textView;

                headerTextView = (TextView) infoView
                        .findViewById(R.id.title_text);
                if (headerTextView != null) {
                    String title;
                    // A missing or empty title shows track_has_no_title instead.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        title = trackTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    headerTextView.setText(title);
                }

                // The artist, album, year, shoutcast and description sections each have a heading,
                // a divider line and a text view. A section is shown only when its string is
                // non-empty and is otherwise hidden entirely with GONE.
                headerView = infoView.findViewById(R.id.artist_heading);
                View dividerView = infoView.findViewById(R.id.artist_line);
                headerTextView = (TextView) infoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (headerTextView != null) {
                        headerTextView.setText(trackArtist);
                        headerTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (headerTextView != null) {
                        headerTextView.setVisibility(View.GONE);
                    }
                }

                headerView = infoView.findViewById(R.id.album_heading);
                dividerView = infoView.findViewById(R.id.album_line);
                headerTextView = (TextView) infoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (headerTextView != null) {
                        headerTextView.setText(trackAlbum);
                        headerTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (headerTextView != null) {
                        headerTextView.setVisibility(View.GONE);
                    }
                }

                headerView = infoView.findViewById(R.id.year_heading);
                dividerView = infoView.findViewById(R.id.year_line);
                headerTextView = (TextView) infoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (headerTextView != null) {
                        headerTextView.setText(trackYear);
                        headerTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (headerTextView != null) {
                        headerTextView.setVisibility(View.GONE);
                    }
                }

                headerView = infoView
                        .findViewById(R.id.shoutcast_heading);
                dividerView = infoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = infoView
                        .findViewById(R.id.description_heading);
                dividerView = infoView.findViewById(R.id.description_line);
                textView = (TextView) infoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll is applied in a posted runnable, so it runs after the
                        // text has been laid out and the scroll range exists.
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0,
                                            infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
        	// Three lookup paths: live streams use StreamInfoTask, assets use AssetInfoTask on an
        	// opened file descriptor, and anything else uses HtmlTrackInfoTask. Each path stores
        	// its task in pendingTask, so cancelling dialog 3 can stop it.
        	final AudioItem item = pendingItem;
			if (item != null) {
					if (item.type.isLiveStream()) {
						// A stream whose last lookup failed, or one with a null uri, skips the
						// task and shows the item's basic info with MediaTrack.empty().
						if (isNewHtml(item.uri)) {
							pendingItem = item;
							StreamInfoTask task = new StreamInfoTask(
									new StreamInfoTask.PlaybackListener() {
										@Override
										public void onTrackInfo(
												MediaTrack info) {
											// A null result still shows the item's own title and
											// description, and the uri is remembered as
											// lastBadHtml so the next request skips the lookup.
											if (info == null) {
												showTrackInfo(item, null);
												lastBadHtml = item.uri;
											} else {
												showTrackInfo(item, info);
											}
										}
									});
							pendingTask = task;
							task.execute(new String[] { item.uri });

						} else {
							showTrackInfo(item, MediaTrack.empty());
						}
					} else {
						pendingItem = item;
						// One callback object, built from this activity and the item, serves both
						// the asset task and the HTML task.
						MetadataListener callback = new Radio238976$16(this, item);
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							pendingTask = task;
							try {
								String fileName = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Asset paths are relative to the playlist's folder when it has
								// one. Example: folder music and uri a.mp3 open music/a.mp3; with
								// a null or empty folder the uri is used unchanged.
								if (folder != null && !"".equals(folder)) {
									fileName = folder + "/" + fileName;
								}
								task.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });

							} catch (IOException e) {
								// Opening the asset failed: the lookup is abandoned, and the
								// progress dialog is removed with a toast naming the asset.
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
                                Handler dialogHandler = uiHandler;
								if (dialogHandler != null) {
									dialogHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											String msg;
											msg = "Error: Cannot open asset "
													+ item.uri;
											Toast.makeText(Radio238976.this, msg,
													Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						} else {
							HtmlTrackInfoTask task = new HtmlTrackInfoTask(
									callback);
							pendingTask = task;
							task.execute(new String[] { item.uri });
						}
					}
            } else {
                // Nothing to look up, for example when dialog 3 is shown with no pending item: the
                // dialog is removed, a toast is shown and the error is logged to analytics.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            String msg;
                            msg = "Error: Track not found";
                            Toast.makeText(Radio238976.this, msg,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Analytics.logDetail("Radio","Show Track Info",
                        "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        // Only expandable lists are refreshed on return. A status of EXPANDED starts a new
        // expansion, and SAVED reloads the file if it is younger than 86,400,000 ms. That product
        // fits in an int, so it does not overflow before widening to long.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus pmStatus = Radio238976_PlaylistManager.readStatus(this);
            if (pmStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (pmStatus == PlaylistStatus.SAVED) {
                long maxAge = 1 * 24 * 60 * 60 * 1000; // days
                loadPlaylist(maxAge);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears it again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save UI state changes to the outState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView
                    .findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlaybackMode(this);

        // Both flags are checked so that a bind already in flight is not issued twice. The bind
        // uses a START intent with player type 3, and BIND_AUTO_CREATE creates the service when
        // needed.
        if (!playerBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev335074.app440690.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null. onStop nulls the
        // field after unregistering, so each start registers each receiver once.
        if (audioReceiver == null) {
            // Audio service broadcasts for state, now-playing text, position, track change and
            // error, all handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev335074.app440690.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev335074.app440690.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev335074.app440690.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev335074.app440690.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev335074.app440690.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev335074.app440690.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev335074.app440690.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Playlist manager results for this screen: loaded, not loaded, saved, expanded and
            // error.
            IntentFilter filter = new IntentFilter("com.mivorio.dev335074.app440690.Radio238976.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev335074.app440690.Radio238976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev335074.app440690.Radio238976.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev335074.app440690.Radio238976.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev335074.app440690.Radio238976.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }


        syncPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio238976_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (playerBound || bindRequested) {
            unbindService(audioConnection);
            playerBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio238976");
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        AudioItem item;

        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio238976_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int tintColor, int tintDarkColor) {
        if (tintColor != -1) {
            toolbarColor = tintColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(tintDarkColor);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
        // Parent class names come from the activity_000_classes array.
        String[] list = getResources().getStringArray(R.array.activity_000_classes);
        return list;
    }

    /**
     * Remembers the type and index, then checks the storage write permission. If it is granted,
     * the sound is set at once and the waiting state cleared. If not, and a rationale is due, a
     * confirm dialog asks first and OK requests the permission; otherwise the permission is
     * requested directly. Both requests use the type as the request code, so
     * onRequestPermissionsResult knows which sound to set.
     */
    private void requestStorageAndSet(int type, int index) {
        pendingPermissionRequest = type;
        pendingPermissionItem = index;
        boolean canSave = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!canSave) {
            final Activity parent = this;
            if (ActivityCompat.shouldShowRequestPermissionRationale(parent, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(parent,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any other button, drops the waiting request.
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        onClick, onCancel);
            } else {
                ActivityCompat.requestPermissions(parent,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    startSetRingtone(index,RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(index,RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(index,RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    // Asks the user to allow modifying system settings, then resumes in onActivityResult
    private void requestWriteSettings(int type, int index) {
        pendingPermissionRequest = type;
        pendingPermissionItem = index;
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        // Opens the system write-settings screen for this package with request
                        // code 50, and onActivityResult continues when the user returns.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev335074.app440690"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                onClick, onCancel);
    }

    /**
     * One listener handles both buttons and tells them apart by the which argument; dismissing the
     * dialog with back goes to onCancel.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick,
            DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel)
                .create().show();
    }

    /**
     * No runtime consent for writing system settings exists below Android 6 (M), so true is
     * returned there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * True for a non-null link that differs from the last failed one; a null link counts as not
     * new.
     */
    private boolean isNewHtml(String link) {
        return link != null && !link.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service, a non-empty name, and an existing file at the path the
     * service gives for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Brings the controls in line with the service, but only while it plays this list. The title
     * is written only when trackTitleView is null, a state that onStop and playTrack set up. The
     * time shows the position or 0:00, and while playing the one-second progress updates start.
     */
    private void syncPlaybackUi() {
        if (audioService == null || !this.isPlaybackActive()) {
            return;
        }

        if (audioService.hasCurrentTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
                setTimeText(TimeFormat.format(currentPosition));
            } else {
                setTimeText("0:00");
            }
            if (audioService.isPlaying() && currentTimeView != null) {
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /** Clears the finished lookup, as showTrackInfo does. */
    void clearTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    /** The new info starts at the top of its text. */
    void refreshTrackInfoViews() {
        infoScrollY = 0;
    }

    /** The info dialog is built anew, so onPrepareDialog fills it with the new fields. */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    private void showTrackInfo(final AudioItem item,
            final MediaTrack info) {
        pendingTask = null;
        pendingItem = null;
        Handler dialogHandler = uiHandler;
        if (dialogHandler != null) {
            dialogHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // MediaTrack.empty() is compared by identity and treated the same as no
                    // info.
                    if (info != null && info != MediaTrack.empty()) {
                        String lineSep = System
                                .getProperty("line.separator");
                        // With a song title, the dialog title reads the item title, two line
                        // breaks, then the song title.
                        if (info.getSongTitle().length() > 0) {
                            trackTitle = item.title + lineSep + lineSep
                                    + info.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // The shoutcast text has five lines: online or offline from a non-zero
                        // status, then current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        trackShoutcast = getString(info.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + lineSep
                                + getString(
                                R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners)
                                + lineSep
                                + getString(
                                R.string.metadata_peak_listeners,
                                info.peakListeners)
                                + lineSep
                                + getString(
                                R.string.metadata_max_listeners,
                                info.maxListeners)
                                + lineSep
                                + getString(
                                R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    // The label depends on lastBadHtml as it stands when this runnable runs, not
                    // when showTrackInfo was called.
                    Analytics.logDetail("Radio","Show Track Info",
                            isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Hands a newly loaded list to the service while keeping its position. Nothing happens without
     * a service or list. If the service's list does not match this screen's list and is a
     * different playlist from newList, the method returns with nothing changed. Otherwise the
     * service's current index is carried over, the service state is copied, and newList is
     * installed.
     */
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newList)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // Example: service index 3 holds a different item from the one the service
                    // plays, and that item is found at 5 in newList, so newList's current index
                    // becomes 5. If neither the item nor its uri is found, -1 fails isValidIndex
                    // and the index stays as it was.
                    if (index == -1
                            || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                newList.state = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * restores the scroll and runs any pending autoplay under the same rules as the service
     * connection. Without a service nothing plays, and the flags stay set for onServiceConnected.
     */
    private void refreshList() {
        if (recycler == null) {
            return;
        }

        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio238976);
            recycler.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }

        restoreListIndex();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            } else {
                // Neither request is pending, so no flag needs a reset.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * The local flag is true only when the service is playing this screen's list. True hides play
     * and shows pause; false shows play and hides pause. Example: a service playing another list
     * gives false, so play is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playButtonVisible;

        if (!playing || !isPlaybackActive()) {
            playButtonVisible = false;
        } else {
            playButtonVisible = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playButtonVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playButtonVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Preference file that keeps PLAYLIST_MODE and REPEAT_MODE for every screen that uses the same
     * file name.
     */
    private SharedPreferences getAudioPrefs() {
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev335074.app440690.AudioActivity",
                Context.MODE_PRIVATE);
        return prefs;
    }

    private ShuffleMode getPlaylistMode() {
        // The preference comes first; without one, the local list's mode, then the service's, then
        // SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
        // IllegalArgumentException.
        String savedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
        ShuffleMode playlistMode = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Applies the mode to the service and the local list and stores it under REPEAT_MODE with a
     * synchronous commit. The message is shown only when non-empty, so menu callers pass null to
     * get no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE",
                        repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Scrolls to the first visible row that saveListState stored in this activity's own
     * preferences, or 0 when none was stored.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex;
            listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * The playlist does not travel in the intent. It is handed over through setCurrentPlaylist,
     * which must happen before startService.
     */
    private void savePlaylist() {
        // Uses the same file name as loading and expansion, so all three work on one saved list.
        Intent intent = new Intent(
                "com.mivorio.dev335074.app440690.Radio238976.PlaylistManager.action.SAVE",
                null, this, Radio238976_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME",
                "Radio238976_playlist.json");
        Radio238976_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the playlist manager to load the saved file if it is no older than maxAge.
     * PlaylistManagerReceiver handles the answer, and PLAYLIST_NOT_LOADED triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.mivorio.dev335074.app440690.Radio238976.PlaylistManager.action.LOAD", null,
                this, Radio238976_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME",
                "Radio238976_playlist.json");
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * First an empty playlist carrying this screen's key, modes and owner is handed over as the
     * target. The intent then names the four resource arrays and the file and asks the manager to
     * save after expanding. The spinner shown at the end is hidden by the EXPANDED or
     * ERROR_EXPANDING broadcast, or by onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev335074.app440690.Radio238976.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio238976_PlaylistManager.class);
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.key = "Radio238976/radio_playlist_11";
        builder.creationMode = CreationMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio238976_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio238976_track_files);
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio238976_track_titles);
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio238976_track_descriptions);
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio238976_track_types);
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME",
                "Radio238976_playlist.json");
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Maps the three RingtoneManager types to labels; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneLabel(int type) {
        int id;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    /**
     * The local list and the service's list may be separate objects, so both get the mode. It is
     * then saved under PLAYLIST_MODE, where getPlaylistMode finds it next time.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE",
                        mode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * With the menu built, the refresh entry's action view is expanded now; without it, the
     * request is recorded for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean startProgress;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        } else {
            startProgress = true;
        }
        startProgressWhenReady = startProgress;
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the time label on first use and keeps it, and does nothing if the layout has none.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Builds a share line. After a non-empty title come the non-empty album, artist and year in
     * parentheses, comma-separated in that order, and a URL item adds its uri. Example: title
     * Song, album A, year 1999 and no artist give Song (A, 1999). Without a title the uri alone is
     * used. The result is always formatted into listening_to.
     */
    private String trackLabel(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                boolean hasAlbum;
                boolean hasArtist;
                boolean hasYear;
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                hasArtist = trackArtist != null
                        && trackArtist.length() > 0;
                hasYear = trackYear != null && trackYear.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackName = trackName + " (";
                    if (hasAlbum) {
                        trackName = trackName + trackAlbum;
                        if (hasArtist) {
                            trackName = trackName + ", " + trackArtist;
                        }
                        if (hasYear) {
                            trackName = trackName + ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        trackName = trackName + trackArtist;
                        if (hasYear) {
                            trackName = trackName + ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackName = trackName + trackYear;
                    }
                    trackName = trackName + ")";
                }
                if (item.isUrl()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }
                trackTitle = trackName;
            } else {
                trackName = item.uri;
                if (trackName != null && trackName.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Marks the index as current on the local list, then reads the item from the adapter. Playback
     * starts only when that item exists and the service is bound, and the service receives the
     * list first so the index refers to it. trackTitleView is nulled so that the next
     * syncPlaybackUi writes the new title. If the connection is gone, a new bind is made with the
     * play intent; otherwise the UI is synced now.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev335074.app440690.extra.TRACK_INDEX",
                    index);
            startService(serviceIntent);

            trackTitleView = null;
                if (!playerBound) {
                    bindRequested = true;
                    bindService(serviceIntent, audioConnection,
                            BIND_AUTO_CREATE);
                } else {
                    syncPlaybackUi();
                }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text survives in saved state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Empty messages are ignored; the single Toast is created on first use and reused after that.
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
     * Central test that the service is playing from this screen's list. UI updates, the audio
     * receiver, and the routing of previous and next depend on it.
     */
    private boolean isPlaybackActive() {
        return audioService != null
                && playlist != null
                && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * A themeColor of -1 takes the text color of the toolbar theme, and when the theme attribute
     * is absent the previous tint stays. The dark tint becomes the theme's accent color, or equals
     * the tint when there is no theme. The play, pause and stop icons and the title and time text
     * all get the tint.
     */
    private void applyThemeColor(int themeColor) {
        int themeId;
        if (themeColor == -1) {
            themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                toolbarTint = themeColor;
            }
        } else {
            toolbarTint = themeColor;
        }

        toolbarTintDark = toolbarTint;
        themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarTintDark = ThemeUtils
                    .getAccentColor(ThemeUtils.getThemedContext(this, themeId), toolbarTint);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(toolbarTint,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, together with the list's playback
     * state name and current index, committed synchronously.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        prefsEditor.putString("playerState",
                                playlist.state.name());
                        prefsEditor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Checks in order: external storage is mounted, the item is valid, it is not a live stream,
     * and for ringtones the device has telephony. Each failure shows a toast naming the sound
     * type. Otherwise SetRingtoneService receives the item, the list's folder and the type.
     */
    private void startSetRingtone(int index, int ringtoneType) {
        if (!isStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem selectedItem = null;
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                selectedItem = playlist.getItem(index);
            }
            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(
                            "com.mivorio.dev335074.app440690.SetRingtoneService.AUDIO_ITEM",
                            selectedItem);
                    intent.putExtra(
                            "com.mivorio.dev335074.app440690.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra(
                            "com.mivorio.dev335074.app440690.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only a manager reporting PHONE_TYPE_NONE counts as no telephony; a missing manager is
     * treated as a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            // It's a wifi-only device
            return false;
        }
        return true;
    }

    static private boolean isStorageMounted() {
        boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return isMounted;
    }

    /**
     * Background pass that reconciles each list item's cache record with the files on disk and
     * with the service's playback, then redraws the rows if anything changed. It reaches the list,
     * the services and the cache preferences through owner. With a service bound it updates cache
     * flags, queued downloads and playing states; without one, only the cached flags.
     */
    final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {
        Radio238976 owner;

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist list = owner.playlist;
            boolean updated = false;

            if (list != null && owner.cacheService != null) {
                boolean allowStreaming = CachePrefs.isCacheEnabled();
                boolean allowDownloads = CachePrefs.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean isCurrentList = owner.playlist.isSamePlaylist(
                            owner.audioService.getPlaylist());
                    // When the service plays another list, items are compared against
                    // AudioItem.empty(), so no item counts as playing.
                    AudioItem playingItem = isCurrentList ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();
                    updated = false;
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String path = item.uri;
                        boolean isPlayingItem = item.matches(playingItem);
                        if (owner.cacheService.hasItem(path)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(path);
                            if (cacheItem.cached) {
                                // A record flagged as cached loses the flag if cached streaming is
                                // off or its file is gone.
                                if (!(allowStreaming && owner.isCachedFilePresent(cacheItem.fileName))) {
                                    owner.cacheService.setItemFlag(path, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                if (allowStreaming &&
                                        owner.isCachedFilePresent(cacheItem.fileName)) {
                                    owner.cacheService.setItemFlag(path, true);
                                } else {
                                    owner.cacheService.setItemStatus(path,CacheState.NONE);
                                }
                                updated = true;
                            }

                            CacheState state = cacheItem.state;
                            // Queued records start downloading when auto-download is on, except
                            // live streams and non-downloadable items. A PLAYING or STREAMING
                            // record on any item other than the one playing from this list becomes
                            // STOPPED.
                            if (allowDownloads && state == CacheState.QUEUED) {
                                if (item.isDownloadable() && !(item.type.isLiveStream())) {
                                    owner.cacheService.downloadFile(
                                            item.uri);
                                }
                            } else if ((state == CacheState.PLAYING ||
                                    state == CacheState.STREAMING) && (!isCurrentList || !isPlayingItem)) {
                                owner.cacheService.setItemStatus(path,
                                        CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // The playing item's state comes from the service: STREAMING or PLAYING
                        // while playing, PAUSED when paused. In any other service state the item
                        // is skipped.
                        if (isCurrentList && isPlayingItem) {
                            CacheState state;
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    state = CacheState.STREAMING;
                                } else {
                                    state = CacheState.PLAYING;
                                }
                            } else {
                                if (!owner.audioService.isPaused()) {
                                    continue;
                                }
                                state = CacheState.PAUSED;
                            }
                            owner.cacheService.setItemStatus(path,
                                    state);
                            updated = true;
                        }
                    }
                } else {
                    // Without a service, only the cached flag is reconciled, by the same rules as
                    // above.
                    int count = owner.playlist.size();
                    updated = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String path = item.uri;
                        if (owner.cacheService.hasItem(path)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(path);
                            if (cacheItem.cached) {
                                if (allowStreaming && owner.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                owner.cacheService.setItemFlag(path, false);
                            } else {
                                if (cacheItem.state != CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (allowStreaming &&
                                        owner.isCachedFilePresent(cacheItem.fileName)) {
                                    owner.cacheService.setItemFlag(path, true);
                                } else {
                                    owner.cacheService.setItemStatus(
                                            path, CacheState.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            } else if (owner.playlist != null) {
            }
            return updated;
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            if (isCancelled()) {
                return;
            }
            if (updated && owner.recycler != null) {
                RecyclerView.Adapter adapter = owner.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
        }
    }

    /**
     * Updates the controls from service broadcasts and ignores every one while the service is not
     * playing this screen's list. The STATE extra must hold a PlaybackState name, because
     * PlaybackState.valueOf throws for a missing or unknown one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if (!isPlaybackActive()) {
                return;
            }
            if ("com.mivorio.dev335074.app440690.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent
                        .getStringExtra("com.mivorio.dev335074.app440690.extra.STATE");
                intent.getIntExtra("com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", 0);
                switch (PlaybackState.valueOf(state)) {
                    // Preparing shows the now-playing text, the pause button and a steady 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped resets the seek bar and time, shows play, stops the blinking,
                        // and clears the title unless it already reads no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null
                                && !statusText
                                .equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing syncs the title, time and progress updates, shows pause and stops
                    // the blinking; Paused shows play and starts it. The rows are redrawn after
                    // any state change.
                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recycler
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev335074.app440690.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int currentPosition = intent.getIntExtra("com.mivorio.dev335074.app440690.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setTimeText(TimeFormat.format(currentPosition));
                } else {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev335074.app440690.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(currentPosition));
                }
            } else if ("com.mivorio.dev335074.app440690.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text = intent
                        .getStringExtra("com.mivorio.dev335074.app440690.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text while the service is stopped
                // blanks the title, unless the title currently reads no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev335074.app440690.broadcast.TRACK_CHANGED"
                    .equals(action)) {
            } else if ("com.mivorio.dev335074.app440690.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title.
                String error = intent
                        .getStringExtra("com.mivorio.dev335074.app440690.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED adopt the manager's list with repeat
     * OFF and the saved shuffle mode, sync it into the service and show it; LOADED also saves it
     * again. NOT_LOADED starts an expansion, and ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev335074.app440690.Radio238976.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before playlist is replaced. The service is synced only if it is bound
                // and either has no list or holds the old local one. Example: a service playing
                // another screen's list gives false, so that list is left alone.
                boolean syncPlayer = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist()
                        .isSamePlaylist(playlist))) {
                    syncPlayer = false;
                }
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedList = Radio238976_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (syncPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Refreshes the controls and restarts the blinking when the service is paused
                    // on the new list.
                    syncPlaybackUi();

                    if (audioService != null && isPlaybackActive()) {
                        if (audioService.getState() == PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev335074.app440690.Radio238976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev335074.app440690.Radio238976.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean startViewer = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist()
                        .isSamePlaylist(playlist))) {
                    startViewer = false;
                }
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedList = Radio238976_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Same rule as for LOADED. No save is sent here, because the expansion request
                    // already asked the manager to save.
                    if (startViewer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when no list arrived.
                hideRefreshAction();
            } else if ("com.mivorio.dev335074.app440690.Radio238976.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev335074.app440690.Radio238976.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String value = intent
                        .getStringExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // The STATUS extra must be a PlaylistStatus name; valueOf throws for an
                    // unknown one.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev335074.app440690.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
            } else if ("com.mivorio.dev335074.app440690.SetRingtoneService.ERROR"
                    .equals(action)) {
            }
        }
    }

}
