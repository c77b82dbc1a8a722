/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a playlist file through
 * Playlist.PlaylistLoader, checks its age and makes it the process-wide current playlist. An
 * expand rebuilds the current playlist with tracks from string-array resources through
 * Playlist.PlaylistBuilder and can then save it, and a save writes the current playlist to a file.
 * Every status change goes into a field and into private SharedPreferences, so other components
 * can poll it through the static readStatus helpers. Cancel requests are caught in onStartCommand
 * so that they act while a job is still running.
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

public class Radio238974_PlaylistManager extends IntentService {

    /**
     * All action strings share this prefix, and onHandleIntent dispatches the four actions below
     * by exact string match.
     */
    public static final String ACTION_PREFIX = "com.mivorio.dev335074.app440690.Radio238974.PlaylistManager.";

    public static final String ACTION_PLAYLIST_MANAGER_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_PLAYLIST_MANAGER_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_PLAYLIST_MANAGER_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_PLAYLIST_MANAGER_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Name of the private preferences file that holds the persisted status under the key STATUS;
     * readStatus and saveStatus must use the same name.
     */
    private static final String PREFS_NAME = "com.mivorio.dev335074.app440690.Radio238974.PlaylistManager";

    private static final String PLAYLIST_MANAGER_FILENAME = "com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME";
    /**
     * Extra key for the playlist id in loaded, expanded and error broadcasts; it is public so
     * receivers can read it.
     */
    public static final String PLAYLIST_MANAGER_PLAYLIST_ID = "com.mivorio.dev335074.app440690.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PLAYLIST_MANAGER_MAX_AGE_MILLISECS = "com.mivorio.dev335074.app440690.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING = "com.mivorio.dev335074.app440690.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev335074.app440690.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev335074.app440690.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev335074.app440690.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev335074.app440690.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String BROADCAST_NOTIFY_PREFIX = "com.mivorio.dev335074.app440690.Radio238974.PlaylistManager.broadcast.";
    public static final String BROADCAST_NOTIFY_ERROR = BROADCAST_NOTIFY_PREFIX + "ERROR";
    public static final String BROADCAST_NOTIFY_PLAYLIST_LOADED = BROADCAST_NOTIFY_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_NOTIFY_PLAYLIST_EXPANDED = BROADCAST_NOTIFY_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_NOTIFY_PLAYLIST_SAVED = BROADCAST_NOTIFY_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_NOTIFY_PLAYLIST_NOT_LOADED = BROADCAST_NOTIFY_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Extra key for status.name() in not-loaded and error broadcasts, so receivers can tell, for
     * example, NOT_FOUND from STALE.
     */
    private static final String PLAYLIST_NOT_LOADED_STATUS = "com.mivorio.dev335074.app440690.PlaylistManager.extra.STATUS";

