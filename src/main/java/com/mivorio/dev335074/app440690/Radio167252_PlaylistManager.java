/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * reporting each outcome through local broadcasts. Each step's status is also written to private
 * SharedPreferences, so the static helpers such as readStatus can poll progress from other
 * components. A load reads a named file through PlaylistLoader, rejects it as stale when its
 * timestamp is too old, and stores a good result in the static currentPlaylist. Expand rebuilds
 * currentPlaylist with tracks from four string-array resources through PlaylistBuilder, replaces
 * it, and can then save it. A cancel intent is acted on in onStartCommand, so it can reach the job
 * already running.
 */
package com.mivorio.dev335074.app440690;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents reach onHandleIntent on one worker thread in arrival order, while onCreate,
 * onStartCommand and onDestroy run on the main thread; the volatile fields below are shared
 * between the two.
 */
public class Radio167252_PlaylistManager extends IntentService {

	private final static String EXTRA_PREFIX = "com.mivorio.dev335074.app440690.PlaylistManager.extra.";

	final static String EXTRA_FILENAME =
			EXTRA_PREFIX + "FILENAME";
	final static String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public final static String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "PLAYLIST_ID";
	private final static String EXTRA_STATUS =
			EXTRA_PREFIX + "STATUS";
	private final static String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives this service instance; it is set by a successful load or expand or by
	 * setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist;

	private final static String NAME_PREFIX =		"com.mivorio.dev335074.app440690.Radio167252.PlaylistManager.";
	private final static String ACTION_PREFIX =		NAME_PREFIX + "action.";
	private final static String ACTION_LOAD = 		ACTION_PREFIX + "LOAD";
	private final static String ACTION_CANCEL = 	ACTION_PREFIX + "CANCEL";
	private final static String ACTION_EXPAND =		ACTION_PREFIX + "EXPAND";
	final static String ACTION_SAVE =	ACTION_PREFIX + "SAVE";

	private final static String BROADCAST_PREFIX = 	NAME_PREFIX + "broadcast.";
	final static String BROADCAST_ERROR = 			BROADCAST_PREFIX + "ERROR";
	final static String BROADCAST_PLAYLIST_LOADED =	BROADCAST_PREFIX + "PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_NOT_LOADED =	BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	final static String BROADCAST_PLAYLIST_EXPANDED =	BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	final static String BROADCAST_PLAYLIST_SAVED =	BROADCAST_PREFIX + "PLAYLIST_SAVED";

	private final static String PREFS_NAME = "com.mivorio.dev335074.app440690.Radio167252.PlaylistManager";
	private final static String PREF_STATUS = "STATUS";

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
	 * broadcast read it, so callers set the status before sending.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * These hold the most recent loader and builder so that a cancel or onDestroy on the main
     * thread can stop the job running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * Set only by a cancel intent; load and expand check it after their blocking steps.
     */
    private volatile boolean cancelled;

	public Radio167252_PlaylistManager() {
		super("Radio167252_PlaylistManager");
	}

