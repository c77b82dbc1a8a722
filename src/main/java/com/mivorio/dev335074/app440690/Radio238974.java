/*
 * An activity that lists a playlist of audio tracks, controls playback through a bound
 * AudioService, and reacts to local broadcasts from that service, the playlist manager service and
 * the ringtone service. The playlist is either built at once from resource arrays or requested
 * from Radio238974_PlaylistManager, which answers with a broadcast. The receiver then adopts the
 * manager's playlist, carries the service's current track over in syncServicePlaylist and
 * refreshes the RecyclerView adapter. The playlist field, the audioService reference and the
 * autoPlayTrack and autoPlayPending flags are shared by onServiceConnected and
 * refreshPlaylistAdapter, and whichever of the two finds both a playlist and a service makes the
 * auto-play attempt. onStart binds the service and registers the receivers, and onStop undoes
 * both. The pending ringtone type and index, and the track info fields, carry state across
 * permission round trips, dialogs and recreation.
 */
package com.mivorio.dev335074.app440690;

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

/**
 * Acts as its own click listener for the playback buttons and as both track listeners of
 * PlaylistAdapter; refreshPlaylistAdapter passes this activity three times when it builds the
 * adapter.
 */
public class Radio238974
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean ready = true;

    /**
     * Static, so every instance shares one helper; only isParentReachable reads it.
     */
    private static MivorioActivity.ActivityDefaults activityHelper = new MivorioActivity.ActivityDefaults();

    /**
     * Request code for the system write-settings screen, matched in onActivityResult. The storage
     * permission requests use the ringtone types 1 to 3 as their codes instead, so this value must
     * stay clear of them.
     */
    static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    // Instance properties
    int appNameId = -1;
    /**
     * Binding callback for AudioService. If the service already holds a non-empty copy of this
     * same playlist, the activity adopts that object, so both share one current index and state.
     * If the service holds nothing, it is given ours. A service holding a different playlist is
     * not changed here, although the autoplay below may call playTrack, which replaces it.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {

            // The service is reached through the reference held by its ServiceBinder; the null
            // checks that follow cover the case where no service comes back.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // updateNowPlaying does nothing unless the service already holds the same playlist as
            // this activity, so on a first bind to an empty service the controls are left as they
            // are.
            updateNowPlaying();

            // A service already paused on this playlist makes the elapsed time blink at once, just
            // as the receiver's Paused case would.
            if (audioService != null
                    && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            // With no playlist yet, as while an expandable playlist is still with the manager, the
            // service is not touched here; the auto-play flags then wait for
            // refreshPlaylistAdapter, which the manager's broadcast leads to.
            if (playlist != null && audioService != null) {

                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    // Adopt the service's copy of the same playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {

                        playlist = servicePlaylist;
                        // Player type 3 and auto-play off are the same values playTrack and the
                        // play button set whenever they hand a playlist to the service.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // recyclerView is set in onCreate, before onStart binds, so it exists
                        // here; only the adapter may still be missing.
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }

                    }

                }
                else {

                    // A missing or empty service playlist is replaced by this activity's, so from
                    // here the service and the activity share one object.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                }

                // samePlaylist is read after the adoption or hand-over above, so in those cases it
                // is true and only a stopped service is auto-played. A service paused on some
                // other playlist may be taken over. Example: autoPlayTrack 2, with the service
                // paused on another playlist, gives mayAutoPlay true and calls playTrack(2), which
                // replaces the service's playlist.
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final boolean mayAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist);
                // A track index from the launching intent takes priority over the plain auto-play.
                // Both flags are cleared whether or not playback started, so a later rebind after
                // onStop and onStart does not try again, and the return skips the track-0 case.
                if (autoPlayTrack >= 0) {

                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;

                }

                // Set only for a fresh launch that did not come from a notification; such a launch
                // starts track 0 under the same stopped-or-other-playlist rule.
                if (autoPlayPending) {

                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;

                }

            }

        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared. The audioService reference stays, so code that checks it
            // for null still reaches the old object until onDestroy clears it.
            serviceBound = false;
        }

    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {

            // Same binder pattern as the audio connection, storing the cache service for the
            // context menu and the cache sync task.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The service is switched to one cache file first, and only then is
            // startMergeAndDelete called with the file carrying this activity's name.
            cacheService.switchCacheFile("audio_cache.dat");
            cacheService.startMergeAndDelete("Radio238974_cache.dat");

        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {

            cacheBound = false;
            // The listener is dropped with the binding, but cacheService itself keeps its value,
            // so the null checks on it elsewhere do not notice the disconnect.
            cacheListener = null;

        }

    };
    /**
     * The three receivers are created and registered in onStart, then unregistered and set to null
     * in onStop, so a null field means the receiver is not registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * Obtained in onCreate, before onStart and onStop use it to register and unregister the
     * receivers.
     */
    private LocalBroadcastManager localBroadcast;
    /**
     * True while the track info dialog is open. onPrepareDialog fills the dialog only when it is
     * set, and it is saved and restored with the instance state.
     */
    boolean showingTrackInfo;
    /**
     * Values shown in the track info dialog. setTrackInfo fills them, leaving artist, album and
     * year empty; onSaveInstanceState writes them and onCreate reads them back.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Default until applyThemeColors replaces it with the toolbar theme's text color or a swatch
     * color; accentColor is derived from the same value there.
     */
    private int toolbarColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * Set from onToolbarSwatchReady and used as the background of the music controls.
     */
    private int controlsBackgroundColor;

    /**
     * Both are -1 while no ringtone request is pending. A pending type is 1, 2 or 3 for ringtone,
     * notification or alarm, and the same number serves as the storage permission request code.
     */
    private int pendingRingtoneType = -1;   // requested type, and type used by onRequestPermissionsResult()
    private int pendingItemIndex = -1;      // used by onActivityResult() and onRequestPermissionsResult()
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * Created on first use by showToast and reused afterwards, so a new message updates the one
     * toast instead of making another.
     */
    private Toast toast = null;
    /**
     * Each flag gates both the matching entry in onCreateTrackContextMenu and its handling in
     * onContextItemSelected; the ringtone entry also needs telephony.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Built with no looper argument, so it posts to the thread that constructs the activity;
     * showTrackInfo and the track info error paths post their dialog work through it.
     */
    private final Handler uiHandler = new Handler();
    // For media controls
    private AudioService audioService;
    /**
     * Null while the cache service is not bound; the context menu then falls back to starting
     * AudioCacheService with intents.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceTask cacheListener;
    /**
     * Inflated in onCreateDialog for the track info dialog, then read by onPrepareDialog to fill
     * it and by onSaveInstanceState to capture its scroll.
     */
    private View trackInfoView;
    private int displayRotation = -1;
    private boolean configChanging;

    /**
     * Cancelled and cleared in onStop; its loops check isCancelled on every pass.
     */
    private CacheSyncTask syncTask;
    /**
     * Last text given to setTrackTitle. It is saved in instance state, put back in onCreate, and
     * compared with the no-track string when playback stops.
     */
    private String statusText;
    /**
     * May be replaced by the service's own object in onServiceConnected or by the manager's
     * playlist in the receiver, so no other code should keep an older reference to it.
     */
    private Playlist playlist;
    /**
     * Whether the resource arrays describe a playlist that must go through the playlist manager;
     * onRestart and onStop act on it, and it is restored from state while the manager is busy.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes that
     * item.
     */
    private boolean needRefresh;
    private boolean autoPlayPending;
    /**
     * Null until the options menu is built with a refresh item; showRefreshAction and
     * hideRefreshAction act on the item only when it is set.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu acts on it, and it survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Track index from the AutoPlayTrack extra on a fresh start, or -1 for none; cleared after the
     * first auto-play attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * Item whose info is being fetched. It stays set while the fetch runs, so onSaveInstanceState
     * stores it and the recreated activity knows a fetch was pending.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile so that a value written on another thread is seen by the UI thread;
     * isNewTrackInfoHtml compares item addresses against it.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the info dialog, captured at save time and applied when the dialog is
     * prepared; set to 0 for each newly shown dialog.
     */
    int trackInfoScrollY;

    /**
     * Cached title view, set to null in onStop and playTrack. updateNowPlaying writes the title
     * only while this is null, so clearing it is what lets the title change there.
     */
    private TextView trackTitleView;
    /**
     * serviceBinding is set when a bind is requested and serviceBound when it completes; onStart
     * binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    /**
     * Visibility the next blinker tick applies; each tick flips it.
     */
    private boolean blinkVisible = false;
    private TextView timeCurrentView;

    /**
     * Chooses the control color and paints the play, pause and stop icons and the title and time
     * text with it. A value of -1 asks for the text color of the toolbar theme, and without that
     * theme attribute the previous toolbarColor is kept. The accent starts as the control color
     * and is replaced by the theme's accent whenever the theme attribute exists.
     */
    private void applyThemeColors(final int toolbarColor) {

        if (toolbarColor == -1) {

            final int toolbarThemeAttrId = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);

            if (0 != toolbarThemeAttrId) {
                this.toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttrId));
            }

        }
        else {
            this.toolbarColor = toolbarColor;
        }

        accentColor = this.toolbarColor;

        final int toolbarThemeAttrId = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
        if (0 != toolbarThemeAttrId) {
            accentColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeAttrId), this.toolbarColor);
        }

        // Each view is looked up and null-checked on its own, since the controls layout may not
        // have been inflated.
        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.toolbarColor);
        }

        final TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.toolbarColor);
        }

        final ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio238974_activity_title);
    }

    /**
     * Builds the share text for one item, wrapped in the listening_to string. A non-empty title
     * gets any non-empty artist, album and year in parentheses, joined by commas, and a URL item
     * then gets a space and its uri appended. Example: title Song, artist Ann, no album, year 1999
     * gives Song (Ann, 1999). A null item fills the template with an empty label.
     */
    private String formatTrackLabel(final AudioItem item) {

        String trackLabel = "";

        if (item != null) {

            trackLabel = item.title;

            // Without a title the uri alone is used, with no metadata and no second copy of the
            // uri; a null or empty uri leaves the label empty.
            if (trackLabel == null || trackLabel.length() <= 0) {

                trackLabel = item.uri;

                if (trackLabel != null && trackLabel.length() > 0) {
                    trackLabel = item.uri;
                }
                else {
                    trackLabel = "";
                }

            }
            else {

                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;

                if (item.artist != null && item.artist.length() > 0) {
                    hasArtist = true;
                }

                if (item.album != null && item.album.length() > 0) {
                    hasAlbum = true;
                }

                if (item.year != null && item.year.length() > 0) {
                    hasYear = true;
                }

                // Only the fields present are listed: artist with year gives (Ann, 1999), album
                // alone gives (Disc), and with none of the three no parentheses are added.
                if (hasArtist || hasAlbum || hasYear) {

                    trackLabel = trackLabel + " (";
                    if (hasArtist) {

                        trackLabel = trackLabel + item.artist;

                        if (hasAlbum) {
                            trackLabel = trackLabel + ", " + item.album;
                        }

                        if (hasYear) {
                            trackLabel = trackLabel + ", " + item.year;
                        }

                    }
                    else if (hasAlbum) {

                        trackLabel = trackLabel + item.album;

                        if (hasYear) {
                            trackLabel = trackLabel + ", " + item.year;
                        }

                    }
                    else if (hasYear) {
                        trackLabel = trackLabel + item.year;
                    }

                    trackLabel = trackLabel + ")";

                }

                // For URL items the uri follows the title part, separated by one space.
                if (item.isUrl()) {

                    if (trackLabel.length() > 0) {
                        trackLabel = trackLabel + " ";
                    }

                    trackLabel = trackLabel + item.uri;

                }

            }

        }

        return getString(R.string.listening_to, trackLabel);

    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Second step of a ringtone request, reached once write-settings access is in place. With
     * storage write permission already granted it starts the ringtone service for the given type;
     * otherwise it asks for the permission and leaves the type and index pending for
     * onRequestPermissionsResult. Types 1, 2 and 3 map to ringtone, notification and alarm, and
     * any other type only clears the pending values.
     */
    private void setRingtoneAfterPermission(final int type, final int itemIndex) {

        // Store the type and the index for the selected media item, for use by the callback
        pendingRingtoneType = type;
        pendingItemIndex = itemIndex;

        // Check if the permission has been granted. If not, request it.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we provide an additional rationale to the user
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // When the platform says a rationale should be shown, the dialog comes first and
                // the request is sent only after its positive button.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                                final int which) {

                                switch (which) {

                                    // The pending type doubles as the request code, so
                                    // onRequestPermissionsResult can tell ringtone, notification
                                    // and alarm apart from requestCode alone.
                                    case DialogInterface.BUTTON_POSITIVE: {

                                        // Request the permission
                                        ActivityCompat.requestPermissions(Radio238974.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    }

                                    // Negative falls through to the default case, so declining or
                                    // otherwise dismissing the rationale clears both pending
                                    // values.
                                    case DialogInterface.BUTTON_NEGATIVE:

                                    default: {

                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;

                                    }

                                }

                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );

                // Returning here keeps the pending values for the request that may follow from the
                // dialog.
                return;

            }

            // No explanation needed; request the permission
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            // The pending values stay set; onRequestPermissionsResult uses them and then clears
            // them.
            return;

        }

        // Permission has already been granted
        switch (type) {

            // Already granted: the type is mapped straight to its RingtoneManager constant and the
            // service started.
            case 1:

                startSetRingtoneService(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:

                startSetRingtoneService(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:

                startSetRingtoneService(itemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;

        }

        // Cleared after the direct path too, so a later permission callback finds nothing pending.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;

    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the maximum age
     * in milliseconds. The PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts it can answer with
     * are handled by PlaylistManagerReceiver.
     */
    private void loadPlaylistFile(final long maxAgeMillis) {

        final Intent intent = new Intent("com.mivorio.dev335074.app440690.Radio238974.PlaylistManager.action.LOAD",
                null,
                this,
                Radio238974_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME", "Radio238974_playlist.json");
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);

    }

    /**
     * Takes the fetched data for an item, clears the fetch state at once and posts the dialog work
     * to uiHandler, so the dialogs are touched on the handler's thread whichever thread makes the
     * call.
     */
    void showTrackInfo(final AudioItem item, final MediaTrack mediaTrack) {

        // Clearing pendingItem first keeps onSaveInstanceState from saving an item whose fetch has
        // already finished.
        trackInfoTask = null;
        pendingItem = null;

        if (uiHandler != null) {

            uiHandler.post(new Runnable() {

                @Override
                public void run() {

                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills DIALOG_TRACK_INFO only when it is set.
                    removeDialog(DIALOG_GETTING_INFO);
                    setTrackInfo(item, mediaTrack);
                    // The progress dialog was removed just above, and a newly shown info dialog
                    // opens at the top rather than at an earlier dialog's scroll.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // Report the dialog was shown.
                    Analytics.logDetail("Radio", "Show Track Info",
                            isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");

                }

            });

        }

    }

    /**
     * Fills the dialog fields from the item and, when present, the stream metadata.
     * MediaTrack.empty() is compared by reference, so only that shared instance counts as no
     * metadata. With a song title, the dialog title becomes the item title, a blank line and the
     * song. The shoutcast text lists status, current and unique listeners, peak, maximum and
     * bitrate on separate lines.
     */
    private void setTrackInfo(final AudioItem item, final MediaTrack mediaTrack) {

        final String shoutcastInfo;

        if (mediaTrack != null && mediaTrack != MediaTrack.empty()) {

            final String lineSeparator = System.getProperty("line.separator");

            trackTitle = mediaTrack.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + mediaTrack.getSongTitle()
                    : item.title;

            shoutcastInfo = getString(
                    (mediaTrack.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners, mediaTrack.currentListeners,
                    mediaTrack.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, mediaTrack.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, mediaTrack.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, mediaTrack.bitrate);

        }
        else {

            trackTitle = item.title;
            shoutcastInfo = "";

        }

        trackShoutcast = shoutcastInfo;
        // Artist, album and year are always emptied here, so onPrepareDialog hides those sections
        // and only title, shoutcast and description can show.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;

    }

    /**
     * The fetch is over: the finished item is not written to saved state (as in showTrackInfo).
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * The new values are shown from the top of the dialog.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * The info dialog is built afresh for the new values.
     */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * An address counts as new when it is not null and differs from lastBadHtml; with lastBadHtml
     * null, every non-null address is new. onPrepareDialog fetches stream info only for new
     * addresses, and the analytics detail reports the same test.
     */
    private boolean isNewTrackInfoHtml(final String itemAddress) {
        return (itemAddress != null && !itemAddress.equals(lastBadHtml));
    }

    /**
     * Applies the shuffle mode to the activity playlist and to the service playlist, which may be
     * the same object, then stores its name so currentPlaylistMode reads it back first. A toast is
     * shown only for a non-empty message: menu selections pass null, while the shuffle indicator
     * passes a message.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode,
                                 final String toastMessage) {

        final Playlist.ShuffleMode finalShuffleMode = shuffleMode;

        // Update the current playlists, if they are initialized
        if (playlist != null) {
            playlist.shuffleMode = finalShuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = finalShuffleMode;
        }

        // Store the new shuffle mode
        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {

            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {

                editor.putString(PLAYLIST_MODE_KEY,
                        finalShuffleMode.name());
                // commit writes synchronously, so the stored mode is already in place for any
                // currentPlaylistMode call that follows.
                editor.commit();

            }

        }

        // Display a toast, if appropriate
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }

    }

    static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    /**
     * Same pattern for repeat mode, except that the service is told through setRepeatMode rather
     * than by changing its playlist directly; the name is stored under REPEAT_MODE_KEY.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode,
                               final String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {

            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();

            }

        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }

    }

    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers dismissals that reach neither button, such as back presses.
     */
    private void showPermissionDialog(final String displayMessage,
                                      final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener) {

        // Display the rationale and request the permission
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(displayMessage)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();

    }

    /**
     * Ids for the platform's managed dialogs. The activity keeps a created dialog per id until
     * removeDialog is called, which is why this code removes dialogs to get fresh ones.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_INFO = 3;

    /**
     * Builds the managed dialogs: the info dialog around a newly inflated layout kept in
     * trackInfoView, and an indeterminate progress dialog whose cancel aborts the running fetch.
     * Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {

        Dialog dialog;

        switch (id) {

            case DIALOG_TRACK_INFO: {

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(
                                android.R.string.ok,

                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        // OK and cancel both close the dialog, so both clear the
                                        // flag that onPrepareDialog and the saved state rely on.
                                        showingTrackInfo = false;
                                    }

                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {

                                    @Override
                                    public void onCancel(final DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }

                                }
                        );
                dialog = builder.create();

                break;

            }

            case DIALOG_GETTING_INFO: {

                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(final DialogInterface dialog) {

                        // Cancel acts only while a fetch is running; it drops the task and item
                        // and removes the dialog, so the next showDialog builds a new one.
                        if (trackInfoTask != null) {

                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_INFO);

                        }

                    }

                });

                dialog = progressDialog;
                break;

            }

            default: {

                dialog = super.onCreateDialog(id);
                break;

            }

        }

        return dialog;

    }

    /**
     * Share becomes an always-visible action with an icon when shareActionEnabled is set, and is
     * removed otherwise. The refresh item is kept and remembered only while needRefresh is set,
     * and a progress request made before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {

            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {

                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {

                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);

                }

            }

        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {

            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }

        }
        else {

            refreshItem = null;
            menu.removeItem(R.id.refresh);

        }

        return super.onCreateOptionsMenu(inflater, menu, true);

    }

    /**
     * Finds the controls, sets up the list, restores saved state, reads the launch extras and then
     * picks how the playlist is obtained; binding to the service is left to onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Get the local Broadcast manager instance
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio238974_activity_title);

        // Stub resource needs to be set before calling inflate
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {

            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own root id instead of overriding it.
            stub.setInflatedId(View.NO_ID);

            final View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }

        }

        // Each button is looked up only if not already set, and each gets this activity as its
        // click listener, so onClick dispatches them by view id.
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

        // Later code uses recyclerView without null checks, so the layout must contain it; fixed
        // size tells the list that adapter changes do not change its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // Becomes true when the saved state held an item whose info was being fetched; it makes
        // the playlist load below pass a maximum age of 0.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);

            // A non-null saved item marks a fetch that was still pending when the state was saved.
            pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);
            // The saved status text is put back into the title view straight away.
            statusText = savedInstanceState.getString(STATE_STATUS);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The menu flags are restored here, before the options menu is built, so
            // onCreateOptionsMenu sees them.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        boolean fromNotification = false;
        final Intent intent = getIntent();
        if (intent != null) {

            // The auto-play index is read only on a fresh start, so recreation after a rotation
            // does not play it again.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);

        }

        // Example: a fresh launch from a notification leaves autoPlayPending false, so the service
        // keeps playing as it was; a normal fresh launch sets it, and track 0 starts if the
        // service is stopped or paused on another playlist.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // There are two start paths. While the manager is not loading or expanding, an expandable
        // playlist goes through the playlist manager and arrives later by broadcast, while a plain
        // one is built from the resource arrays right here. While it is, only a fresh start
        // recomputes playlistExpandable; otherwise the restored flags stand.
        final boolean loadingOrExpanding = Radio238974_PlaylistManager.isLoadingOrExpanding(this);
        if (!loadingOrExpanding) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio238974_track_types,
                    R.array.Radio238974_track_files);

            if (playlistExpandable) {

                needRefresh = true; // because the playlist manager is starting to expand immediately
                // The maximum age is 0 while track info is pending or showing, and 86400000, one
                // day in milliseconds, otherwise.
                loadPlaylistFile((trackInfoPending || showingTrackInfo) ?
                        0 : 86400000L);

            }
            else {

                // The plain playlist uses the same key as the one expandPlaylist builds, and its
                // shuffle mode comes from the stored preference.
                final Playlist.PlaylistBuilder plistBuilder =
                        new Playlist.PlaylistBuilder(this);
                plistBuilder.key = "Radio238974/radio_playlist_3";
                final Playlist.PlaylistBuilder resourceBuilder = plistBuilder.addTracks(this,
                        R.array.Radio238974_track_files,
                        R.array.Radio238974_track_titles,
                        R.array.Radio238974_track_descriptions,
                        R.array.Radio238974_track_types);
                resourceBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
                resourceBuilder.shuffleMode = currentPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();
                // audioService is still null on creation, because onStart has not bound yet, so
                // this only fills the list; auto-play waits for onServiceConnected.
                refreshPlaylistAdapter();

            }

        }
        else {

            // Only a fresh start recomputes the flags; after recreation the restored values stand.
            // In either case playlist stays null until the manager's broadcast arrives.
            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(this, R.array.Radio238974_track_types,
                        R.array.Radio238974_track_files);
                needRefresh = playlistExpandable;

            }

            // Progress is requested before the menu exists; showRefreshAction then defers it
            // through startProgressWhenReady.
            if (Radio238974_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }

        }

        // Initialize the volume control for the device
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors for the toolbar theme's colors until a swatch arrives in
        // onToolbarSwatchReady.
        applyThemeColors(-1);

    }

    /**
     * Handles the options menu. When handled stays false, as for the shuffle items and for repeat
     * items without a playlist, the result comes from the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            // This item always answers with the no-current-track toast and does not move the list.
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh: {

                // The scroll position is saved first, so refreshPlaylistAdapter can restore it
                // once the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio238974");
                Analytics.logDetail("Radio", "Refresh", null);

                handled = true;
                break;

            }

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

            // With a current track in the service, the text is its now playing text, unless that
            // equals the no-track string, plus the uri of URL items. Otherwise the current item of
            // the activity playlist is formatted, and with nothing at all the app name fills the
            // listening_to template.
            case R.id.share: {

                String shareText = "";

                if (audioService != null && audioService.hasCurrentTrack()) {

                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();
                    // A URL item's uri follows after a space, or stands alone when no usable title
                    // was found.
                    if (currentItem != null && currentItem.isUrl()) {

                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;

                    }

                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = formatTrackLabel(playlist.getCurrentItem());
                }

                // Example: no service and a current index of -1 leave shareText empty, so the app
                // name is used.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;

            }

            case R.id.shuffle_mode_off:

                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:

                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stop is sent to the service as an intent with its stop action, not as a direct call;
            // without a service nothing is sent.
            case R.id.stop:

                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;

            default:
                break;

        }

        return handled || super.onOptionsItemSelected(item);

    }

    /**
     * Saves the list position whenever the activity leaves the foreground, and resets the
     * configuration change flag.
     */
    @Override
    public void onPause() {

        super.onPause();
        saveListPosition();
        configChanging = false;

    }

    /**
     * Runs before each managed dialog is shown. For the progress dialog it picks a fetch for
     * pendingItem: stream info for a live stream whose address is new, empty info at once for a
     * live stream equal to lastBadHtml, asset info for packaged assets, and an HTML fetch for the
     * rest. For the info dialog it fills the five sections from the track fields.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {

        super.onPrepareDialog(id, dialog);
        if (id != DIALOG_TRACK_INFO) {

            if (id == DIALOG_GETTING_INFO) {

                // pendingItem stays set while a fetch runs, so onSaveInstanceState can still save
                // it.
                final AudioItem item = pendingItem;
                if (item != null) {

                    if (item.type.isLiveStream()) {

                        if (isNewTrackInfoHtml(item.uri)) {

                            pendingItem = item;
                            final TrackCallback callback = new TrackCallback(this, item);
                            final StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                            return;

                        }

                        // A live stream whose address equals lastBadHtml gets the dialog right
                        // away with no metadata, with no fetch started.
                        showTrackInfo(item, MediaTrack.empty());
                        return;

                    }

                    pendingItem = item;
                    final MetadataCallback callback = new MetadataCallback(this, item);

                    if (item.isAsset()) {

                        final AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;

                        try {

                            String filename = item.uri;

                            // Assets are stored relative to the playlist folder
                            final String playlistPath = playlist != null ? playlist.folder : null;
                            if (playlistPath != null && !"".equals(playlistPath)) {
                                // Example: folder radio and uri a.mp3 open the asset radio/a.mp3;
                                // a null or empty folder opens the uri as given.
                                filename = playlistPath + "/" + filename;
                            }

                            assetTask.execute(getAssets().openFd(filename));
                            return;

                        } catch (IOException exception) {

                            // On a failed asset open the fetch state is cleared before an error
                            // task is posted through uiHandler.
                            exception.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new TrackInfoAssetErrorTask(this, item));
                            }
                            return;

                        }

                    }

                    // Items that are neither live streams nor assets are fetched as HTML from
                    // their uri.
                    final HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(callback);
                    trackInfoTask = htmlTask;
                    htmlTask.execute(item.uri);
                    return;

                }

                // The progress dialog is already showing with no item to fetch, so a no-item task
                // is posted and the error is logged.
                if (uiHandler != null) {
                    uiHandler.post(new TrackInfoNoItemTask(this));
                }
                Analytics.logDetail("Radio", "Show Track Info", "Error (AudioItem null)");

            }

            return;

        }
        else if (!showingTrackInfo || trackInfoView == null) {
            // The info dialog is filled only while showingTrackInfo is set and its view exists.
            return;
        }

        final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {

            titleText.setText((trackTitle != null && trackTitle.length() > 0) ?
                    trackTitle : getString(R.string.track_has_no_title));

        }

        // Each section has a heading, a divider line and a text. All three are shown together for
        // a non-empty value and hidden together for a null or empty one; artist, album and year
        // are empty after setTrackInfo.
        View view = trackInfoView.findViewById(R.id.artist_heading);
        final View artistHeading = view;
        view = trackInfoView.findViewById(R.id.artist_line);
        final View artistLine = view;
        final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

        if (trackArtist != null && trackArtist.length() > 0) {

            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {

                artistText.setText(trackArtist);
                artistText.setVisibility(View.VISIBLE);

            }

        }
        else {

            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }

        }

        view = trackInfoView.findViewById(R.id.album_heading);
        final View albumHeading = view;
        view = trackInfoView.findViewById(R.id.album_line);
        final View albumLine = view;
        final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

        if (trackAlbum != null && trackAlbum.length() > 0) {

            if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {

                albumText.setText(trackAlbum);
                albumText.setVisibility(View.VISIBLE);

            }

        }
        else {

            if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
                albumText.setVisibility(View.GONE);
            }

        }

        view = trackInfoView.findViewById(R.id.year_heading);
        final View yearHeading = view;
        view = trackInfoView.findViewById(R.id.year_line);
        final View yearLine = view;
        final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

        if (trackYear != null && trackYear.length() > 0) {

            if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {

                yearText.setText(trackYear);
                yearText.setVisibility(View.VISIBLE);

            }

        }
        else {

            if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
                yearText.setVisibility(View.GONE);
            }

        }

        view = trackInfoView.findViewById(R.id.shoutcast_heading);
        final View shoutcastHeading = view;
        view = trackInfoView.findViewById(R.id.shoutcast_line);
        final View shoutcastLine = view;
        final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

        // The shoutcast section has text only when setTrackInfo received real metadata.
        if (trackShoutcast != null && trackShoutcast.length() > 0) {

            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {

                shoutcastText.setText(trackShoutcast);
                shoutcastText.setVisibility(View.VISIBLE);

            }

        }
        else {

            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
                shoutcastText.setVisibility(View.GONE);
            }

        }

        view = trackInfoView.findViewById(R.id.description_heading);
        final View descriptionHeading = view;
        view = trackInfoView.findViewById(R.id.description_line);
        final View descriptionLine = view;
        final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

        if (trackDescription != null && trackDescription.length() > 0) {

            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {

                descriptionText.setText(trackDescription);
                descriptionText.setVisibility(View.VISIBLE);

                // The scroll is posted so it runs after the dialog is laid out; trackInfoScrollY
                // is read when the post runs, giving 0 for a new dialog or the saved offset after
                // recreation.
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

        }
        else {

            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
                descriptionText.setVisibility(View.GONE);
            }

        }

    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * requestCode is the pending ringtone type set by setRingtoneAfterPermission, so 1, 2 and 3
     * select ringtone, notification and alarm. An empty grantResults, which the platform gives for
     * an interrupted request, counts as not granted. The pending values are cleared on every path
     * afterwards, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {

        switch (requestCode) {

            case 1: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            }

            case 2: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            }

            case 3: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }

        }

        pendingRingtoneType = -1;
        pendingItemIndex = -1;

    }

    /**
     * Only expandable playlists are refreshed. A status of EXPANDED starts a new expansion, SAVED
     * reloads the file with a maximum age of 86400000 ms, and any other status leaves the playlist
     * as it is.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {

            AdHelper.reset();

            final PlaylistStatus status = Radio238974_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }

        }

    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();

    }

    /**
     * pendingItem is stored only when set, so a missing key means no fetch was pending. The
     * dialog's scroll is captured only while it is showing; otherwise onCreate's default of 0
     * applies.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {

        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {

            if (trackInfoView != null) {

                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {

                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);

                }

            }

        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString(STATE_STATUS, statusText);

    }

    /**
     * Reads the playback mode, binds to AudioService with the START action and player type 3,
     * registers the three local receivers and refreshes the now playing display. Each step is
     * skipped if already done, so repeated onStart calls without onStop neither bind nor register
     * twice.
     */
    @Override
    public void onStart() {

        super.onStart();

        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // Connect to the AudioService
        if (!serviceBound && !serviceBinding) {

            // serviceBinding is set before bindService, so onStop unbinds even if the connection
            // has not completed yet.
            serviceBinding = true;

            final Intent intent = new Intent("com.mivorio.dev335074.app440690.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", 3);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);

        }

        // Create the broadcast receiver if it does not exist
        if (audioReceiver == null) {

            // The audio receiver listens for the service's state, now playing text, position,
            // track and error broadcasts, all in the default category.
            IntentFilter filter = new IntentFilter("com.mivorio.dev335074.app440690.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev335074.app440690.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev335074.app440690.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev335074.app440690.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev335074.app440690.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Radio238974.AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }

        }

        // Create the ringtone receiver if it does not exist
        if (ringtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev335074.app440690.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev335074.app440690.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio238974.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }

        }

        // Create the playlist manager receiver if it does not exist
        if (playlistReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev335074.app440690.Radio238974.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev335074.app440690.Radio238974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev335074.app440690.Radio238974.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev335074.app440690.Radio238974.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev335074.app440690.Radio238974.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Radio238974.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }

        }

        // Update the UI if we're playing
        updateNowPlaying();

    }

    /**
     * Mirrors onStart: saves the playlist if needed, cancels the cache sync, unbinds, unregisters
     * the receivers, drops the cached views and collapses the refresh progress.
     */
    @Override
    public void onStop() {

        super.onStop();

        // An expandable playlist is written out before the activity goes into the background,
        // unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio238974_PlaylistManager.isSavingOrExpanding(this)) {
            // The file is written before the activity goes to the background, with the manager's
            // static slot set to this playlist first.
            savePlaylistFile();
        }

        if (syncTask != null) {

            syncTask.cancel(true);
            syncTask = null;

        }

        // Both flags are reset so the next onStart binds again.
        if (serviceBound || serviceBinding) {

            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;

        }

        // Unregister receivers
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so they are looked up again; a null trackTitleView also
        // lets updateNowPlaying rewrite the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();

    }

    /**
     * Cancels any running fetch and clears the item and service references before the superclass
     * teardown.
     */
    @Override
    public void onDestroy() {

        if (trackInfoTask != null) {

            trackInfoTask.cancel(true);
            trackInfoTask = null;

        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();

    }

    @Override
    public void onBackPressed() {

        // Process the back button as usual
        super.onBackPressed();

    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    }

    /**
     * A background of -1 leaves the controls color unchanged; the foreground is passed on, where
     * -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {

        if (backgroundColor != -1) {

            controlsBackgroundColor = backgroundColor;

            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }

        }

        applyThemeColors(foregroundColor);

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Points the list at the current playlist, creating the adapter the first time, and restores
     * the saved scroll position. With a service present it then makes the same auto-play choice as
     * onServiceConnected: the requested track, else track 0, and only if the service is stopped or
     * paused on another playlist.
     */
    private void refreshPlaylistAdapter() {

        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity's row layout; later calls only swap its
        // playlist.
        if (recyclerView.getAdapter() == null) {

            final PlaylistAdapter adapter =
                    new PlaylistAdapter(this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio238974);
            recyclerView.setAdapter(adapter);

        }
        else {

            final PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }

        }

        // Scroll to the position, if available
        restoreListPosition();

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {

                final Playlist serviceList = audioService.getPlaylist();
                final boolean samePlaylist = playlist.isSamePlaylist(serviceList);

                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;

            }
            else if (autoPlayPending) {

                final Playlist serviceList = audioService.getPlaylist();
                final boolean samePlaylist = playlist.isSamePlaylist(serviceList);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }

            }
            else {
                // Nothing was requested, so the flags are left as they are.
                return;
            }

            // Reached after either auto-play branch, so a request is used up once tried, whether
            // or not playback started.
            autoPlayPending = false;

        }

    }

    /**
     * Private preferences file shared by the shuffle and repeat settings; the list position code
     * uses the activity's own getPreferences file instead.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(AUDIO_PREFERENCES, MODE_PRIVATE);
    }

    private static final String AUDIO_PREFERENCES = "com.mivorio.dev335074.app440690.AudioActivity";

    /**
     * Keys for the saved instance state; onCreate reads each one back under the same name.
     */
    static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";

    /**
     * Order of sources: the stored preference, then the activity playlist, then the service, then
     * SEQUENTIAL. A stored name that matches no ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode currentPlaylistMode() {

        Playlist.ShuffleMode shuffleMode = null;
        final String storedMode = getAudioPreferences().getString(PLAYLIST_MODE_KEY, null);
        if (storedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (shuffleMode == null) {

            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }

        }
        return shuffleMode;

    }

    private static final String STATE_STATUS = "StatusText";

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Handles the return from the system write-settings screen. If access is now granted and a
     * request is pending, the flow goes on to the storage permission step; otherwise the pending
     * values are cleared. The superclass is called for every request code.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        switch (requestCode) {

            case REQUEST_WRITE_SETTINGS_PERMISSION: {

                if (canWriteSettings()) {

                    // Set the ringtone. The user should have already given permission
                    if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                        setRingtoneAfterPermission(pendingRingtoneType, pendingItemIndex);
                    }

                }
                else {

                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;

                }

                break;

            }

        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * First step of a ringtone request when write-settings access is missing: stores the pending
     * type and index and explains the need. The positive button opens the system screen for this
     * package, whose result arrives in onActivityResult.
     */
    private void requestWriteSettingsPermission(final int type, final int itemIndex) {

        pendingRingtoneType = type;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),

                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {

                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE: {

                                final Intent writeSettingsIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev335074.app440690"));
                                startActivityForResult(writeSettingsIntent,
                                        REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;

                            }

                            case DialogInterface.BUTTON_NEGATIVE:

                            default: {

                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;

                            }

                        }

                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                }
        );

    }

    /**
     * Settings.System.canWrite exists from API 23; on older versions write-settings access is
     * granted at install, so true is returned.
     */
    private boolean canWriteSettings() {

        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }

        return canWrite;

    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(final String message) {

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
     * Dispatches the control buttons by view id. Play hands the playlist to the service and starts
     * it at the playlist's current index; pause and stop send intents. Previous and next go
     * through the service when it holds this playlist, and otherwise only move the local cursor
     * and redraw the rows. The two indicators cycle shuffle and repeat.
     */
    @Override
    public void onClick(final View view) {

        if (view == null) {
            return;
        }

        final int id = view.getId();
        if (id == R.id.play) {

            // Without a service reference the play button does nothing.
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Index 0 is sent when there is no playlist; otherwise the playlist's current
                // index is sent as returned.
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }

                intent.putExtra("com.mivorio.dev335074.app440690.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", 3);

                startService(intent);

                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio238974");

            }

        }
        else if (id == R.id.pause) {

            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }

        }
        else if (id == R.id.stop) {

            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

        }
        else if (id == R.id.prev) {

            // isPlaylistPlaying is true only with a non-null service, which guards the service
            // calls here.
            if (isPlaylistPlaying()) {

                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));

            }
            else if (playlist != null) {

                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        }
        else if (id == R.id.next) {

            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {

                playlist.next(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        }
        else if (id == R.id.indicator_shuffle) {

            // The toggle reads the stored mode through currentPlaylistMode, not the playlist
            // field, so it follows what was last saved.
            if (currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        }
        else if (id == R.id.indicator_repeat) {

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the
            // current mode counts as OFF, so the first tap selects ONE_TRACK.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {

                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }

                default:
                    break;

            }

        }

    }

    /**
     * Negative indexes are ignored; valid taps play the track and log a play event.
     */
    @Override
    public final void onTrackClick(final int trackIndex) {

        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        buildEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio238974");

    }

    /**
     * Moves the playlist to the track first, then looks the item up through the adapter. Only when
     * that item exists and a service reference is present does it hand the playlist over with
     * auto-play off and send a play intent with the track index; otherwise only the local index
     * changes.
     */
    void playTrack(final int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        else {
            item = null;
        }

        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev335074.app440690.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes updateNowPlaying write the new title.
            trackTitleView = null;
            // If the binding was lost, the play intent is also used to bind again;
            // onServiceConnected then refreshes the display, so this returns early.
            if (!serviceBound) {

                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;

            }

            updateNowPlaying();

        }

    }

    /**
     * Builds the per-track menu. Each entry's item id carries the track index, and the group id
     * chooses the action: 6 for track info, and Menu.FIRST to Menu.FIRST + 3, that is 1 to 4, for
     * ringtone, notification sound, alarm sound and share, which onContextItemSelected maps back.
     */
    @Override
    public final void onCreateTrackContextMenu(
            final ContextMenu menu, final int trackIndex) {

        // An invalid index gets no entries at all.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        final AudioItem selectedItem = playlist.getItem(trackIndex);
        if (selectedItem != null) {

            menu.setHeaderTitle(selectedItem.title);
            menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);

        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            menu.add(Menu.FIRST, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(Menu.FIRST + 1, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(Menu.FIRST + 2, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(Menu.FIRST + 3, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
        }

    }

    /**
     * A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasTelephony() {

        final TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

    }

    /**
     * Handles the track menu: the item id is the track index, and -1 goes to the superclass. The
     * group picks the action; group 11, when its download was requested, and groups 14 and 15 log
     * a play event afterwards.
     */
    @Override
    public boolean onContextItemSelected(
            final MenuItem item) {

        final int selectedTrack = item.getItemId();

        if (selectedTrack == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();

        // Track info
        if (groupId == 6) {

            // Storing pendingItem before showDialog lets onPrepareDialog start the fetch for it;
            // true is returned even when no item was found.
            if (playlist != null) {

                final AudioItem selectedItem = playlist.getItem(selectedTrack);
                if (selectedItem != null) {

                    pendingItem = selectedItem;
                    showDialog(DIALOG_GETTING_INFO);

                }

            }

            return true;

        }

        boolean logPlay = false;

        switch (groupId) {

            // Ringtone, notification and alarm share one flow: write-settings access first,
            // through requestWriteSettingsPermission and onActivityResult when it is missing, then
            // the storage permission in setRingtoneAfterPermission.
            case 1: {

                if (ringtoneEnabled) {

                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(1, selectedTrack);
                    }
                    else {
                        requestWriteSettingsPermission(1, selectedTrack);
                    }

                }

                break;

            }

            case 2: {

                if (notificationEnabled) {

                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(2, selectedTrack);
                    }
                    else {
                        requestWriteSettingsPermission(2, selectedTrack);
                    }

                }

                break;

            }

            case 3: {

                if (alarmEnabled) {

                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(3, selectedTrack);
                    }
                    else {
                        requestWriteSettingsPermission(3, selectedTrack);
                    }

                }

                break;

            }

            // Share sends the formatted label as plain text, with a toast for a missing playlist
            // or a missing item.
            case 4: {

                if (shareEnabled) {

                    Intent shareIntent = null;

                    if (playlist != null) {

                        final AudioItem selectedItem = playlist.getItem(selectedTrack);
                        if (selectedItem != null) {

                            String title = formatTrackLabel(selectedItem);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);

                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }

                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }

                }

                break;

            }

            case 11: {

                // Download the track and play it once it is cached
                if (playlist != null) {

                    final AudioItem selectedItem = playlist.getItem(selectedTrack);
                    // Live streams and items that are not downloadable are skipped without a
                    // message.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {

                        // The play request and the reload request each get a fresh request code,
                        // so they become separate PendingIntents. The play intent carries the
                        // track index, player type, playlist id, manager action prefix, an
                        // optional title and the reload PendingIntent.
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = selectedItem.title;

                        // The play intent names AudioService by class rather than going through
                        // audioService, so it can be built without a bound service.
                        final Intent playIntent = new Intent("com.mivorio.dev335074.app440690.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev335074.app440690.extra.TRACK_INDEX", selectedTrack);
                        playIntent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio238974_PlaylistManager.getActionPrefix());
                        // The title extra is added only for a non-empty title.
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev335074.app440690.extra.TITLE", title);
                        }

                        final Intent loadIntent = Radio238974_PlaylistManager.createLoadIntent(this,
                                "Radio238974_playlist.json");
                        playIntent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        final PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null) {

                            // A bound cache service gets the request directly; otherwise the same
                            // request goes to AudioCacheService as a DOWNLOAD intent carrying the
                            // autoplay PendingIntent.
                            if (cacheService != null) {
                                cacheService.requestDownload(selectedItem.uri, false, true, pendingPlay);
                            }
                            else {

                                final Intent downloadIntent = new Intent("com.mivorio.dev335074.app440690.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev335074.app440690.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev335074.app440690.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev335074.app440690.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(downloadIntent);

                            }

                            logPlay = true;

                        }
                        else {

                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();

                        }

                    }

                }

                break;

            }

            case 12: {

                // Download the track without playing it
                if (playlist != null) {

                    final AudioItem selectedItem = playlist.getItem(selectedTrack);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {

                        if (cacheService == null) {

                            final Intent intent = new Intent("com.mivorio.dev335074.app440690.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev335074.app440690.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev335074.app440690.extra.AUTOPLAY", false);
                            startService(intent);

                        }
                        else {
                            cacheService.downloadFile(selectedItem.uri);
                        }

                    }

                }

                break;

            }

            // Cancelling needs a bound cache service; without one nothing happens.
            case 13: {

                if (playlist != null && cacheService != null) {

                    final AudioItem selectedItem = playlist.getItem(selectedTrack);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }

                }

                break;

            }

            case 14:
            case 15: {

                playTrack(selectedTrack);
                logPlay = true;
                break;

            }

            // Pause and stop act only when the row is the current track of the playlist the
            // service holds.
            case 16: {

                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(selectedTrack)) {

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));

                }

                break;

            }

            case 17: {

                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(selectedTrack)) {

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                }

                break;

            }

            // Resets the item's saved progress to 0, and also stops playback when the row is the
            // current track. Rows are redrawn only when something was reset, which without a bound
            // cache service happens only for the current track.
            case 18: {

                if (audioService != null && playlist != null) {

                    boolean dismissed = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(selectedTrack)) {

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(selectedTrack), 0);
                        }
                        dismissed = true;

                    }
                    else if (cacheService != null) {

                        cacheService.setItemProgress(playlist.getItemUri(selectedTrack), 0);
                        dismissed = true;

                    }

                    if (dismissed) {

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    }

                }

                break;

            }

            // Deletion goes through the bound cache service or, without one, through a DELETE
            // intent for the item's uri.
            case 19: {

                if (playlist != null) {

                    final AudioItem selectedItem = playlist.getItem(selectedTrack);
                    if (selectedItem != null) {

                        // Delete the cached file for this audio item
                        if (cacheService == null) {

                            final Intent cacheIntent = new Intent("com.mivorio.dev335074.app440690.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev335074.app440690.extra.FROM_URI", selectedItem.uri);
                            startService(cacheIntent);

                        }
                        else {
                            cacheService.deleteFile(selectedItem.uri);
                        }

                    }

                }

                break;

            }

            default:
                // Unknown groups go to the superclass and skip the play logging.
                return super.onContextItemSelected(item);

        }

        if (logPlay) {

            buildEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio238974");

        }

        return true;

    }

    /**
     * Hands a new playlist to the service while keeping the service's current track. When the
     * service's playlist does not match the activity field but is the same playlist, the index is
     * carried over: the service's index is kept if its item is the service's current item, else
     * the current item is looked up in the new list by item and then by uri. Example: service
     * index 3 holding a different item, found at 5, gives index 5.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {

        if (audioService != null && newPlaylist != null) {

            final Playlist servicePlaylist = audioService.getPlaylist();
            // Playlist.prepare() runs before the comparisons whenever the service already has a
            // playlist.
            if (servicePlaylist != null) {

                Playlist.prepare();

                if (!servicePlaylist.matches(playlist)) {

                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A service on some other playlist is left untouched and is not handed the
                        // new one.
                        return;
                    }

                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {

                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {

                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }

                        }
                        else {
                            index = -1;
                        }

                    }

                    // An index the new list rejects leaves the new list's own current index in
                    // place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }

                }

                // The service's playback state is copied onto the new list whenever the service
                // had a playlist.
                newPlaylist.state = audioService.getState();

            }

            // With no service playlist the new list is handed over as it is.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;

        }

    }

    /**
     * Receives the manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist with repeat OFF and the stored shuffle mode, sync it into the service and refresh
     * the list. LOADED also saves the file and refreshes the now playing display, while EXPANDED
     * collapses the refresh progress. NOT_LOADED starts an expansion, and ERROR collapses the
     * progress for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context,
                              final Intent intent) {

            final String actionName = intent.getAction();

            if ("com.mivorio.dev335074.app440690.Radio238974.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionName)) {

                // samePlaylist is taken before playlist is replaced: false without a service or
                // when the service holds a different playlist, true when the service holds this
                // one or none at all.
                boolean samePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    samePlaylist = false;
                }

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = currentPlaylistMode();

                final Playlist newPlaylist = Radio238974_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    // Repeat is reset to OFF on every load, whatever mode was stored.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize the new playlist with the service playlist
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    savePlaylistFile();

                    // samePlaylist implies a non-null service, which guards this call.
                    if (samePlaylist) {

                        // Set the audio service playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                    }

                    updateNowPlaying();

                    if (audioService != null
                            && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }

                }

            }
            else if ("com.mivorio.dev335074.app440690.Radio238974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionName)) {
                // A file that could not be loaded is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev335074.app440690.Radio238974.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionName)) {

                boolean samePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    samePlaylist = false;
                }

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = currentPlaylistMode();

                final Playlist newPlaylist = Radio238974_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize the new playlist with the service playlist
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (samePlaylist) {

                        // Set the audio service playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                    }

                }

                // Progress is collapsed even when the manager had no playlist to give.
                hideRefreshAction();

            }
            else if ("com.mivorio.dev335074.app440690.Radio238974.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionName)) {
                // Nothing to do once the playlist has been saved
            }
            else if ("com.mivorio.dev335074.app440690.Radio238974.PlaylistManager.broadcast.ERROR".equals(actionName)) {

                String status = intent.getStringExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.STATUS");
                if (status != null) {

                    // The status extra must be a PlaylistStatus constant name; only
                    // ERROR_EXPANDING changes anything here.
                    final PlaylistStatus statusObject = PlaylistStatus.valueOf(status);

                    switch (statusObject) {

                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }

                        default:
                            break;

                    }

                }

            }

        }

    }

    /**
     * Both ringtone results arrive here; neither leads to any action in this activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context,
                              final Intent intent) {

            final String actionName = intent.getAction();

            if ("com.mivorio.dev335074.app440690.SetRingtoneService.RINGTONE_SET".equals(actionName)) {
                // No feedback is shown when the ringtone was set
            }
            else if ("com.mivorio.dev335074.app440690.SetRingtoneService.ERROR".equals(actionName)) {
                // No feedback is shown on errors
            }

        }

    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, item not a live
     * stream, and telephony for the ringtone type only. The first failed check shows its toast;
     * otherwise SetRingtoneService is started with the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void startSetRingtoneService(final int index, final int type) {

        if (!isExternalStorageMounted())
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
        else if (playlist != null) {

            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }

            if (item != null) {

                final boolean isLiveStream = item.type.isLiveStream();
                if (!isLiveStream) {

                    boolean hasTelephony = true;
                    if (!hasTelephony()) {

                        // Not allowed for ringtone
                        hasTelephony = false;

                    }

                    // Notification and alarm sounds are allowed on devices without telephony.
                    if (hasTelephony || type != RingtoneManager.TYPE_RINGTONE) {

                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev335074.app440690.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev335074.app440690.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev335074.app440690.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);

                    }
                    else {

                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                    }

                }
                else {

                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();

                }

            }
            else {

                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }

        }
        else {

            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();

        }

    }

    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Maps a RingtoneManager type to its label; callers here pass only the three types, and any
     * other value throws.
     */
    private String getRingtoneTypeName(final int type) {

        int labelResId;

        switch (type) {

            case RingtoneManager.TYPE_RINGTONE: {
                labelResId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                labelResId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                labelResId = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }

        }

        return getString(labelResId);

    }

    /**
     * Seeds the manager's current playlist slot with a playlist that has no tracks yet but carries
     * the key, creation mode, shuffle and repeat. It then starts the manager's EXPAND action with
     * the resource array ids, the file name and the save-after-expanding flag, and shows refresh
     * progress until an expanded or error broadcast collapses it.
     */
    private void expandPlaylist() {

        final Intent intent = new Intent("com.mivorio.dev335074.app440690.Radio238974.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio238974_PlaylistManager.class);

        final Playlist.PlaylistBuilder plistBuilder = new Playlist.PlaylistBuilder(this);
        plistBuilder.key = "Radio238974/radio_playlist_3";
        plistBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
        plistBuilder.shuffleMode = currentPlaylistMode();
        plistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        plistBuilder.ownerClassName = getClass().getName();
        Radio238974_PlaylistManager.setCurrentPlaylist(plistBuilder.build());

        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio238974_track_files);
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio238974_track_titles);
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio238974_track_descriptions);
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio238974_track_types);
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME", "Radio238974_playlist.json");
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();

    }

    /**
     * Expands the refresh item's action view when the item exists, otherwise records the request.
     * Example: onCreate calls this before the menu exists, so startProgressWhenReady becomes true;
     * onCreateOptionsMenu then calls it again with refreshItem set, which expands the item and
     * resets the flag to false.
     */
    private void showRefreshAction() {

        boolean needsReady = false;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        else {
            needsReady = true;
        }

        startProgressWhenReady = needsReady;

    }

    /**
     * Also clears a deferred request, so a menu built later does not start progress.
     */
    private void hideRefreshAction() {

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;

    }

    /**
     * Scrolls to the row saved by saveListPosition in the activity's own preferences, or to row 0
     * when none was saved.
     */
    private void restoreListPosition() {

        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {

            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }

        }

    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible; commit writes
     * synchronously.
     */
    private void saveListPosition() {

        if (layoutManager == null) {
            return;
        }

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }

        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {

            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {

                edit.putInt("listIndex", index);

                // Add additional playlist information
                if (playlist != null) {
                    // With a playlist, its state name and current index are written alongside the
                    // row under their own keys.
                    edit.putString("playerState", playlist.state.name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                }

                edit.commit();

            }

        }

    }

    /**
     * True whenever the service holds the same playlist as this activity. The playback state is
     * not consulted, so a paused or stopped service on this playlist also counts; the UI updates
     * and the service receiver use it to ignore other playlists.
     */
    private boolean isPlaylistPlaying() {

        boolean is_playing = false;

        if (audioService != null && playlist != null) {

            final Playlist servicePlaylist = audioService.getPlaylist();
            final boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);

            if (samePlaylist) {
                is_playing = true;
            }

        }

        return is_playing;

    }

    /**
     * Returns radio_event.
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Exactly one of play and pause is made visible: pause only when the caller says playing and
     * the service holds this playlist.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {

        // Show the pause button only while this playlist is playing
        final boolean showPause = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {

            if (showPause) {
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

            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }

        }

    }

    /**
     * Acts only when the service holds this playlist. The title is written only while
     * trackTitleView is null, and the time shows the service position, or 0:00 for -1. While
     * playing, the progress updater is scheduled one second later on the time view, which
     * setCurrentTimeText has just looked up. The buttons then follow the service's playing state.
     */
    private void updateNowPlaying() {

        // Set the Now Playing text view
        if (audioService != null && isPlaylistPlaying()) {

            if (audioService.hasCurrentTrack()) {

                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormat.format(position));
                }
                else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {

                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }

                }

            }
            else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());

        }

    }

    /**
     * Looks the time view up once and reuses it; a layout without it makes this a no-op.
     */
    private void setCurrentTimeText(final String text) {

        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }

    }

    private void startTimeBlink() {

        if (blinker != null) {
            blinker.start();
        }

    }

    /**
     * The blink may have left the time hidden, so stopping it makes the view visible again.
     */
    private void stopTimeBlink() {

        if (blinker != null && timeCurrentView != null) {

            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Resets the seek bar and the time text, looking the seek bar up here if it was not found yet.
     */
    private void resetProgress() {

        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");

    }

    /**
     * True only with a bound cache service, a non-empty path and a file on disk at the path the
     * service maps it to.
     */
    boolean cachedFileExists(final String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    // Toggles the elapsed time display while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public void run() {

            // Each tick shows the time if blinkVisible is set and hides it otherwise, then flips
            // the flag, so the view alternates between visible and invisible.
            if (timeCurrentView != null) {

                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;

            }

        }

    });

    /**
     * Repeats every 1000 ms while the service is playing, posting itself on the seek bar when one
     * was found and otherwise on the time view. Once playback stops it is not posted again until
     * updateNowPlaying starts it anew.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService != null) {

                if (seekBar != null) {

                    final int position = audioService.getPosition();
                    if (position != -1) {

                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));

                    }
                    else {

                        // This clears the seekbar when playback is stopped.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");

                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                }
                else {

                    final int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // timeCurrentView was looked up by setCurrentTimeText just above.
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }

                }

            }

        }

    };

    /**
     * The playlist goes into the manager's static current slot before the SAVE action starts; it
     * is the same slot expandPlaylist seeds and the receiver reads with getCurrentPlaylist.
     */
    private void savePlaylistFile() {

        final Intent intent = new Intent("com.mivorio.dev335074.app440690.Radio238974.PlaylistManager.action.SAVE",
                null,
                this,
                Radio238974_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME", "Radio238974_playlist.json");

        Radio238974_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);

    }

    /**
     * Background pass over the playlist that brings each cache entry into line with the disk and
     * with the service; the activity field must be set before execute. With a service it also
     * marks the current track as streaming, playing or paused and stops entries that are no longer
     * current; without one it only fixes the cached flags. onPostExecute redraws the rows when
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio238974 activity;

        @Override
        protected final Object doInBackground(final Object[] parms) {

            boolean updateList = false;

            if (activity.playlist != null && activity.cacheService != null) {

                final boolean cacheEnabled = CachePrefs.isCacheEnabled();
                final boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    final boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem currentItem;
                    // A current item exists only when the service holds this playlist; otherwise
                    // AudioItem.empty() is used for the comparisons.
                    if (isSamePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }

                    final int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {

                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {

                            final String url = item.uri;
                            final boolean trackIsCurrent = item.matches(currentItem);

                            if (activity.cacheService.hasItem(url)) {

                                // Ensure the cached flag agrees with the file on disk
                                final CacheItem cachedItem = activity.cacheService.getCacheItem(url);

                                // A flagged entry loses its flag when caching is disabled or its
                                // file is gone.
                                if (cachedItem.cached) {

                                    if (!(cacheEnabled && activity.cachedFileExists(cachedItem.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        updateList = true;
                                    }

                                }
                                else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    if (cacheEnabled && activity.cachedFileExists(cachedItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updateList = true;

                                }

                                // The state comes from the entry as read above, not re-read after
                                // the flag and status updates.
                                final CacheItem.CacheState state = cachedItem.state;

                                // With auto download on, queued entries are downloaded unless they
                                // are live streams or not downloadable.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {

                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }

                                }
                                else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !trackIsCurrent)) {

                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    updateList = true;

                                }

                            }

                            // The current track's status is set even when the cache has no entry
                            // for it. Playing gives STREAMING or PLAYING depending on isStreaming,
                            // paused gives PAUSED, and any other service state leaves the entry as
                            // it is.
                            if (isSamePlaylist && trackIsCurrent) {

                                CacheItem.CacheState state;

                                if (activity.audioService.isPlaying()) {

                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }

                                }
                                else {

                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;

                                }

                                activity.cacheService.setItemStatus(url, state);
                                updateList = true;

                            }

                        }

                    }

                }
                else {

                    // Without a service only the cached flags are reconciled; entries that already
                    // agree are skipped without marking the list for redraw.
                    final int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {

                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {

                            final String url = item.uri;

                            if (activity.cacheService.hasItem(url)) {

                                // Ensure the cached flag agrees with the file on disk
                                final CacheItem cachedItem = activity.cacheService.getCacheItem(url);

                                if (cachedItem.cached) {

                                    if (cacheEnabled && activity.cachedFileExists(cachedItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);

                                }
                                else {

                                    if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheEnabled && activity.cachedFileExists(cachedItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                }
                                updateList = true;

                            }

                        }

                    }

                }

            }

            return updateList;

        }

        @Override
        protected final void onPostExecute(final Object result) {

            // The result is the boxed updateList flag from doInBackground; a cancelled task never
            // redraws.
            final Boolean updateList = (Boolean) result;

            if (!isCancelled() && updateList && (activity.recyclerView != null)) {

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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }

    }

    /**
     * Reacts to the service's broadcasts only while the service holds this activity's playlist.
     * State changes drive the play and pause buttons, the time blink, the progress reset and the
     * title, then redraw the rows. Position, now playing text and error broadcasts update the time
     * or the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String actionName = intent.getAction();

            if (!Radio238974.this.isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev335074.app440690.broadcast.STATE_CHANGED".equals(actionName)) {

                final String value = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.STATE");
                intent.getIntExtra("com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", 0);
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);

                switch (state) {

                    // Preparing shows pause, stops any blink, resets the progress to 0:00 and
                    // shows the service's now playing text.
                    case Preparing: {

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    }

                    // On stop the title is cleared unless it already shows the no-track text.
                    case Stopped: {

                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    }

                    // Playing goes through updateNowPlaying, which also restarts the one-second
                    // progress updates.
                    case Playing: {

                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    }

                    case Paused: {

                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    }

                    default:
                        break;

                }

                // Rows are redrawn after every state change, whatever the state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
            else if ("com.mivorio.dev335074.app440690.broadcast.POSITION_CHANGED".equals(actionName)) {

                // The position extra defaults to 0 when it is missing.
                if (seekBar != null) {

                    final int position = intent.getIntExtra("com.mivorio.dev335074.app440690.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));

                }
                else {

                    final int position = intent.getIntExtra("com.mivorio.dev335074.app440690.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormat.format(position));

                }

            }
            else if ("com.mivorio.dev335074.app440690.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName)) {

                String title = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string. A non-empty text arriving while the
                // service is stopped, with a title other than the no-track string, blanks the
                // title instead.
                if (title == null || title.length() == 0) {

                    title = getString(R.string.no_track);

                }
                else {

                    if (audioService != null) {

                        if (audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }

                    }

                }

                setTrackTitle(title);

            }
            else if ("com.mivorio.dev335074.app440690.broadcast.TRACK_CHANGED".equals(actionName)) {
                // Track changes are reflected through the state broadcasts
            }
            else if ("com.mivorio.dev335074.app440690.broadcast.ERROR".equals(actionName)) {

                // Error messages replace the title; without a message the title stays.
                String errorMessage = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }

            }

        }

    }

    /**
     * Keeps the text in statusText, which is saved in instance state and compared on stop, and
     * shows it in the title view, which is looked up once and then reused.
     */
    private void setTrackTitle(final String title) {

        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }

    }

}
