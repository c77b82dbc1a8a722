/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in memory and
 * in SharedPreferences, so other components can read it through the static helpers without binding
 * to the service. The static currentPlaylist is shared state: loading or expanding sets it, and
 * expanding and saving read it, so one of those (or setCurrentPlaylist) must run before an expand
 * or save can succeed. Cancel requests are handled in onStartCommand on the main thread, so they
 * can reach a load or expansion already running on the worker.
 */
package com.mivorio.dev335074.app440690;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio238978_PlaylistManager extends IntentService {

    /**
     * Most recent status. Broadcasts read it to fill EXTRA_STATUS, and onDestroy reads it on the
     * main thread, which is why it is volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Loader from the latest load or save call. It is replaced on each call, and onStartCommand
     * and onDestroy cancel it by setting its mode.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so it outlives a single service instance and is reachable from the static accessors.
     * It is set when a load or expansion is broadcast and is the source for ACTION_EXPAND and
     * ACTION_SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Builder for the latest expansion, kept in a field so the main thread can cancel it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel intent. It is checked before an expansion starts and after a load
     * returns.
     */
    private volatile boolean cancelled;

    public Radio238978_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio238978_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside this app's process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while a save is in progress, so the save can finish. Otherwise a
        // running load or save is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the maximum age is one day. createLoadIntent passes 0,
                // which turns off the staleness check in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation overrides the result: even if loadPlaylist returned a playlist,
                    // a cancelled run sends an ERROR broadcast with CANCELLED_LOADING and does not
                    // make the playlist current.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // loadPlaylist returns non-null only for a FRESH playlist. For STALE,
                        // NOT_FOUND, ERROR_LOADING or a cancelled loader it returns null, and the
                        // not-loaded broadcast carries that status.
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                // Reads the static once, so the whole expansion works on one playlist even if
                // another caller replaces the current one.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    Playlist playlist = null;
                    String playlistId = sourcePlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs a non-empty filename and the flag. A null filename passes this
                    // check ("".equals(null) is false), and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before work starts ends the request here with
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder takes the source's id and title, then its existing track
                            // arrays and owner class name. Only after that does it get the four
                            // resource arrays through addTracks.
                            expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.files = sourcePlaylist.files;
                                expander.descriptions = sourcePlaylist.descriptions;
                                expander.titles = sourcePlaylist.titles;
                                expander.trackTypes = sourcePlaylist.trackTypes;
                                expander.ownerClassName = sourcePlaylist.ownerClassName;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The builder's cancel flag is checked first, so a cancelled build reports
                    // CANCELLED_EXPANDING even if build() produced a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(EXPANDED);
                        // This passes the expanded playlist, which also becomes current in
                        // broadcastPlaylistExpanded.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            broadcastPlaylistExpanded(playlist);
                        }
                        // Runs after the expanded broadcast. The status then moves from EXPANDED
                        // to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);
                // Saves whatever playlist is current. A null playlist or an empty filename gives
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued. This lets a cancel flag the running
        // loader or builder while the worker is still busy with an earlier intent.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy cancelling any work still
                // running.
                stopSelf();
            }
        }

        // The superclass queues the intent for onHandleIntent. A cancel intent is queued too, and
        // onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long age = now - loader.timestamp;
                    // A maxAgeMillis of 0 or less skips the check. Example: with a one-day limit
                    // (86,400,000 ms) and a timestamp 90,000,000 ms old, the result is STALE and
                    // no playlist is returned. A timestamp in the future (age < 0) also counts as
                    // stale.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(FRESH);
                        // Only a fresh playlist is handed to AudioService. It becomes current only
                        // later, if the caller broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Set again here because the expand path calls this method directly, without going
            // through ACTION_SAVE.
            setStatus(SAVING);
            // Replacing the loader field lets a cancel reach this save. onDestroy skips it because
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    // STATUS

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Reads the same preferences file and key that persistStatus writes, and falls back to
        // UNKNOWN when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // These checks use the last persisted status, not whether the worker is actually running.
        PlaylistStatus status = readStatus(contextWrapper);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == SAVING || status == EXPANDING;
    }

    private void setStatus(PlaylistStatus status) {
        // Keeps the in-memory copy, used for broadcasts, and the persisted copy, used by
        // readStatus, in step.
        this.status = status;
        persistStatus(PREF_STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes before returning, so the status is stored before the following
                // broadcast goes out.
                editor.commit();
            }
        }
    }

    // BROADCASTS

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist is made current before sending, so a receiver calling getCurrentPlaylist
        // sees the new one.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        // Filename and id are optional. Each is added only when the failing path has one.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Made current before sending, as in broadcastPlaylistLoaded.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    // UTILS

    private static final String TAG = "com.mivorio.dev335074.app440690.Radio238978.PlaylistManager";
    /**
     * Action and broadcast names share the TAG prefix that getActionPrefix returns.
     */
    private static final String ACTION_LOAD = TAG + ".action.LOAD";
    private static final String ACTION_EXPAND = TAG + ".action.EXPAND";
    private static final String ACTION_SAVE = TAG + ".action.SAVE";
    private static final String ACTION_CANCEL = TAG + ".action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME";
    /**
     * Key for the status inside the preferences file named TAG.
     */
    private static final String PREF_STATUS = "STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = TAG + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = TAG + ".broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED = TAG + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = TAG + ".broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR = TAG + ".broadcast.ERROR";

    private static final String EXTRA_STATUS = "com.mivorio.dev335074.app440690.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev335074.app440690.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev335074.app440690.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev335074.app440690.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev335074.app440690.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev335074.app440690.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev335074.app440690.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev335074.app440690.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Short aliases for the enum constants used throughout this class.
     */
    private static final PlaylistStatus LOADING = PlaylistStatus.LOADING;
    private static final PlaylistStatus CANCELLED_LOADING = PlaylistStatus.CANCELLED_LOADING;
    private static final PlaylistStatus STALE = PlaylistStatus.STALE;
    private static final PlaylistStatus FRESH = PlaylistStatus.FRESH;
    private static final PlaylistStatus NOT_FOUND = PlaylistStatus.NOT_FOUND;
    private static final PlaylistStatus ERROR_LOADING = PlaylistStatus.ERROR_LOADING;
    private static final PlaylistStatus EXPANDING = PlaylistStatus.EXPANDING;
    private static final PlaylistStatus CANCELLED_EXPANDING = PlaylistStatus.CANCELLED_EXPANDING;
    private static final PlaylistStatus ERROR_EXPANDING = PlaylistStatus.ERROR_EXPANDING;
    private static final PlaylistStatus SAVING = PlaylistStatus.SAVING;

    private static final PlaylistStatus ERROR_SAVING = PlaylistStatus.ERROR_SAVING;
    private static final PlaylistStatus SAVED = PlaylistStatus.SAVED;
    private static final PlaylistStatus EXPANDED = PlaylistStatus.EXPANDED;

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio238978_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the staleness check, so a saved playlist loads whatever its
        // age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Lets callers set the playlist that a later expand or save works on, without loading it
        // first.
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return TAG + ".";
    }
}
