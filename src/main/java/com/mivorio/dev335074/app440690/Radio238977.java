/*
 * Shows a list of radio tracks built from string-array resources and plays it through a bound
 * AudioService, with play, pause, stop, next, previous, shuffle and repeat controls and per-track
 * share, track-info and sound-setting actions. When Playlist.isExpandable reports the arrays as
 * expandable, onCreate does not build the list itself: it asks Radio238977_PlaylistManager to load
 * or expand it and adopts the result from that manager's local broadcasts. onStart binds the audio
 * service and registers three local receivers, and onStop undoes both, so every UI sync path must
 * tolerate audioService being null until playbackConnection reports the connection. Shuffle and
 * repeat choices persist in a private SharedPreferences file, while list scroll and player state
 * go to the activity's own preferences. Track info is fetched by a background task picked by item
 * type and shown in a managed dialog whose fields survive recreation through the saved instance
 * state.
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

import com.mivorio.dev335074.app440690.Playlist.PlaylistBuilder;
import com.mivorio.dev335074.app440690.Playlist.ShuffleMode;
import com.mivorio.dev335074.app440690.Playlist.CreationMode;
import com.mivorio.dev335074.app440690.Playlist.AdvanceMode;
import com.mivorio.dev335074.app440690.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Handles playing and managing a playlist of audio tracks
 */
public class Radio238977 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener
{
    private static boolean enabled = true;

    // ID of application, used for the share text
    int appNameId = -1;

    // Playlist
    private Playlist playlist;

    // Code to identify the next permission request
    private int pendingRequestCode = -1;
    // Track to set when the permission is granted
    private int pendingTrackIndex = -1;
    // Type of stream required
    private PlaybackMode streamType = PlaybackMode.STREAM;

    // Context menu actions
    private boolean ringtoneMenu = false;
    /**
     * Only the share entry is on by default; the ringtone, notification and alarm entries are
     * added to a track's context menu only when their flag is true, and onContextItemSelected
     * checks the same flag again before acting on a selection.
     */
    private boolean notificationMenu = false;
    private boolean alarmMenu = false;
    private boolean shareMenu = true;
    /**
     * Controls the toolbar share item in onCreateOptionsMenu: true pins it as an always-shown
     * action with a share icon, false removes it from the inflated menu.
     */
    private boolean shareAction = true;

    // Background service to play the audio in the playlist
    private AudioService audioService;
    // Background service to cache/download audio files
    private AudioCacheService audioCacheService;

    // Whether we're bound to the audio service
    private boolean audioBound = false;
    // Whether we've requested binding of the audio service
    private boolean bindRequested = false;

    /**
     * Each receiver is created and registered in onStart and unregistered and set back to null in
     * onStop; the null checks in onStart keep a receiver from being registered twice when onStart
     * runs again.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Fetched in onCreate before onStart registers any receiver; only broadcasts sent through this
     * same LocalBroadcastManager reach the receivers registered on it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Passed to the cache service's switchCacheFile when cacheConnection connects, just before
     * startMergeAndDelete is called with MERGE_FILENAME.
     */
    private static final String CACHE_SERVICE_FILENAME = "audio_cache.dat";

    /**
     * Cancelled and set to null in onStop, so a sync started while visible does not keep running
     * after the activity stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set true and false only by cacheConnection's connect and disconnect callbacks.
     */
    private boolean cacheBound;
    private static final String MERGE_FILENAME = "Radio238977_cache.dat";

    /**
     * Vertical list layout created in onCreate; saveScroll stores its first fully visible position
     * and restoreScroll scrolls back to it after the adapter is set.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Defaults are ARGB colors with alpha 0xdf over white; applyThemeColors replaces iconColor
     * with the toolbar theme's text color or a swatch foreground, and tintColor with the theme
     * accent.
     */
    private int iconColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * Last non -1 swatch background from onToolbarSwatchReady, also painted on the bottom controls
     * panel.
     */
    private int toolbarColor;

    /**
     * Mirrors the text last given to setTitleText; it is saved with the instance state so onCreate
     * can show the last title before the service reconnects, and the Stopped and text-change
     * branches compare it with the no_track string.
     */
    private String statusText;

    /**
     * True when the track arrays need the playlist manager; then the list arrives asynchronously,
     * onStop saves it, and onRestart reloads or re-expands it from the manager's status.
     */
    private boolean playlistExpandable;

    /**
     * autoPlayPending asks for track 0 on a fresh launch and autoPlayTrack for a specific index
     * from the AutoPlayTrack extra; whichever of onServiceConnected and refreshList first has both
     * a playlist and a service consumes them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Each code serves both as the parked request in the write-settings flow and as the runtime
     * permission request code, so setSoundFromTrack and onRequestPermissionsResult can map it back
     * to a RingtoneManager type: 1 ringtone, 2 notification, 3 alarm.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in every onPause.
     */
    private boolean retaining;

    /**
     * The refresh menu item, captured in onCreateOptionsMenu; while it is null showRefreshAction
     * only records startProgressWhenReady, which onCreateOptionsMenu and the saved state carry
     * forward until the item exists.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;

    /**
     * Ids of the two managed dialogs from onCreateDialog; showing DIALOG_GETTING_TRACK_INFO starts
     * the lookup in onPrepareDialog, and showTrackInfo removes it and shows DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable and carried
     * across recreation through NeedRefreshAction.
     */
    private boolean needRefreshAction;