    /**
     * Default maximum age of a loaded playlist: 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. It
     * is used only when a load intent has no max-age extra.
     */
    private static final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and builder of the running job are kept in fields so that onStartCommand and
     * onDestroy, on the main thread, can cancel them mid-run.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Static, so every instance of this service and other package code share one current playlist
     * through the accessors, and it outlives a destroyed service within the process.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a cancel request and never cleared. Later loads in the same instance therefore
     * end as CANCELLED_LOADING, and later expands of an existing current playlist end as
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    public Radio238974_PlaylistManager() {
        super("Radio238974_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio238974_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            // saveStatus stores a status only as PlaylistStatus.name(), so valueOf maps it back;
            // when the key is absent the result is UNKNOWN.
            status = prefs.contains("STATUS") ? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
        }
        return status;
    }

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
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If the status isn't saving, cancel the loading
        if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        }
        if(playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Builds a LOAD intent with a max age of 0. Because loadPlaylist treats any value <= 0 as no
     * limit, a load from this intent is never reported STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent startIntent = new Intent(ACTION_PLAYLIST_MANAGER_LOAD, null, context, Radio238974_PlaylistManager.class);
        startIntent.putExtra(PLAYLIST_MANAGER_FILENAME, filename);
        startIntent.putExtra(PLAYLIST_MANAGER_MAX_AGE_MILLISECS, 0L);
        return startIntent;
    }

    /**
     * Runs on the worker thread for one intent at a time. Each branch sets status first, because
     * broadcastError and the not-loaded broadcast copy status.name() into the intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_PLAYLIST_MANAGER_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(PLAYLIST_MANAGER_FILENAME);
                // A missing extra falls back to the one-day default; 0 or a negative value turns
                // the age check off.
                long maxAgeMillis = intent.getLongExtra(PLAYLIST_MANAGER_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
                if(filename != null && !"".equals(filename)) {
                    // A playlist is ready to be loaded
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading. It counts whether onStartCommand
                    // flagged it or the loader or builder reports it, and it outranks any playlist
                    // that was returned.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        // The operation was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Not cancelled
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_NOTIFY_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is made current before the broadcast so that
                                // receivers calling getCurrentPlaylist already see it.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(PLAYLIST_MANAGER_FILENAME, filename);
                                broadcastIntent.putExtra(PLAYLIST_MANAGER_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_NOTIFY_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This branch runs when loadPlaylist returned null without
                            // cancellation, and status then names the reason, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(PLAYLIST_NOT_LOADED_STATUS, status.name());
                            broadcastIntent.putExtra(PLAYLIST_MANAGER_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else {
                    // NO file name
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if(ACTION_PLAYLIST_MANAGER_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the entries in the current playlist
                Playlist currentPlaylist = getCurrentPlaylist();
                Playlist playlist = null;
                if(currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    // Resource ids of the four parallel string arrays (files, titles,
                    // descriptions, track types) that are passed to addTracks; each id defaults to
                    // 0 when its extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(PLAYLIST_MANAGER_FILENAME);
                    // Only an empty filename turns saving off. A null filename still turns it on
                    // here, and savePlaylist then rejects it with ERROR_SAVING and an error
                    // broadcast.
                    boolean isSaveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point stops the expand before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder takes the current playlist's id and folder, and the
                            // lines below copy its base URL, source and flags, so the built
                            // playlist keeps the same id and source settings.
                            playlistBuilder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.folder);
                            if (playlistBuilder != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypeResId);
                                playlistBuilder.baseUrl = currentPlaylist.baseUrl;
                                playlistBuilder.sourceFile = currentPlaylist.sourceFile;
                                playlistBuilder.sourceType = currentPlaylist.sourceType;
                                playlistBuilder.flags = currentPlaylist.flags;
                                playlistBuilder.ownerClassName = currentPlaylist.ownerClassName;
                                playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A builder cancelled during build outranks any result. playlistId was
                    // captured earlier, so the error still names the playlist.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. It becomes current only
                        // below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_NOTIFY_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(PLAYLIST_MANAGER_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving starts only after the expanded playlist has been made current and
                        // announced, and it sends its own saved or error broadcast.
                        if (isSaveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Current playlist is null
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(ACTION_PLAYLIST_MANAGER_SAVE.equals(action)) {
                // Saves whatever playlist is current; if there is none, or the filename is null or
                // empty, savePlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(PLAYLIST_MANAGER_FILENAME);
                Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, filename);
            }
            else if(ACTION_PLAYLIST_MANAGER_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            // onStartCommand runs on the main thread when an intent arrives, before the intent is
            // queued. Catching CANCEL here lets it reach the loader and builder of the running job
            // instead of waiting behind that job in the queue.
            if(ACTION_PLAYLIST_MANAGER_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // Asks the service to stop; onDestroy then repeats the cancellation of any loader
                // or builder that is still active.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed to super so IntentService queues it; a
        // queued CANCEL does nothing in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The filename and playlist id extras are added only when they are non-null, so receivers must
     * expect either one to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_NOTIFY_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PLAYLIST_NOT_LOADED_STATUS, status.name());
        if(filename != null) {
            broadcastIntent.putExtra(PLAYLIST_MANAGER_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_MANAGER_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Loads the playlist stored in the given file.
     * Returns null if the file is missing, older than maxAgeMillis (when positive),
     * the load was interrupted, or an error occurred; the status is updated accordingly.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null) {
            PlaylistStatus stopStatus;
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // load. With the one-day default, a file stamped 2 hours earlier has an age of
                // 7,200,000 ms and is FRESH. A file stamped 25 hours earlier is STALE, and so is a
                // future timestamp, which gives a negative age.
                final long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // handling cancellations
                if(!playlistLoader.hasFailed() && !playlistLoader.isCancelled()) {
                    long playlistAge = currentTime - playlistLoader.timestamp;
                    if(maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if(playlistLoader.hasFailed() && !playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch(FileNotFoundException ex) {
                stopStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                stopStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(stopStatus);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String urlOrFilename) {
        if(playlist != null && urlOrFilename != null && !"".equals(urlOrFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so that a cancel request or onDestroy can reach this save;
            // onDestroy skips it while status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, urlOrFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(urlOrFilename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty name, or a write that threw IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(urlOrFilename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_NOTIFY_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PLAYLIST_MANAGER_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Keeps the field and the stored preference in step, which is what makes readStatus reflect
     * this service.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, which suits the worker thread and means the stored
                // value is in place before the broadcast that follows.
                editor.commit();
            }
        }
    }

}
