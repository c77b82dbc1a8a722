/*
 * Shows a list of radio tracks and controls their playback through a bound AudioService, which it
 * drives with intents. The playlist comes from one of two places. A fixed list is built at once
 * from resource arrays. An expandable list goes through a playlist-manager service, which loads,
 * expands and saves a JSON file and answers with local broadcasts. onStart binds the service and
 * registers three local broadcast receivers, and onStop saves an expandable list, unbinds and
 * unregisters them, so each start needs its matching stop. A per-track context menu offers track
 * info, ringtone, sharing, download and playback actions, and ringtone actions pass through
 * settings and storage permission steps first. Track info is fetched by background tasks into info
 * fields, which are kept in the saved instance state and shown in a managed dialog.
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
 * Acts as its own click listener for the control buttons and as the track click and track menu
 * listener that updateAdapter hands to PlaylistAdapter.
 */
public class Radio113594 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener {
    /**
     * Context menu group ids. onContextItemSelected reads the group id to pick the action and the
     * item id as the track position, so every value must stay distinct and must differ from
     * Menu.NONE, which is 0.
     */
    private static final int
            CONTEXT_MENU_SET_RINGTONE = 1,
            CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2,
            CONTEXT_MENU_SET_ALARM_SOUND = 3,
            CONTEXT_MENU_SHARE = 4,
            CONTEXT_MENU_TRACK_INFO = 6,
            CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11,
            CONTEXT_MENU_DOWNLOAD = 12,
            CONTEXT_MENU_CANCEL_DOWNLOAD = 13,
            CONTEXT_MENU_PLAY_REPLACE = 14,
            CONTEXT_MENU_PLAY_ADD = 15,
            CONTEXT_MENU_PAUSE = 16,
            CONTEXT_MENU_STOP = 17,
            CONTEXT_MENU_STOP_AND_CLEAR = 18,
            CONTEXT_MENU_UNCACHE = 19;

    /**
     * Sent as the player-type extra and written to audioService.playerType each time this screen
     * hands its playlist to the service.
     */
    private static final int PLAYER_TYPE_RADIO = 3;

    private static boolean enabled = true;

    /**
     * Shared by all instances of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ActivityDefaults activityDefaults = new MivorioActivity.ActivityDefaults();

    /**
     * Last swatch color applied to the music controls background. It stays unset until
     * onToolbarSwatchReady receives a color other than -1.
     */
    private int swatchColor;
    /**
     * Text last written to the track title view, kept even when the view is missing, so it can be
     * saved, restored and compared with the no_track placeholder.
     */
    private String statusText;

    /**
     * Ids of the two managed dialogs, both built in onCreateDialog and filled in onPrepareDialog:
     * the info dialog and the progress dialog shown while info is fetched.
     */
    static final int DIALOG_IDX_TRACK_INFO = 2;
    static final int DIALOG_IDX_TRACK_INFO_GETTING = 3;

    /**
     * Set in onServiceConnected and cleared in onDestroy. Most playback actions do nothing while
     * it is null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True once onServiceConnected has run; cleared by onStop and by onServiceDisconnected.
     */
    private boolean serviceBound;
    /**
     * True from bindService onward, so onStart does not bind a second time while a bind is still
     * in flight.
     */
    private boolean serviceBinding;

    /**
     * Used to register the three receivers in onStart and to remove them in onStop. A non-null
     * receiver field means that receiver is registered.
     */
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Playlist on screen. onServiceConnected can swap it for the service's own object, and the
     * manager's list replaces it after a load or expand broadcast.
     */
    private Playlist playlist;

    int appNameId = -1;

    /**
     * A color of -1 means the swatch gave none, so the controls keep their background.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        if (color != -1) {
            swatchColor = color;
            // The controls layout is looked up by id and may be absent, so the background is set
            // only when it is found.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        // Runs even for -1, and then applyToolbarColor reads the text color from the toolbar
        // theme.
        applyToolbarColor(titleTextColor);
    }

    /**
     * Defaults until applyToolbarColor resolves real colors: ARGB white with alpha 0xDF, that is
     * 223 of 255, about 87 percent opaque.
     */
    private int textColor = 0xDFFFFFFF;
    private int toolbarTint = 0xDFFFFFFF;

    /**
     * Picks one text color for the control widgets. That is the given color or, for -1, the
     * toolbar theme's text color. Then it tints the play, pause and stop icons and colors the
     * title and time text with it.
     */
    private void applyToolbarColor(int color)
    {
        // -1 is the no-color signal from onToolbarSwatchReady and onCreate. If the theme attribute
        // resolves to 0, textColor keeps its previous value.
        if (color == -1) {
            // Get toolbar text color from theme.
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                textColor = color;
            }
        }
        else {
            textColor = color;
        }