    /**
     * True while the info dialog is open; its OK and cancel listeners clear it, and when onCreate
     * restores it as true the expandable playlist is loaded with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * One Toast reused by showToast, so fast repeated shuffle or repeat changes replace the shown
     * text instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Set to null when the cache service disconnects.
     */
    private ServiceTask trackInfoLoader;

    /**
     * Flipped on every BlinkRunnable run so the time text alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Looked up lazily because the controls come from an inflated ViewStub; onCreate and
     * updatePlayPauseButtons retry findViewById while a field is still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE as enum names; the scroll
     * index and player state use the activity's separate getPreferences file.
     */
    private static final String PREFS_NAME = "com.mivorio.dev335074.app440690.AudioActivity";

    /**
     * Content view of the info dialog, inflated in onCreateDialog and filled in onPrepareDialog;
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved with the instance state and applied by a posted
     * scrollTo once the description text is set; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;

    /**
     * Values shown by the info dialog; for every value that is null or empty onPrepareDialog hides
     * the matching heading, divider line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched; saved as a Parcelable, and its presence in the saved
     * state makes onCreate load the expandable playlist with max age 0.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, cancelled by the progress dialog's cancel listener and by onDestroy,
     * and cleared by showTrackInfo and clearTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile, so a write on any thread is seen by the UI thread; isNewHtml treats a
     * live-stream uri equal to this value as not new, and onPrepareDialog then skips the stream
     * lookup.
     */
    volatile String lastBadHtml;

    /**
     * Key identifying this playlist, set on both the builder in onCreate and the one in
     * expandPlaylist.
     */
    private static final String CACHE_KEY_RADIO_PLAYLIST = "Radio238977/radio_playlist_8";

    protected RecyclerView recyclerView;

    /**
     * Display rotation read in onCreate; stays -1 when no default display is returned.
     */
    private int rotation = -1;

    /**
     * Request code for the system write-settings screen; onActivityResult ignores the result code
     * and checks the permission again.
     */
    private static final int CONFIRM_WRITE_SETTINGS = 50;

    /**
     * Static, so one instance is shared by all activity instances; isParentReachable asks it with
     * the material variant.
     */
    private static ActivityDefaults activityDefaults = new ActivityDefaults();

