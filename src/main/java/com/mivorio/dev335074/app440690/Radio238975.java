/*
 * Shows a radio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * keeping the play, pause and stop buttons, the title line and the elapsed-time text in step with
 * the service through local broadcasts. The playlist is built straight from string-array
 * resources, or, when those resources count as expandable, it is loaded, expanded and saved by the
 * Radio238975_PlaylistManager service, whose results come back through PlaylistManagerReceiver.
 * onStart binds the service and registers the receivers, and onStop unbinds, unregisters and
 * saves. When the connection comes up, audioConnection hands the playlist over and may start a
 * track automatically. Each track's context menu offers track info, fetched in the background and
 * shown through dialogs 3 and 2, and also sound setting behind permission checks, sharing and
 * cache downloads. Shuffle and repeat choices are kept in shared preferences.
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
import android.content.res.AssetManager;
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

public class Radio238975 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; };

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Delegates to the shared static ActivityDefaults, asking about the "material" key for this
     * activity.
     */
    @Override
    protected boolean isParentReachable() {
        return activityDefaults.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio238975_activity_title);
    }

    /**
     * The body is empty and does not call super, so whatever the base class does when the user
     * leaves is not run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout resource through the base class's no-argument hook; the ids looked up in
     * onCreate (recycler, music_controls, contentAdLayout, the buttons) are expected in the
     * resulting view tree.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static boolean sEnabled = true;

    /**
     * Static, so every instance of this activity shares one ActivityDefaults object.
     */
    private static ActivityDefaults activityDefaults = new ActivityDefaults();

    /**
     * Set by showRefresh when the refresh menu item does not exist yet, so onCreateOptionsMenu can
     * start the progress animation once it does; it is saved across recreation under
     * "StartProgressWhenActionReady".
     */
    private boolean refreshing;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it becomes true only when the
     * playlist resources are expandable.
     */
    private boolean needRefresh;
    /**
     * Filled in onServiceConnected and cleared in onDestroy; most playback actions check it for
     * null first and do nothing without it.
     */
    private AudioService audioService;
    private boolean audioServiceBound = false;
    /**
     * Marks that bindService has been called but the connection may not have arrived yet; with
     * audioServiceBound it stops onStart from binding twice, and onStop unbinds when either flag
     * is set.
     */
    private boolean bindRequested = false;
    /**
     * Connection to AudioService: on connect it records the service, refreshes the controls,
     * reconciles this screen's playlist with the service's, and carries out any pending auto-play
     * request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder only holds a reference to the service, so the result can be null; every
            // later step in this method checks audioService before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;

            // Runs before the playlist handover, so it only updates the controls when the service
            // already plays a playlist that matches this one.
            syncPlayerUi();

            // A service already paused on this playlist makes the time text blink, matching what
            // the Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    blinker.start();
                }
            }

            // When the service already holds a non-empty matching playlist, that instance replaces
            // the local one so the list and the service share one current index; when the service
            // has none, or an empty one, the local playlist is pushed to it; a non-empty but
            // different service playlist is left alone here.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The same player type 3 that onStart puts into the bind intent.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // mayPlay is true when the service is stopped, or paused on some other playlist.
                // Example: paused on a different station gives mayPlay true and auto-play takes
                // over; paused on this playlist gives false, so the user's pause stands.
                boolean playlistSynced = playlist.matches(audioService.getPlaylist());
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playlistSynced);
                // An explicit AutoPlayTrack index from the launch intent wins over autoPlayFirst;
                // both requests are cleared after one attempt, even when mayPlay blocked playback,
                // so a later reconnection does not start a track again.
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        // Only the bound flag changes here; audioService keeps its last value.
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private ServiceTask cacheHelper;
    /**
     * Connection to AudioCacheService; on each connect it first merges "audio_cache.dat" and then
     * switches the service to this screen's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.startMergeAndDelete("audio_cache.dat");
            audioCacheService.switchCacheFile("Radio238975_cache.dat");
        }

        // Losing the cache connection also drops cacheHelper.
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, which resets it.
     */
    private boolean retainingInstance;
    /**
     * Whether the playlist comes from the playlist manager service rather than being built
     * directly; it gates saving in onStop and reloading in onRestart, and is saved across
     * recreation.
     */
    private boolean playlistExpandable;

    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * The playlist this screen lists and plays; it can be swapped for the service's instance in
     * onServiceConnected or for the manager's result in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    // Auto-play when the playlist is displayed, if there's actually a playlist
    private boolean autoPlayFirst;
    /**
     * Index of a track to start once both the playlist and the service are available; -1 means no
     * request.
     */
    private int autoPlayTrack = -1;

    private SeekBar seekBar;
    private TextView timeCurrent;
    private ImageButton playButton, pauseButton, stopButton;
    private TextView trackTitle;

    /**
     * Evaluates to "radio_event": "Radio_event" lowercased.
     */
    private static String eventName() {
        return ("Radio" + "_event").toLowerCase();
    }

    /**
     * Each blinker tick flips the time text between visible and invisible while playback is
     * paused. Starting from timeVisible false, the first tick hides the text and sets the flag
     * true, the second shows it again, and so on.
     */
    private final Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    private boolean timeVisible = false;

    /**
     * Created with the activity on the main thread, so posted runnables (dialog removal, toasts)
     * run there whatever thread posts them.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Last toolbar colour received in onToolbarSwatchReady, also used as the controls' background.
     */
    private int lastToolbarColor;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * These flags decide which context-menu entries onCreateTrackContextMenu adds and which ones
     * onContextItemSelected acts on; with these values only sharing is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareInActionBar = true;

    /**
     * Resolved lazily in onCreate; -1 means not looked up yet. It feeds the app-name fallback in
     * share texts.
     */
    int appNameId = -1;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each request code doubles as a pendingRequestCode value and maps to one RingtoneManager
     * type: 1 ringtone, 2 notification, 3 alarm.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * The pending pair carries the user's choice across the permission dialog, the runtime
     * permission request and the system settings screen; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    /**
     * Both colours may be replaced in applyTheme: tintColor only when a toolbar theme or an
     * explicit text colour is present, accentColor each time applyTheme runs.
     */
    private int tintColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Compared by isNewHtml with a track's uri; a match skips the stream-server query. It is saved
     * and restored under the "LastBad7Html" key.
     */
    private volatile String lastBadHtml;
    /**
     * Updates the seek bar and time text from the service position, with -1 shown as "0:00", and
     * reposts itself every 1000 ms while the service reports playing; once playback stops it is
     * not rescheduled, so the ticking ends by itself.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The view used for posting is the seek bar when present, otherwise the
                        // time text; either one ties the callback to the activity's UI thread.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormat.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrent.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * The last text placed in the title line; it is saved across recreation and compared with the
     * "no track" string before clearing the title.
     */
    private String statusText;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, the recycler
     * view and layout manager exist before any updateAdapter call, and saved state is restored
     * before the playlist decision that depends on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio238975_activity_title);

        // The stub gets the radio_controls layout; with the inflated id set to NO_ID, the inflated
        // root keeps whatever id that layout gives it.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once and route clicks to onClick; the lazy lookups in
        // updatePlayButtons cover the case where a lookup here failed.
        if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) { stopButton = (ImageButton)findViewById(R.id.stop); }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list's size does not change with item contents, letting RecyclerView skip full
        // relayouts on item changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // restoredShowingTrackInfo is true when the info dialog was showing or a lookup was in
        // progress at save time. Example: rotating while dialog 2 is open makes it true, and
        // loadPlaylist below gets a max age of 0 instead of one day.
        boolean restoredShowingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoredShowingTrackInfo = showingTrackInfo;
            // The keys read here mirror the ones written in onSaveInstanceState; a missing key
            // gives null, false or the stated default.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoredShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the status text also writes it back into the title view.
            if (statusText != null) {
                setTitleText(statusText);
            }
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean startedFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh start, so recreation after rotation does not
            // start the same track again.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first track is requested only on a fresh start that did not come from
        // the notification. Example: opening from the notification sets it false, so nothing
        // starts unless an AutoPlayTrack index was given.
        autoPlayFirst = (savedInstanceState == null && !startedFromNotification);

        // When the playlist manager is idle this screen decides for itself how to build the
        // playlist; when it is busy, the saved flags are kept and the manager's broadcasts finish
        // the job.
        if (!Radio238975_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio238975_track_types, R.array.Radio238975_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Expandable playlists are loaded from the saved JSON file, accepting a file up to
                // one day old, or of any age, per the max-age argument, when track info was
                // showing before recreation.
                loadPlaylist(restoredShowingTrackInfo ? 0L : PREF_TIMEOUT);
            } else {
                // A non-expandable playlist is built synchronously from the four track arrays,
                // using the same key, creation mode, shuffle and repeat settings as
                // expandPlaylist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Radio238975/radio_playlist_4";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Radio238975_track_files, R.array.Radio238975_track_titles, R.array.Radio238975_track_descriptions, R.array.Radio238975_track_types);
                resourceBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                updateAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, the flags are recomputed from the
            // resources, because there is no saved state to supply them.
            if (savedInstanceState == null) {
                needRefresh = Playlist.isExpandable(this, R.array.Radio238975_track_types, R.array.Radio238975_track_files);
                playlistExpandable = needRefresh;
            }
            if (Radio238975_PlaylistManager.isExpanding(this)) {
                // Show progress animation in the action bar
                showRefresh();
            }
        }
        // Hardware volume keys then control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(Radio238975.this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager manager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 tells applyTheme to take the text colour from the toolbar theme.
        applyTheme(-1);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(Radio238975.this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * A running lookup is cancelled so its result cannot reach a destroyed activity; the service
     * binding itself is released in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Everything restored in onCreate is written here; the dialog's scroll position is read from
     * the live scroll view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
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
        outState.putString("StatusText", statusText);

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
     * Flags that a configuration-change retain is in progress; onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Share is forced into the action bar with its own icon; the refresh item survives only when
     * needRefresh is true, and a refresh requested before the menu existed starts its animation
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInActionBar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                showRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands off to the base class's three-argument variant with this inflater and true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Menu items not handled here fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();

        switch(id) {
            case R.id.share: {
                // Share text, in order of preference: the service's now-playing text wrapped in
                // listening_to, followed by a space and the item's uri when the current item is a
                // URL; otherwise the playlist's current item via describeTrack; otherwise
                // listening_to with the app name.
                String trackDescription = "";
                if ( audioService != null && audioService.hasCurrentTrack() ) {
                    String title = audioService.getNowPlayingText();
                    // The "no track" placeholder is not worth sharing, so it leaves the
                    // description empty.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackDescription = describeTrack(playlist.getCurrentItem());
                }
                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(sendIntent);
                handled = true;
            }
            break;
            // Stopping goes through a service intent with the service's own stop action rather
            // than a direct call.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
            break;
            // This item only ever shows the "no current track" toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
            // Saves the scroll position and current track first, since expanding replaces the
            // playlist and the adapter reloads the saved position afterwards.
            case R.id.refresh: {
                savePositions();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio238975");
                Analytics.logDetail("Radio", "Refresh", null);
                handled = true;
            }
            break;
            // handled stays false for both shuffle items, so the base class's handler is also
            // called with them.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;
            // The repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Scroll position, player state and current index are saved on every pause; the retain flag is
     * reset.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePositions();
        retainingInstance = false;
    }

    /**
     * Teardown for the onStart setup: save an expandable playlist unless the manager is saving or
     * expanding already, cancel cache syncing, unbind, unregister all three receivers, and stop
     * the refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio238975_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding is also needed when only the request was made, because bindService was already
        // called.
        if (audioServiceBound || bindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            bindRequested = false;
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
        // Dropping these view references means setTitleText looks the title view up again, and
        // syncPlayerUi treats a null title reference as a cue to refresh the title from the
        // service.
        trackTitle = null;
        seekBar = null;
        hideRefresh();
    }
    /**
     * For expandable playlists, the manager's last status decides the step on return: EXPANDED
     * expands again, SAVED loads the file with the one-day max age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus playlistStatus = Radio238975_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(PREF_TIMEOUT);
            }
        }
    }
    /**
     * Binding uses the START action with player type 3 and BIND_AUTO_CREATE, so the service is
     * created if needed; each receiver is registered only when its field is null, matching
     * onStop's unregistering.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlaybackMode(this);

        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            Intent playIntent = new Intent("com.mivorio.dev335074.app440690.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // One filter variable is reused for the three receivers; each receives a new IntentFilter
        // before registering.
        IntentFilter audioServiceFilter;
        if (audioServiceReceiver == null) {
            // Five service broadcasts are handled: state change, now-playing text, position, track
            // change and error.
            audioServiceFilter = new IntentFilter("com.mivorio.dev335074.app440690.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev335074.app440690.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev335074.app440690.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev335074.app440690.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev335074.app440690.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            audioServiceFilter = new IntentFilter("com.mivorio.dev335074.app440690.SetRingtoneService.RINGTONE_SET");
            audioServiceFilter.addAction("com.mivorio.dev335074.app440690.SetRingtoneService.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, audioServiceFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Five playlist manager results: loaded, not loaded, saved, expanded and error.
            audioServiceFilter = new IntentFilter("com.mivorio.dev335074.app440690.Radio238975.PlaylistManager.broadcast.PLAYLIST_LOADED");
            audioServiceFilter.addAction("com.mivorio.dev335074.app440690.Radio238975.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            audioServiceFilter.addAction("com.mivorio.dev335074.app440690.Radio238975.PlaylistManager.broadcast.PLAYLIST_SAVED");
            audioServiceFilter.addAction("com.mivorio.dev335074.app440690.Radio238975.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            audioServiceFilter.addAction("com.mivorio.dev335074.app440690.Radio238975.PlaylistManager.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, audioServiceFilter);
            }
        }
        // Brings the controls up to date when the service is already connected; on a first start
        // the connection callback does this later.
        syncPlayerUi();
    }

    /**
     * A colour of -1 means no swatch colour, so only the text colour is applied; otherwise the
     * controls' background follows the toolbar colour.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int toolbarTextColor) {
        if (color != -1) {
            lastToolbarColor = color;

            LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(lastToolbarColor);
            }
        }
        applyTheme(toolbarTextColor);

    }

    /**
     * With textColor -1 the tint comes from the toolbar theme's text colour, when that theme
     * exists; otherwise the given colour is used. The accent colour is derived from the tint
     * through the same theme, and the tint is applied to the play, pause and stop icons and the
     * title and time texts.
     */
    private void applyTheme(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            tintColor = textColor;
        }
        accentColor = tintColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            accentColor = ThemeUtils.getAccentColor(themedContext, tintColor);
        }
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(tintColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(tintColor);
        }
        ImageView stopImage = (ImageView)findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Play, pause and stop go to the service as intents; previous and next go to the service only
     * when it is playing this playlist, otherwise they just move the local playlist cursor and
     * redraw the rows; the shuffle and repeat indicators cycle their modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The local playlist is pushed to the service before the play intent, so the
                    // TRACK_INDEX extra refers to this playlist; without a playlist the index sent
                    // is 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev335074.app440690.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio238975");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    // Without a service on this playlist, moving the cursor changes only the
                    // highlighted row; nothing starts playing.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio238975.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio238975.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast; any mode other
                // than SEQUENTIAL counts as on.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String msg;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Current mode is off. Turn it on.
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    msg = getString(R.string.audio_shuffle_is_on);
                } else {
                    // Current mode is on. Turn it off.
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    msg = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shuffleMode, msg);

            } else if (id == R.id.indicator_repeat) {
                String msg;
                // A missing playlist or repeat mode counts as OFF, so the first tap selects
                // ONE_TRACK. The cycle is OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        // Current mode is off. Switch to repeat one.
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        msg = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, msg);
                        break;
                    case ONE_TRACK:
                        // Current mode is repeat one. Switch to repeat all.
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        msg = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, msg);
                        break;
                    case ALL_TRACKS:
                        // Current mode is repeat all. Switch to repeat off.
                        repeatMode = Playlist.RepeatMode.OFF;
                        msg = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, msg);
                        break;
                }
            }
        }
    }

    /**
     * The main guard for UI updates: true only when the service exists and its playlist matches
     * this screen's.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * The item whose info is being looked up; non-null from the context-menu choice until the
     * lookup finishes or is cancelled.
     */
    private AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * Content view of info dialog 2, kept so onPrepareDialog and onSaveInstanceState can reach its
     * fields and scroll view.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * True while info dialog 2 is meant to be visible; saved across recreation and cleared by the
     * dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * These strings feed onPrepareDialog and are saved across recreation, so a reopened dialog
     * shows the same info.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * False for a null uri and for the uri stored in lastBadHtml, so such a stream is not queried
     * again. Example: a stream uri equal to lastBadHtml goes straight to showTrackInfo with an
     * empty track.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /** Clears the finished lookup, as showTrackInfo does. */
    void clearTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** The new info starts at the top of its text. */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** The info dialog is built anew, so onPrepareDialog fills it with the new fields. */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Clears the finished lookup, then posts the dialog work so it runs on the handler's thread
     * whichever thread delivers the result: the progress dialog is removed, the info fields are
     * filled, and dialog 2 is shown for onPrepareDialog to populate.
     */
    private void showTrackInfo(final AudioItem item, final MediaTrack track) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    String delimiter = System.getProperty("line.separator");
                    String title = item.title;
                    if (track == null || track.getSongTitle().length() == 0) {
                        title = item.title;
                    } else {
                        // With a song title the dialog title becomes the item title, two line
                        // separators, then the song title; otherwise it is just the item title.
                        title = item.title + delimiter + delimiter + track.getSongTitle();
                    }
                    trackInfoTitle = title;

                    String shoutcast = "";
                    // An identity test against MediaTrack.empty(): the empty track, or null,
                    // yields no listener statistics and resets the title to the item title.
                    if (track != null && track != MediaTrack.empty()) {
                        // A non-zero status reads as online. The statistics lines are status,
                        // current and unique listeners, peak, maximum and bitrate, each separated
                        // by the platform line separator.
                        String status = getString(track.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast = status + delimiter +
                                getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) + delimiter +
                                getString(R.string.metadata_peak_listeners, track.peakListeners) + delimiter +
                                getString(R.string.metadata_max_listeners, track.maxListeners) + delimiter +
                                getString(R.string.metadata_bitrate, track.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for this result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // The analytics detail records whether the uri passed isNewHtml at the time
                    // the result was shown.
                    Analytics.logDetail("Radio", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");

                }
            });
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService results.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither result needs any handling here
            if ("com.mivorio.dev335074.app440690.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev335074.app440690.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Broadcasts about any playlist other than this screen's are ignored entirely, so another
     * screen's playback cannot change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev335074.app440690.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.STATE");
                intent.getIntExtra("com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", 0);
                // The state travels as an enum name; a missing name makes valueOf throw
                // NullPointerException and an unknown one IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(newState)) {
                    // Preparing shows the pause button, stops the blink, keeps the time visible
                    // and resets progress to "0:00".
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (timeCurrent != null) {
                            blinker.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Paused shows the play button and starts blinking the time.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                    break;
                    // Playing runs a full sync, which also restarts the one-second progress ticks.
                    case Playing:
                        syncPlayerUi();
                        updatePlayButtons(true);
                        if (timeCurrent != null) {
                            blinker.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Stopped re-finds the seek bar if needed, resets progress to "0:00" and shows
                    // the play button.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (timeCurrent != null) {
                            blinker.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared after a stop unless it already shows the "no track"
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                    break;
                }
                // Rows are redrawn after every state change so their per-track play indicators
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev335074.app440690.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev335074.app440690.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormat.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev335074.app440690.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev335074.app440690.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.NOW_PLAYING_TEXT");
                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTitleText(title);
            } else if ("com.mivorio.dev335074.app440690.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev335074.app440690.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    /**
     * The time view is looked up lazily, because the controls come from an inflated stub and the
     * reference may have been dropped.
     */
    private void setTimeText(String text) {
        if (timeCurrent == null) {
            timeCurrent = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }
    /**
     * statusText is stored even when no title view exists, so saved state and later comparisons
     * still see the latest text.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (trackTitle == null) {
            trackTitle = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(text);
        }
    }

    /**
     * Runs only when the service plays this playlist. The title is refreshed only when the title
     * view reference is null, as after onStop or playTrack; a position of -1 shows "0:00"; when
     * playing, progress ticks start one second later; the buttons then follow the service's
     * playing state.
     */
    private void syncPlayerUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitle == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                String currentText = (currentPosition == -1 ? "0:00" : TimeFormat.format(currentPosition));
                setTimeText(currentText);

                if (audioService.isPlaying() && timeCurrent != null) {
                    timeCurrent.postDelayed(progressRunnable, 1000);
                }

            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The pause button shows only when playing and the service is on this playlist. Example: a
     * service playing another screen's playlist passes true, yet the play button stays visible.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * External storage must be mounted before a sound can be set.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks run in order, each failure ending with a toast: mounted storage, a playlist, a valid
     * index, not a live stream, and telephony when a ringtone is wanted. Only then is
     * SetRingtoneService started with the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int itemId, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio238975.this, getString(R.string.unable_to_set_live_stream, ringtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio238975.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent newIntent = new Intent(this, SetRingtoneService.class);
                    newIntent.putExtra("com.mivorio.dev335074.app440690.SetRingtoneService.AUDIO_ITEM", item);
                    newIntent.putExtra("com.mivorio.dev335074.app440690.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    newIntent.putExtra("com.mivorio.dev335074.app440690.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(newIntent);
                    return;
                }
                Toast.makeText(Radio238975.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(Radio238975.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio238975.this, getString(R.string.unable_to_set_no_external_storage, ringtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the ringtone, notification and alarm types have labels; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneLabel(int ringtoneType) {
        int labelId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelId);
    }

    /**
     * Records the pending request, then checks WRITE_EXTERNAL_STORAGE: when it is missing, the
     * request goes out either after a rationale dialog or directly, and onRequestPermissionsResult
     * finishes the job; when it is granted, the sound is set at once and the pending pair cleared.
     */
    private void setAsWithPermission(int permissionType, int itemId) {
        pendingRequestCode = permissionType;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The result will be received in onRequestPermissionsResult
                                        ActivityCompat.requestPermissions(Radio238975.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    // Cancel, and any button other than OK, drops the pending
                                    // request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }
        } else {
            // We already have permission - go ahead and set the sound.
            switch (permissionType) {
                case PERMISSION_REQUEST_RINGTONE: {
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                case PERMISSION_REQUEST_NOTIFICATION: {
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                case PERMISSION_REQUEST_ALARM: {
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Explains the need first; OK opens the system write-settings screen for this package with
     * request code 50, which onActivityResult handles; cancel or dismissal clears the pending
     * request.
     */
    private void requestWriteSettings(int permissionType, int itemId) {
        pendingRequestCode = permissionType;
        pendingItemId = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The result will be received in onActivityResult
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev335074.app440690"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                }
        );
    }

    /**
     * Before Android M there is no runtime write-settings permission, so writing counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Only PHONE_TYPE_NONE counts as lacking telephony; when no TelephonyManager is available the
     * device is assumed to have it.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }

        }
        return true;
    }

    /**
     * A sound is set only when the first result is a grant; an empty result array, as from an
     * interrupted request, does nothing. The pending pair is cleared afterwards for every request
     * code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case PERMISSION_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case PERMISSION_REQUEST_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Request code 50 comes back from the write-settings screen: when writing is now allowed and a
     * request is pending, the flow continues with the storage permission check; otherwise the
     * request is dropped. super always runs too.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    setAsWithPermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Negative positions, as for a row no longer bound to a track, are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio238975");
    }
    /**
     * Each entry's item id is the track index and its group id names the action, and
     * onContextItemSelected decodes both. The info entry needs a non-null item, and the ringtone
     * entry also needs telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle((item.title));
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 is not a track and goes to super. Every group handled here returns true,
     * even when its action was skipped by a guard.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch(groupId) {
                // Setting a sound takes two gates in order: system write-settings access first,
                // then the storage permission in setAsWithPermission.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setAsWithPermission(PERMISSION_REQUEST_RINGTONE, itemId);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_RINGTONE, itemId);
                        }
                    }
                    break;
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setAsWithPermission(PERMISSION_REQUEST_NOTIFICATION, itemId);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION, itemId);
                        }
                    }
                }
                break;
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setAsWithPermission(PERMISSION_REQUEST_ALARM, itemId);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_ALARM, itemId);
                        }
                    }
                }
                break;
                // Share text comes from describeTrack, with the app-name fallback when it is
                // empty.
                case 4: {
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(itemId);
                            if (trackItem != null) {
                                String trackDescription = describeTrack(trackItem);
                                if (trackDescription.length() == 0) {
                                    trackDescription = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                }
                break;
                // The item is stored before showDialog(3), because onPrepareDialog for that dialog
                // starts the lookup from trackInfoItem.
                case 6: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            trackInfoItem = trackItem;
                            showDialog(3);
                        }
                    }
                }
                break;
                // Download then play: a play intent for this track is wrapped in a PendingIntent
                // that the cache service fires after caching. It carries a PendingIntent that
                // reloads the saved playlist file. The request goes to the bound cache service, or
                // otherwise to a DOWNLOAD intent with autoplay on.
                case 11: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            // Play the track through the audio service once it has been downloaded
                            int cacheRequestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String trackItemTitle = trackItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev335074.app440690.audio.action.PLAY", null, Radio238975.this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev335074.app440690.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYLIST_MANAGER_PREFIX", Radio238975_PlaylistManager.getActionPrefix());
                            if (trackItemTitle != null && !trackItemTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev335074.app440690.extra.TITLE", trackItemTitle);
                            }
                            Intent loadPlaylistIntent = Radio238975_PlaylistManager.createLoadIntent(this, "Radio238975_playlist.json");
                            playIntent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                            PendingIntent afterCacheIntent = PendingIntent.getService(this, cacheRequestCode, playIntent, 0);
                            if (afterCacheIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(trackItem.uri, false, true, afterCacheIntent);
                                } else {
                                    Intent startDownloadIntent = new Intent("com.mivorio.dev335074.app440690.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    startDownloadIntent.putExtra("com.mivorio.dev335074.app440690.extra.FROM_URI", trackItem.uri);
                                    startDownloadIntent.putExtra("com.mivorio.dev335074.app440690.extra.AUTOPLAY", true);
                                    startDownloadIntent.putExtra("com.mivorio.dev335074.app440690.extra.AUTOPLAY_INTENT", afterCacheIntent);
                                    startService(startDownloadIntent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio238975");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
                // Download without playing: through a DOWNLOAD intent with autoplay off when the
                // cache service is not bound, or directly when it is; live streams and
                // non-downloadable items are skipped.
                case 12: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent startDownloadIntent = new Intent("com.mivorio.dev335074.app440690.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startDownloadIntent.putExtra("com.mivorio.dev335074.app440690.extra.FROM_URI", trackItem.uri);
                                startDownloadIntent.putExtra("com.mivorio.dev335074.app440690.extra.AUTOPLAY", false);
                                startService(startDownloadIntent);
                            } else {
                                audioCacheService.downloadFile(trackItem.uri);
                            }
                        }
                    }
                }
                break;
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                }
                break;
                // Both groups play the chosen track the same way a row tap does.
                case 15:
                case 14: {
                    playTrack(itemId);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio238975");
                }
                break;
                // Pause and stop act only when the service holds this playlist and the chosen
                // track is the current one.
                case 16: {
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                }
                break;
                case 17: {
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                }

                break;
                // Resets the stored progress to 0: a track playing in the service is stopped
                // first. Other tracks are reset only when the cache service is bound, and rows
                // redraw only after a change.
                case 18: {
                    boolean needUpdate = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                            }
                            needUpdate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                            needUpdate = true;
                        }
                        if (needUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                // Deletes the cached copy, by intent when the cache service is not bound and by
                // direct call when it is.
                case 19: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            if (audioCacheService == null) {
                                Intent deleteFromCacheIntent = new Intent("com.mivorio.dev335074.app440690.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteFromCacheIntent.putExtra("com.mivorio.dev335074.app440690.extra.FROM_URI", trackItem.uri);
                                startService(deleteFromCacheIntent);
                            } else {
                                audioCacheService.deleteCachedFile(trackItem.uri);
                            }
                        }
                    }
                }
                break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Dialog 3 is an indeterminate progress dialog whose cancellation aborts the running lookup;
     * dialog 2 shows the track info in an inflated view kept in trackInfoView.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3: {
                ProgressDialog progress = new ProgressDialog(Radio238975.this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only acts when a lookup task exists; removing the dialog
                        // makes its next show build it anew.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Both closing paths clear showingTrackInfo so saved state will not reopen the
                    // dialog.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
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
            default:
                dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    /**
     * Dialog 2 is filled from the trackInfo fields each time it is shown; dialog 3 starts the
     * lookup each time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // The title section always shows, falling back to the "no title" string for a null
                // or empty title.
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Each remaining section (artist, album, year, stream statistics, description)
                // shows its heading, divider and text only when its field is non-empty, and hides
                // all three otherwise.
                View horizontalHeading = trackInfoView.findViewById(R.id.artist_heading);
                View horizontalLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (horizontalHeading != null) {
                        horizontalHeading.setVisibility(View.VISIBLE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (horizontalHeading != null) {
                        horizontalHeading.setVisibility(View.GONE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                horizontalHeading = trackInfoView.findViewById(R.id.album_heading);
                horizontalLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (horizontalHeading != null) {
                        horizontalHeading.setVisibility(View.VISIBLE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (horizontalHeading != null) {
                        horizontalHeading.setVisibility(View.GONE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                horizontalHeading = trackInfoView.findViewById(R.id.year_heading);
                horizontalLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (horizontalHeading != null) {
                        horizontalHeading.setVisibility(View.VISIBLE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (horizontalHeading != null) {
                        horizontalHeading.setVisibility(View.GONE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                horizontalHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                horizontalLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (horizontalHeading != null) {
                        horizontalHeading.setVisibility(View.VISIBLE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (horizontalHeading != null) {
                        horizontalHeading.setVisibility(View.GONE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                horizontalHeading = trackInfoView.findViewById(R.id.description_heading);
                horizontalLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (horizontalHeading != null) {
                        horizontalHeading.setVisibility(View.VISIBLE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling at once would be limited by the old content height. Only a
                        // dialog with a description restores the saved offset.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (horizontalHeading != null) {
                        horizontalHeading.setVisibility(View.GONE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams query the stream server unless their uri matches lastBadHtml; other
            // items read metadata from a bundled asset or, failing that, through the HTML task.
            // Each path stores the task in trackInfoTask so it can be cancelled.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        // Query the stream server for its status
                        trackInfoItem = item;
                        String sourceFileUrl = item.uri;
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.PlaybackListener() {
                            @Override
                            public void onTrackInfo(MediaTrack track) {
                                showTrackInfo(item, track);
                            }
                        });
                        trackInfoTask = streamTask;
                        streamTask.execute(sourceFileUrl);
                    } else {
                        showTrackInfo(item, MediaTrack.empty());
                    }
                } else {
                    // Use async task to get info from file
                    trackInfoItem = item;
                    // The metadata listener is built around this activity and the chosen item.
                    MetadataListener taskListener = new Radio238975$16(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(taskListener);
                        trackInfoTask = assetTask;
                        try {
                            String sourceFileName = item.uri;
                            String mediaFolder = playlist != null ? playlist.folder : null;
                            // The asset path joins the playlist folder and file name. Example:
                            // folder "audio" and file "a.mp3" give "audio/a.mp3"; a null or empty
                            // folder gives "a.mp3".
                            String path = (mediaFolder == null || "".equals(mediaFolder) ? sourceFileName : mediaFolder + "/" + sourceFileName);
                            AssetManager am = getAssets();
                            AssetFileDescriptor afd = am.openFd(path);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Radio238975.this, getString(R.string.unable_to_get_stream_info, item.uri), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(taskListener);
                        trackInfoTask = htmlTask;
                        String sourceFileUrl = item.uri;
                        htmlTask.execute(sourceFileUrl);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Radio238975.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Analytics.logDetail("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is, plus the playlist's state name and
     * current index, in this activity's own preferences; commit writes synchronously.
     */
    private void savePositions() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == RecyclerView.NO_POSITION) {
                i = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * Scrolls to the saved row, defaulting to 0 when nothing was saved.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int i = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(i);
            }
        }
    }

    /**
     * With the menu item present the animation starts now; otherwise the request is remembered and
     * onCreateOptionsMenu starts it.
     */
    private void showRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshing = false;
        } else {
            refreshing = true;
        }
    }
    /**
     * Hides the progress icon, if any.
     */
    private void hideRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshing = false;
    }

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the maximum age of a saved playlist file that
     * loadPlaylist accepts.
     */
    private static final int PREF_TIMEOUT = (24 * 60 * 60 * 1000); // 1 day, in msec

    /**
     *  Asks the playlist manager service to load the saved playlist.
     */
    private void loadPlaylist(long maxAge) {
        // A max age of 0 is passed when the screen is being restored with track info open.
        Intent refreshIntent = new Intent("com.mivorio.dev335074.app440690.Radio238975.PlaylistManager.action.LOAD", null, this, Radio238975_PlaylistManager.class);
        // The result comes back through the playlist manager broadcasts
        refreshIntent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME", "Radio238975_playlist.json");
        refreshIntent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(refreshIntent);
    }
    /**
     * Asks the playlist manager service to expand the playlist from the track resources.
     */
    private void expandPlaylist() {
        // The manager is handed an empty playlist carrying this screen's key and modes before the
        // service starts; the service then fills it from the four track arrays and saves it, and
        // the refresh animation runs until PLAYLIST_EXPANDED or an expansion error arrives.
        Intent expandIntent = new Intent("com.mivorio.dev335074.app440690.Radio238975.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio238975_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Radio238975/radio_playlist_4";
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio238975_PlaylistManager.setCurrentPlaylist(builder.build());
        // The result comes back through the playlist manager broadcasts
        expandIntent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILES_RES_ID", R.array.Radio238975_track_files);
        expandIntent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio238975_track_titles);
        expandIntent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio238975_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio238975_track_types);
        expandIntent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME", "Radio238975_playlist.json");
        expandIntent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefresh();
    }

    /**
     * The playlist must be handed to the manager before the SAVE intent starts, since the service
     * saves whatever playlist it holds.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.mivorio.dev335074.app440690.Radio238975.PlaylistManager.action.SAVE", null, this, Radio238975_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME", "Radio238975_playlist.json");
        Radio238975_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist with repeat OFF and the stored shuffle
     * mode. LOADED also writes the file back and refreshes the controls; NOT_LOADED falls back to
     * expanding; an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev335074.app440690.Radio238975.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist is replaced, so it compares the service with the
                // playlist this screen had until now; a service with no playlist also counts as in
                // sync.
                boolean syncPlaylists = (audioService != null && (audioService.getPlaylist() == null || (audioService.getPlaylist().matches(playlist))));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio238975_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    updateAdapter();
                    savePlaylistFile();
                    if (syncPlaylists) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev335074.app440690.Radio238975.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev335074.app440690.Radio238975.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncPlaylists = (audioService != null && (audioService.getPlaylist() == null || (audioService.getPlaylist().matches(playlist))));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio238975_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    updateAdapter();
                    if (syncPlaylists) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The animation stops even when the manager returned no playlist.
                hideRefresh();
            } else if ("com.mivorio.dev335074.app440690.Radio238975.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev335074.app440690.Radio238975.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // An unknown status name makes valueOf throw IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Callers pass the field itself, so the parameter and this.playlist are the same object here.
     * A service playlist that does not match is replaced only when isSamePlaylist holds, carrying
     * its current track over; a different playlist makes the method return with the service
     * untouched.
     */
    private void applyPlaylistToService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it is not -1 and still points
                    // at the service's current item; otherwise the current item is searched for in
                    // the new playlist, first as an item and then by uri, and -1 means it is
                    // missing.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state before being pushed to
                // the service.
                playlist.state = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }
    /**
     * A stored PLAYLIST_MODE wins; otherwise the local playlist's mode, then the service's, then
     * SEQUENTIAL. An unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (modeName != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The service, the local playlist and the shared preferences all get the new repeat mode; a
     * toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both the local playlist and the service's playlist get the new mode, then it is stored under
     * PLAYLIST_MODE, which getShuffleMode reads first next time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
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
     * A named preferences file, so any code that opens the same name sees the PLAYLIST_MODE and
     * REPEAT_MODE keys written here.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev335074.app440690.AudioActivity", Context.MODE_PRIVATE);
    }


    /**
     * Creates the adapter once, with this activity as context and both listeners, and later only
     * swaps its playlist. It then restores the saved scroll and applies the same auto-play rule as
     * the service connection, so whichever of the two runs with both a playlist and a service
     * clears the pending request.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio238975);
            recyclerView.setAdapter(adapter);
        } else {
            ((PlaylistAdapter)adapter).setPlaylist(playlist);
        }
        restoreScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistSynced = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistSynced)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean playlistSynced = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()  || (audioService.isPaused() && !playlistSynced)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }
    /**
     * One listener serves both buttons and tells them apart by the button argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener clistener) {
        new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(clistener)
        .create()
        .show();
    }

    /**
     *  Start playing a track through the audio service.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = (adapter != null ? ((PlaylistAdapter)adapter).getItem(position) : null);

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev335074.app440690.extra.TRACK_INDEX", position);
                startService(playIntent);
                trackTitle = null;
                if (!audioServiceBound) {
                    bindRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    syncPlayerUi();
                }
            }
        }
    }

    /**
     * Builds the title with album, artist and year in parentheses, then appends the uri for URL
     * items; with no title only the uri is used. Example: title "Song", album "A", year "1999", no
     * artist gives "Song (A, 1999)". The result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String desc = "";
        if (item != null) {
            String text = item.title;
            if (text != null && text.length() > 0) {
                desc = text;
                String albumName = item.album;
                String artistName = item.artist;
                String yearName = item.year;
                boolean hasAlbum = (albumName != null && albumName.length() > 0);
                boolean hasArtist = (artistName != null && artistName.length() > 0);
                boolean hasYear = (yearName != null && yearName.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    desc += (" (");
                    if (hasAlbum) {
                        desc += albumName;
                        if (hasArtist) {
                            desc += (", " + artistName);
                        }
                        if (hasYear) {
                            desc += (", " + yearName);
                        }
                    } else if (hasArtist) {
                        desc += artistName;
                        if (hasYear) {
                            desc += (", " + yearName);
                        }
                    } else {
                        if (hasYear) {
                            desc += yearName;
                        }
                    }
                    desc += ")";
                }
                if (item.isUrl()) {
                    desc = (desc.length() > 0 ? desc + " " : desc) + item.uri;
                }
            } else {
                text = item.uri;
                if (text != null && text.length() > 0) {
                    desc = item.uri;
                }
            }
        }
        desc = getString(R.string.listening_to, desc);
        return desc;
    }

    /**
     * One Toast is reused, so quick repeated taps replace its text rather than queue several
     * toasts.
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
    private Toast toast = null;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Reconciles the cache service's records with the playlist in the background; radio must be
     * set before execute. Cached flags are cleared when the file is gone or caching is disabled,
     * and DOWNLOADED entries get a flag or reset to NONE. Queued downloads restart when allowed.
     * With a service present, PLAYING or STREAMING marks are reset to STOPPED on other tracks, and
     * the current track mirrors the service state.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio238975 radio;

        @Override
        protected Boolean doInBackground(Void... arg) {
            boolean modified = false;
            Playlist playlist = radio.playlist;
            if (playlist == null || radio.audioCacheService == null) {
            } else {
                boolean allowDownloads = CachePrefs.isCacheEnabled();
                boolean allowQueues = CachePrefs.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    boolean audioServiceHasThisPlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
                    // Both later uses of isCurrentItem also require audioServiceHasThisPlaylist,
                    // so no row counts as current when the service is on another playlist.
                    AudioItem currentItem = (audioServiceHasThisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty());
                    int count = radio.playlist.size();
                    // The loop also checks isCancelled, so cancelling in onStop ends the scan
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (radio.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                                // Make sure the cached file is really there
                                if (cacheItem.cached) {
                                    boolean isFlagSet = false;
                                    // With downloads disabled the file is never checked, so every
                                    // cached flag is cleared. Example: caching turned off leaves
                                    // isFlagSet false and sets modified.
                                    if (allowDownloads && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File f = new File(radio.audioCacheService.getItemPath(cacheItem.fileName));
                                        if (f != null && f.exists()) {
                                            isFlagSet = true;
                                        }
                                    }
                                    if (!isFlagSet) {
                                        radio.audioCacheService.setItemFlag(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isFlagSet = false;
                                    if (allowDownloads && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File f = new File(radio.audioCacheService.getItemPath(cacheItem.fileName));
                                        if (f != null && f.exists()) {
                                            isFlagSet = true;
                                        }
                                    }
                                    if (isFlagSet) {
                                        radio.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState itemStatus = cacheItem.state;
                                // Queued items restart only when auto-download is on and the item
                                // is downloadable and not a live stream.
                                if (allowQueues && itemStatus == CacheItem.CacheState.QUEUED) {
                                    // Restart queued downloads
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (itemStatus == CacheItem.CacheState.PLAYING ||
                                        itemStatus == CacheItem.CacheState.STREAMING) {
                                    if (!audioServiceHasThisPlaylist || !isCurrentItem) {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            if (audioServiceHasThisPlaylist && isCurrentItem) {
                                // Playing while streaming maps to STREAMING, playing otherwise to
                                // PLAYING, paused to PAUSED; any other service state leaves the
                                // record alone.
                                CacheItem.CacheState playState = null;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                if (playState != null) {
                                    radio.audioCacheService.setItemStatus(uri, playState);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; play states are left as
                    // they are.
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (radio.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean isFlagSet = false;
                                    if ((allowDownloads && radio.audioCacheService != null) && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File f = new File(radio.audioCacheService.getItemPath(cacheItem.fileName));
                                        if (f != null && f.exists()) {
                                            isFlagSet = true;
                                        }
                                    }
                                    if (!isFlagSet) {
                                        radio.audioCacheService.setItemFlag(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isFlagSet = false;
                                    if ((allowDownloads && radio.audioCacheService != null) && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File f = new File(radio.audioCacheService.getItemPath(cacheItem.fileName));
                                        if (f != null && f.exists()) {
                                            isFlagSet = true;
                                        }
                                    }
                                    if (isFlagSet) {
                                        radio.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            return modified;
        }
        @Override
        protected void onCancelled() {
        }

        /**
         * Rows are redrawn only when the scan changed something and was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean modified) {
            if (!isCancelled() && modified && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