    /**
     * A max age of 0 turns off the staleness test, because loadPlaylist only checks age when
     * maxAge is above zero; leaving the extra out instead gives the one-day default in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio167252_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or in error. Only a
	 * successful read sets FRESH and a failed loader ERROR_LOADING; a cancelled one sets nothing.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
	    Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The current time is read before the load, so the age is measured from when
                // loading began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // For example, with maxAge 86400000 and a file stamped 90000000 ms before now,
                    // the age exceeds the limit and the result is STALE; a negative age, from a
                    // timestamp in the future, is also treated as stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent stores the playlist in
                    // currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Returns the shared name prefix that both the action and the broadcast names start with.
     */
    public static String getActionPrefix() {
        return NAME_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and goes straight to
     * ERROR_SAVING with an error broadcast, as does an IOException from the save.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces the field, so a later cancel targets it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the stored preference in step, so both in-process readers and readStatus
     * see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPref(PREF_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        //: Broadcast that the playlist was saved
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void putStatusPref(String name, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // commit writes synchronously, so the new status is stored before the next step
                // and any broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field together with whichever of the filename and playlist id are
     * not null.
     */
    private void broadcastError(String filename, String playlistId) {
//: Broadcast an error
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the stored status rather than the field, so it works without a reference to the
     * running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // An expand counts as loading, and isSavingOrExpanding below counts it as saving too.
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
	public void onCreate() {
		super.onCreate();
		// Obtained here so that every broadcast sent from onHandleIntent has a manager to send
		// through.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // A job whose status is SAVING keeps its loader running so the file write can finish; the
        // builder is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
            }
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a playlist older than one day (86400000 ms) counts as stale.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                // An empty or missing filename fails at once with ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // The load counts as cancelled if the cancel flag was set, the loader was
                    // cancelled, or the builder field holds a cancelled builder.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // A null result without a cancel means STALE, NOT_FOUND or ERROR_LOADING, and
                    // the broadcast carries that status.
                    if (playlist == null) {
                        //: Broadcast that we failed to load the playlist
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                }

                if (playlist != null) {
                    Intent broadcastIntent = null;
                    //: Broadcast that the playlist has been loaded
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist changes only when a load succeeds, so a failed load keeps
                    // the previous playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expand needs a playlist already loaded or set; it rebuilds that playlist and
                // does not read a file.
                Playlist srcPlaylist = currentPlaylist;
                if (srcPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String srcPlaylistId = srcPlaylist.id;
                // The four resource ids default to 0, so the caller must supply each of them.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null filename also passes this test; savePlaylist then rejects it and reports
                // ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                Resources resources;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, srcPlaylist.id);
                    return;
                } else if (srcPlaylist != null && (resources = getResources()) != null) {
                    // The new playlist keeps the source's id and title, and the lines below copy
                    // the remaining metadata, so only the track list changes.
                    builder = new Playlist.PlaylistBuilder(srcPlaylist.id, srcPlaylist.title);
                    if (builder != null) {
                        String[] audioItemFilesSource = null;
                        String[] audioItemTitlesSource = null;
                        String[] audioItemDescriptionsSource = null;
                        String[] audioItemTrackTypesSource = null;

                        audioItemFilesSource = resources.getStringArray(filesResId);
                        audioItemTitlesSource = resources.getStringArray(titlesResId);
                        audioItemDescriptionsSource = resources.getStringArray(descriptionsResId);
                        audioItemTrackTypesSource = resources.getStringArray(trackTypesResId);

                        builder.description = srcPlaylist.description;
                        builder.category = srcPlaylist.category;
                        builder.imageUrl = srcPlaylist.imageUrl;
                        builder.link = srcPlaylist.link;
                        builder.ownerClassName = srcPlaylist.ownerClassName;
                        // The four arrays are passed together as parallel sources for the files,
                        // titles, descriptions and track types of the tracks.
                        playlist = builder.
                                addTracks(audioItemFilesSource,
                                        audioItemTitlesSource,
                                        audioItemDescriptionsSource,
                                        audioItemTrackTypesSource).
                                build();
                    }
                }

                // A cancel that arrives during the build is detected here, after build returns.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, srcPlaylistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // This receives the expanded playlist, before it replaces currentPlaylist.
                    AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcastIntent = null;
						//: Broadcast that the playlist has been expanded
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced by the expanded playlist, which a later save
						// or expand then uses.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
                    if (saveAfterExpanding) {
                        // The save changes the status from EXPANDED to SAVED or ERROR_SAVING and
                        // sends its own broadcast.
                        savePlaylist(playlist, filename);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, srcPlaylistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Stop the loader if we're doing that.
                if (loader != null) {
                    // Setting the mode directly is what the loader's isCancelled check in
                    // loadPlaylist and onHandleIntent reports.
                    loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                }

                // Stop the builder
                if (builder != null) {
                    builder.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels any loader or builder
                // that is still active.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
