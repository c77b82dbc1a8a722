/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, handling queued
 * intents one after another and reporting each outcome as a local broadcast. Every status change
 * goes through setStatus, which updates a volatile field and also commits the status name to
 * private preferences, so the static query methods can read it without a service instance. The
 * playlist lives in a static field: a fresh LOAD stores it, EXPAND rebuilds it from resource
 * arrays, and SAVE, or a save after expanding, writes it out. CANCEL is caught in onStartCommand
 * on the main thread before it is queued, so it can flag and cancel the loader or builder the
 * worker thread is using.
 */
package com.mivorio.dev335074.app440690;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio238977_PlaylistManager extends IntentService {

    /**
     * Preferences file that holds the persisted status under the key "STATUS"; storeStatus and
     * readStatus must use the same name for the static queries to see the service's progress.
     */
    private static final String SHARED_PREF_LABEL = "com.mivorio.dev335074.app440690.Radio238977.PlaylistManager";

    /**
     * Volatile because it is written on the worker thread and read in onDestroy on the main
     * thread; broadcastError reports whatever value it holds at that moment.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and save; kept in a field so onStartCommand and onDestroy can mark
     * the current operation cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Static, so it outlives any single service instance; EXPAND and SAVE operate on whatever was
     * last stored here by a fresh load, an expansion or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only by a CANCEL intent and not cleared anywhere in this class, so it stays true for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Created for each EXPAND run and kept in a field for the same cross-thread cancellation as
     * the loader.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Assigned in onCreate; every broadcast helper depends on it, so none of them may run before
     * the service is created.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Radio238977_PlaylistManager() {
        super("Radio238977_PlaylistManager");
    }

    /**
     * Builds the LOAD intent that starts this service; a max age of 0 turns off the freshness
     * check in loadPlaylist, whereas a LOAD intent without that extra gets a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                "com.mivorio.dev335074.app440690.Radio238977.PlaylistManager.action.LOAD",
                null,
                context,
                Radio238977_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME", filename);
        // zero means accept any age
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only on a fresh load. If the loader is cancelled or fails without
     * throwing, null is returned; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        // The loader is published in the field before load starts, so a CANCEL arriving mid-load
        // can set its mode to CANCELLED.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long fileTime = 0;
                // The time is taken before the load, so the age is measured against the moment the
                // request started.
                long currentTime = System.currentTimeMillis();

                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    fileTime = loader.timestamp;
                    long age = currentTime - fileTime;
                    // Example: with maxAgeMillis of 86,400,000 a file stamped 1,000 ms earlier is
                    // FRESH, one stamped 90,000,000 ms earlier is STALE, and one stamped in the
                    // future (negative age) is also STALE; with 0 any timestamp passes.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, but currentPlaylist is only
                        // replaced by the caller, and only if nothing was cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed() && !loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; stored values are enum names written by
     * storeStatus, so valueOf can parse them back.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREF_LABEL, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Shared prefix of the action and broadcast names used by this service.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev335074.app440690.Radio238977.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves only with a non-null playlist and a non-empty filename; otherwise, or when the save
     * throws, the status ends as ERROR_SAVING and an ERROR broadcast carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED and the PLAYLIST_SAVED broadcast happen only if save returned without
                    // throwing.
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else {
                return;
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * Every status change must go through here so the field and the persisted copy stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev335074.app440690.Radio238977.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void storeStatus(String statusName, PlaylistStatus statusValue) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREF_LABEL, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusName, statusValue.name());
                // commit writes synchronously on the worker thread, so a readStatus call right
                // after sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev335074.app440690.Radio238977.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is the current field value, so callers set the error status before
        // calling this.
        intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These static checks read the persisted status, so they work from any context without a
     * reference to the running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so a save in progress is not marked
        // cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isSaving() || loader.isLoading())) {
                loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev335074.app440690.Radio238977.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME");
                // A missing extra means a one-day age limit; createLoadIntent always sends 0.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A null or empty filename fails at once with ERROR_LOADING, without creating a
                // loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any of the three cancellation signals wins over the load result: even a fresh
                // playlist is then discarded, currentPlaylist stays unchanged and the status
                // becomes CANCELLED_LOADING.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev335074.app440690.Radio238977.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev335074.app440690.Radio238977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
            else  if ("com.mivorio.dev335074.app440690.Radio238977.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy of the static playlist, so the id used in later broadcasts stays the
                // same even if the field is replaced during expansion.
                Playlist initialPlaylist = currentPlaylist;

                if (initialPlaylist != null) {

                    final String initialPlaylistId = initialPlaylist.id;
                    // The four resource ids default to 0 when absent; the arrays are read with
                    // getStringArray, which needs real array resources.
                    int filesResId = intent.getIntExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFilename = intent.getStringExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME");
                    // A missing filename extra still allows saving here, since only the empty
                    // string is excluded; savePlaylist then rejects the null name with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(
                            "com.mivorio.dev335074.app440690.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylist.id);
                        return;
                    }
                    else {
                        if (initialPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Keeps the original id and title; the builder is stored in the
                                // field before the arrays are read, so CANCEL can reach it.
                                expander = new Playlist.PlaylistBuilder(initialPlaylist.id, initialPlaylist.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    Playlist.PlaylistBuilder builder = expander;
                                    builder.description = initialPlaylist.description;
                                    builder.imageUrl = initialPlaylist.imageUrl;
                                    builder.author = initialPlaylist.author;
                                    builder.copyright = initialPlaylist.copyright;
                                    builder.ownerClassName = initialPlaylist.ownerClassName;

                                    // addTracks receives the four arrays in the order files,
                                    // titles, descriptions, track types.
                                    expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a playlist built by a builder
                    // cancelled meanwhile is dropped as CANCELLED_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist, and only then is the shared
                        // playlist replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev335074.app440690.Radio238977.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        // The save reports through its own statuses and broadcasts, after EXPANDED
                        // and PLAYLIST_EXPANDED have already been sent.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    }
                    else {
                        // Reached when the builder produced no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, initialPlaylistId);
                    }
                }
                else {
                    // No playlist has been loaded or set, so there is nothing to expand and no id
                    // to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev335074.app440690.Radio238977.PlaylistManager.action.SAVE".equals(action)) {
                // With no current playlist, savePlaylist ends in ERROR_SAVING and an ERROR
                // broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivorio.dev335074.app440690.Radio238977.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
    /**
     * Runs on the main thread when the intent arrives, before it is queued, which lets CANCEL act
     * while another intent is still being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev335074.app440690.Radio238977.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The CANCEL intent itself is still passed on and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
