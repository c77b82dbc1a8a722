/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the latest good result in the static currentPlaylist that later expand and save
 * requests read. Each step records a PlaylistStatus both in the volatile field and in private
 * SharedPreferences, so other components can query progress through the static helpers without
 * holding the service. Outcomes go out as local broadcasts whose actions start with
 * ACTION_BROADCAST_PREFIX and carry the filename, playlist id or status name. A CANCEL intent is
 * acted on in onStartCommand on the main thread, where it marks the cancel flag and the current
 * loader and expander.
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

public class Radio113594_PlaylistManager extends IntentService {
    /**
     * Request actions are this prefix plus "action.*". Broadcast actions add "broadcast." and an
     * outcome name such as PLAYLIST_LOADED, so receivers must match the full string.
     */
    public static final String ACTION_PREFIX = "com.mivorio.dev335074.app440690.Radio113594.PlaylistManager.";
    public static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    public static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    /**
     * getStoredStatus reads this same preferences file, and PREF_STATUS is the only key written to
     * it.
     */
    public static final String STATE_PREFS =
            "com.mivorio.dev335074.app440690.Radio113594.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String EXTRA_PREFIX = "com.mivorio.dev335074.app440690.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives the service instance between requests. It is replaced only after a
     * successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio113594_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Radio113594_PlaylistManager() {
        super("Radio113594_PlaylistManager");
    }

    /**
     * Returns the playlist, or null on any failure. Each null path except cancellation sets a
     * status first: STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // The clock is read before load(), so the time spent reading the file does not count
            // toward the playlist's age.
            long currentTime = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load returns null without changing the status; a failed one sets
            // ERROR_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed() && !loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            long playlistAge = currentTime - loader.timestamp;
            // For example, with a one-day limit of 86,400,000 ms and a timestamp 90,000,000 ms in
            // the past, the age exceeds the limit and the result is STALE. A timestamp in the
            // future gives a negative age and is also treated as stale.
            if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist playlist = loader.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);
            // AudioService is told here, before onHandleIntent sets currentPlaylist and sends
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException ignored) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored name that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper cw) {
        PlaylistStatus prevStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(STATE_PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String prevStatusStr =
                    prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            prevStatus = PlaylistStatus.valueOf(prevStatusStr);
        }
        return prevStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING plus an error
     * broadcast, and so does an IOException from save. Only a completed save sets SAVED and
     * broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a getStoredStatus call made right after this returns
     * already sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        // Create intent
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        // Broadcast
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        // Create intent
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PREFIX + "ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status was set just before each call, so the extra tells receivers which kind of
        // failure this was, for example ERROR_SAVING or CANCELLED_LOADING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Broadcast
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void storeStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(STATE_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they work from any ContextWrapper, whether or
     * not a service instance exists.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return getStoredStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStoredStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStoredStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still loading or saving is marked cancelled, unless the status is
        // SAVING, in which case the save is left to continue.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isLoading() || loader.isSaving())) {
            loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        }
        if (expander != null &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Defaults to one day
            long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillis);
            // Cancellation is checked after the load returns and takes precedence, so a playlist
            // that did load is dropped and reported as CANCELLED_LOADING.
            if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {

                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);

            } else {
                if (playlist != null) {
                    // Broadcast
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                } else {
                    // Broadcast
                    Intent broadcastIntent = new Intent();
                    // The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.setAction(ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expanding works on the playlist kept from an earlier load or expand. Without one,
            // the request fails at once with ERROR_EXPANDING.
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;
            // All four arrays are read below, so callers must supply all four resource ids. A
            // missing extra reads as 0.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test. For example, with the flag true and no filename,
            // savePlaylist is still called and ends in ERROR_SAVING.
            boolean saveAfterExpanding =
                    !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist updatedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder starts from the id and title only, so the other fields are
                        // copied over before the new tracks are appended.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] filesValues = resources.getStringArray(filesResId);
                            String[] titlesValues = resources.getStringArray(titlesResId);
                            String[] descriptionsValues = resources.getStringArray(descriptionsResId);
                            String[] trackTypesValues = resources.getStringArray(trackTypesResId);
                            // Copy vars from original playlist
                            expander.folder = playlist.folder;
                            expander.items = playlist.items;
                            expander.parentId = playlist.parentId;
                            expander.extras = playlist.extras;
                            expander.ownerClassName = playlist.ownerClassName;
                            Playlist.PlaylistBuilder expanded =
                                    expander.addTracks(
                                            filesValues, titlesValues, descriptionsValues, trackTypesValues);
                            updatedPlaylist = expanded.build();
                        }
                    }
                }
            }

            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);

            } else {
                if (updatedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The order is: notify AudioService, replace currentPlaylist, broadcast
                    // PLAYLIST_EXPANDED, then save if requested. The save uses updatedPlaylist
                    // directly.
                    AudioService.onPlaylistExpanded(updatedPlaylist);
                    // Broadcast
                    if (updatedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = updatedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, updatedPlaylist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(updatedPlaylist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds at this moment. savePlaylist sets SAVING again
            // before it writes.
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here rather than in onHandleIntent, because a queued intent would only run after
        // the current request finishes. The super call still queues the intent, but onHandleIntent
        // has no CANCEL branch, so it does nothing there.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel most recent operation
            cancelled = true;
            if (loader != null) {
                loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
