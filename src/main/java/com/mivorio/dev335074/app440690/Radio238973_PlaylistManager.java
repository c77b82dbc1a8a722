/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. It
 * reports each outcome through local broadcasts and records a PlaylistStatus in private
 * SharedPreferences, so static helpers can query it from any ContextWrapper. A load reads a file
 * through PlaylistLoader, rejects it by age, hands it to AudioService and makes it the static
 * current playlist. An expand rebuilds the current playlist with tracks from four string-array
 * resources, replaces it and can save it to a file. A cancel intent is caught in onStartCommand on
 * the main thread, which flags the running loader and builder before the queued work checks them.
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

import com.mivorio.dev335074.app440690.Playlist.PlaylistBuilder;
import com.mivorio.dev335074.app440690.Playlist.PlaylistLoader;
import com.mivorio.dev335074.app440690.Playlist.PlaylistLoader.LoadMode;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio238973_PlaylistManager extends IntentService {

    /**
     * Actions use this prefix, which getActionPrefix exposes, while extras use EXTRA_PREFIX, so
     * receivers must match the full constants rather than assume one shared prefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev335074.app440690"
            + ".Radio238973.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.mivorio.dev335074.app440690"
            + ".PlaylistManager.";

    /**
     * Holds only the STATUS entry; it outlives the service, so the static helpers still report the
     * last status after the service has stopped.
     */
    private static final String PREFS_NAME = "com.mivorio.dev335074.app440690"
            + ".Radio238973.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_ERROR_KEY =
            ACTION_PREFIX + "broadcast.ERROR";

    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_STATUS_KEY =
            EXTRA_PREFIX + "extra.STATUS";

    private static final String EXTRA_FILENAME_KEY =
            EXTRA_PREFIX + "extra.FILENAME";

    private static final String EXTRA_PLAYLIST_ID_KEY =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS_KEY =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID_KEY =
            EXTRA_PREFIX + "extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID_KEY =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID_KEY =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID_KEY =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING_KEY =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String STATUS_KEY = "STATUS";

    /**
     * Shared by the worker thread and the static accessors; it is replaced after a successful load
     * or expand and is the input for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder expander;
    /**
     * Once set it is not cleared, so every later LOAD or EXPAND handled by this instance ends as
     * cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Set in onCreate; every broadcast method assumes it is non-null.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Loads the file and judges its freshness; on success it also notifies AudioService but leaves
     * storing currentPlaylist and broadcasting to onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        loader = new PlaylistLoader();

        if (loader != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not add to
                // the measured age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillis = now - loader.timestamp;

                    // A maxAgeMillis of 0 or less disables the check. With the 24 h default
                    // (86,400,000 ms), a file stamped 25 h earlier gives 90,000,000, which is
                    // above the limit, so STALE; a timestamp later than now gives a negative age
                    // and is also STALE.
                    if (maxAgeMillis > 0L
                            && (ageMillis < 0L || ageMillis > maxAgeMillis)) {

                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    // The playlist is only built once the age check has passed, so stale files
                    // never reach AudioService.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(loader.isCancelled()
                            ? PlaylistStatus.CANCELLED_LOADING
                            : PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null when the file is stale, missing, unreadable, or the loader cancelled or failed. A
        // failed loader sets ERROR_LOADING and a cancelled one CANCELLED_LOADING.
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast. Otherwise loader is replaced by one wrapping the playlist, which is what
     * onDestroy and a cancel then see.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            // On success the status becomes SAVED before PLAYLIST_SAVED is sent with the filename.
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME_KEY, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The broadcast carries the current status name, so the caller must call setStatus first;
     * every caller here does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR_KEY);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS_KEY, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME_KEY, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID_KEY, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keeps the field and the persisted copy in step; commit blocks until written, and every
     * caller runs on the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_KEY, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences =
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing was stored yet; Enum.valueOf throws IllegalArgumentException
     * for any stored string that is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = wrapper.getSharedPreferences(
            PREFS_NAME, MODE_PRIVATE);

        if (preferences != null && preferences.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY,
                PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the playlist that the next EXPAND or SAVE will read.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Passes a max age of 0, so loads started this way skip the staleness check; an intent without
     * this extra defaults to 24 h instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent =
            new Intent(ACTION_LOAD, null, context,
                    Radio238973_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME_KEY, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS_KEY, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Radio238973_PlaylistManager() {
        // The name given to super names the IntentService worker thread.
        super("Radio238973_PlaylistManager");

    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save runs its loader is left alone, so destroying the service does not flag that
        // save as cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.mode = LoadMode.CANCELLED;
            }
        }
        if (expander != null) {
            // A builder that is running or still pending is cancelled; a finished one is left as
            // is.
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread immediately, so these flags are raised while an
        // earlier intent is still in onHandleIntent. The cancel intent still goes to super and
        // later reaches onHandleIntent, which ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.mode = LoadMode.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted first, so isLoadingOrExpanding reports true while the file is
            // read.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME_KEY);
            final long maxAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS_KEY,
                    24 * DateUtils.HOUR_IN_MILLIS);

            // An empty or absent filename fails before any loader is created.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Checked after the load returns because a cancel can arrive during it; this overrides
            // whatever status loadPlaylist set, even FRESH, and no LOADED broadcast goes out.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast, so a receiver that calls
                    // getCurrentPlaylist sees the new playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME_KEY, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID_KEY,
                            playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                return;
            } else {
                // The status sent here is the one loadPlaylist left, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS_KEY, status.name());
                broadcast.putExtra(EXTRA_FILENAME_KEY, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }
        }

        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = currentPlaylist;
            // Expanding needs a current playlist from an earlier load or setCurrentPlaylist.
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist newPlaylist = null;
            String playlistId = playlist.id;

            // Each id defaults to 0, which names no resource, and getStringArray then throws
            // Resources.NotFoundException, so senders must supply all four array ids.
            final int filesId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID_KEY, 0);
            final int titlesId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID_KEY, 0);
            final int descriptionsId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID_KEY, 0);
            final int tracksTypesId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID_KEY, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME_KEY);
            // A null filename passes this test because only the empty string is excluded; with the
            // flag set, savePlaylist then reports ERROR_SAVING.
            final boolean writeToFile =
                    !("".equals(filename))
                            && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING_KEY, false);

            // A cancel raised before the build starts ends the expand without touching
            // currentPlaylist.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources res = getResources();
                if (res != null) {
                    // Stored in the field so that a cancel from onStartCommand or onDestroy can
                    // reach it while the tracks are built; the new playlist keeps the old id,
                    // title and metadata.
                    expander =
                            new PlaylistBuilder(playlist.id, playlist.title);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesId);
                        String[] titles = res.getStringArray(titlesId);
                        String[] descriptions = res.getStringArray(descriptionsId);
                        String[] tracksTypes = res.getStringArray(tracksTypesId);

                        PlaylistBuilder builder = expander;
                        builder.author = playlist.author;
                        builder.imageUrl = playlist.imageUrl;
                        builder.description = playlist.description;
                        builder.link = playlist.link;
                        builder.ownerClassName = playlist.ownerClassName;
                        newPlaylist = builder.addTracks(
                                files, titles, descriptions, tracksTypes).build();
                    }
                }
            }

            // A cancel during the build discards its result, even when build returned a playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // On success the status becomes EXPANDED, AudioService is told, currentPlaylist is
            // replaced before the broadcast, and only then is the optional save run.
            if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(newPlaylist);

                if (newPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID_KEY,
                            newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }

                // The save moves the status on to SAVING and then SAVED or ERROR_SAVING, so
                // EXPANDED is not the last status left when a save is requested.
                if (writeToFile) {
                    savePlaylist(newPlaylist, filename);
                }

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            return;
        }

        // Cancellation was already handled in onStartCommand.
        if (ACTION_CANCEL.equals(action)) {
            return;
        }

        // Saves whatever currentPlaylist holds now; if it is null, savePlaylist ends with
        // ERROR_SAVING.
        if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME_KEY);
            savePlaylist(playlist, filename);
            return;
        }
    }
}
