/*
 * Runs playlist jobs on the IntentService worker thread. Load intents read a playlist file through
 * Playlist.PlaylistLoader, expand intents rebuild the current playlist with tracks from
 * string-array resources through Playlist.PlaylistBuilder, and save intents write the current
 * playlist to a file. Each step records a PlaylistStatus both in the status field and in shared
 * preferences, so the static getStatus and is… helpers can report progress without a service
 * instance. Results go out as local broadcasts, and a loaded or expanded playlist is kept in the
 * static currentPlaylist, which later expand and save intents read. Cancel intents are acted on in
 * onStartCommand because onHandleIntent takes queued intents one at a time.
 */
package com.mivorio.dev335074.app440690;

import static com.mivorio.dev335074.app440690.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio238975_PlaylistManager extends IntentService {

    /**
     * Shared across instances and callers: successful loads and expands set it, as does
     * setCurrentPlaylist, and ACTION_EXPAND and ACTION_SAVE use it as their input.
     */
    private static Playlist currentPlaylist;
    private static final String ACTION_PREFIX = "com.mivorio.dev335074.app440690.Radio238975.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev335074.app440690.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev335074.app440690.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev335074.app440690.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev335074.app440690.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev335074.app440690.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev335074.app440690.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev335074.app440690.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev335074.app440690.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = "com.mivorio.dev335074.app440690.Radio238975.PlaylistManager";
    private static final String PREFID_STATUS = "STATUS";
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * once true it stays true for this service instance, so later load and expand intents handled
     * by it end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast send its name, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Held in fields so onStartCommand and onDestroy can mark running work as cancelled from the
     * main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    public Radio238975_PlaylistManager() {
        super("Radio238975_PlaylistManager");
    }

    /**
     * Sets a max age of 0, which turns off the staleness check in loadPlaylist, so a file of any
     * age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio238975_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the file was read, not cancelled, not failed and not stale;
     * every other path returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load so the age is measured from when the request started, not from
                // after a slow read.
                long currentTimestamp = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // For example, with maxAgeMillis of 86,400,000 and a file stamped 90,000,000
                    // ms before the read began, age exceeds the limit, the status becomes STALE
                    // and the result is null; a maxAgeMillis of 0 or less skips the test.
                    long age = currentTimestamp - playlistLoader.timestamp;
                    // Stale when older than the allowed age or dated in the future
                    if (maxAgeMillis > 0L && ( age < 0L || age > maxAgeMillis)) {
                        setStatus(STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(FRESH);
                        // Only a fresh read reaches AudioService. A cancelled or failed loader
                        // returns null; a failed one sets ERROR_LOADING.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!playlistLoader.isCancelled()) {
                    // A cancelled loader sets no status here, leaving LOADING for onHandleIntent
                    // to replace with CANCELLED_LOADING.
                    setStatus(ERROR_LOADING);
                }
            }
            catch(FileNotFoundException notFoundEx) {
                // A missing file is reported as NOT_FOUND, apart from other read errors.
                setStatus(NOT_FOUND);
            }
            catch(IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so it reflects the latest step of the service as
     * seen from any component with a context; if nothing is stored yet it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper caller) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = caller.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFID_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFID_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise the
     * status moves to SAVING and then to SAVED, or to ERROR_SAVING if the write throws, and a
     * matching broadcast follows.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            // Invalid input data
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(SAVING);
            // Stored in playlistLoader so onDestroy can see it; onDestroy leaves the loader alone
            // while status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException ioex) {
                    ioex.printStackTrace();
                    setStatus(ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Both updates are needed: the field feeds broadcasts from this instance, and the preference
     * feeds the static status queries.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        savePreference(PREFID_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit runs synchronously on the worker thread, so the stored status is updated before the
     * next step of the job starts.
     */
    private void savePreference(String prefId, PlaylistStatus status) {
        SharedPreferences prefs = Radio238975_PlaylistManager.this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefId, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status name; filename and playlist id are added only when
     * non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than an instance field, so any component
     * holding a ContextWrapper can call them.
     */
    static boolean isExpanding(ContextWrapper caller) {
        return (getStatus(caller) == EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper caller) {
        PlaylistStatus status = getStatus(caller);
        return (status == LOADING || status == EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper caller) {
        PlaylistStatus status = getStatus(caller);
        return (status == SAVING || status == EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running, the loader is left untouched so the file write can finish; a
        // load in progress is marked CANCELLED.
        if (status != SAVING) {
            // If saving don't cancel
            //
            if (playlistLoader != null) {
                if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
                    playlistLoader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                }
            }
        }

        // The expander is cancelled in every status, SAVING included.
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only to intents without the extra; createLoadIntent
                // always sets 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel from onStartCommand can arrive while loadPlaylist runs; any of the
                    // three cancel markers turns the outcome into CANCELLED_LOADING, even if a
                    // playlist was read.
                    if (!cancelled &&
                            (playlistLoader == null || !playlistLoader.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced only on success, so a failed load keeps the previous
                                // playlist available to expand and save.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist set (STALE, NOT_FOUND or
                            // ERROR_LOADING).
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename gives ERROR_LOADING without touching the file
                    // system.
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                Playlist playlist = null;
                // Read once into a local so the whole expansion works on one playlist, even if
                // currentPlaylist is replaced meanwhile.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    // Each id is passed to Resources.getStringArray, so all four extras need valid
                    // array resource ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off here; a null filename with the flag
                    // set still reaches savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder takes the source id and folder, and the lines below copy
                            // the title, author, description, image URL and owner class name, so
                            // the result keeps the source's identity with the resource tracks
                            // added.
                            this.playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.folder);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.title = sourcePlaylist.title;
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                                playlistExpander.ownerClassName = sourcePlaylist.ownerClassName;
                                playlist = playlistExpander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancellation is checked before the null result, so a cancelled build reports
                    // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(EXPANDED);
                        // AudioService is told before the broadcast goes out and before any save.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Runs after the EXPANDED broadcast, so listeners see the expansion first
                        // and then a separate saved or error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    // Expanding needs a playlist in currentPlaylist; without one it fails with
                    // neither filename nor id in the error.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds right now, which may come from an earlier
                // load or expand or from setCurrentPlaylist.
                setStatus(SAVING);
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
                //
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Handled here because onStartCommand runs on the main thread right away, while
            // intents passed to onHandleIntent wait for earlier ones to finish; marking the loader
            // and expander lets the running job stop.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The cancel intent is still passed to super.onStartCommand below and reaches
                // onHandleIntent, where it does nothing.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
