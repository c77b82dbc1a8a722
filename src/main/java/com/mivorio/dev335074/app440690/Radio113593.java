/*
 * Shows a radio playlist in a RecyclerView, with play, pause and stop controls, a time counter,
 * and a track-info dialog, and drives a bound AudioService that does the playing. The playlist is
 * built straight from resource arrays, or, when it is expandable, loaded, expanded and saved by
 * Radio113593_PlaylistManager through service intents whose results return as local broadcasts to
 * PlaylistManagerReceiver. Playback updates come from AudioServiceReceiver broadcasts and the
 * progressUpdater poll, and are acted on only while the service holds the same playlist as this
 * screen. Track info flows from a context-menu choice through a progress dialog, an async loader
 * and a posted callback into the trackInfo fields, which onPrepareDialog renders and the
 * saved-instance bundle carries across recreation. Ringtone actions pass a request code and row
 * through the write-settings and storage-permission steps in pendingRequestCode and
 * pendingPermissionType.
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
 * Registers itself as the click listener for the transport buttons and, through the
 * PlaylistAdapter built in refreshPlaylistView, as the listener for row taps and row context
 * menus.
 */
public class Radio113593 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Static, so one instance is shared by every instance of this activity; it is read only by
     * isParentReachable.
     */
    private static MivorioActivity.ActivityDefaults activityDefaults = new MivorioActivity.ActivityDefaults();

    /**
     * Every load, save and expand request to the playlist manager, and the load intent built for
     * download-then-play, names this file, so they all read and write the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio113593_playlist.json";

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio113593_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string-array resource rather than from code, so
        // changing them needs only a resource edit.
        return getResources().getStringArray(/*className*/R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is delegated to the shared defaults with the key "material" and this
        // activity as context.
        return activityDefaults.isReachable(this, "material");
    }

    /**
     * Ids for the managed-dialog API: showDialog builds a dialog once through onCreateDialog,
     * calls onPrepareDialog before each show, and keeps it until removeDialog. The progress dialog
     * is removed before the info dialog is shown.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * onActivityResult matches on this code to learn that the user has come back from the system
     * write-settings screen.
     */
    private static final int RESULT_WRITE_SETTINGS_REQUEST = 50;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist the list shows; null until it is built in onCreate or arrives from the playlist
     * manager. onServiceConnected may replace it with the service's own instance so both share one
     * current index and state.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected and cleared only in onDestroy; onServiceDisconnected leaves it
     * set. Every use checks it for null.
     */
    private AudioService audioService;
    /**
     * Set by cacheServiceConnection. While it is null, the download and delete menu actions start
     * AudioCacheService with intents instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * -1 means not yet looked up; onCreate fetches it once, and later instances keep the value
     * they fetched.
     */
    int appNameId = -1;
    /**
     * Keys for the saved-instance bundle, written in onSaveInstanceState and read back in
     * onCreate. STATE_GETTING_TRACK_INFO holds the pending AudioItem as a parcel, not a flag.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    /**
     * The refresh menu item whose action view is expanded while the playlist refreshes. It is null
     * before the menu is built and after onCreateOptionsMenu removes the item, and then
     * showRefreshAction can only set the pending flag.
     */
    private MenuItem refreshItem;
    /**
     * Records a request for the refresh spinner made before the menu existed; onCreateOptionsMenu
     * replays it once refreshItem is found. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. Only the expandable-playlist paths in onCreate
     * set it to true.
     */
    private boolean needRefresh;
    private PlaylistManagerReceiver playlistReceiver;
    private MetadataLoadTask cacheSyncTask;
    /**
     * Created during construction on the main thread, so runnables that loader callbacks post
     * through it update views on that thread.
     */
    private final Handler handler = new Handler();
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * True while the info dialog is meant to be on screen. Its OK button and cancel both clear it.
     * It is saved, so after recreation onPrepareDialog refills the rows and onSaveInstanceState
     * records the scroll position only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and is compared with the no_track text to decide whether a stopped
     * player's title is blanked.
     */
    private String statusText;
    /**
     * Values rendered by onPrepareDialog; a null or empty artist, album, year, status or
     * description hides that whole row. They are filled either by the metadata listener or by
     * showTrackInfo.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated each time onCreateDialog builds the info dialog. onPrepareDialog finds the row
     * views in it, and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * The vertical scroll of the info dialog. It is captured in onSaveInstanceState, re-applied
     * after the description is set, and reset to 0 whenever new info is loaded.
     */
    int trackInfoScrollY;
    private PlaybackMode streamType = PlaybackMode.STREAM;
    /**
     * The item whose info is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is shown,
     * cleared when a loader finishes, fails or is cancelled, and saved as a parcel so a recreated
     * activity still knows it.
     */
    AudioItem pendingItem;
    /**
     * The loader that is running. Keeping it lets the progress dialog's cancel, and onDestroy,
     * stop it with cancel(true).
     */
    TrackInfoTask currentTask;
    private ServiceTask infoTask;
    /**
     * A single Toast reused by showToast, so quick mode changes replace its text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    private int toolbarColor;
    private int toolbarTextColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * serviceBound turns true once onServiceConnected runs; bindRequested turns true as soon as
     * bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true, which also covers a bind still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for the row context menu. They gate both which entries
     * onCreateTrackContextMenu adds and whether onContextItemSelected acts on them. Share starts
     * enabled and the other three start disabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * True when the playlist comes through the playlist manager instead of straight from resource
     * arrays. This decides loading in onCreate, reloading in onRestart and saving in onStop; the
     * value is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. It is cleared once an
     * autoplay decision has been made with the service bound, so track 0 is started at most once.
     */
    private boolean autoPlay;
    private boolean showShareAction = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private boolean blinkVisible = false;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Hold the ringtone request (1 ringtone, 2 notification, 3 alarm) and the playlist row while a
     * permission step is in progress. Despite its name, pendingPermissionType holds the row. Both
     * are -1 when nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionType = -1;
    /**
     * Holds the one stream URI whose 7.html lookup last failed; a later failure replaces it. It is
     * volatile, so a write from the loader callback's thread is visible to reads on another
     * thread. It is saved across recreation.
     */
    volatile String lastBadHtml;
    private int lastRotation = -1;
    /**
     * A track index taken from the launching intent's "AutoPlayTrack" extra on a fresh launch
     * only, so a rotation does not replay it. -1 means none. It is consumed once and takes
     * priority over autoPlay.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds each managed dialog. The info dialog gets a freshly inflated trackInfoView and the
     * progress dialog gets a cancel handler; the content itself is filled in onPrepareDialog,
     * which runs before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // A null parent is passed because the view goes into the dialog. The reference is
                // kept in a field so the prepare and save steps can reach its child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlgInterface, int which) {
                                // Both the OK button and cancel clear the flag, so saved state
                                // does not reopen a dialog the user has dismissed.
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
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog infoDialog = new ProgressDialog(this);
                dialog = infoDialog;
                infoDialog.setMessage(getString(R.string.getting_track_info));
                infoDialog.setIndeterminate(true);
                infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlgInterface) {
                        // Cancelling while a loader runs interrupts the loader, drops the pending
                        // item and removes the dialog, so the next showDialog builds and prepares
                        // it again. When no task is running, the dialog is only dismissed and
                        // stays registered.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;

                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Rows are filled only when the flag is set, so a restored dialog whose flag was
            // cleared keeps its previous views.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title falls back to the track_has_no_title placeholder
                    // instead of hiding the row the way the other fields do.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each optional row has a heading, a divider line and a text view. All three are
                // shown only when the value is non-empty and are otherwise set to GONE so no blank
                // gap remains. For example, trackInfoArtist "" hides the three artist views. Each
                // view is null-checked in case the layout lacks it.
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
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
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
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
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
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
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
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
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
                        // The scroll is posted so it runs after the scroll view has been laid out
                        // with the new description; scrolling at once would measure against the
                        // old content height.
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
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Read once into a final local that the callbacks capture, so clearing the field later
            // does not affect a loader already running.
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream whose URI is not the one in lastBadHtml is fetched with
                // StreamInfoTask. When the URI did fail before, the info is shown at once with
                // MediaTrack.empty(), and no request is made.
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfo(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new StreamInfoTask.PlaybackListener() {
                            @Override
                            public void onTrackInfo(MediaTrack metadata) {
                                if (metadata == null) {
                                    // Remember the stream whose 7.html could not be read.
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, metadata);
                            }
                        });
                        // Stored so that cancelling the progress dialog or destroying the activity
                        // can cancel this task.
                        currentTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                        return;
                    }
                    // This stream's 7.html was bad before, so show the info without metadata.
                    showTrackInfo(item, MediaTrack.empty());
                    return;
                }
                // Files and other non-stream items share this listener, whichever of the asset and
                // HTML loaders produces the tags.
                pendingItem = item;
                MetadataListener listener = new MetadataListener() {
                    @Override
                    public void onMetadataLoaded(TrackMetadata metadata) {
                        // No tags (null) leaves title, artist, album and year empty.
                        final String title = metadata != null ? metadata.title : null;
                        final String artist = metadata != null ? metadata.artist : null;
                        final String album = metadata != null ? metadata.album : null;
                        final String year = metadata != null ? metadata.year : null;
                        // Task state is cleared as soon as the callback runs, and the view work is
                        // posted through handler so it runs on the handler's thread.
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    // An empty tag title falls back to the playlist title; for
                                    // example, a null tag title with item.title "Morning Show"
                                    // shows "Morning Show". The status text is set to "", so that
                                    // row is hidden for non-stream items.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                // Bundled items are opened from the app's assets, under the playlist's folder when
                // one is set. For example, folder "radio" and uri "a.mp3" open "radio/a.mp3",
                // while a null or "" folder opens "a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask taskLoader = new AssetInfoTask(listener);
                    currentTask = taskLoader;
                    AssetFileDescriptor afd;
                    try {
                        String path = item.uri;

                        // Android assets sub-folder is the playlist folder.
                        String playlistFolder = playlist != null ? playlist.folder : null;
                        if (playlistFolder != null && !"".equals(playlistFolder)) {
                            path = playlistFolder + "/" + path;
                        }

                        // AssetManager.openFd throws an IOException when the path cannot be opened
                        // as a file descriptor, for instance when it is missing or stored
                        // compressed; that lands in the catch below.
                        afd = getAssets().openFd(path);
                        taskLoader.execute(afd);
                        return;
                    }
                    catch (IOException ex) {
                        // On failure the task state is cleared and, on the handler, the progress
                        // dialog is removed and an error toast is shown, so the spinner does not
                        // stay up.
                        ex.printStackTrace();

                        currentTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    Toast.makeText(Radio113593.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is looked up by URI with HtmlTrackInfoTask, which reports back
                // through the same listener.
                HtmlTrackInfoTask taskLoader = new HtmlTrackInfoTask(listener);
                currentTask = taskLoader;
                taskLoader.execute(item.uri);
            }
            else {
                // With no pending item, nothing can be looked up, so the progress dialog is
                // removed right away with an error toast and the case is logged.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Radio113593.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Analytics.logDetail("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * False for a null path and for the URI saved in lastBadHtml; any other URI counts as new.
     * Only one bad URI is remembered at a time.
     */
    private boolean isNewTrackInfo(String path) {
        return (path != null && !path.equals(lastBadHtml));
    }

    /**
     * Needs the cache service to be bound, a non-empty file name, and a file on disk at the path
     * the cache service reports for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Renders live-stream info. Task state is cleared at once; then, on the handler, the progress
     * dialog is removed, the title and status text are built from the metadata, and the info
     * dialog is opened. The artist, album and year rows are cleared for streams.
     */
    private void showTrackInfo(final AudioItem item, final MediaTrack metadata) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Both null and the value from MediaTrack.empty() mean no metadata. The
                    // second is compared by identity.
                    if (metadata != null && metadata != MediaTrack.empty()) {
                        // The platform line separator joins the title parts and the status lines.
                        String separator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // The song title goes after a blank line. For example, station "Jazz
                            // FM" with song "Blue" gives "Jazz FM", an empty line, then "Blue"; an
                            // empty song title leaves just "Jazz FM".
                            trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder builder = new StringBuilder();
                        // A non-zero status selects the online text and zero selects offline.
                        // Listener counts and bitrate then follow on their own lines, with no
                        // separator after the bitrate.
                        int statusId = metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        builder.append(getString(statusId)).append(separator);
                        builder.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(separator);
                        builder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(separator);

                        builder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(separator);

                        builder.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = builder.toString();
                    }
                    else {
                        // No metadata.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams show no artist, album or year, so these are set to "" and
                    // onPrepareDialog hides their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // Checked after the loader callback has already written lastBadHtml, so a
                    // failed lookup of this URI logs "Invalid 7.html" and a successful one logs
                    // "Valid 7.html".
                    boolean valid = isNewTrackInfo(item.uri);
                    if (valid) {
                        Analytics.logDetail("Radio", "Show Track Info", "Valid 7.html");
                    }
                    else {
                        Analytics.logDetail("Radio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Returns the lower-cased activity type with "_event" appended, giving "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Polls the service position every second while it plays, rescheduling itself on the seek bar
     * or, when there is no seek bar, on the time view. It stops on the first run that finds the
     * service not playing; updateProgressUi and the Playing broadcast start it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        // A position of -1 means none, so the time reads "0:00"; ProgressBar
                        // clamps -1 to its minimum.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The empty override means the superclass's onUserLeaveHint is not called from here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio113593_activity_title);

        // Inflate music controls.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            // The controls layout is swapped into the stub. With an inflated id of NO_ID, the
            // inflated root keeps the id from its own layout. If inflate returns null, the stub is
            // hidden.
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            View view = controls.inflate();
            if (view == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // The buttons are found only if not already cached, and this activity handles their clicks
        // in onClick.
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

        recyclerView.setHasFixedSize(true);  // changes in content do not change layout size of RecyclerView

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // True when a saved pending item shows that a track-info lookup was under way; it then
        // makes the playlist load below pass a max age of 0.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            // The key is written only when pendingItem was non-null, so a missing key gives null
            // here and no lookup is resumed.
            pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Restores the controls' title text from before recreation, without waiting for the
            // service to report it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Read only when there is no saved state, so a configuration change does not start the
            // same track again.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // For example, a fresh launch with fromNotification true gives autoPlay false, so opening
        // from the playback notification does not restart playback.
        autoPlay = (savedInstanceState == null && !fromNotification);

        // When the manager is already loading or expanding, no second request is sent. A fresh
        // launch still works out whether the list is expandable, and an expansion under way brings
        // up the refresh spinner.
        if (Radio113593_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, /*trackTypes*/R.array.Radio113593_track_types,
                        /*trackFiles*/R.array.Radio113593_track_files);
                needRefresh = playlistExpandable;
            }
            boolean refreshing = Radio113593_PlaylistManager.isExpanding(this);
            if (refreshing) {
                showRefreshAction();
            }
        }
        else {
            // Expandable playlists load through the manager, and the result arrives later as a
            // broadcast. The max age passed is 0 while track info is pending or showing, and one
            // day otherwise.
            playlistExpandable = Playlist.isExpandable(this, /*trackTypes*/R.array.Radio113593_track_types,
                    /*trackFiles*/R.array.Radio113593_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Reload the playlist if it is older than 24 hours.
                loadPlaylist(gettingTrackInfo || showingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            }
            else {
                // A non-expandable playlist is built here from four parallel resource arrays. Its
                // key string is the same one expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Radio113593/radio_playlist_0";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, /*trackFiles*/R.array.Radio113593_track_files,
                        /*trackTitles*/R.array.Radio113593_track_titles,
                        /*trackDescriptions*/R.array.Radio113593_track_descriptions,
                        /*trackTypes*/R.array.Radio113593_track_types);
                trackBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
                // The shuffle mode comes from preferences, with fallbacks in getPlaylistMode;
                // repeat starts OFF.
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = this.getClass().getName();

                // refreshPlaylistView installs the adapter now. Its autoplay step waits for a
                // bound service, which onServiceConnected provides later.
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        }

        // Change hardware volume controls to default to media stream controls, instead of default stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        // Keeps the display rotation from creation in lastRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme to take the text color from the toolbar theme rather than
        // from a palette swatch.
        applyToolbarTheme(-1);
    }

    /**
     * Asks the manager service to load PLAYLIST_FILENAME with the given max age in milliseconds.
     * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long updateMillis) {
        Intent intent = new Intent("com.mivorio.dev335074.app440690.Radio113593.PlaylistManager.action.LOAD", null, this,
                Radio113593_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.MAX_AGE_MILLISECS", updateMillis);
        startService(intent);
    }

    /**
     * Shows share as an always-visible action or removes it, and keeps refresh only for expandable
     * playlists, replaying a spinner requested before the menu existed. The call to the superclass
     * with the inflater finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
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

        // refreshItem has to be set here before showRefreshAction can expand its action view. When
        // the refresh item is removed, refreshItem becomes null and later show and hide calls only
        // change the pending flag.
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles refresh, stop, share, go-to-current, and the repeat and shuffle choices. The repeat
     * choices count as handled only when a playlist exists; the shuffle choices always change the
     * mode and also pass on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved before expanding, so restoreListPosition in
                // refreshPlaylistView can put the list back after the new playlist arrives.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio113593");
                Analytics.logDetail("Radio", "Refresh", null);
                handled = true;
            } break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            } break;

            case R.id.share: {
                // Share text prefers what the service is playing, followed by its URL for URL
                // items. Next comes the playlist's current item, and last the app name. Each step
                // is tried only when the one before it produced nothing.
                String nowPlaying = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        // The placeholder no_track text is not shared as a title.
                        if (!title.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when no service track is available but the playlist has a current
                    // index; -1 means none.
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Falls back to "listening to" with the app name.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
            } break;

            // Handled here by showing the no_current_track toast.
            case R.id.goto_current_track :
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.repeat_mode_off :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // The shuffle cases leave handled false, so the item also reaches the superclass
            // handler.
            case R.id.shuffle_mode_off :
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on :
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * A color of -1 means the swatch gave no background, so the controls keep their current one.
     * The text color is always passed on to applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(titleTextColor);
    }

    /**
     * -1 means resolve the text color from the toolbar theme; when that attribute is missing (0),
     * the previous toolbarTextColor is kept. The play, pause and stop icons are tinted with
     * SRC_IN, which keeps their shapes and replaces their color, and the title and time text use
     * the same color.
     */
    private void applyToolbarTheme(int titleTextColor) {
        if (titleTextColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                titleTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                toolbarTextColor = titleTextColor;
            }
        }
        else {
            toolbarTextColor = titleTextColor;
        }
        // The accent color starts equal to the text color and is replaced with the theme's accent
        // only when a toolbar theme is found; it is stored but not applied to views here.
        toolbarAccentColor = toolbarTextColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), toolbarTextColor);
        }

        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        img = (ImageView) findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Play, pause and stop are sent as intents to the service class. Previous and next go to the
     * service only when it holds this playlist, and otherwise move the local cursor. The shuffle
     * and repeat indicators cycle their modes and show a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The play intent carries the playlist's current index, or 0 when there is no
                    // playlist, together with player type 3, which is also set on the service.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev335074.app440690.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio113593");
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
                // When this playlist is not the one playing, previous and next move only the local
                // cursor and redraw the list, without starting playback.
                if (playlist != null) {
                    if (isPlaybackActive()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (playlist != null) {
                    if (isPlaybackActive()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        // MANUAL is passed to the playlist's next as the advance mode for a user
                        // step.
                        playlist.next(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; the new mode is stored and announced
                // with a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing
                // playlist or a null repeat mode counts as OFF, so the first tap selects
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save the result. The
     * result arrives as PLAYLIST_EXPANDED, or as ERROR with status ERROR_EXPANDING, and either one
     * hides the spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev335074.app440690.Radio113593.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Radio113593_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Radio113593/radio_playlist_0";
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();

        // The manager receives the seed playlist, carrying key, shuffle, repeat and owner but no
        // added tracks, through a static setter rather than an intent extra. The seed is set
        // before startService so it is in place when the service handles the intent.
        Radio113593_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILES_RES_ID", /*trackFiles*/R.array.Radio113593_track_files);
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.TITLES_RES_ID", /*trackTitles*/R.array.Radio113593_track_titles);
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.DESCRIPTIONS_RES_ID", /*trackDescriptions*/R.array.Radio113593_track_descriptions);
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.TRACK_TYPES_RES_ID", /*trackTypes*/R.array.Radio113593_track_types);
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Starts the refresh spinner, or records it for onCreateOptionsMenu when the menu is not
        // built yet.
        showRefreshAction();
    }

    /**
     * Expands the refresh action view when the menu item exists and clears the pending flag;
     * otherwise it sets the flag so onCreateOptionsMenu does the expansion later.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending flag is cleared even when there is no menu item, so a later menu build does not
     * start a spinner that is no longer wanted.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The first call creates the adapter and later calls only swap its playlist. Either way the
     * saved scroll position is restored and, with the service bound, a pending autoplay is
     * settled.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter gets this activity as context and as the click and context-menu listener,
        // with the radio row layout.
        RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
        if (currentAdapter == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio113593);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) currentAdapter;
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restored after the adapter changes, so the scroll lands in the new contents.
        restoreListPosition();

        // Autoplay needs both a playlist and a bound service. Before the service is bound,
        // onServiceConnected settles the same flags.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                // Playback starts only if the service is stopped, or paused on another playlist.
                // For example, a service paused on this same playlist is left alone, and
                // autoPlayTrack is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlay) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            else {
                // Neither flag is set, so nothing needs clearing.
                return;
            }

            autoPlay = false;
        }
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored; other rows start
     * playing and log a Play event.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio113593");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stops any running info loader and drops the pending item and the service reference;
     * unbinding has already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Only for expandable playlists: an EXPANDED status triggers another expansion, and a SAVED
     * status triggers a reload with a one-day max age. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio113593_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * getPrefs uses this shared file for the shuffle and repeat modes, while the list position,
     * player state and current track go into getPreferences, the activity's own preferences file.
     */
    private static final String ACTIVITY_PREFS_NAME = "com.mivorio.dev335074.app440690.AudioActivity";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String PLAYER_STATE_KEY = "playerState";

    /**
     * Shared preferences file holding the playlist and repeat modes. The list position lives
     * separately, in getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(ACTIVITY_PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * A stored mode name wins. Without one, the playlist's mode is used, then the service's, and
     * SEQUENTIAL when neither exists. Enum.valueOf throws IllegalArgumentException for a stored
     * name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        SharedPreferences prefs = getPrefs();
        String modeName = prefs != null ? prefs.getString(PLAYLIST_MODE_KEY, null) : null;
        // Only a stored name is parsed here; a missing key gives null and falls through to the
        // fallbacks.
        Playlist.ShuffleMode mode = modeName != null ? Playlist.ShuffleMode.valueOf(modeName) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                // Use current audio service mode.
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads the saved first visible row, defaulting to 0 (the top), and scrolls straight to it.
     */
    private void restoreListPosition() {
        int listIndex = 0;
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p != null) {
            listIndex = p.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's state name and current index. commit
     * writes synchronously, so the values are on disk before the method returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for an empty list or when no row is fully visible, is stored as 0.
            if (firstIndex == RecyclerView.NO_POSITION) {
                firstIndex = 0;
            }

            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor editor = p.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, firstIndex);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.state.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt(CURRENT_TRACK_KEY, currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds the same playlist. This gates every
     * AudioServiceReceiver broadcast, the previous and next routing, and the pause button.
     */
    private boolean isPlaybackActive() {
        boolean active = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        return active;
    }

    /**
     * Saves the pending item, lastBadHtml, the dialog flag, the dialog texts, the refresh flags
     * and the status text. The scroll offset is captured only while the info dialog is showing, so
     * otherwise onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The offset is read from the live scroll view rather than from trackInfoScrollY, so a
        // scroll the user made since the dialog opened is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH, needRefresh);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Marks a configuration change in progress; onPause sets it back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The scroll position is saved on every pause, before a stop or a rotation can lose it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        configChanging = false;
    }

    /**
     * Reads the playback mode, binds the service once, and registers the three local receivers,
     * then syncs the controls. Each receiver is null-checked, so a second onStart without an
     * onStop does not register it twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlaybackMode(this);

        // The START action and player type 3 go with the bind. BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev335074.app440690.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", 3);
            bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for state, now-playing text, position, track-change and error broadcasts from
        // the service.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev335074.app440690.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev335074.app440690.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev335074.app440690.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev335074.app440690.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev335074.app440690.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev335074.app440690.Radio113593.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev335074.app440690.Radio113593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev335074.app440690.Radio113593.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev335074.app440690.Radio113593.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev335074.app440690.Radio113593.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Does nothing until the service is bound; onServiceConnected calls it again.
        updateProgressUi();
    }

    /**
     * Runs only while the service holds this playlist. It sets the time from the service position
     * ("0:00" for -1 or no track), starts the one-second poll if playing, and shows the play or
     * pause button.
     */
    private void updateProgressUi() {
        // Sync progress & play button state with audioService.
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasCurrentTrack()) {
                // The title is fetched only when trackTitleView is null, which happens after
                // onStop or playTrack clear it, so those paths get a fresh title from the service.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                String seekPos = (pos != -1) ? TimeFormat.format(pos) : "0:00";
                setCurrentTime(seekPos);

                // The poll is posted on the time view, and progressUpdater keeps reposting itself
                // while the service plays.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTime("0:00");
            }

            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. Then it
     * cancels the cache task, unbinds, unregisters the receivers, drops cached views so the next
     * start finds them again, and hides the spinner. Playback itself is not stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The manager's own save or expansion is in progress, so no second save is started.
        if (playlistExpandable && !Radio113593_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when only a bind was requested, and resets both flags so onStart binds
        // again.
        if (serviceBound || bindRequested) {
            unbindService(playServiceConnection);
            serviceBound = false;
            bindRequested = false;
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

        // These views are found again when next needed; this also makes the Stopped case look the
        // seek bar up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Back from the write-settings screen, permission is checked again rather than trusting the
     * result code. When it was granted and a request is pending, the storage-permission step
     * resumes; otherwise the pending values are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RESULT_WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionType != -1) {
                    checkPermissionAndSetRingtone(pendingRequestCode, pendingPermissionType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android M the permission comes with installation, so this returns true; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean granted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }

        return granted;
    }

    /**
     * Hands the current playlist to the manager through its static setter and asks it to save to
     * PLAYLIST_FILENAME; a PLAYLIST_SAVED broadcast follows.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev335074.app440690.Radio113593.PlaylistManager.action.SAVE", null, this,
                Radio113593_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Set before startService so the manager finds this playlist when it handles the intent.
        Radio113593_PlaylistManager.setCurrentPlaylist(playlist); // Save current playlist
        startService(intent);
    }

    /**
     * On connect: sync the UI, resume blinking if this playlist is paused, and share one playlist
     * object with the service. The service gets this playlist when it has none; the service's
     * instance is adopted when it is the same playlist. Then any pending autoplay runs if the
     * service is stopped, or paused on another playlist.
     */
    private ServiceConnection playServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes from the binder's serviceRef; every later use checks it for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Sync progress with service
            updateProgressUi();

            // Blinking resumes when the service is paused on this playlist.
            if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // The service either gets this playlist, when it has none or an empty one, or its
            // instance is adopted when it is the same playlist. A service on an unrelated playlist
            // is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service has no playlist yet, so hand it this one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's instance means list highlights and the service share
                    // one current index and state.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Checked after any adoption, with the same rule as refreshPlaylistView: stopped,
                // or paused on another playlist. Both autoplay flags are then cleared so
                // refreshPlaylistView does not play again.
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlay = false;
                }
                else if (autoPlay) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlay = false;
                }
            }
        }

        // Only serviceBound is cleared. audioService stays set, and bindRequested stays true so
        // onStop still calls unbindService.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls and the list from service broadcasts, but only while the service holds
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaybackActive()) {
                // The service is playing another playlist; ignore its broadcasts.
                return;
            }

            // The state extra is parsed with PlaybackState.valueOf, so it has to be one of that
            // enum's names.
            if ("com.mivorio.dev335074.app440690.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.STATE");
                intent.getIntExtra("com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(state);
                switch (currentState) {
                    // Syncs the time and restarts the poll, shows the pause button, and stops
                    // blinking with the time forced visible, since the blinker may have left it
                    // hidden.
                    case Playing:
                        updateProgressUi();

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // A new track is loading: its title is shown, the pause button appears,
                    // blinking stops and the time resets to 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up again because onStop set it to null.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked unless it already shows the no_track text; for
                        // example, statusText "Jazz FM" becomes "".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Shows the play button and starts blinking the time counter.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // The list is redrawn after any state change so each row's playing indicator
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev335074.app440690.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar, only the time text moves to the new position.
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
            else if ("com.mivorio.dev335074.app440690.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.NOW_PLAYING_TEXT");
                // Empty or null text becomes the no_track string. While the service is stopped,
                // any other text is replaced with "" unless the title already shows no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev335074.app440690.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev335074.app440690.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title slot; a null message leaves the title unchanged.
                String error = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this playlist, so a service playing something else leaves play visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean play = (playing && isPlaybackActive());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (play) {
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
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the text is still saved and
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
     * The time view is found lazily and cached; the text is dropped when the layout has no such
     * view.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    // Hands the new playlist to the audio service, keeping the service's current track and state.
    private void synchronizePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service and a new playlist. When the service has no
        // playlist, the new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Index carrying runs only when the service's playlist does not match the current
                // one. If the service's playlist is not the same as the new one either, the method
                // returns without handing anything over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise that item is looked up in the new playlist by identity, then
                    // by URI. For example, a reordered list finds the item at its new row, and a
                    // missing item gives -1, which is then skipped.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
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
                    // An invalid index leaves the new playlist's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the list shows the service's real state.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The mode is applied to both the local and the service playlist objects, which may be one
     * object, and then stored, so it holds across launches through getPlaylistMode. The toast is
     * optional.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }

        // Works without a bound service; only the local playlist and preferences change then.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
        }

        SharedPreferences p = getPrefs();
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Tells the service through its setter, sets the local playlist's field and stores the name; a
     * null playlist or service is skipped.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences p = getPrefs();
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Empty messages are ignored. One Toast is created and reused, so each call replaces its text.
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
     * Sets the local current index, then plays that row through the service when both the adapter
     * item and the service exist. If no binding is in place, it binds using the play intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter rather than the playlist; a null adapter or item means
        // no playback is started.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev335074.app440690.extra.TRACK_INDEX", index);
            startService(intent);

            // Cleared so that updateProgressUi, or the bind that follows, fetches the new track's
            // title from the service.
            trackTitleView = null;

            // Without a binding, the play intent doubles as the bind intent and bindRequested is
            // set so onStop unbinds it.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateProgressUi();
            }
        }
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid row, a non-stream item, and
     * phone hardware for the ringtone type only. Then SetRingtoneService is started with the item,
     * the folder and the type. Each failure shows a toast, most naming the sound type.
     */
    private void setRingtone(int position, int ringtoneType) {
        boolean mounted = isExternalStorageMounted();
        if (mounted) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    // Live streams have no file to install, so they are refused with a toast
                    // naming the type.
                    if (audioItem.type.isLiveStream()) {
                        String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        String message = this.getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only TYPE_RINGTONE needs phone hardware; notification and alarm sounds go
                    // ahead without it.
                    boolean phoneAvailable = isPhoneAvailable();
                    if (!phoneAvailable && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The result arrives as a RINGTONE_SET or ERROR broadcast to
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev335074.app440690.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev335074.app440690.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev335074.app440690.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            String message = this.getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Defaults to true when no TelephonyManager is returned; otherwise a device reporting
     * PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, counts as having no phone.
     */
    private boolean isPhoneAvailable() {
        boolean available = true;

        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            available = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return available;
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only and other states return false.
     */
    private static boolean isExternalStorageMounted() {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
        return mounted;
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value; the callers here pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE :
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION  :
                id = R.string.notification_sound ;
                break;
            case RingtoneManager.TYPE_ALARM :
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return this.getString(id);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev335074.app440690.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev335074.app440690.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * requestCode 1, 2 and 3 mean ringtone, notification and alarm. position is the playlist row.
     * When the storage permission is already granted, it acts now and clears the pending
     * values. Otherwise the values stay pending until the rationale dialog or
     * onRequestPermissionsResult settles them.
     */
    private void checkPermissionAndSetRingtone(final int requestCode, final int position) {
        // Stored first so the rationale dialog's buttons and onRequestPermissionsResult can read
        // them after this method returns.
        pendingRequestCode = requestCode;
        pendingPermissionType = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, a dialog explains it first, and OK
            // then requests the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The ringtone request code becomes the permission request code,
                                // so onRequestPermissionsResult can map 1, 2 and 3 back to a sound
                                // type.
                                ActivityCompat.requestPermissions(Radio113593.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, listener, cancelListener);
                return;
            }
            // No rationale is needed, so the permission is requested directly; the values stay
            // pending for the result.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Permission is already granted: the action runs at once. For example, code 3 with row 4
        // sets row 4 as the alarm sound.
        switch (requestCode) {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after the action so a later write-settings result does not repeat it.
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    /**
     * The pending values are cleared for every code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1, 2 and 3 set the row in pendingPermissionType as ringtone, notification or alarm
        // sound when the first result is GRANTED. For example, code 2 with pending row 5 calls
        // setRingtone(5, TYPE_NOTIFICATION).
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The row is read from the field because the permission callback carries only
                    // the request code.
                    int position = pendingPermissionType;
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int position = pendingPermissionType;
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int position = pendingPermissionType;
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this app and awaits the
     * RESULT_WRITE_SETTINGS_REQUEST result. The pending values stay set for onActivityResult
     * unless the user declines or cancels.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPermissionType = position;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A package: URI opens the settings page for this one app rather than the
                        // full list.
                        intent.setData(Uri.parse("package:com.mivorio.dev335074.app440690"));
                        startActivityForResult(intent, RESULT_WRITE_SETTINGS_REQUEST);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * One listener serves both buttons and tells them apart by the which value; back or outside
     * taps go to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * The item id carries the playlist position and the group id selects the action, as set in
     * onCreateTrackContextMenu. An item id of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Rows pass their position as the item id and the action as the group id; -1 marks an item
        // that does not belong to this menu.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info: setting pendingItem before showDialog lets onPrepareDialog pick it up and
        // start the right loader.
        if (groupId == 6) {
            // Track info.
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        // Codes 1 to 3 run only when the matching feature is enabled. They need write-settings
        // permission first, then storage permission, each of which may detour through a dialog
        // before setRingtone runs.
        switch (groupId) {
            case 1: {
                // Set as ringtone.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
            } break;
            case 2: {
                // Set as notification sound.
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
            } break;
            case 3: {
                // Set as alarm sound.
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
            } break;
            case 4: {
                // Share.
                if (shareEnabled) {
                    // intent stays null on either error path, so the share sheet opens only for a
                    // real item.
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = this.getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            } break;
            // Download and then play: a play PendingIntent for the AudioService and a load
            // PendingIntent for the playlist manager are built and handed to the cache service,
            // directly when bound or with a DOWNLOAD intent otherwise. Live streams and items that
            // are not downloadable are skipped.
            case 11: {
                // Download, then play.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next();
                        // PendingIntents with equal intents and the same code would otherwise be
                        // reused and their extras lost.
                        int playIntentCode = RequestCodes.next();
                        Playlist playlistToPlay = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev335074.app440690.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev335074.app440690.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", 3);
                        if (playlistToPlay != null) {
                            playIntent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYLIST_ID", playlistToPlay.id);
                        }
                        playIntent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio113593_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev335074.app440690.extra.TITLE", title);
                        }
                        // The load intent goes inside the play intent, along with the playlist id
                        // and the manager prefix, which tells the AudioService where to load this
                        // playlist from.
                        Intent loadIntentToPlay = Radio113593_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent loadIntentToPlayPI = PendingIntent.getService(this, RequestCodes.next(), loadIntentToPlay, 0);
                        playIntent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYLIST_LOAD_INTENT", loadIntentToPlayPI);

                        PendingIntent playIntentPI = PendingIntent.getService(this, playIntentCode, playIntent, 0);

                        // A null play PendingIntent means playback could not be arranged, so an
                        // error toast is shown instead of a download.
                        if (playIntentPI != null) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri, false, true, playIntentPI);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev335074.app440690.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev335074.app440690.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev335074.app440690.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev335074.app440690.extra.AUTOPLAY_INTENT", playIntentPI);
                                this.startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio113593");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } break;
            // Download only: the same direct call or intent fallback is used, with AUTOPLAY false.
            case 12: {
                // Download.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev335074.app440690.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev335074.app440690.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev335074.app440690.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                        else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
            } break;
            // Cancelling needs the bound cache service; without it this does nothing.
            case 13: {
                // Cancel download.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            } break;
            case 14:
            case 15: {
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio113593");
            } break;
            // Pause and stop act only when the row is the current item of the playlist the service
            // holds, so another row's menu cannot pause the track that is playing.
            case 16: {
                if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
            } break;
            case 17: {
                if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
            } break;
            // Resets a row's saved play progress to 0, first stopping playback if that row is
            // playing. Without a cache service, a row that is not playing has nothing to reset and
            // the list is not redrawn.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } break;
            // Removes the cached file, through the bound cache service or with a DELETE intent
            // when it is not bound.
            case 19: {
                // Delete from device.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev335074.app440690.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev335074.app440690.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                        }
                        else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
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
     * Builds a row's menu: the group id selects the action and the item id carries the row,
     * matching what onContextItemSelected decodes. Invalid rows get no menu entries.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item; otherwise a generic header
                // is used.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs phone hardware, matching the check in setRingtone.
            if (ringtoneEnabled && isPhoneAvailable()) {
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

    /**
     * Produces "listening to" text from a title followed by album, artist and year, whichever are
     * present, in that order and comma-separated in parentheses. URL items add the URI, and an
     * untitled item falls back to its URI. Example: title "Jazz FM", artist "Ann", year "1999", no
     * album gives "Jazz FM (Ann, 1999)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Parentheses are added only when at least one detail exists, so a bare title
                // stays as it is.
                if (hasAlbum ||	hasArtist || hasYear) {
                    name += " (";
                    if (hasAlbum) {
                        name += album;
                        if (hasArtist) {
                            name += ", " + artist;
                            if (hasYear) {
                                name += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            name += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        name += artist;
                        if (hasYear) {
                            name += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        name += year;
                    }
                    name += ")";
                }
                // URL items get their address after the name; a non-empty name is followed by a
                // space.
                if (item.isUrl()) {
                    nowPlaying = (name.length() > 0 ? name + " " : name) + item.uri;
                }
                else {
                    nowPlaying = name;
                }
            }
            else {
                // An untitled item falls back to its URI; with no URI either, the text stays "".
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    nowPlaying  = item.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to format string, even when the text is
        // "".
        nowPlaying = this.getString(R.string.listening_to, nowPlaying);

        return nowPlaying;
    }

    /**
     * On connect it stores the service, marks it bound, and calls switchCacheFile and then
     * startMergeAndDelete with this activity's own cache file name.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // switchCacheFile runs before startMergeAndDelete, so the merge works with
            // "audio_cache.dat" already switched in.
            audioCacheService.switchCacheFile("audio_cache.dat");

            audioCacheService.startMergeAndDelete("Radio113593_cache.dat");
        }

        // Clears cacheBound and infoTask; audioCacheService keeps its reference.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            infoTask = null;
        }
    };

    /**
     * After the superclass's delayed-load work, the content ad is loaded into the same layout that
     * onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED switch the screen to the manager's
     * current playlist, NOT_LOADED falls back to expanding from resources, and ERROR hides the
     * spinner when the status is ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev335074.app440690.Radio113593.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old playlist before it is replaced: true when the service
                // is bound and holds no playlist or the same one, so the service follows along
                // only if it was already on this list.
                boolean syncPlaylist = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Switch UI over to the loaded playlist.
                Playlist newPlaylist = Radio113593_PlaylistManager.getCurrentPlaylist();
                // Repeat is reset to OFF and shuffle comes from preferences, since the loaded
                // playlist carries its own modes.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's current track and state are carried into the new playlist
                    // before the list redraws, so the right row is highlighted.
                    synchronizePlaylist(playlist);

                    refreshPlaylistView();
                    // Saved again so the file on disk matches the playlist now in use.
                    savePlaylist();

                    // syncPlaylist is true only with a bound service, so audioService is non-null
                    // here.
                    if (syncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateProgressUi();

                    if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev335074.app440690.Radio113593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist could not be loaded, so create a new one.
                expandPlaylist();
            }
            else if ("com.mivorio.dev335074.app440690.Radio113593.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion is handled like a load, but it does not save, because the expand
                // request already asked for saving, and it does not restart blinking.
                boolean syncPlaylist = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Switch UI over to the expanded playlist.
                Playlist newPlaylist = Radio113593_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    synchronizePlaylist(playlist);

                    refreshPlaylistView();

                    if (syncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Hidden even if the manager returned no playlist, so the spinner cannot stay up.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev335074.app440690.Radio113593.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev335074.app440690.Radio113593.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with PlaylistStatus.valueOf; only ERROR_EXPANDING
                // changes the UI.
                String status = intent.getStringExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
     * Brings each playlist item's cache record in line with the files on disk and with the
     * service's playback on a background thread. onPostExecute redraws the list when anything
     * changed. A cancel is checked between items.
     */
    final class MetadataLoadTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean itemsUpdated = false;
            // Work is done only with a playlist and a bound cache service; otherwise it returns
            // false and nothing is redrawn.
            if (playlist != null && audioCacheService != null) {
                boolean userEnabled = CachePrefs.isCacheEnabled();
                boolean userWillDownload = CachePrefs.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist, items are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem audioItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fileUrl = item.uri;
                            // Computed once per item; it decides both the stale PLAYING or
                            // STREAMING reset and the live status set below.
                            boolean itemIndexMatch = item.matches(audioItem);
                            if (audioCacheService.hasItem(fileUrl)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fileUrl);
                                // A cached flag is cleared when caching is disabled or the file is
                                // gone; the record's state is left as it is.
                                if (cacheItem.cached) {
                                    if (!(userEnabled && isCachedFileAvailable(cacheItem.fileName))) {
                                        // Set to initial state.
                                        audioCacheService.setItemFlag(fileUrl, false);
                                        itemsUpdated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record gets its cached flag when caching is on
                                    // and the file exists, and is reset to NONE otherwise. Both
                                    // cases count as a change.
                                    if (userEnabled && isCachedFileAvailable(cacheItem.fileName)) {
                                        // Set downloaded flag.
                                        audioCacheService.setItemFlag(fileUrl, true);
                                    }
                                    else {
                                        // Set to initial state.
                                        audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.NONE);
                                    }
                                    itemsUpdated = true;
                                }
                                // The state read at the start is used here, so a flag or status
                                // written just above does not affect this step.
                                CacheItem.CacheState itemState = cacheItem.state;
                                if (userWillDownload && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Continue downloading.
                                        audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !itemIndexMatch)) {
                                    // A record still marked PLAYING or STREAMING that is not the
                                    // service's current item is set to STOPPED. For example, a row
                                    // left playing before the service moved to another list.
                                    audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.STOPPED);
                                    itemsUpdated = true;
                                }
                            }
                            // The service's current item takes STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped service leaves its record
                            // unchanged.
                            if (samePlaylist && itemIndexMatch) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    itemsUpdated = true;
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.PAUSED);
                                    itemsUpdated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the service only the cache-file checks run; playback states are left
                    // alone.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fileUrl = item.uri;
                            if (audioCacheService.hasItem(fileUrl)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fileUrl);
                                if (cacheItem.cached) {
                                    if (!(userEnabled && isCachedFileAvailable(cacheItem.fileName))) {
                                        // Set to initial state.
                                        audioCacheService.setItemFlag(fileUrl, false);
                                        itemsUpdated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (userEnabled && isCachedFileAvailable(cacheItem.fileName)) {
                                        // Set downloaded flag.
                                        audioCacheService.setItemFlag(fileUrl, true);
                                    }
                                    else {
                                        // Set to initial state.
                                        audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.NONE);
                                    }
                                    itemsUpdated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
            }

            return itemsUpdated;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean itemsUpdated) {
            // No redraw after a cancel or when nothing changed.
            if (!isCancelled() && itemsUpdated) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Each run flips the time counter between visible and invisible while it exists; the Blinker
     * drives repeated runs.
     */
    private class BlinkRunnable implements Runnable {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Blink the position counter while the player is paused.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Flipped only when the view exists, so the phase picks up where it stopped.
                blinkVisible = !blinkVisible;
            }
        }
    }

    /**
     * Started when the service pauses on this playlist, and stopped on Playing, Preparing and
     * Stopped, where the time view is also forced back to visible.
     */
    private Blinker blinkTimer = new Blinker(new BlinkRunnable());
}
