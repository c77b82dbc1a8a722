/*
 * Shows a playlist of radio and other audio items in a RecyclerView and forwards play, pause, stop
 * and mode choices to AudioService through started-service intents, while keeping a bound
 * reference to it for queries. Loading, expanding and saving the playlist go through
 * Radio167250_PlaylistManager, whose results come back as local broadcasts, as do AudioService
 * state changes. The playlist, audioService and autoplay fields are shared by onCreate,
 * onServiceConnected, refreshList and the receivers, so autoplay runs in whichever of them first
 * has both a playlist and a service. Binding and receiver registration happen in onStart and are
 * undone in onStop. Context-menu actions cover track info dialogs, setting sounds with permission
 * prompts, sharing and caching.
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
 * Implements the adapter's row callbacks, so a tap on a row arrives in onTrackClick and a long
 * press fills its menu through onCreateTrackContextMenu. onClick handles every transport and mode
 * button and dispatches on the view id.
 */
public class Radio167250 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean sEnabled = true;
    private static ActivityDefaults activityDefaults = new ActivityDefaults();
    /**
     * Only the fully mounted state counts. A read-only mount reports a different state string, so
     * setSoundFromItem refuses to set a sound in that case as well.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A value of -1 means the app-name resource has not been looked up yet. onCreate fills it
     * once, and the share actions use it to build their fallback text when no track can be
     * described.
     */
    int appNameId = -1;

    @Override
    protected String getActivityTypeForAnalytics() {return "Radio";}
    @Override
    protected String getActivityTitleForAnalytics() {return getString(R.string.Radio167250_activity_title);}

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        return Radio167250.activityDefaults.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private int toolbarColor;
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Tracks a sound-setting request across the permission flow. The code is one of the
     * REQUEST_CODE_WRITE_SETTINGS_* values, and the "type" field actually holds the track
     * position. Both are -1 when no request is in flight. They are saved in the instance bundle
     * because the system settings screen or the permission dialog can outlive this activity
     * instance.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestType = -1;
    private PlaybackMode streamMode = PlaybackMode.STREAM;

    /**
     * Text for the track info dialog. fillTrackInfo writes these fields and onPrepareDialog reads
     * them. They are saved in the instance bundle so the dialog can be filled again after
     * recreation without fetching anything.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * pendingItem is the item whose info is being fetched. It is non-null while the progress
     * dialog waits, and it is saved in the bundle so the fetch can start again after recreation.
     * infoTask is the running fetch, kept so the progress dialog's cancel listener and onDestroy
     * can stop it.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    private Toast toast = null;
    /**
     * Holds the URI of the last live stream whose info fetch returned no data. A later request for
     * the same URI skips the fetch and shows empty info at once. The value is saved and restored
     * under "LastBad7Html".
     */
    volatile String lastBadHtml;
    private int foregroundColor = -536870913;
    private int accentColor = -536870913;
    /**
     * bindRequested is set as soon as bindService is called; serviceBound is set only once the
     * connection arrives. onStart checks both flags so it never issues a second bind while the
     * first is still pending, and onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Per-feature switches for the track context menu. With these initial values only the info and
     * share entries are offered, and the matching handlers in onContextItemSelected check the same
     * flags again.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification. It asks for the
     * first track to play once both a playlist and a service are present, and it is cleared after
     * that single attempt so a later reconnect does not start playback again.
     */
    private boolean autoPlayPending;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on the main thread after the current callback returns. The dialog code relies on this to
     * defer dialog changes until prepare or show has finished.
     */
    private final Handler handler = new Handler();

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is read
     * only on first creation and is consumed by whichever of refreshList and onServiceConnected
     * first sees both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;

    private Playlist playlist;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceTask cacheStatusTask;

    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Receives the AudioService binder and reconciles this screen's playlist with the one the
     * service already holds before deciding whether to start autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and its weak-style reference is dereferenced.
            // The result can be null, which is why every later use in this callback checks
            // audioService first.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Controls are brought in line with the service before any playlist decision, so a
            // track that is already playing shows its title, elapsed time and pause button
            // immediately.
            syncPlaybackUi();
            // When the service is paused on this same playlist, the elapsed-time label starts
            // blinking just as it would after a Paused broadcast.
            if (audioService != null && isPlaybackActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                // When the service holds no tracks, it adopts this playlist without starting
                // playback. The same player type 3 is sent by the START intent in onStart.
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(activePlaylist)) {
                    playlist = activePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(activePlaylist);
                    }
                }

                // An explicit AutoPlayTrack wins over the first-launch autoplay. Both are cleared
                // so a later reconnect after onStart does not start playback again. As in
                // refreshList, a busy service is not interrupted.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Because && binds tighter than ||, playback may start when the service is
                // stopped, or when it is paused on a different playlist. For example, a service
                // paused on this playlist gives false, a service paused on another playlist gives
                // true, and a playing service always gives false.
                boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Keeps the cache service reference. While cacheService is null, the download, queue and
     * delete actions fall back to sending intents to AudioCacheService instead of calling it
     * directly.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchCacheFile("audio_cache.dat");
            cacheService.startMergeAndDelete("Radio167250_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStatusTask = null;
        }
    };

    /**
     * This is the central test used by the receivers, the transport buttons and the button state:
     * it is true only when the bound service holds a playlist that isSamePlaylist reports equal to
     * this screen's playlist.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager is treated as a phone. Only a device that reports
     * PHONE_TYPE_NONE, such as one without cellular hardware, returns false, and that blocks the
     * ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Remembers the sound kind and track position, then asks the user before opening the system's
     * write-settings screen. Declining or cancelling the dialog clears both values so a stale
     * request cannot resume later.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int type) {
        permissionRequestCode = requestCode;
        permissionRequestType = type;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system page for this package. The user's answer is
                                // only detectable in onActivityResult under
                                // REQUEST_CODE_MANAGE_WRITE_SETTINGS, where canWriteSettings is
                                // checked again and the stored request resumes.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev335074.app440690"));
                                startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                });
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so older devices
     * always report true and never see the settings screen.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays. An empty
     * automatic playlist with this screen's key and shuffle mode is stored as the manager's
     * current playlist before the EXPAND intent is sent.
     */
    private void expandPlaylist() {
        final String actionName = "com.mivorio.dev335074.app440690.Radio167250.PlaylistManager.action.EXPAND";
        Intent intent = new Intent(actionName, null, getApplicationContext(), Radio167250_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Radio167250/radio_playlist_6";
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio167250_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio167250_track_files);
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio167250_track_titles);
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio167250_track_descriptions);
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio167250_track_types);
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME", "Radio167250_playlist.json");
        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist itself, while the PLAYLIST_LOADED handler does.
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the refresh progress right away if the menu exists. Otherwise it defers this until
        // onCreateOptionsMenu runs.
        showRefreshButton();
    }

    /**
     * A fixed-name preferences file holds the repeat and shuffle modes. The list position lives in
     * the activity's own getPreferences file instead, so the two kinds of state are stored
     * separately.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev335074.app440690.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service's playback and to this playlist, then stores the mode's enum
     * name under "REPEAT_MODE" with a synchronous commit. A toast appears only when non-empty text
     * is given; the menu items pass null, and the repeat button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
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
                editor.putString("REPEAT_MODE", mode.name()).commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Picks the shuffle mode in this order: the stored "PLAYLIST_MODE" preference, then this
     * playlist, then the service, then SEQUENTIAL. The stored string must be a ShuffleMode
     * constant name, as setShuffleMode writes it; otherwise Enum.valueOf throws
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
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

    /**
     * Scrolls to the index saved under "listIndex", defaulting to 0. It runs on every refreshList,
     * so a newly loaded or expanded playlist opens where the user last was.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int savedPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedPosition);
            }
        }
    }

    /**
     * Stores the first fully visible row. That lookup yields NO_POSITION when no row is fully
     * visible, for example when one row is taller than the list, and this is stored as 0. The
     * playlist's state and current index are saved alongside it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int visible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visible == RecyclerView.NO_POSITION) {
                visible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visible);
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
     * Both buttons share one click listener, which tells them apart by the "which" argument.
     * Dismissing with back or a touch outside goes to the cancel listener instead, so callers must
     * clear any pending state in both places.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Builds the options menu. The share item is pinned to the bar or removed, depending on
     * shareMenuEnabled. The refresh item exists only when needRefreshAction is true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        // The refresh item is kept so showRefreshButton can expand its action view. If an
        // expansion began before the menu existed, startProgressOnReady replays it now. Otherwise
        // refreshItem is nulled so later calls only set the flag.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady) {
                showRefreshButton();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Stores the current playlist as the manager's static current playlist and sends the SAVE
     * intent with the same file name that loadPlaylist and expandPlaylist use.
     */
    private void savePlaylist() {
        String filename = "Radio167250_playlist.json";
        Intent intent = new Intent("com.mivorio.dev335074.app440690.Radio167250.PlaylistManager.action.SAVE",
                null, this, Radio167250_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME", filename);
        Radio167250_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A background of -1 leaves the music controls' colour unchanged. The foreground value is
     * passed on as-is, and applyToolbarTheme handles -1 there as "use the theme's text colour".
     */
    @Override
    protected void onToolbarSwatchReady(int background, int foreground) {
        if (background != -1) {
            toolbarColor = background;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(foreground);
    }

    // A color of -1 means: take the text color of the toolbar theme.
    private void applyToolbarTheme(int color) {
        // If no toolbar theme resolves, foregroundColor keeps its previous value, so the icons and
        // labels are still tinted with the last known colour.
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                foregroundColor = color;
            }
        } else {
            foregroundColor = color;
        }
        accentColor = foregroundColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId),
                    foregroundColor);
        }
        // Tints the play, pause and stop icons and colours the title and elapsed-time text with
        // the same foreground colour, so they stay readable on the toolbar-coloured controls bar.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(foregroundColor);
        }
        TextView statsView = (TextView) findViewById(R.id.time_current);
        if (statsView != null) {
            statsView.setTextColor(foregroundColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private boolean startProgressOnReady;
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio167250_activity_title);
        // Inflates the radio control bar into the stub. With the inflated id set to NO_ID, the
        // inflated root keeps whatever id its own layout gives it.
        ViewStub stub = ((ViewStub) findViewById(R.id.music_controls));
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are found once and all share this activity as their click listener.
        // updatePlayPauseButtons later toggles which of play and pause is visible.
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
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // The local flag is also true when a fetch was pending, so a restart in the middle of a
        // fetch treats the dialog as open when choosing the playlist's load age.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            // These bundle keys must match those written in onSaveInstanceState exactly, including
            // "LastBad7Html" and "GettingTrackInfo"; a missing key leaves the field null, false or
            // its stated default.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = this.showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last status line into the title view before the service reconnects, so
            // the bar does not flash empty after rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            permissionRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
            permissionRequestType = savedInstanceState.getInt("PermissionRequestType", -1);
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The "AutoPlayTrack" extra is honoured only on first creation, so rotating the screen
            // does not restart a track that the launch already played.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of the first track is armed only on a fresh launch that did not come from a
        // notification. Reopening from the notification should show the current playback, not
        // restart it.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // If the manager is already loading or expanding, nothing new is started here; the result
        // arrives through PlaylistManagerReceiver, which onStart registers.
        if (!Radio167250_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio167250_track_types, R.array.Radio167250_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is one day, 86,400,000 ms, in the normal case, and 0 when a
                // track info dialog is being restored. A stale or missing file leads to
                // PLAYLIST_NOT_LOADED, which triggers expansion.
                long maxAge = showingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built directly from the four parallel resource
                // arrays and shown at once. Since binding only happens in onStart, audioService is
                // normally still null here, and autoplay waits for onServiceConnected.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Radio167250/radio_playlist_6";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Radio167250_track_files,
                        R.array.Radio167250_track_titles,
                        R.array.Radio167250_track_descriptions,
                        R.array.Radio167250_track_types);
                trackBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh launch there is no bundle to restore the expandable flag from, so it is
            // computed here. After recreation the restored values are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio167250_track_types, R.array.Radio167250_track_files);
            }
            if (Radio167250_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front,
        // even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Colours the controls from the toolbar theme now, before any toolbar swatch arrives
        // through onToolbarSwatchReady.
        applyToolbarTheme(-1);
    }

    /**
     * Sends a LOAD intent for the saved playlist file. maxAge is passed through in milliseconds,
     * and the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        String filename = "Radio167250_playlist.json";
        Intent intent = new Intent("com.mivorio.dev335074.app440690.Radio167250.PlaylistManager.action.LOAD",
                null, this, Radio167250_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the new playlist, then
     * restores the scroll position. Autoplay follows the same rule as onServiceConnected: an
     * explicit track wins, and playback starts only if the service is stopped or paused on another
     * playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio167250));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no pending autoplay it returns here. The scroll position has already been
                // restored, and autoPlayPending is already false.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Until onCreateOptionsMenu has run, refreshItem is null, so the wish is kept in
     * startProgressOnReady and replayed when the menu is built.
     */
    private void showRefreshButton() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressOnReady = false;
        } else {
            startProgressOnReady = true;
        }
    }

    /**
     * Collapses the progress view if the menu exists, and always clears the deferred flag so a
     * later menu build does not show a spinner for a finished job.
     */
    private void hideRefreshButton() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressOnReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat choices act only when a playlist exists. The shuffle choices are applied but left
     * unhandled, so the item is also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Saves the scroll position before expanding, so when the expanded list arrives,
            // refreshList returns to the same row.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio167250");
                Analytics.logDetail("Radio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // This screen never offers a current track to jump to, so this item always answers
            // with the same toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Builds the share text in order of preference: the service's now-playing text plus
            // the item URL when the item is a URL, then a description of this playlist's current
            // item, and finally the app name wrapped in the listening_to string.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the managed dialogs. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset. Both OK and
     * cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
                        }).create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and forgets the item. Removing
                // the dialog makes the next showDialog build and prepare it again, which starts a
                // fresh fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    boolean showingTrackInfo;
    int trackInfoScrollY;

    /**
     * Runs on every showDialog, including the platform's recreation of managed dialogs after a
     * restart. The info case fills the view from the trackInfo fields, and the progress case
     * starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or missing title is replaced by the track_has_no_title string,
                        // so the dialog's title line is never blank.
                        String title = trackInfoTitle;
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(title);
                    }
                    View header;
                    View line;
                    TextView text;
                    // Each section's heading, divider and text are shown only when the text is
                    // non-empty, and hidden otherwise. fillTrackInfo sets the artist, album and
                    // year to empty strings, so after a fetch here those sections are hidden.
                    header = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out. Scrolling earlier could be clamped against the old content
                            // height.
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
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Chooses a fetch by item kind: live streams use StreamInfoTask, asset items read
                // their own file, and any other item goes to HtmlTrackInfoTask. Each route ends in
                // showTrackInfo.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A URI that failed before is not fetched again. For example, if stream U
                        // returned no data once, lastBadHtml equals U, and the next request shows
                        // empty info immediately.
                        if (isHtmlChanged(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.PlaybackListener() {
                                @Override
                                public void onTrackInfo(MediaTrack data) {
                                    // A null result records the URI as failing, and the dialog
                                    // still opens with MediaTrack.empty() so the user sees at
                                    // least the title and description.
                                    if (data == null) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, data != null ? data : MediaTrack.empty());
                                }
                            });
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, MediaTrack.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        // The same callback object serves both the asset and the HTML task, and it
                        // is built from this activity and the item being fetched.
                        MetadataListener callback = new Radio167250$16(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            infoTask = assetInfoTask;
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The playlist's folder is prefixed when set. For example, folder
                                // "radio" and file "a.mp3" give "radio/a.mp3". A null or empty
                                // folder leaves the file name unchanged.
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                // openFd throws IOException for a missing or compressed asset. The
                                // catch clears the fetch state and shows empty info instead.
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                // The fallback is posted so it runs after this prepare call
                                // returns, and not while the progress dialog is still being set
                                // up.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, MediaTrack.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            HtmlTrackInfoTask htmlInfoTask = new HtmlTrackInfoTask(callback);
                            infoTask = htmlInfoTask;
                            htmlInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed on the next main-loop
                    // turn, after showDialog has finished, and the failure is logged.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    Analytics.logDetail("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    /**
     * Returns false for a null URI and for the URI recorded as failing. For example, with
     * lastBadHtml = "U", passing "U" gives false and passing "V" gives true.
     */
    private boolean isHtmlChanged(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /** A fetch's result is in: no fetch is pending any more. */
    void clearTrackInfoState() {
        infoTask = null;
        pendingItem = null;
    }

    /** New info is shown from its top. */
    void bindTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** The info dialog is built anew, so onPrepareDialog fills it with the new fields. */
    void refreshTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * The fetch state is cleared at once, so onSaveInstanceState stops storing the item. The UI
     * work is posted to the main handler: it swaps the progress dialog for the info dialog, starts
     * the new info at the top, and logs whether the URI is the one recorded as failing.
     */
    private void showTrackInfo(final AudioItem item, final MediaTrack track) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, track);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    String eventValue = isHtmlChanged(item.uri)
                            ? "Valid 7.html"
                            : "Invalid 7.html";
                    Analytics.logDetail("Radio", "Show Track Info", eventValue);
                }
            });
        }
    }

    /**
     * For a real result, the title becomes the item title, two line separators and the song title,
     * for example "Station A", blank line, "Song B". Without a song title only the item title is
     * used. The status block lists online or offline state, listener counts and bitrate, one per
     * line.
     */
    private void fillTrackInfo(AudioItem item, MediaTrack track) {
        if (track != null && track != MediaTrack.empty()) {
            String br = System.getProperty("line.separator");
            if (track.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + br + br + track.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = getString(track.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + br;
            trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                    track.currentListeners,
                    track.uniqueListeners) + br;
            trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
                    track.peakListeners) + br;
            trackInfoShoutcast += getString(R.string.metadata_max_listeners,
                    track.maxListeners) + br;
            trackInfoShoutcast += getString(R.string.metadata_bitrate, track.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked, so their dialog sections stay hidden. The
        // description comes straight from the playlist item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlaybackMode(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed, and the START action
        // carries player type 3. The bindRequested flag stops a second bind before
        // onServiceConnected has run.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev335074.app440690.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only if it is null, and onStop unregisters it
        // and nulls it again. This keeps one registration per start and stop cycle.
        if (audioReceiver == null) {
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev335074.app440690.Radio167250.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev335074.app440690.Radio167250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev335074.app440690.Radio167250.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev335074.app440690.Radio167250.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev335074.app440690.Radio167250.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The service reference is not cleared in onStop, so after a return from the background
        // the controls are refreshed at once rather than waiting for the new connection.
        syncPlaybackUi();
    }

    /**
     * Only expandable playlists are refreshed on return. A stored EXPANDED status triggers a new
     * expansion, SAVED triggers a reload with a one-day age limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Radio167250_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = DateUtils.DAY_IN_MILLIS;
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
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, so restoreListPosition can find it even if
        // the process ends before onStop.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The dialog's scroll offset is read from the live view only while the info dialog is showing.
     * Otherwise no offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PermissionRequestCode", permissionRequestCode);
        outState.putInt("PermissionRequestType", permissionRequestType);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancelling with interruption means AsyncTask calls onCancelled instead of onPostExecute,
        // so a late result does not reach this destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    // Makes the elapsed time label blink while playback is paused.
    private boolean labelVisible = false;
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the elapsed-time label between visible and invisible. Nothing
            // happens until setTimeText has found the view, and callers make it visible again when
            // the blinker stops.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
                labelVisible = !labelVisible;
            }
        }
    });

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding. This avoids queuing a second write of the same file.
        if (playlistExpandable && !Radio167250_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinding whenever a bind was requested also covers a bind whose connection never
        // arrived, and both flags are reset so onStart binds afresh.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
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
        // The cached views are dropped so the next setTrackTitle or POSITION update finds the
        // current views again. hideRefreshButton also clears any deferred spinner.
        trackTitleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION from a row that is being removed,
        // are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio167250");
    }

    /**
     * Each menu entry uses its group id for the action and its item id for the track position, and
     * onContextItemSelected reads both back. Entries are added only for a valid position.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TYPE_ITEM_TYPE_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_TYPE_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_TYPE_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_TYPE_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_TYPE_SHARE_AUDIO, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The item id carries the track position. An id of -1 is not a track entry and goes
        // straight to the superclass.
        int trackPosition = item.getItemId();
        if (trackPosition != -1) {
            AudioItem audioItem;
            switch (item.getGroupId()) {
                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }
                case MENU_TYPE_PLAY_TRACK:
                case MENU_TYPE_PLAY_TRACK_ALT: {
                    playTrack(trackPosition);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio167250");
                    handled = true;
                    break;
                }
                case MENU_TYPE_PAUSE_TRACK: {
                    // Pause acts only when the chosen row is the current track of the playlist the
                    // service holds. For any other row the item is consumed without effect.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                }
                case MENU_TYPE_STOP_TRACK: {
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                }
                // For the current track of the service's playlist, playback is stopped and the
                // stored progress reset to 0. For any other row, only the progress is reset, and
                // only when the cache service is bound. The list is redrawn when either happened.
                case MENU_TYPE_RESET_TRACK: {
                    if (audioService != null && playlist != null) {
                        boolean handledService = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(trackPosition), 0);
                            }
                            handledService = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(trackPosition), 0);
                            handledService = true;
                        }
                        if (handledService) {
                            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_TYPE_DOWNLOAD: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackPosition);
                        // Only downloadable, non-live items qualify. Each PendingIntent takes a
                        // fresh request code from RequestCodes.next, because PendingIntents that
                        // differ only in extras would otherwise be matched and reused.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            final String audioTitle = audioItem.title;
                            Intent audioIntent = new Intent(
                                    "com.mivorio.dev335074.app440690.audio.action.PLAY",
                                    null, this, AudioService.class);
                            audioIntent.putExtra("com.mivorio.dev335074.app440690.extra.TRACK_INDEX", trackPosition);
                            audioIntent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                final String playlistID = playlist.id;
                                audioIntent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYLIST_ID", playlistID);
                            }
                            final String actionPrefix = Radio167250_PlaylistManager.getActionPrefix();
                            audioIntent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);
                            if (audioTitle != null && !audioTitle.isEmpty()) {
                                audioIntent.putExtra("com.mivorio.dev335074.app440690.extra.TITLE", audioTitle);
                            }
                            // The wrapped PLAY intent also carries a PendingIntent that reloads
                            // this screen's playlist file, together with the playlist id and
                            // manager prefix, so playback can start after the download without
                            // this activity.
                            final Intent loadIntent = Radio167250_PlaylistManager.createLoadIntent(this, "Radio167250_playlist.json");
                            final int loadRequestCode = RequestCodes.next();
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode,
                                    loadIntent, 0);
                            audioIntent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            final PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode,
                                    audioIntent,
                                    0);
                            if (pendingIntent != null) {
                                // When the cache service is bound, the download is requested
                                // directly. Otherwise a DOWNLOAD intent with AUTOPLAY true carries
                                // the same PendingIntent.
                                if (cacheService != null) {
                                    cacheService.requestDownload(audioItem.uri,
                                            false, true, pendingIntent);
                                }
                                else {
                                    Intent intent = new Intent("com.mivorio.dev335074.app440690.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev335074.app440690.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev335074.app440690.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev335074.app440690.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio167250");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_TYPE_QUEUE_DOWNLOAD: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackPosition);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Queues a download without autoplay, either directly or through a
                            // DOWNLOAD intent with AUTOPLAY false.
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev335074.app440690.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev335074.app440690.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev335074.app440690.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else {
                                cacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_TYPE_DELETE_FILE: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackPosition);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev335074.app440690.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev335074.app440690.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            else {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_TYPE_CANCEL_DOWNLOAD: {
                    // Cancelling needs the bound cache service; no intent fallback is sent for
                    // this action.
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(trackPosition);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_TYPE_ITEM_TYPE_INFO: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackPosition);
                        if (audioItem != null) {
                            // The item is stored before showDialog, because onPrepareDialog reads
                            // pendingItem to choose and start the fetch.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_TYPE_SET_RINGTONE: {
                    if (ringtoneEnabled) {
                        // The track position travels as the request type. Once settings are
                        // writable, setSoundFromPermission continues at once; otherwise the
                        // write-settings prompt stores both values for onActivityResult.
                        if (canWriteSettings()) {
                            setSoundFromPermission(REQUEST_CODE_WRITE_SETTINGS_RINGTONE, trackPosition);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_CODE_WRITE_SETTINGS_RINGTONE, trackPosition);
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_TYPE_SET_NOTIFICATION_SOUND: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundFromPermission(REQUEST_CODE_WRITE_SETTINGS_NOTIFICATION, trackPosition);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_CODE_WRITE_SETTINGS_NOTIFICATION, trackPosition);
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_TYPE_SET_ALARM_SOUND: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundFromPermission(REQUEST_CODE_WRITE_SETTINGS_ALARM, trackPosition);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_CODE_WRITE_SETTINGS_ALARM, trackPosition);
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_TYPE_SHARE_AUDIO: {
                    // The share text comes from describeTrack. A null item or a missing playlist
                    // leads to an error toast naming which of the two failed.
                    if (shareEnabled) {
                        int msgId = 0;
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(trackPosition);
                            if (shareItem != null) {
                                String message = describeTrack(shareItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else {
                                msgId = R.string.error_could_not_get_selected_item;
                            }
                        }
                        else {
                            msgId = R.string.error_no_playlist;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                        else {
                            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                        }
                    }
                    handled = true;
                    break;
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds "title (album, artist, year)", keeping only the non-empty parts in that order, and
     * appends the URI for URL items. For example, title "T", album "A" and year "2001" give "T (A,
     * 2001)". An item with an empty title uses its URI instead. The result is wrapped in
     * listening_to.
     */
    private String describeTrack(AudioItem item) {
        String title = "";
        if (item != null) {
            String titleString = item.title;
            if (titleString != null && titleString.length() > 0) {
                String albumString = item.album;
                String artistString = item.artist;
                String yearString = item.year;
                boolean hasAlbum = albumString != null && albumString.length() > 0;
                boolean hasArtist = artistString != null && artistString.length() > 0;
                boolean hasYear = yearString != null && yearString.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    titleString += " (";
                    if (hasAlbum) {
                        titleString += albumString;
                        if (hasArtist) {
                            titleString += ", " + artistString;
                        }
                        if (hasYear) {
                            titleString += ", " + yearString;
                        }
                    } else if (hasArtist) {
                        titleString += artistString;
                        if (hasYear) {
                            titleString += ", " + yearString;
                        }
                    } else if (hasYear) {
                        titleString += yearString;
                    }
                    titleString += ")";
                }
                if (item.isUrl()) {
                    if (titleString.length() > 0) {
                        titleString += " ";
                    }
                    titleString += item.uri;
                }
                title = titleString;
            } else {
                String fileString = item.uri;
                if (fileString != null && fileString.length() > 0) {
                    title = item.uri;
                }
            }
        }
        title = getString(R.string.listening_to, title);
        return title;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // On return from the write-settings screen, the stored request resumes only if writing
            // is now allowed and both stored values are set. Otherwise they are cleared.
            case REQUEST_CODE_MANAGE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1
                            && permissionRequestType != -1) {
                        setSoundFromPermission(permissionRequestCode, permissionRequestType);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    permissionRequestType = -1;
                }
                break;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 name the sound kind. On a grant, the stored track position is used.
        // Whatever the outcome, both stored values are cleared afterwards.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(permissionRequestType, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_WRITE_SETTINGS_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(permissionRequestType, RINGTONE_TYPE_NOTIFICATION_SOUND);
                }
                break;
            case REQUEST_CODE_WRITE_SETTINGS_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(permissionRequestType, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this playlist to the service and starts its current index, or index 0
            // when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev335074.app440690.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio167250");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service.
                // Otherwise only this playlist's cursor moves and the list is redrawn, so no sound
                // starts.
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the mode that
                // getShuffleMode resolves, and confirms the new state with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, and a null mode
                // counts as OFF. For example, three presses starting from OFF end at OFF.
                Playlist.RepeatMode oldMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (oldMode) {
                    case OFF:
                        String repeatMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, repeatMessage);
                        break;
                    case ONE_TRACK:
                        repeatMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, repeatMessage);
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Updates the seek bar and elapsed time from the service position, shown as "0:00" when the
     * position is -1. It reposts itself every 1000 ms only while the service is playing, so it
     * stops on its own after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String text = TimeFormat.format(currentPosition);
                        setTimeText(text);
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        String text = TimeFormat.format(currentPosition);
                        setTimeText(text);
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private TextView trackTitleView;
    private String statusText;

    /**
     * The text is also kept in statusText, so it can be saved, restored in onCreate and compared
     * against no_track by the receivers.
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
     * The elapsed-time view is looked up lazily and cached. The blinker and syncPlaybackUi rely on
     * this cached field being set.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Moves this playlist's cursor, then starts the track through the service. The adapter lookup
     * confirms that the position holds an item before anything is sent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev335074.app440690.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling the cached title view makes the next syncPlaybackUi write the new
            // now-playing text, since it only sets the title while that view is unknown.
            trackTitleView = null;
            // If the connection has been lost, the same PLAY intent is used to bind again. The UI
            // is then updated in onServiceConnected instead of here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }
    }

    /**
     * Does nothing unless the service plays this playlist. Without a current track, only the time
     * is reset to "0:00". The button state always follows isPlaying.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                String text;
                if (currentPosition != -1) {
                    text = TimeFormat.format(currentPosition);
                    setTimeText(text);
                }
                else {
                    setTimeText("0:00");
                }

                // While playing, progressRunnable starts its 1000 ms update loop from the
                // elapsed-time view.
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts about other playlists are ignored, so another screen's playback never
            // changes these controls.
            boolean currentPlaylist = isPlaybackActive();
            if (!currentPlaylist) {
                return;
            }
            String stateString;
            String errorString;
            RecyclerView.Adapter listAdapter;
            if ("com.mivorio.dev335074.app440690.broadcast.STATE_CHANGED".equals(action)) {
                stateString = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.STATE");
                intent.getIntExtra("com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a null or unknown state string, so the service must send
                // one of the PlaybackState names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Stopped resets the bar, time and buttons and stops the blinking. It also
                    // blanks the title unless the title already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused leaves the time shown and starts blinking it. The play button returns
                    // because updatePlayPauseButtons gets false.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Preparing shows the new title and the pause button early, and resets the bar
                    // and time for the coming track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // After any state change the list is redrawn, so the rows can show the new state
                // for the current track.
                listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev335074.app440690.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing, and it is formatted
                    // the same way as the progress loop's output.
                    int currentPosition = intent.getIntExtra("com.mivorio.dev335074.app440690.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    String time = TimeFormat.format(currentPosition);
                    setTimeText(time);
                }
                else {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev335074.app440690.extra.SEEK_POSITION", 0);
                    String time = TimeFormat.format(currentPosition);
                    setTimeText(time);
                }
            }
            else if ("com.mivorio.dev335074.app440690.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                stateString = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text shows no_track. While the service is stopped, a title
                // that is not no_track is blanked instead, which matches what the Stopped case
                // does.
                if (stateString == null || stateString.length() == 0) {
                    stateString = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        stateString = "";
                    }
                }
                setTrackTitle(stateString);
            }
            else if ("com.mivorio.dev335074.app440690.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev335074.app440690.broadcast.ERROR".equals(action)) {
                errorString = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.ERROR_MESSAGE");
                // Errors replace the title, and a missing message leaves the title unchanged.
                if (errorString != null) {
                    setTrackTitle(errorString);
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist incoming) {
        if (audioService != null && incoming != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // A service playlist that matches this one needs no index fix-up. A playlist with
                // a different identity is left alone: the method returns without giving anything
                // to the service.
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(incoming)) {
                        return;
                    }
                    // The service's index is kept if it still points at the service's current
                    // item. Otherwise the current item is searched in the incoming list, first by
                    // item and then by URI. If the service has no current item the index becomes
                    // -1, and an invalid index leaves the incoming cursor unchanged.
                    int newIndex = current.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(current.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem newCurrent = audioService.getCurrentItem();
                        if (newCurrent != null) {
                            newIndex = incoming.indexOf(newCurrent);
                            if (newIndex == -1) {
                                newIndex = incoming.indexOfUri(newCurrent.uri);
                            }
                        }
                        else {
                            newIndex = -1;
                        }
                    }
                    if (incoming.isValidIndex(newIndex)) {
                        incoming.setCurrentIndex(newIndex);
                    }
                }
                // The incoming playlist takes over the service's playback state before it replaces
                // the service's playlist.
                incoming.state = audioService.getState();
            }
            audioService.setPlaylist(incoming);
            audioService.playerType = 3;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev335074.app440690.Radio167250.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided before the playlist is replaced. It is true when the service
                // holds no playlist or holds this screen's old one, and it can only be true when
                // audioService is non-null, which makes the dereference below safe.
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist == null) {
                        samePlaylist = true;
                    }
                    else {
                        samePlaylist = audioPlaylist.isSamePlaylist(playlist);
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio167250_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The repeat mode is set to OFF and the shuffle mode comes from
                    // getShuffleMode, then the playlist goes to the service, the list and the
                    // saved file, in that order.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    // After a load that finds the service paused on this playlist, blinking
                    // resumes just as it does on a fresh connection.
                    if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev335074.app440690.Radio167250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no usable saved file exists, the playlist is rebuilt by expansion. The
                // spinner stays until PLAYLIST_EXPANDED or an expansion error arrives.
                expandPlaylist();
            }
            else if ("com.mivorio.dev335074.app440690.Radio167250.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except that there is no save here, because the
                // expansion was already asked to save, and the refresh spinner is hidden
                // afterwards.
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist == null) {
                        samePlaylist = true;
                    }
                    else {
                        samePlaylist = audioPlaylist.isSamePlaylist(playlist);
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio167250_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshButton();
            }
            else if ("com.mivorio.dev335074.app440690.Radio167250.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.mivorio.dev335074.app440690.Radio167250.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status must be a PlaylistStatus name, or Enum.valueOf throws. Only an
                    // expansion error stops the spinner; other error statuses leave the screen
                    // unchanged.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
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
            final String action = intent.getAction();
            if ("com.mivorio.dev335074.app440690.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.mivorio.dev335074.app440690.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    private void setSoundFromItem(int position, int type) {
        // The checks run in order: storage mounted, playlist present, valid position, then item
        // kind. Live streams cannot become sounds, and a ringtone needs a device with telephony.
        // Only when all pass is the item, folder and RingtoneManager type sent to
        // SetRingtoneService.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RINGTONE_TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev335074.app440690.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev335074.app440690.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev335074.app440690.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value. The callers here pass only the three
     * constants.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION_SOUND:
                id = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when the service is playing this playlist; otherwise play is shown.
        // Exactly one of the two buttons is visible once both have been found.
        boolean showPause = isPlaying && isPlaybackActive();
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
     * The mode is applied to both this playlist and the service's playlist, then stored under
     * "PLAYLIST_MODE", which getShuffleMode reads first from then on.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist activePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name()).commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is reused, so rapid button presses replace its text and do not queue a row
            // of separate toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Ids for the managed dialogs that onCreateDialog and onPrepareDialog switch on.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group ids, used as actions, while the item id holds the track position. Some
     * groups, such as play, pause and download, are handled in onContextItemSelected but not added
     * by onCreateTrackContextMenu.
     */
    private final static int MENU_TYPE_SET_RINGTONE = 1;
    private final static int MENU_TYPE_SET_NOTIFICATION_SOUND = 2;
    private final static int MENU_TYPE_SET_ALARM_SOUND = 3;
    private final static int MENU_TYPE_SHARE_AUDIO = 4;
    private final static int MENU_TYPE_ITEM_TYPE_INFO = 6;
    private final static int MENU_TYPE_DOWNLOAD = 11;
    private final static int MENU_TYPE_QUEUE_DOWNLOAD = 12;
    private final static int MENU_TYPE_CANCEL_DOWNLOAD = 13;
    private final static int MENU_TYPE_PLAY_TRACK = 14;
    private final static int MENU_TYPE_PLAY_TRACK_ALT = 15;
    private final static int MENU_TYPE_PAUSE_TRACK = 16;
    private final static int MENU_TYPE_STOP_TRACK = 17;
    private final static int MENU_TYPE_RESET_TRACK = 18;
    private final static int MENU_TYPE_DELETE_FILE = 19;

    /**
     * The sound kinds passed to SetRingtoneService reuse RingtoneManager's own type values.
     */
    private final static int RINGTONE_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
    private final static int RINGTONE_TYPE_NOTIFICATION_SOUND = RingtoneManager.TYPE_NOTIFICATION;
    private final static int RINGTONE_TYPE_ALARM = RingtoneManager.TYPE_ALARM;

    /**
     * Codes 1 to 3 name the sound kind and double as the storage-permission request codes. Code 50
     * marks the return from the system write-settings screen.
     */
    private final static int REQUEST_CODE_WRITE_SETTINGS_RINGTONE = 1;
    private final static int REQUEST_CODE_WRITE_SETTINGS_NOTIFICATION = 2;
    private final static int REQUEST_CODE_WRITE_SETTINGS_ALARM = 3;
    private final static int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Stores the request first, because the rationale dialog and the permission result both read
     * it back. With storage permission already granted, the sound is set now and the request
     * cleared; otherwise the user is asked, with a rationale first when the platform advises one.
     */
    private void setSoundFromPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionRequestType = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            int type;
            switch (requestCode) {
                case REQUEST_CODE_WRITE_SETTINGS_RINGTONE:
                    type = RINGTONE_TYPE_RINGTONE;
                    setSoundFromItem(trackIndex, type);
                    break;
                case REQUEST_CODE_WRITE_SETTINGS_NOTIFICATION:
                    type = RINGTONE_TYPE_NOTIFICATION_SOUND;
                    setSoundFromItem(trackIndex, type);
                    break;
                case REQUEST_CODE_WRITE_SETTINGS_ALARM:
                    type = RINGTONE_TYPE_ALARM;
                    setSoundFromItem(trackIndex, type);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestType = -1;
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio167250.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    permissionRequestType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionRequestType = -1;
                        }
                    });
        }
        else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the cache service's
     * path for it exists on disk.
     */
    private boolean hasCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    private CacheSyncTask syncTask;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private View trackInfoView;

    /**
     * Reconciles each playlist item's cache record with the files on disk and with the service's
     * playback, off the main thread. It reports whether any record changed, so onPostExecute
     * redraws the list only when needed.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio167250 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean needInvalidate = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Outside the current playlist, an empty item stands in as "now playing", so
                    // no row counts as current.
                    AudioItem nowPlaying = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int listCount = activity.playlist.size();
                    for (int i = 0; i < listCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(nowPlaying);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem item = activity.cacheService.getCacheItem(uri);
                                // An item marked cached loses the mark when caching is disabled or
                                // its file is gone. A DOWNLOADED item without the mark gains it if
                                // the file exists, and otherwise falls back to NONE.
                                if (item.cached) {
                                    if (!(cacheEnabled && activity.hasCachedFile(item.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        needInvalidate = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.hasCachedFile(item.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needInvalidate = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // When auto-download is on, queued downloadable non-live items are
                                // started. Rows still marked PLAYING or STREAMING that are no
                                // longer the current track are set to STOPPED.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrent) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        needInvalidate = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays, depending on isStreaming, and PAUSED while it is
                            // paused.
                            if (isCurrentPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    needInvalidate = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    needInvalidate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run, so the playback states are left
                    // as they were.
                    int listCount = activity.playlist.size();
                    for (int i = 0; i < listCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem item = activity.cacheService.getCacheItem(uri);
                                if (item.cached) {
                                    if (!(cacheEnabled && activity.hasCachedFile(item.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        needInvalidate = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.hasCachedFile(item.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needInvalidate = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            return Boolean.valueOf(needInvalidate);
        }
        @Override
        protected void onCancelled() {
        }
        @Override
        protected void onPostExecute(Object result) {
            Boolean needInvalidate = (Boolean)result;
            // A cancelled task skips the redraw. Otherwise the list is redrawn only if some record
            // changed.
            if (!isCancelled()) {
                if (needInvalidate) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