    /**
     * Supplies the layout; onCreate then calls setHasFixedSize on the recycler from audio_main
     * without a null check, so the layout must contain R.id.recycler.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before onStart registers any receiver on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio238977_activity_title);

        // Replaces the stub with the radio controls; if inflation returns nothing the stub is set
        // to GONE so it takes no space.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // The inflated controls keep the id set in their own layout.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // A button field may already be set, so each lookup runs only while it is null; a button
        // missing from the layout simply gets no click listener.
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

        // setHasFixedSize tells RecyclerView that adapter changes never change its own size, so
        // notifyDataSetChanged does not force a new layout of the parent.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // Resolved once from AppInfo; used for the fallback listening_to share text when no track
        // text is available.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // Becomes true when a track-info lookup was still running at save time, which forces a
        // fresh load of an expandable playlist below.
        boolean updateTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo", false);
            // The key LastBad7Html must match the one written in onSaveInstanceState, or the value
            // is lost on recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) updateTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Showing the saved status text here puts the last title on screen before the service
            // reconnects and syncPlaybackUi runs.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            // Keep or remove refresh action
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean launchedFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is read only on a fresh start; after recreation
            // autoPlayTrack stays -1 so a rotation does not restart playback.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            // Don't start list at top if coming back from notification
            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Track 0 is autoplayed only on a fresh start that did not come from the playback
        // notification, so returning through the notification leaves the current playback
        // untouched.
        autoPlayPending = savedInstanceState == null && !launchedFromNotification;

        // When the manager is idle this activity starts the work; when it is already loading or
        // expanding, the activity only restores its flags and waits for the manager's broadcast.
        if (!Radio238977_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio238977_track_types,
                    R.array.Radio238977_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age in milliseconds for the saved playlist: 0 when track info was showing or
                // being fetched, otherwise 24 * 60 * 60 * 1000 = 86,400,000.
                long maxAge;
                if (showingTrackInfo || updateTrackInfo) {
                    maxAge = 0;
                } else {
                    maxAge = 24 * 60 * 60 * 1000; // 24 hours
                }
                // Asynchronous; PlaylistManagerReceiver gets PLAYLIST_LOADED, or
                // PLAYLIST_NOT_LOADED which makes it call expandPlaylist.
                loadPlaylist(maxAge);
            } else {
                // Build the playlist
                PlaylistBuilder builder = new PlaylistBuilder(this);

                // The cache key identifies this playlist uniquely
                builder.key = CACHE_KEY_RADIO_PLAYLIST;

                // addTracks returns the builder to continue with, so its result replaces the local
                // reference before the modes are set.
                builder = builder.addTracks(this,
                        R.array.Radio238977_track_files,
                        R.array.Radio238977_track_titles,
                        R.array.Radio238977_track_descriptions,
                        R.array.Radio238977_track_types);
                builder.creationMode = CreationMode.AUTOMATIC;
                // Takes the saved PLAYLIST_MODE if present, else the mode of an existing playlist
                // or the service, else SEQUENTIAL.
                builder.shuffleMode = currentShuffleMode();
                // A playlist built here starts with repeat OFF.
                builder.repeatMode = RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                // Creates the adapter for the new playlist and may start autoplay right away if
                // the service happens to be bound already.
                refreshList();
            }
        } else {
            // Expandability is recomputed only on a fresh start; after recreation the value
            // restored from PlaylistIsExpandable is kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio238977_track_types,
                        R.array.Radio238977_track_files);
            }
            // Show the progress again if an expansion is still running
            if (Radio238977_PlaylistManager.isExpanding(this)) {
                // Shows the refresh progress again, or records it for onCreateOptionsMenu when the
                // menu item does not exist yet.
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Set to defaults
        applyThemeColors(-1);
    }

    /**
     * Share is pinned or removed by shareAction; refresh is kept only while needRefreshAction is
     * true, and a progress start requested before the menu existed is replayed once the item is
     * found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareAction) {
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

        if (needRefreshAction) {
            // The only place refreshItem is assigned a menu item, so showRefreshAction and
            // hideRefreshAction can act on it later.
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Event Handling for Individual menu item selected
     * Identify single menu item by it's id
     * */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays true unless a case sets it false; then the item is also passed to the base
        // class, which the shuffle items always are.
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_all:
            {
                // Repeat items change nothing without a playlist and fall through to the base
                // class instead.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.goto_current_track:
            {
                // This item always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh:
            {
                // Re-expand list
                saveScroll();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio238977");
                Analytics.logEvent("Radio", "Refresh", null);
                break;
            }
            case R.id.stop:
            {
                if (audioService != null) {
                    // Stop reaches the service as a start command carrying its stop action, not as
                    // a direct method call.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case R.id.share:
            {
                // Prefers the service's now-playing text plus the item uri for url items, then the
                // playlist's current item, then the app name; for example text Song on a url item
                // gives listening_to with Song, a space and the uri.
                String shareContent = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    // The no_track placeholder text is never put into the shared text.
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        shareContent = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isUrl()) {
                            if (shareContent.length() > 0) {
                                shareContent += " ";
                            }
                            shareContent += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareContent = describeNowPlaying(currentItem);
                }

                if (shareContent.length() == 0) {
                    shareContent = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
                startActivity(shareIntent);
                break;
            }
            default:
            {
                handled = false;
                break;
            }
        }
        // The base class is consulted only when no case marked the item as handled.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Returns radio_event: Radio lowercased followed by _event.
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        return activityDefaults.isReachable(this, "material");
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The getActivityTitleForAnalytics() method gives the Activity a human-readable name,
     * for use in analytics.
     *
     * @return the title of this Activity, for use in analytics
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio238977_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Builds the title followed by the non-empty parts among artist, album and year in
     * parentheses, appends the uri for url items, and wraps the result in listening_to. Example:
     * title A, artist B, no album, year 1990 gives A (B, 1990). With no title it uses the uri
     * alone, and the format is applied even when no part was found.
     */
    private String describeNowPlaying(AudioItem currentItem) {
        String shareContent = "";
        if (currentItem != null) {
            if (currentItem.title != null && currentItem.title.length() > 0) {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                shareContent = currentItem.title;
                if (haveArtist || haveAlbum || haveYear) {
                    shareContent += " (";
                    if (haveArtist) {
                        shareContent += artist;
                        if (haveAlbum) {
                            shareContent += ", " + album;
                        }
                        if (haveYear) {
                            shareContent += ", " + year;
                        }
                    } else if (haveAlbum) {
                        shareContent += album;
                        if (haveYear) {
                            shareContent += ", " + year;
                        }
                    } else if (haveYear) {
                        shareContent += year;
                    }
                    shareContent += ")";
                }
                if (currentItem.isUrl()) {
                    if (shareContent.length() > 0) {
                        shareContent += " ";
                    }
                    shareContent += currentItem.uri;
                }
            } else {
                String url = currentItem.uri;
                if (url != null && url.length() > 0) {
                    shareContent = currentItem.uri;
                }
            }
        }
        shareContent = getString(R.string.listening_to, shareContent);
        return shareContent;
    }


    /**
     * Both the OK button and cancel of the info dialog clear showingTrackInfo, so it is not shown
     * again after recreation; cancelling the progress dialog cancels the running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                final LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with a null parent because the AlertDialog supplies the container
                // through setView.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog d = new ProgressDialog(this);
                dialog = d;
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a task is running; removeDialog discards the cached
                        // progress dialog so the next showDialog builds and prepares a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Runs each time a managed dialog is shown: for the info dialog it fills five optional
     * sections from the saved strings, for the progress dialog it starts the lookup for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled unless the dialog is marked as showing and its view has been
            // inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String trackTitle;
                    // An empty or null title shows the track_has_no_title placeholder instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        trackTitle = trackInfoTitle;
                    } else {
                        trackTitle = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(trackTitle);
                }

                // Each optional section has a heading, a divider line and a text view; all three
                // are shown or hidden together, and a missing view is skipped.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (scHeading != null) {
                        scHeading.setVisibility(View.VISIBLE);
                    }
                    if (scLine != null) {
                        scLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (scHeading != null) {
                        scHeading.setVisibility(View.GONE);
                    }
                    if (scLine != null) {
                        scLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted, so the scroll happens after the new description text has
                            // been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Picks the lookup by item type: live streams use StreamInfoTask unless the uri equals
            // lastBadHtml, assets are opened through the asset manager for AssetInfoTask, and
            // other items use HtmlTrackInfoTask. Example: a live stream whose uri equals
            // lastBadHtml shows the dialog at once with empty metadata.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (!isNewHtml(item.uri)) {
                        // Empty metadata makes showTrackInfo show only the item title and
                        // description.
                        showTrackInfo(item, MediaTrack.empty());
                    } else {
                        // Stays set until showTrackInfo or clearTrackInfo clears it, so a
                        // recreation during the lookup restarts it.
                        pendingItem = item;
                        TrackInfoPlaybackListener callback = new TrackInfoPlaybackListener(this, item);
                        StreamInfoTask loader = new StreamInfoTask(callback);
                        trackInfoTask = loader;
                        loader.execute(item.uri);
                    }
                } else {
                    pendingItem = item;
                    TrackInfoMetadataCallback callback = new TrackInfoMetadataCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask loader = new AssetInfoTask(callback);
                        trackInfoTask = loader;
                        try {
                            String address = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                // Prefixes the playlist folder: folder radio and uri a.mp3 become
                                // radio/a.mp3; a null or empty folder leaves the uri unchanged.
                                address = folder + "/" + address;
                            }
                            // Location in assets may be a sub-path
                            loader.execute(getAssets().openFd(address));
                        } catch (IOException e) {
                            e.printStackTrace();
                            // When the asset cannot be opened, the pending state is cleared and
                            // TrackInfoFallbackRunnable is posted for this item instead of running
                            // a task.
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) handler.post(new TrackInfoFallbackRunnable(this, item));
                        }
                    } else {
                        HtmlTrackInfoTask loader = new HtmlTrackInfoTask(callback);
                        trackInfoTask = loader;
                        loader.execute(item.uri);
                    }
                }
            } else {
                // Without a pending item NoTrackRunnable is posted and the failure is logged.
                if (handler != null) {
                    handler.post(new NoTrackRunnable(this));
                }
                Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Rereads the playback mode, binds the audio service once, registers the receivers, then syncs
     * the UI with whatever the service already holds.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Check prefs in case it's been changed from another activity
        streamType = PodcastPreferences.getPlaybackMode(this);

        // bindRequested blocks a second bind while the first connection is still pending; onStop
        // clears both flags.
        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent playbackIntent = new Intent("com.mivorio.dev335074.app440690.audio.action.START", null, this, AudioService.class);
            // Player type 3 is the same value this activity sets on the service in every playback
            // path.
            playbackIntent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if needed; the connection result arrives in
            // playbackConnection.onServiceConnected.
            bindService(playbackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Register service receivers to receive messages
        if (audioServiceReceiver == null) {
            // The actions handled by AudioServiceReceiver; each maps to one branch of its
            // onReceive.
            IntentFilter stateFilter = new IntentFilter("com.mivorio.dev335074.app440690.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.mivorio.dev335074.app440690.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.mivorio.dev335074.app440690.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.mivorio.dev335074.app440690.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.mivorio.dev335074.app440690.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev335074.app440690.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev335074.app440690.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // These five actions cover the manager's load, not-loaded, save, expand and error
            // results.
            IntentFilter stateFilter = new IntentFilter("com.mivorio.dev335074.app440690.Radio238977.PlaylistManager.broadcast.PLAYLIST_LOADED");
            stateFilter.addAction("com.mivorio.dev335074.app440690.Radio238977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            stateFilter.addAction("com.mivorio.dev335074.app440690.Radio238977.PlaylistManager.broadcast.PLAYLIST_SAVED");
            stateFilter.addAction("com.mivorio.dev335074.app440690.Radio238977.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            stateFilter.addAction("com.mivorio.dev335074.app440690.Radio238977.PlaylistManager.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, stateFilter);
            }
        }

        // Does nothing on a first start, because audioService stays null until the connection
        // callback runs.
        syncPlaybackUi();
    }

    /**
     * Updates title, time text and play or pause buttons from the service, but only when the
     * service's playlist matches this one; otherwise the UI is left as it is.
     */
    private void syncPlaybackUi() {
        // Sync UI playback position and play/pause button
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // After an Activity destroy, show the current track title
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                int curPos = audioService.getPosition();
                // A position of -1 is shown as 0:00.
                setTimeText(curPos != -1 ? TimeFormat.format(curPos) : "0:00");

                // Starts the one-second progress loop, which progressRunnable keeps going by
                // reposting itself while playing.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio238977_PlaylistManager.isSavingOrExpanding(this)) {
                // An expand or save may already be in progress
                savePlaylistState();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when bound or when a bind is still pending, since bindService registered the
        // connection in both cases.
        if (audioBound || bindRequested) {
            unbindService(playbackConnection);
            audioBound = false;
            bindRequested = false;
        }

        // Receivers are unregistered and set to null so the next onStart registers fresh ones.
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

        // Unbind views that might be used by a callback
        trackTitleView = null;
        // Views are dropped so callbacks arriving after stop look them up again through
        // findViewById.
        seekBar = null;

        // Collapses any refresh progress and clears startProgressWhenReady.
        hideRefreshAction();
    }

    /**
     * On connect it syncs the UI, then gives the service this playlist when it has none, or adopts
     * the service's own object when it matches, and leaves a different playlist alone; finally it
     * consumes any pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder carries a reference to the service read through serviceRef; a null result
            // leaves audioService null, which the later checks handle.
            audioService = (AudioService) binder.serviceRef.get();
            audioBound = true;

            syncPlaybackUi();

            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A paused track of this playlist makes the time text blink.
                pauseBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A missing or empty service playlist is replaced by this one, without autoplay.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no playlist yet, so give it this one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // Use the existing playlist object in the service
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // Add playlist to the adapter
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Autoplay only when the service is stopped, or paused on a different playlist; a
                // playing service is never interrupted. Example: paused on another playlist with
                // autoPlayTrack 2 plays track 2.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    // Both requests are cleared even when no playback started, so a later
                    // reconnect cannot start it.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only clears audioBound; audioService keeps its last reference until onDestroy.
            audioBound = false;
        }
    };

    /**
     * Shows exactly one of play and pause when both exist; playing counts only when the service
     * holds this playlist, so another playlist playing still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Hide the play button if already playing, show the pause button
        playing = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;

        switch (v.getId()) {
            // Previous and next go to the service when it holds this playlist; otherwise they only
            // move the playlist's current index and redraw the list.
            case R.id.prev: {
                if (isPlayingPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.play: {
                if (audioService != null) {
                    // Hands this playlist to the service and starts playback at its current index,
                    // or index 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev335074.app440690.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio238977");
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case R.id.next: {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.indicator_shuffle: {
                // Toggles between sequential and shuffle and toasts the new state.
                ShuffleMode shuffle = currentShuffleMode();
                if (shuffle == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                // Cycles repeat OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
                // or mode counts as OFF.
                RepeatMode repeat = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
                switch (repeat) {
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Applies the mode to the service and the playlist, stores its enum name under REPEAT_MODE,
     * and toasts the message only when it is not empty.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously before returning.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on both this playlist and the service's playlist, which can be different
     * objects, then stores the enum name that currentShuffleMode reads back.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        // Set in current list
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        // Update the shared playlist's shuffle mode
        Playlist sharedPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (sharedPlaylist != null) {
            sharedPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Maps a RingtoneManager type to its display string; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundName(int type) {
        int title;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                title = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                title = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                title = R.string.ringtone;
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(title);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION which is -1, are ignored.
     */
    @Override
    public final void onTrackClick(final int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        eventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio238977");
    }

    /**
     * Each entry's group id selects the action and its item id is the track position, which
     * onContextItemSelected reads back: group 6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, and hasTelephony treats a missing
        // TelephonyManager as having it.
        if (ringtoneMenu && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenu) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenu) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenu) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id with the track position as item id; groups 1 to 3 set a sound
     * after checking write-settings access, 4 shares the chosen track and 6 opens track info.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int track = item.getItemId();

        if (track == -1) {
            // -1 is an error
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenu) {
                    // Without write-settings access the request is parked and the settings screen
                    // is offered; onActivityResult continues it.
                    if (canWriteSettings()) {
                        setSoundFromTrack(PERMISSION_REQUEST_RINGTONE, track);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_RINGTONE, track);
                    }
                }
                break;
            // Groups 11 to 19 are handled here but never added by onCreateTrackContextMenu().
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            // The play and load PendingIntents get separate request codes from
                            // RequestCodes. PendingIntents are matched by request code and
                            // intent, so separate codes keep one from replacing the other.
                            int intentRequest = RequestCodes.next();
                            Playlist plist = playlist;
                            String title = audioItem.title;
                            Intent service = new Intent("com.mivorio.dev335074.app440690.audio.action.PLAY", null, this, AudioService.class);
                            service.putExtra("com.mivorio.dev335074.app440690.extra.TRACK_INDEX", track);
                            service.putExtra("com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", 3);
                            if (plist != null) {
                                service.putExtra("com.mivorio.dev335074.app440690.extra.PLAYLIST_ID", plist.id);
                            }
                            service.putExtra("com.mivorio.dev335074.app440690.extra.PLAYLIST_MANAGER_PREFIX", Radio238977_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                service.putExtra("com.mivorio.dev335074.app440690.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio238977_PlaylistManager.createLoadIntent(this, "Radio238977_playlist.json");
                            // The load PendingIntent wraps the manager's load intent for the
                            // playlist file and travels as an extra on the play intent.
                            service.putExtra("com.mivorio.dev335074.app440690.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playBackIntent = PendingIntent.getService(this, intentRequest, service, 0);
                            if (playBackIntent != null) {
                                // Uses the bound cache service when available, otherwise sends a
                                // DOWNLOAD start command carrying the same play PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(audioItem.uri, false, true, playBackIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev335074.app440690.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev335074.app440690.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev335074.app440690.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev335074.app440690.extra.AUTOPLAY_INTENT", playBackIntent);
                                    startService(intent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio238977");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    // Downloads without autoplay, and only items that are downloadable and not
                    // live streams.
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev335074.app440690.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev335074.app440690.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev335074.app440690.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // Play track
                playTrack(track);
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio238977");
                break;
            }
            case 16: {
                // Pause track
                if (audioService != null && playlist != null && isPlayingPlaylist() && playlist.isCurrentIndex(track)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case 17: {
                // Stop track
                if (audioService != null && playlist != null && isPlayingPlaylist() && playlist.isCurrentIndex(track)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case 18: {
                // Reset track
                if (audioService != null && playlist != null) {
                    boolean updateList = false;
                    if (isPlayingPlaylist() && playlist.isCurrentIndex(track)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        updateList = true;
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(track), 0);
                        }
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(track), 0);
                            updateList = true;
                        }
                    }
                    if (updateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Deletes the cached file through the bound service, or through a DELETE start
                // command when not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev335074.app440690.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev335074.app440690.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 2:
                if (notificationMenu) {
                    if (canWriteSettings()) {
                        setSoundFromTrack(PERMISSION_REQUEST_NOTIFICATION_SOUND, track);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION_SOUND, track);
                    }
                }
                break;
            case 3:
                if (alarmMenu) {
                    if (canWriteSettings()) {
                        setSoundFromTrack(PERMISSION_REQUEST_ALARM_SOUND, track);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_ALARM_SOUND, track);
                    }
                }
                break;
            case 4: {
                if (shareMenu) {
                    Intent shareIntent = null;

                    // Shares the selected track rather than the current one.
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(track);
                        if (currentItem != null) {
                            String shareContent = describeNowPlaying(currentItem);

                            if (shareContent.length() == 0) {
                                shareContent = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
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
                break;
            }
            case 5:
            // Group 5 and unknown groups are left unhandled so the base class sees them.
            default:
                handled = false;
                break;
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null) {
                        // pendingItem is set before showDialog because onPrepareDialog starts the
                        // lookup from it.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
        }

        return handled || super.onContextItemSelected(item);
    }

    /**
     * Parks the request code and track, then asks for confirmation; OK opens the write-settings
     * screen for this package, while negative, cancel or back clears the parked request.
     */
    private void requestWriteSettings(final int requestCode, final int track) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        // Cancelled
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent settings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the settings screen on this app's own entry.
                        settings.setData(Uri.parse("package:com.mivorio.dev335074.app440690"));
                        startActivityForResult(settings, CONFIRM_WRITE_SETTINGS);
                        break;
                    }
                    default:
                    {
                        // Cancelled
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelled
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not used; write-settings access is checked again, and when granted
        // the parked request continues.
        if (requestCode == CONFIRM_WRITE_SETTINGS) {
            boolean granted = canWriteSettings();
            if (granted) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundFromTrack(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second gate, for external storage write: when granted it calls setSound at once and clears
     * the parked request; otherwise it asks, with a rationale dialog first when the system wants
     * one, and onRequestPermissionsResult finishes with the parked track.
     */
    private void setSoundFromTrack(int requestCode, int track) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = track;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case PERMISSION_REQUEST_RINGTONE: {
                    setSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_REQUEST_NOTIFICATION_SOUND: {
                    setSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_REQUEST_ALARM_SOUND: {
                    setSound(track, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            // Clear permission request flags
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                            // Cancelled
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // pendingRequestCode equals requestCode here, because it was set at
                            // the top of this method.
                            ActivityCompat.requestPermissions(Radio238977.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                            break;
                        }
                        default:
                        {
                            // Cancelled
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelled
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
        } else {
            // The result arrives in onRequestPermissionsResult()
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        }
    }

    /**
     * The same listener receives both buttons, so it must switch on which one was pressed.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Uses the parked track index because the permission result carries only the request code; an
     * empty grantResults, as after an interrupted request, counts as denied. The parked request is
     * cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private static boolean isStorageMounted() {
        // True only for the MEDIA_MOUNTED state, not for a read-only mount.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order storage mounted, playlist present, valid index, not a live stream, and
     * telephony for ringtones; the first failed check picks the toast text. On success the item,
     * folder and type go to SetRingtoneService.
     */
    private void setSound(int track, int type) {
        String message = null;
        int duration = -1;
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev335074.app440690.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev335074.app440690.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev335074.app440690.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            duration = Toast.LENGTH_LONG;
                        }
                    } else {
                        message = getString(R.string.unable_to_set_live_stream, getSoundName(type));
                        duration = Toast.LENGTH_LONG;
                    }
                } else {
                    message = getString(R.string.error_could_not_get_selected_item);
                    duration = Toast.LENGTH_LONG;
                }
            } else {
                message = getString(R.string.error_no_playlist);
                duration = Toast.LENGTH_LONG;
            }
        } else {
            message = getString(R.string.unable_to_set_no_external_storage, getSoundName(type));
            duration = Toast.LENGTH_LONG;
        }

        // duration is still -1 only on the success path, so no toast is shown then.
        if (duration != -1) {
            Toast.makeText(this, message, duration).show();
        }
    }

    /**
     * Sets the current index, then hands the playlist to the service and sends a play command for
     * that index. The adapter must have an item at the index, so an out-of-range track or missing
     * adapter sends nothing. When not bound it binds with the same intent.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = adapter != null ? (AudioItem) adapter.getItem(track) : null;
        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.mivorio.dev335074.app440690.extra.TRACK_INDEX", track);
            startService(i);
            // Nulling the title view lets syncPlaybackUi rewrite the title from the service.
            trackTitleView = null;
            if (!audioBound) {
                bindRequested = true;
                bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves every field onCreate restores; pendingItem is stored only while a lookup runs, so its
     * absence tells onCreate none was running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is read only while the dialog is open; otherwise the last stored
        // value is written.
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position and player state are saved each time the activity leaves the foreground.
        saveScroll();
        retaining = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reads the manager's status: EXPANDED re-expands, SAVED reloads with a 24-hour max age of
        // 86,400,000 ms, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            // Add back saved list, or re-expand playlist
            PlaylistStatus status = Radio238977_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000; // 24 hours
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDestroy() {
        // Cancels a running lookup and drops references; unbinding from the service already
        // happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Reconciles every playlist item's cache record with its file and the service's playback state
     * in the background, returning whether anything changed so onPostExecute redraws the list;
     * activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio238977 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updateList = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once, so the whole loop uses one consistent value.
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean downloadAllowed = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean matchingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // The current-item checks below also require matchingPlaylist, so items are
                    // never marked playing for another playlist.
                    AudioItem currentItem = matchingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Stops early once cancelled, which onStop does.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean matchesCurrent = item.matches(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A record marked cached loses the flag when caching is off, its
                                // file name is empty or the file is gone; for example a cached
                                // record whose file was deleted is set to false.
                                if (cacheItem.cached) {
                                    if (!cacheEnabled || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        updateList = true;
                                    }
                                } else {
                                    // A downloaded record without the flag is reset to NONE if its
                                    // file is unusable, or flagged as cached if the file exists.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (!cacheEnabled || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()) {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        } else {
                                            activity.audioCacheService.setItemFlag(url, true);
                                        }
                                        updateList = true;
                                    }
                                }
                                // This is the state read before the updates above, so a record
                                // just reset to NONE is not re-queued here.
                                CacheItem.CacheState currentStatus = cacheItem.state;
                                // Queued items are downloaded when auto download is allowed;
                                // PLAYING or STREAMING marks on items that are not the service's
                                // current track become STOPPED.
                                if (downloadAllowed && currentStatus == CacheItem.CacheState.QUEUED) {
                                    // Start queued downloads when downloading is allowed
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((currentStatus == CacheItem.CacheState.PLAYING || currentStatus == CacheItem.CacheState.STREAMING)
                                        && (!matchingPlaylist || !matchesCurrent)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    updateList = true;
                                }
                            }

                            // The service's current item is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused.
                            if (matchingPlaylist && matchesCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updateList = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    updateList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Audio service isn't bound. We don't worry about playback status, just verify if the file exists
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (!cacheEnabled || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                    } else {
                                        // A valid cached entry needs no change and does not set
                                        // updateList.
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (!cacheEnabled || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                }
                                // Every record that reaches this point was changed, so the list is
                                // redrawn.
                                updateList = true;
                            }
                        }
                    }
                }
            }
            return updateList;
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean updateList = (Boolean) result;
            // Skips redrawing when cancelled or when the list view is gone.
            if (!isCancelled() && updateList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * On connect, points the cache service at CACHE_SERVICE_FILENAME and starts
     * startMergeAndDelete with MERGE_FILENAME.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.switchCacheFile(CACHE_SERVICE_FILENAME);
            audioCacheService.startMergeAndDelete(MERGE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Created with the activity on the UI thread, so posted runnables run on the main looper.
     */
    private final Handler handler = new Handler();

    /**
     * Reuses one Toast, so a new message replaces the shown one; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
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
     * Updates seek bar and time text once, then reposts itself after 1000 ms while the service is
     * playing; the loop ends simply by not reposting.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int pos = audioService.getPosition();
                    if (pos != (-1)) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    final int pos = audioService.getPosition();
                    if (pos != (-1)) {
                        setTimeText(TimeFormat.format(pos));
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

    /**
     * Looks the time view up lazily, so it also works after onStop dropped other views.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private TextView timeCurrentView;

    /**
     * Passed to the Blinker field; each run flips the time text between visible and invisible.
     */
    private class BlinkRunnable implements Runnable {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    }

    // Stops the blinking and shows the time again
    private void resetBlink() {
        // Visibility is forced back to VISIBLE because the blink can stop while the text is
        // hidden.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void pauseBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Sets seek bar and time text back to zero, looking the seek bar up if needed.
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
     * Applies service broadcasts to the UI, ignoring every one of them while the service holds a
     * different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev335074.app440690.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.STATE");
                intent.getIntExtra("com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            // Preparing shows the new title and the pause button, stops the blink
                            // and resets the time.
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();

                        // Reset progress bar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetBlink();

                        // The title is cleared on stop unless it is already the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    }
                    case Playing: {
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    }
                    case Paused:
                        updatePlayPauseButtons(false);
                        pauseBlink();
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change so row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev335074.app440690.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; non-empty text is blanked when the service is stopped
                // and the title is not already no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTitleText(nowPlaying);
            } else if ("com.mivorio.dev335074.app440690.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent.
                    final int pos = intent.getIntExtra("com.mivorio.dev335074.app440690.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormat.format(pos));
                } else {
                    final int pos = intent.getIntExtra("com.mivorio.dev335074.app440690.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(pos));
                }
            } else if ("com.mivorio.dev335074.app440690.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Stores the text in statusText before touching the view, so it is saved even when the view is
     * missing.
     */
    private void setTitleText(String nowPlaying) {
        statusText = nowPlaying;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(nowPlaying);
        }
    }

    private Blinker blinker = new Blinker(new BlinkRunnable());
    private SeekBar seekBar;

    private TextView trackTitleView;

    /**
     * Starts a LOAD on the manager service for the playlist file, with maxAge in milliseconds as
     * an extra; the outcome comes back as a broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev335074.app440690.Radio238977.PlaylistManager.action.LOAD", null, this, Radio238977_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME", "Radio238977_playlist.json");
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Gives the manager a playlist built with this activity's key and modes but no tracks added,
     * then starts an EXPAND with the four resource arrays and a save afterwards; the refresh
     * progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev335074.app440690.Radio238977.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio238977_PlaylistManager.class);
        PlaylistBuilder builder = new PlaylistBuilder(this);
        // The cache key identifies this playlist uniquely
        builder.key = CACHE_KEY_RADIO_PLAYLIST;
        builder.creationMode = CreationMode.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio238977_PlaylistManager.setCurrentPlaylist(builder.build());


        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILES_RES_ID", R.array.Radio238977_track_files);
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio238977_track_titles);
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio238977_track_descriptions);
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio238977_track_types);
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME", "Radio238977_playlist.json");
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Receives the ringtone service's success and error broadcasts; neither branch changes the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev335074.app440690.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev335074.app440690.SetRingtoneService.ERROR".equals(action)) {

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
     * Clears the pending lookup and, on the main thread, swaps the progress dialog for the info
     * dialog. Metadata other than MediaTrack.empty() adds the song title below the track title
     * after two line breaks plus a status block with listener counts and bitrate; otherwise only
     * title and description show.
     */
    void showTrackInfo(AudioItem audioItem, MediaTrack metadata) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            final MediaTrack metadata2 = metadata;
            final AudioItem item = audioItem;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Compared by identity with the MediaTrack.empty() instance.
                    if (metadata2 != null && metadata2 != MediaTrack.empty()) {
                        String br = System.getProperty("line.separator");
                        trackInfoTitle = metadata2.getSongTitle().length() > 0
                                ? item.title + br + br + metadata2.getSongTitle()
                                : item.title;

                        trackInfoShoutcast = (getString(metadata2.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline)) + br
                                + getString(R.string.metadata_current_listeners, metadata2.currentListeners, metadata2.uniqueListeners) + br
                                + getString(R.string.metadata_peak_listeners, metadata2.peakListeners) + br
                                + getString(R.string.metadata_max_listeners, metadata2.maxListeners) + br
                                + getString(R.string.metadata_bitrate, metadata2.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are set empty so onPrepareDialog hides their
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    Analytics.logEvent("Radio", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist loaded) {
        // Acts only with a service and a loaded list. If the service's playlist differs from the
        // old one but is the same playlist as the loaded copy, the copy takes the service's
        // current track, found by index, then by item, then by uri; an unrelated service playlist
        // makes it return unchanged.
        if (audioService != null && loaded != null) {
            Playlist shared = audioService.getPlaylist();
            if (shared != null) {
                Playlist.prepare();
                if (!shared.matches(playlist)) {
                    if (!shared.isSamePlaylist(loaded)) {
                        return;
                    }
                    int index = shared.getCurrentIndex();
                    // The service's index is kept only when it is valid and its item matches the
                    // service's current item; for example index 3 holding the current item stays
                    // 3.
                    if (index == -1 || !AudioItem.areSame(shared.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = loaded.indexOf(audioItem);
                            if (index == -1) {
                                index = loaded.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded copy takes the service's playback state.
                loaded.state = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the manager's results: LOADED and EXPANDED both adopt the manager's current playlist
     * with repeat OFF and the current shuffle mode, LOADED also saves it and syncs the UI,
     * NOT_LOADED falls back to expanding, and ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev335074.app440690.Radio238977.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // match is computed against the old playlist, before playlist is replaced below.
                boolean match = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = currentShuffleMode();

                Playlist loaded = Radio238977_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Starts a SAVE of the adopted playlist through the manager.
                    savePlaylistState();

                    if (match) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        pauseBlink();
                    }
                }
            } else if ("com.mivorio.dev335074.app440690.Radio238977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev335074.app440690.Radio238977.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean match = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = currentShuffleMode();

                Playlist loaded = Radio238977_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    if (match) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev335074.app440690.Radio238977.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.mivorio.dev335074.app440690.Radio238977.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    /**
     * Uses the saved preference first, then this playlist, then the service, then SEQUENTIAL; a
     * saved name that is not a ShuffleMode constant throws.
     */
    private ShuffleMode currentShuffleMode() {
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        ShuffleMode shuffleMode = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Creates the adapter on first use or swaps its playlist, restores the scroll, then may
     * autoplay; the pending flags are consumed only when both playlist and service exist,
     * otherwise onServiceConnected consumes them.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio238977));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean match = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !match)) {
                    // Start playing desired track right now if stopped or paused with different playlist
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean match = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !match)) {
                    // Start playing first track if stopped or paused with different playlist
                    playTrack(0);
                }
            } else {
                // With nothing pending it returns early; autoPlayPending is already false then.
                return;
            }
            autoPlayPending = false;
        }
    }

    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to position 0 when nothing was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /** Clears the running track-info request, before its result is shown. */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Stores the first fully visible row, 0 when NO_POSITION says none is fully visible, plus the
     * playlist's state name and current index.
     */
    void saveScroll() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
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
     * True when the bound service's playlist matches this one, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    private void savePlaylistState() {
        Intent savePlaylistIntent = new Intent("com.mivorio.dev335074.app440690.Radio238977.PlaylistManager.action.SAVE", null, this, Radio238977_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME", "Radio238977_playlist.json");
        // The manager reads the playlist from its static current slot, so the slot is set before
        // the SAVE starts.
        Radio238977_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean isNewHtml(String html) {
        // A null uri is never new, and any other uri is new unless it equals lastBadHtml.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Expands the refresh item's action view, or records the request for onCreateOptionsMenu when
     * the item does not exist yet.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A -1 background keeps the panel color; the foreground is passed on, and -1 there falls
        // back to the theme color in applyThemeColors.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout bottomPanelLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (bottomPanelLayout != null) {
                bottomPanelLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    /**
     * A hue of -1 uses the toolbar theme's text color, keeping the default when the theme
     * attribute is missing; tintColor then becomes the theme accent with iconColor as fallback.
     * Play, pause and stop icons and the title and time text take iconColor.
     */
    private void applyThemeColors(int hue) {

        // For tools outside the toolbar
        if (hue == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                hue = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                iconColor = hue;
            }
        } else {
            iconColor = hue;
        }

        tintColor = iconColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(iconColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(iconColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private boolean hasTelephony() {
        // Phone type NONE means no telephony; a missing TelephonyManager counts as having
        // telephony.
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Below API level 23 there is no runtime write-settings check, so this returns true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                        : true;
    }
}