        // toolbarTint stays equal to textColor unless the toolbar theme resolves, and then it
        // becomes that theme's accent color, with textColor as the fallback argument.
        toolbarTint = textColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), textColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps the icon's shape from its alpha but replaces its colors with textColor.
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private ServiceTask loadingTask;

    /**
     * Set when a configuration change retains this activity's state; onPause clears it again.
     */
    private boolean retaining;

    /**
     * Feature switches for the track context menu. With these values only Share is added in
     * onCreateTrackContextMenu, and onContextItemSelected also checks each switch before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Decides whether onCreateOptionsMenu pins the share action as a toolbar icon or removes it
     * from the menu.
     */
    private boolean shareVisible = true;

    /**
     * True when the playlist resources need expanding by the playlist manager. Such lists are
     * loaded, refreshed and saved through that service instead of being built here.
     */
    private boolean playlistExpandable;

    /**
     * True only for a fresh launch that did not come from a notification. The first time both the
     * service and the playlist are ready, track 0 may be played, and then the flag is cleared.
     */
    private boolean pendingAutoPlay;

    /**
     * Decides whether the options menu keeps the refresh action; it is set for expandable
     * playlists and kept in the saved state.
     */
    private boolean needRefresh;
    /**
     * Holds a refresh-animation request made before the menu existed, so onCreateOptionsMenu can
     * start the animation once refreshItem is known.
     */
    private boolean startProgressPending;

    private MenuItem refreshItem;

    /**
     * Created with the activity on the main thread; the fetch callbacks post their dialog changes
     * through it.
     */
    private final Handler handler = new Handler();

    /**
     * A ringtone request waiting on a permission step. pendingRequest holds the context menu id
     * and pendingType holds the track position; -1 in both means nothing is waiting.
     */
    private int pendingRequest = -1;
    private int pendingType = -1;

    /**
     * Read from the podcast preferences again on every onStart.
     */
    private PlaybackMode streamMode = PlaybackMode.STREAM;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onSaveInstanceState reads
     * the scroll offset from it.
     */
    private View infoView;
    /**
     * True while the info dialog is meant to be visible. onPrepareDialog fills the dialog only
     * when it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * The fields rendered by onPrepareDialog. They are saved and restored with the instance state,
     * so the dialog content survives recreation.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    int infoScrollY;

    /**
     * One Toast reused by showToast, so quick mode toggles replace the text instead of queuing
     * toasts.
     */
    private Toast toast = null;

    /**
     * Uri of the last live stream whose info fetch returned no data; isNewTrackInfo compares
     * against it to skip a repeat fetch. volatile makes a write from one thread visible to reads
     * on another.
     */
    volatile String lastBadHtml;

    /**
     * Track whose info is being fetched. While non-null, onCreate loads the playlist with a max
     * age of 0, and the item is saved with the state so the fetch can start again.
     */
    AudioItem pendingItem;

    /**
     * The running info fetch; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask pendingTask;

    /**
     * Checks its conditions in order: external storage mounted, a playlist present, a valid
     * position, not a live stream, and telephony for the ringtone type. It shows a toast and
     * returns on the first that fails, and only then starts SetRingtoneService with the item, the
     * playlist folder and the type.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(position))
                item = playlist.getItem(position);
            else
                item = null;
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Only TYPE_RINGTONE needs a phone; notification and alarm sounds still pass on devices
        // whose phone type is NONE.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // AudioItem is Parcelable, as onSaveInstanceState stores it with putParcelable, so it can
        // travel as an intent extra to the service.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev335074.app440690.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev335074.app440690.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev335074.app440690.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other type throws
     * IllegalArgumentException, so callers pass only the three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound; break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone; break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(resId);
    }

    /**
     * Inflates the radio controls, wires the buttons and the list, and restores saved state. Then
     * it either asks the playlist manager to load an expandable list or builds the list from
     * resource arrays at once.
     */
    public @Override void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio113594_activity_title);

        // The stub is replaced by radio_controls. With NO_ID as the inflated id, the inflated root
        // keeps the id from its own layout instead of taking a new one.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Each button may already have been found by an earlier lookup, and each is null-checked
        // because the inflated layout might not contain it.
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

        // Fixed size tells RecyclerView that adapter changes do not change its own size, so it can
        // skip relaying itself out.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // -1 marks the app name id as not yet resolved.
        if (appNameId == -1)
           appNameId = AppInfo.getAppNameId(this);

        // Check if recreating after an orientation change, etc.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when the key is absent, as onSaveInstanceState writes it only while
            // the info dialog is showing.
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last status or error text is shown again; setTrackTitle also caches the title
            // view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // The extra is read only on a fresh start, so a rotation does not replay the requested
            // track; -1 means no request.
            if (savedInstanceState == null)
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A notification tap or a recreation must not restart playback; only a plain fresh launch
        // may auto-play track 0.
        pendingAutoPlay = (savedInstanceState == null && !fromNotification);

        // If the manager is already loading or expanding, this screen waits for its broadcast
        // instead of starting another request.
        if (Radio113594_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // Loading for the first time.
                // See if a list is expandable.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio113594_track_types, R.array.Radio113594_track_files);
            }
            // The refresh spinner appears only while expanding; a plain load shows none.
            if (Radio113594_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else {
            // Rechecked on every creation not covered above, so a rotation after loading decides
            // again between the manager and local building.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio113594_track_types, R.array.Radio113594_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The max age is one day. It drops
                // to 0 while a track info dialog is showing or its data is being fetched.
                long maxAge = (showingTrackInfo || pendingItem != null) ? 0 : DateUtils.DAY_IN_MILLIS;
                // The PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast finishes this path, and
                // until then playlist stays null.
                loadPlaylist(maxAge);
            }
            else {
                // Non-expandable lists are built right away from the four resource arrays, with a
                // fixed key, AUTOMATIC creation, the saved shuffle mode, repeat OFF and this class
                // as owner.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Radio113594/radio_playlist_1";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Radio113594_track_files, R.array.Radio113594_track_titles, R.array.Radio113594_track_descriptions, R.array.Radio113594_track_types);
                resourceBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                updateAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // onDelayedAdLoad repeats this load into the same layout.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set up to track screen orientation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Stores the display rotation at creation time in the rotation field.
        if (display != null) {
            rotation = display.getRotation();
        }

        // Applies the theme colors before any swatch arrives; onToolbarSwatchReady may override
        // them later.
        applyToolbarColor(-1);
    }

    protected @Override void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    public @Override void onResume() {
        super.onResume();
    }
    /**
     * Marks that state is being retained across a configuration change, then defers to the
     * superclass for the retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Saves the info fields, the dialog flag, any running fetch and the menu flags under the keys
     * that onCreate reads back.
     */
    public @Override void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a running fetch stores its item; otherwise onCreate reads null for this key.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog shows. Otherwise the
        // key is absent and onCreate falls back to 0.
        if (showingTrackInfo && infoView != null) {
            View scroll = infoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                infoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    /**
     * Binds to AudioService unless a bind is done or in flight, registers the three local
     * receivers that are not yet registered, then brings the controls up to date. onStop reverses
     * the binding and the registrations.
     */
    public @Override void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and the radio player type; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev335074.app440690.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback state, now-playing text, position, track and error broadcasts from the service
        // all feed AudioServiceReceiver.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev335074.app440690.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev335074.app440690.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev335074.app440690.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev335074.app440690.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev335074.app440690.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev335074.app440690.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev335074.app440690.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev335074.app440690.Radio113594.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev335074.app440690.Radio113594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev335074.app440690.Radio113594.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev335074.app440690.Radio113594.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev335074.app440690.Radio113594.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Updates the controls if the service is already connected; before that
        // isPlayingThisPlaylist is false, and onServiceConnected does the sync instead.
        syncPlaybackUi();
    }
    /**
     * On return to a stopped screen, an expandable list is refreshed based on the manager's stored
     * status. An expanded list is expanded again, and a saved list is reloaded with a one-day max
     * age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus state = Radio113594_PlaylistManager.getStoredStatus(this);

            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    public @Override void onPause() {
        super.onPause();

        // Stores the scroll position and player state while leaving, so updateAdapter can scroll
        // back later.
        saveListState();
        retaining = false;
    }
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. Then it
     * releases the service binding and every registered receiver, so none of them outlive the
     * visible period.
     */
    public @Override void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio113594_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Also runs when a bind is still pending, since bindService has already registered
        // playlistConnection; both flags are then cleared together.
        if (serviceBound || serviceBinding) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Drops the cached views. syncPlaybackUi sets the title only while trackTitleView is null,
        // so the title is written afresh after the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Expands the refresh action view if the menu exists. Otherwise it records the request so
     * onCreateOptionsMenu can replay it.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        }
        else {
            startProgressPending = true;
        }
    }
    /**
     * Collapses the action view if there is one and always drops any pending request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressPending = false;
    }

    /**
     * Inflates the menu, pins or removes share, and keeps refresh only when needRefresh is set. A
     * refresh animation requested earlier is replayed here.
     */
    public @Override boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            // An animation requested before the menu existed starts now that refreshItem is set.
            if (startProgressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Items not handled here fall through to the superclass. This includes both shuffle entries,
     * which apply the mode but leave handled false.
     */
    public @Override boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh always expands again from the resource arrays. saveListState runs first, so
            // the scroll position survives the list swap that PLAYLIST_EXPANDED brings, because
            // updateAdapter restores it.
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio113594");
                Analytics.logDetail("Radio", "Refresh", null);

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            // Shuffle changes apply even when no playlist exists, because setShuffleMode also
            // updates the service's list and the preference.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The share text tries three sources in order. First the service's now-playing title,
            // plus the uri when the current item is a url; then the playlist's current item; last
            // a generic line with the app name. Example: title Jazz and url item u give
            // listening_to(Jazz) followed by a space and u.
            case R.id.share: {
                String name = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title, but the url may still
                    // be appended.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        name = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (name.length() > 0)
                            name += " ";
                        name += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    name = getListeningText(playlist.getCurrentItem());
                }

                String text;
                if (name.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                else
                    text = name;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to this screen's list and to the service's list and persists it under
     * PLAYLIST_MODE, which getPlaylistMode reads first. A null or empty toastText shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist audioPlaylist = null;
        if (audioService != null)
            audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist != null)
            audioPlaylist.shuffleMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getPlaylistMode already sees the new
                // value.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Same pattern as setShuffleMode, for repeat: it updates the service, the local list and the
     * REPEAT_MODE preference.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            // The Toast is created on first use only and then retargeted with setText.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Both buttons report to the one listener passed in, which tells them apart by its which
     * argument. A back-key dismissal goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onPositive, DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onPositive)
                .setNegativeButton(android.R.string.cancel, onPositive)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    public @Override void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control views, looked up lazily. seekBar and trackTitleView are cleared in onStop, and
     * trackTitleView also in playTrack, so they get looked up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Play hands the whole playlist to the service and starts it at the list's current index. Prev
     * and next go through the service only when it holds this playlist; otherwise they move the
     * local index and redraw the rows.
     */
    public @Override void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_RADIO;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist, the index sent is 0.
                intent.putExtra("com.mivorio.dev335074.app440690.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio113594");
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
            // If we're playing, send an intent to the service
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                // If we are not playing, update the playlist directly
                if (playlist != null) {
                    // Only the local index moves here; nothing plays until play is pressed or a
                    // row is tapped.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }

        else if (id == R.id.next) {
            // If we're playing, send an intent to the service
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                // If we are not playing, update the playlist directly
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }

        else if (id == R.id.indicator_shuffle) {
            // The toggle reads the persisted mode, so it flips the last saved choice even if the
            // list's own mode differs.
            Playlist.ShuffleMode mode = getPlaylistMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }

        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
            // new mode. A missing playlist or a null mode counts as OFF.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (mode) {
                case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
                case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
                case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
            }
        }
    }

    /**
     * Preference file for the shuffle and repeat settings, separate from the per-activity file
     * that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev335074.app440690.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the persisted name first. Without one it falls back to this list's mode, then the
     * service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        // Enum.valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode
        // constant.
        if (modeName != null)
            mode = Playlist.ShuffleMode.valueOf(modeName);
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else
            if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Scrolls to the row index saved by saveListState, or to 0 when none was saved.
     */
    private void restoreListPosition() {
        int pos = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            pos = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Stores the first fully visible row. NO_POSITION, which an empty list also gives, becomes 0.
     * Player state and current track are stored too whenever a playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION)
                pos = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * Reports only whether the bound service holds the same playlist as this activity (isSamePlaylist).
     * It does not check whether anything is playing. The result is false while no service is
     * bound.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = false;
        if (audioService != null) {
            isPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return isPlaying;
    }

    /**
     * Returns radio_event: the lowercased category with a fixed suffix.
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Creates the adapter on first use or gives it the new playlist, then restores the scroll
     * position. After that it uses up one auto-play request: an explicit AutoPlayTrack index
     * first, otherwise track 0 if pendingAutoPlay is set. Without a service the request waits for
     * onServiceConnected.
     */
    private void updateAdapter() {
        if (recycler == null)
            return;

        if (recycler.getAdapter() == null)
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio113594));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so play starts when the service is stopped, or when it
                // is paused on a different playlist. Example: paused on this same list leaves
                // playback alone.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                // The explicit index is used up even when playback was skipped.
                autoPlayTrack = -1;
            }
            else {
                if (!pendingAutoPlay)
                    return;
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            // Cleared whether or not a track started, so auto-play is tried at most once per
            // launch.
            pendingAutoPlay = false;
        }
    }

    private int autoPlayTrack = -1;

    /**
     * Hands the manager a playlist built without tracks, carrying this screen's key and modes,
     * through a static setter. The intent carries the four resource array ids and the file name,
     * and asks for a save after expanding. The answer comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev335074.app440690.Radio113594.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio113594_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Radio113594/radio_playlist_1";
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio113594_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113594_track_files);
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113594_track_titles);
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113594_track_descriptions);
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113594_track_types);
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME", "Radio113594_playlist.json");
        // Because the expand request also saves, the PLAYLIST_EXPANDED handler does not call
        // savePlaylist again.
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Gives the manager this screen's playlist through the static setter and asks it to write the
     * list to the same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev335074.app440690.Radio113594.PlaylistManager.action.SAVE", null, this, Radio113594_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME", "Radio113594_playlist.json");
        Radio113594_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the JSON file if it is no older than maxAgeMillis. A max age of 0
     * is used while track info is pending. PLAYLIST_LOADED delivers the list, and
     * PLAYLIST_NOT_LOADED makes this screen expand it instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev335074.app440690.Radio113594.PlaylistManager.action.LOAD", null, this, Radio113594_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME", "Radio113594_playlist.json");
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Cancels a running info fetch and drops the service reference before the superclass tears the
     * activity down.
     */
    public @Override void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    private int rotation = -1;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * On connect the activity and the service settle on one playlist. If the service already holds
     * a non-empty list that isSamePlaylist matches with ours, the activity switches to the service's object.
     * Otherwise the service is given ours. Any pending autoplay runs only after that, and only if
     * the service is stopped or paused on another playlist.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        public @Override void onServiceConnected(ComponentName name, IBinder binder) {
            // serviceBinding is left set here. onStop clears both flags together, and onStart's
            // guard treats either one as a bind already made.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Sync playback UI when service connects
            syncPlaybackUi();

            // Start blinking if we're paused
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist counts as none, so this screen's list replaces it.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If service has the same playlist, use it from now on
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // From here both sides hold one object, so index changes the service makes
                        // show up in this screen's rows.
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    // If service has no playlist, set it
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                }

                // Same rule as in updateAdapter: play only when stopped, or when paused on a
                // different list. After the sync above, a pause on this same list blocks
                // auto-play.
                boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                // An explicit track index takes priority and also cancels the generic track-0
                // auto-play.
                if (autoPlayTrack >= 0) {
                    if (mayPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                    return;
                }
                if (pendingAutoPlay) {
                    if (mayPlay)
                        playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        public @Override void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Set while cacheConnection is connected; a disconnect clears it along with loadingTask.
     */
    private boolean cacheBound;

    /**
     * Null unless cacheConnection has connected. The context menu download, delete and play
     * actions fall back to intents to AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public @Override void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // On each connection it selects the shared cache file, then starts merging this
            // screen's own cache file into it.
            cacheService.switchCacheFile("audio_cache.dat");
            cacheService.startMergeAndDelete("Radio113594_cache.dat");
        }

        public @Override void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            loadingTask = null;
        }
    };

    /**
     * Updates the seek bar and the time once a second. It posts itself again only while the
     * service is playing, so it stops on pause or stop.
     */
    private Runnable progressTicker = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // getPosition gives -1 when there is no position, and the time then shows
                    // 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);

                        setCurrentTime(TimeFormat.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);

                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
                else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTime(TimeFormat.format(pos));
                    }
                    else {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressTicker, 1000);
                }
            }
        }
    };

    /**
     * Looks up the time view once and caches it; nothing is shown if the layout lacks it.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so the text is still saved and
     * restored.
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
     * Each run flips the time view between visible and invisible. It is started on pause, and
     * stopped with the view made visible again on play, prepare and stop.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        private boolean visible = false;

        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                visible = !visible;
            }
        }
    });

    /**
     * Ignores every broadcast unless the service holds this screen's playlist; otherwise it
     * updates the controls for each action.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public @Override void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // With no service or a foreign playlist even errors are dropped, since another screen
            // owns that playback.
            if (!isPlayingThisPlaylist()) return;

            // Start/stop progress ticker
            if ("com.mivorio.dev335074.app440690.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.STATE");
                intent.getIntExtra("com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", 0);

                // The state extra must hold a PlaybackState name; Enum.valueOf throws for null or
                // unknown names.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A stop clears the shown title. If the title is the no_track placeholder,
                        // it stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                    case Paused: {
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    break;
                    case Playing: {
                        // syncPlaybackUi posts the ticker again for the new playback and sets the
                        // buttons; updatePlayButtons then sets them once more for the playing
                        // state.
                        syncPlaybackUi();

                        updatePlayButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                    case Preparing: {
                        if (audioService != null) {
                            // Preparing already shows the new title and the pause button before
                            // audio starts, and resets the position to 0:00.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            // Update seek bar and time when reported
            else if ("com.mivorio.dev335074.app440690.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing, and the time is shown whether or
                // not a seek bar exists.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev335074.app440690.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormat.format(seekPos));
                }
                else {
                    int seekPos = intent.getIntExtra("com.mivorio.dev335074.app440690.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormat.format(seekPos));
                }
            }

            // Update title when reported
            else if ("com.mivorio.dev335074.app440690.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // If service is stopped, clear display, leaving error messages
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    // Empty or missing text shows the no_track placeholder.
                    nowPlayingText = getString(R.string.no_track);
                }

                // The text is written even when it became empty above.
                setTrackTitle(nowPlayingText);
            }

            else if (!"com.mivorio.dev335074.app440690.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev335074.app440690.broadcast.ERROR".equals(action)) {
                // Only ERROR is acted on; TRACK_CHANGED does nothing here. A missing message
                // leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public @Override void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev335074.app440690.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev335074.app440690.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Completes the manager round trips. A loaded or expanded list replaces this screen's list, is
     * merged into the service and shown. A not-loaded answer starts an expand, and an ERROR with
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public @Override void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev335074.app440690.Radio113594.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameList is taken before playlist is replaced, so it compares the service's list
                // with the old list. A service without a playlist counts as the same.
                boolean sameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Loaded lists always start with repeat OFF; shuffle comes from getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedList = Radio113594_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);
                    updateAdapter();
                    // A freshly loaded list is written back at once, which also hands it to the
                    // manager through the static setter.
                    savePlaylist();

                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    syncPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev335074.app440690.Radio113594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is built afresh from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev335074.app440690.Radio113594.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedList = Radio113594_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);
                    updateAdapter();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }
                // The spinner stops even when the manager returned no list.
                stopRefreshAnimation();
            }
            else if (!"com.mivorio.dev335074.app440690.Radio113594.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev335074.app440690.Radio113594.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws for a status name outside PlaylistStatus; only
                    // ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public @Override void onReceive(Context context, Intent intent) {
        }
    }

    private PlaylistCacheTask cacheTask;

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track selected.
    private void mergePlaylist(Playlist mergedList) {
        // Without a service or a list nothing happens. With a service that has no list yet, the
        // merged list is simply handed over.
        if (audioService != null && mergedList != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.prepare();

                // If the service's list already matches ours, nothing is re-indexed. Otherwise a
                // different playlist leaves the service untouched, and for the same playlist the
                // current index is worked out again.
                if (!currentList.matches(playlist)) {
                    if (!currentList.isSamePlaylist(mergedList)) {
                        return;
                    }
                    int currentIndex = currentList.getCurrentIndex();
                    // The service's index is trusted only while the item at it is the one actually
                    // playing; otherwise the playing item is searched in the new list, first as an
                    // item and then by uri. Example: the service shows index 4 but plays item X,
                    // the new list has X at 2, so the merged list's current index becomes 2.
                    if (currentIndex == -1 || !AudioItem.areSame(currentList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            currentIndex = mergedList.indexOf(current);
                            if (currentIndex == -1) {
                                currentIndex = mergedList.indexOfUri(current.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index that was not found, -1, leaves the merged list's own current index
                    // as it is.
                    if (mergedList.isValidIndex(currentIndex)) {
                        mergedList.setCurrentIndex(currentIndex);
                    }
                }

                // The merged list takes over the player's current state.
                mergedList.state = audioService.getState();
            }

            audioService.setPlaylist(mergedList);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * False with no cache service or an empty name; otherwise checks that a file exists at the
     * path the service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Each entry uses its action id as the group and the track position as the item id, which
     * onContextItemSelected reads back. An invalid position gives an empty menu.
     */
    public @Override void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; the other entries depend
                // only on the feature switches.
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone, matching the check in setAsRingtone.
            if (ringtoneEnabled && hasTelephony())
                menu.add(CONTEXT_MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(CONTEXT_MENU_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Negative positions are ignored.
     */
    public @Override void onTrackClick(int position) {
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();

        Analytics.logEvent("Radio", "Play", "Radio113594");
    }

    /**
     * Sets the list's current index. If the adapter has an item there and the service is
     * connected, it gives the service the list and sends a play intent for that index. When not
     * yet bound it binds with the same intent and returns, and onServiceConnected does the sync.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The index is set even without a service, so a later press of play starts at this
            // row.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        // Nothing is sent when the adapter has no item at the position or the service is not
        // connected.
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev335074.app440690.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached view makes syncPlaybackUi, which sets the title only while
            // trackTitleView is null, write the new track's title.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }
    }

    /**
     * The group id picks the action and the item id is the track position. Menu.NONE groups and
     * unknown groups go to the superclass; every handled action returns true.
     */
    public @Override boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent;
        if (item.getGroupId() == Menu.NONE) {
            return super.onContextItemSelected(item);
        }

        // The position has to be taken from the item id before id is reused for the group.
        int position = id;
        id = item.getGroupId();

        switch (id) {
            case CONTEXT_MENU_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_IDX_TRACK_INFO_GETTING);
                    }
                }
            } break;
            // Ringtone actions first make sure the app may write system settings, then ask for the
            // storage permission. Both steps keep the action and position in pendingRequest and
            // pendingType until they finish.
            case CONTEXT_MENU_SET_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(CONTEXT_MENU_SET_RINGTONE, position);
                    }
                    else {
                        requestWriteSettingsPermission(CONTEXT_MENU_SET_RINGTONE, position);
                    }
                }
            } break;
            case CONTEXT_MENU_SET_NOTIFICATION_SOUND: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position);
                    }
                    else {
                        requestWriteSettingsPermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position);
                    }
                }
            } break;
            case CONTEXT_MENU_SET_ALARM_SOUND: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(CONTEXT_MENU_SET_ALARM_SOUND, position);
                    }
                    else {
                        requestWriteSettingsPermission(CONTEXT_MENU_SET_ALARM_SOUND, position);
                    }
                }
            } break;
            // Shares the listening text for the chosen row; a missing playlist or item shows a
            // toast instead.
            case CONTEXT_MENU_SHARE: {
                if (shareEnabled) {
                    intent = null;

                    String text = "";
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            text = getListeningText(audioItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
            } break;
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next.
                        // With flags 0, a PendingIntent that matched an earlier one would be
                        // reused with that earlier one's extras, which would lose this track index
                        // and title.
                        int code = RequestCodes.next();
                        // The play intent carries the track index, player type, playlist id and
                        // manager prefix, plus a pending load intent for the playlist file, so it
                        // can play this track when it fires.
                        Playlist currentList = playlist;
                        String title = audioItem.title;

                        // Set up an intent to play the track once it is downloaded
                        Intent playIntent = new Intent("com.mivorio.dev335074.app440690.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev335074.app440690.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);

                        if (currentList != null) {
                            playIntent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYLIST_ID", currentList.id);
                        }
                        playIntent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYLIST_MANAGER_PREFIX", Radio113594_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev335074.app440690.extra.TITLE", title);

                        Intent loadPlaylistIntent = Radio113594_PlaylistManager.createLoadIntent(this, "Radio113594_playlist.json");
                        // The load intent gets its own request code, so it cannot match the play
                        // intent's PendingIntent either.
                        playIntent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, code, playIntent, 0);

                        if (pendingIntent != null) {
                            // A bound cache service takes the request directly. Otherwise a
                            // DOWNLOAD intent with AUTOPLAY and the pending play intent starts the
                            // service.
                            if (cacheService != null) {
                                cacheService.requestDownload(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent cacheServiceIntent = new Intent("com.mivorio.dev335074.app440690.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.mivorio.dev335074.app440690.extra.FROM_URI", audioItem.uri);
                                cacheServiceIntent.putExtra("com.mivorio.dev335074.app440690.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra("com.mivorio.dev335074.app440690.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheServiceIntent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio113594");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } break;
            case CONTEXT_MENU_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A plain download, without autoplay, through the bound service or,
                        // failing that, through a DOWNLOAD intent.
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        }
                        else {
                            Intent cacheServiceIntent = new Intent("com.mivorio.dev335074.app440690.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.mivorio.dev335074.app440690.extra.FROM_URI", audioItem.uri);
                            cacheServiceIntent.putExtra("com.mivorio.dev335074.app440690.extra.AUTOPLAY", false);
                            startService(cacheServiceIntent);
                        }
                    }
                }
            } break;
            case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
            } break;
            // Both play entries do the same thing: they play the chosen row through playTrack.
            case CONTEXT_MENU_PLAY_REPLACE:
            case CONTEXT_MENU_PLAY_ADD: {
                playTrack(position);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                Analytics.logEvent("Radio", "Play", "Radio113594");
            } break;
            case CONTEXT_MENU_PAUSE: {
                if (audioService != null && playlist != null) {
                    // Pause and stop act only on the row that is the current track of the playlist
                    // the service holds; other rows are ignored.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            } break;
            case CONTEXT_MENU_STOP: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            } break;
            // Stops playback if this row is the service's current track. Its saved progress is
            // reset to 0 whenever the cache service is bound, and rows are redrawn only if
            // something changed.
            case CONTEXT_MENU_STOP_AND_CLEAR: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }

                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(position), 0);

                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } break;
            // Deletes the cached file through the bound service or, failing that, through a DELETE
            // intent.
            case CONTEXT_MENU_UNCACHE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev335074.app440690.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev335074.app440690.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
            } break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds title (artist, album, year) from the parts present, appends the uri for url items, or
     * uses the uri alone when there is no title, and wraps the result in listening_to. Example:
     * title T, album A and year Y with no artist give T (A, Y).
     */
    private String getListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = false;
                if (artist != null && artist.length() > 0)
                    hasArtist = true;
                boolean hasAlbum = false;
                if (album != null && album.length() > 0)
                    hasAlbum = true;
                boolean hasYear = false;
                if (year != null && year.length() > 0)
                    hasYear = true;

                // The separators follow from which parts exist. Artist alone gives T (R); album
                // and year without an artist give T (A, Y).
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isUrl()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                text = title;
            }
            else {
                // With no title, the uri is used alone, and with an empty uri the text stays
                // empty.
                String url = item.uri;
                if (url != null && url.length() > 0)
                    text = item.uri;
            }
        }
        // Even with nothing found, the format string is applied to an empty text.
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Works only while the service holds this playlist. It sets the title if the view is not
     * cached yet, shows the position, posts the ticker when playing and switches the play and
     * pause buttons.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                setCurrentTime(pos != -1 ? TimeFormat.format(pos) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Posting on the view runs the ticker on the main thread; each run posts
                    // itself again while playing.
                    currentTimeView.postDelayed(progressTicker, 1000);
                }
            }
            else {
                setCurrentTime("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing this playlist, play
     * otherwise.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean isThisPlaylist = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isThisPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before API 23, M, writing system settings needs no runtime grant, so the result is true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Assumes telephony unless the manager reports PHONE_TYPE_NONE; a missing manager counts as
     * having it.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    /**
     * Request code for the write-settings screen; it differs from the context menu ids that serve
     * as permission request codes.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Asks the user to confirm, then opens the system write-settings screen for this package.
     * onActivityResult continues the ringtone flow from there, and declining or cancelling drops
     * the pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequest = requestCode;
        pendingType = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev335074.app440690"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequest = -1;
                        pendingType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequest = -1;
                pendingType = -1;
            }
        });
    }

    /**
     * On return from that screen the grant is checked again. If granted, the stored action goes on
     * to the storage permission step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequest != -1 && pendingType != -1)
                        requestRingtonePermission(pendingRequest, pendingType);
                }
                else {
                    pendingRequest = -1;
                    pendingType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step: the action needs WRITE_EXTERNAL_STORAGE. If that is already granted,
     * setAsRingtone runs with the matching type. Otherwise the permission is requested with the
     * menu id as request code, after a rationale dialog when Android advises one.
     */
    private void requestRingtonePermission(int requestCode, int position) {
        pendingRequest = requestCode;
        pendingType = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio113594.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequest = -1;
                                pendingType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequest = -1;
                        pendingType = -1;
                    }
                });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else {
            // The menu id selects the RingtoneManager type passed to setAsRingtone.
            switch (requestCode) {
                case CONTEXT_MENU_SET_RINGTONE: setAsRingtone(position, RingtoneManager.TYPE_RINGTONE); break;
                case CONTEXT_MENU_SET_NOTIFICATION_SOUND: setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION); break;
                case CONTEXT_MENU_SET_ALARM_SOUND: setAsRingtone(position, RingtoneManager.TYPE_ALARM); break;
            }
            // Done in one go, so nothing stays pending.
            pendingRequest = -1;
            pendingType = -1;
        }
    }

    /**
     * The request code is the menu id, so it selects the ringtone type, and the position comes
     * from pendingType. The pending pair is cleared whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_SET_RINGTONE: {
                // If request is cancelled, the permission results array is empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingType, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case CONTEXT_MENU_SET_NOTIFICATION_SOUND: {
                // If request is cancelled, the permission results array is empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingType, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case CONTEXT_MENU_SET_ALARM_SOUND: {
                // If request is cancelled, the permission results array is empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingType, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequest = -1;
        pendingType = -1;
    }

    /** A fetch's result is in: no fetch is pending any more. */
    void dismissLoadingState() {
        pendingTask = null;
        pendingItem = null;
    }

    /** New info is shown from its top. */
    void updateTrackInfoViews() {
        infoScrollY = 0;
    }

    /** The info dialog is built anew, so onPrepareDialog fills it with the new fields. */
    void notifyTrackInfoChanged() {
        removeDialog(DIALOG_IDX_TRACK_INFO);
    }

    /**
     * Clears the fetch state at once, then on the main thread swaps the progress dialog for the
     * info dialog filled from the result.
     */
    private void showTrackInfo(final AudioItem item, final MediaTrack track) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_IDX_TRACK_INFO_GETTING);
                    fillTrackInfo(item, track);
                    infoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_IDX_TRACK_INFO);

                    // isNewTrackInfo is evaluated after the fetch. A failed live fetch has just
                    // set lastBadHtml to this uri, so that case logs the invalid label.
                    Analytics.logDetail("Radio", "Show Track Info", isNewTrackInfo(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * With real stream data the title gets the song title below it after a blank line, and the
     * info text lists status, listeners, peak, maximum and bitrate on separate lines. With none,
     * only the item title is kept.
     */
    private void fillTrackInfo(AudioItem item, MediaTrack track) {
        String info;
        // Null and the empty track both mean no data.
        if (track != null && track != MediaTrack.empty()) {
            String line = System.getProperty("line.separator");
            if (track.getSongTitle().length() > 0) {
                infoTitle = item.title + line + line + track.getSongTitle();
            }
            else {
                infoTitle = item.title;
            }
            // A status of 0 counts as offline and any other value as online.
            info = getString(track.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line;
            info += getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) + line;
            info += getString(R.string.metadata_peak_listeners, track.peakListeners) + line;
            info += getString(R.string.metadata_max_listeners, track.maxListeners) + line;
            info += getString(R.string.metadata_bitrate, track.bitrate);
        }
        else {
            infoTitle = item.title;
            info = "";
        }

        infoShoutcast = info;
        // Artist, album and year are always blanked here, so onPrepareDialog hides those sections.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * True for any non-null uri other than the last one that returned no data; a null uri is never
     * new.
     */
    private boolean isNewTrackInfo(String url) {
        boolean isNew = false;
        if (url != null && !url.equals(lastBadHtml))
            isNew = true;

        return isNew;
    }

    /**
     * Builds the two managed dialogs. Their content is set in onPrepareDialog, which runs before
     * each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_IDX_TRACK_INFO:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear the flag, so onSaveInstanceState stops
                                // saving the scroll offset and onPrepareDialog stops filling the
                                // view.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_IDX_TRACK_INFO_GETTING: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling acts only while a fetch is running; removeDialog makes the
                        // next showDialog build a new progress dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_IDX_TRACK_INFO_GETTING);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog, each section shows its heading, divider and text only when its field is
     * non-empty. For the progress dialog, it starts the fetch that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_IDX_TRACK_INFO) {
            if (showingTrackInfo && infoView != null) {
                View view;
                View line;
                TextView text;

                view = infoView;
                // An empty title shows the track_has_no_title text instead of a blank.
                text = (TextView) view.findViewById(R.id.title_text);
                if (text != null) {
                    if (infoTitle != null && infoTitle.length() > 0)
                        text.setText(infoTitle);
                    else
                        text.setText(getString(R.string.track_has_no_title));
                }

                view = infoView;
                // The artist, album, year, stream info and description sections below all follow
                // one pattern: show all three views for a non-empty value, hide all three
                // otherwise.
                View heading = view.findViewById(R.id.artist_heading);

                line = view.findViewById(R.id.artist_line);
                text = (TextView) view.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(infoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                view = infoView;
                heading = view.findViewById(R.id.album_heading);
                line = view.findViewById(R.id.album_line);
                text = (TextView) view.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(infoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                view = infoView;
                heading = view.findViewById(R.id.year_heading);
                line = view.findViewById(R.id.year_line);
                text = (TextView) view.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(infoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                view = infoView;
                heading = view.findViewById(R.id.shoutcast_heading);
                line = view.findViewById(R.id.shoutcast_line);
                text = (TextView) view.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(infoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                view = infoView;
                heading = view.findViewById(R.id.description_heading);
                line = view.findViewById(R.id.description_line);
                text = (TextView) view.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(infoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll restore waits for layout through post. It sits inside the
                        // description section, so without a description no scroll position is
                        // restored.
                        final ScrollView scroll = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                public void run() {
                                    scroll.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }

        else if (id == DIALOG_IDX_TRACK_INFO_GETTING) {
            // Showing the progress dialog is what starts the fetch for pendingItem.
            final AudioItem item = pendingItem;
            if (item != null) {
                // For a live stream, a uri that failed last time skips the network and shows the
                // info dialog with empty data.
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfo(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.PlaybackListener() {
                            @Override
                            public void onTrackInfo(MediaTrack track) {
                                if (track == null || track == MediaTrack.empty()) {
                                    // A failed fetch records the uri, so the next request for it
                                    // takes the empty path at once.
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, track);
                            }
                        });
                        pendingTask = task;
                        task.execute(new String[]{ item.uri });
                    }
                    else {
                        showTrackInfo(item, MediaTrack.empty());
                    }
                }
                else {
                    // Non-live items hand their result to TrackInfoShowListener rather than to
                    // showTrackInfo.
                    pendingItem = item;
                    MetadataListener listener = new TrackInfoShowListener(this, item);
                    // Assets are opened from the playlist folder when one is set. Example: folder
                    // f and uri a.mp3 give f/a.mp3.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;

                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                fileName = folder + "/" + fileName;
                            task.execute(new AssetFileDescriptor[]{ getAssets().openFd(fileName) });
                        }
                        catch (IOException ex) {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // info dialog still appears, showing only the item's own title and
                            // description.
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_IDX_TRACK_INFO_GETTING);
                                        fillTrackInfo(item, null);
                                        infoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(DIALOG_IDX_TRACK_INFO);
                                    }
                                });
                        }
                    }
                    else {
                        // Other non-live items are fetched from their uri by HtmlTrackInfoTask.
                        HtmlTrackInfoTask task = new HtmlTrackInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{ item.uri });
                    }
                }
            }
            else {
                // With no item to fetch, the progress dialog is removed on a later pass of the
                // main loop.
                if (handler != null)
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_IDX_TRACK_INFO_GETTING);
                        }
                    });
                Analytics.logDetail("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio113594_activity_title);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Class names of the parent screens, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Decided by the shared defaults object for the material style.
     */
    @Override
    protected boolean isParentReachable() {
        return activityDefaults.isReachable(this, "material");
    }

    // Brings the cache states of the playlist items in line with the cached files and the player state.
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Set by whoever creates the task before execute. doInBackground reads the activity's
         * playlist and services through it.
         */
        Radio113594 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            // Works only with both a playlist and the cache service; otherwise it reports no
            // change.
            if (list != null && activity.cacheService != null) {
                // A file counts as cached only when caching is enabled and the file exists;
                // otherwise the flags are reset.
                boolean storageAvailable = CachePrefs.isCacheEnabled();
                boolean downloadAllowed = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For a foreign playlist the empty item stands in for the current one.
                    AudioItem current = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.matches(current);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A cached flag without a usable file is cleared. A DOWNLOADED
                                // item whose file exists gets the flag; otherwise it drops back to
                                // NONE.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from cacheItem as fetched above, before any
                                // update in this pass.
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto download on, queued items that are downloadable and
                                // not live start downloading.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!sameList || !isCurrent)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused; a stopped service leaves its state as
                            // it is.
                            if (sameList && isCurrent) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(url, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cache flags are reconciled, with the same file
                    // rules as above.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
            }
            // Returned as a Boolean, telling onPostExecute whether to redraw the list.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or a pass with no changes leaves the list alone.
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
