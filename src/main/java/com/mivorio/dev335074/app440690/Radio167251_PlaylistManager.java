/*
 * Runs playlist work (loading a playlist file, expanding the current playlist with tracks from
 * string-array resources, and saving it) one intent at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in the
 * volatile field and in shared preferences, so other components can query progress through the
 * static readStatus helpers without binding to the service. A successful load or expand replaces
 * the static current playlist, which a later expand or save reads, so an expand or save needs an
 * earlier load or setCurrentPlaylist. Cancel intents are acted on in onStartCommand as soon as
 * they arrive, instead of waiting behind queued work.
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

public class Radio167251_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.mivorio.dev335074.app440690.Radio167251.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev335074.app440690.PlaylistManager.";

	// playlist actions
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// intent extras
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	/**
	 * Default max age applied when a load intent carries no EXTRA_MAX_AGE_MILLISECS: 1000 * 60 *
	 * 60 * 24 = 86,400,000 ms.
	 */
	private static final long ONE_DAY_MILLISECS = 1000L * 60L * 60L * 24L; // 1 day
	
	// persistence
	private static final String PREFS_PLAYLISTS = "com.mivorio.dev335074.app440690.Radio167251.PlaylistManager";
	/**
	 * Single key under which setStatus stores the name of the latest status; readStatus parses it
	 * back with PlaylistStatus.valueOf.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	// notification intents
	
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	// current playlist
	
	private static Playlist currentPlaylist = null;
	
	// instance data
	
	private volatile Playlist.PlaylistLoader loader = null;
	/**
	 * The loader and expander are volatile because onStartCommand and onDestroy read and cancel
	 * them on the main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent, and it stays set for the life of this service instance, so
	 * later intents handled by the same instance also see it.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager = null;
	
	public Radio167251_PlaylistManager() {
		super("Radio167251_PlaylistManager");
	}

	// **********************************
	// * API commands for all playlists *
	// **********************************
	
	/**
	 * @return An intent that loads the specified playlist file
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio167251_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		// A max age of 0 turns off the freshness check in loadPlaylist (maxAge <= 0), so a file of
		// any age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * @return The action prefix common to all intents for this service.
	 */
	public static String getActionPrefix() { return ACTION_PREFIX; }

	// ***********************************
	// * Playlist manager API helpers    *
	// ***********************************

	/**
	 * 
	 * @return The most recently loaded or expanded playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Sets the current playlist without broadcasting an event.
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when the key was never written; a stored string that is not a PlaylistStatus
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLISTS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * These helpers read the persisted status rather than a service field, so any component can
	 * call them even when no service instance exists; they report whatever setStatus wrote last.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	// **********************
	// * lifecycle commands *
	// **********************
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, and onHandleIntent only runs after onCreate,
		// so it is always set by then.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// During a save the loader is left alone; otherwise a loader still loading or saving is
		// marked cancelled through its mode field, and a running or pending expander is cancelled.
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
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here on the main thread because onHandleIntent would only reach it
			// after the queued intents finish; it sets the flag, marks the current loader and
			// expander cancelled and stops the service.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// try cancelling immediately as well
				if (loader != null) {
					loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass; onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing the max age is one day, whereas createLoadIntent always
				// puts 0, which means any age.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation overrides the result: a playlist that did load is dropped if
					// the flag is set or the loader or expander reports itself cancelled.
					if (cancelled || ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							Intent brintent = new Intent();
							brintent.setAction(ACTION_PLAYLIST_LOADED);
							brintent.addCategory(Intent.CATEGORY_DEFAULT); 
							// The playlist becomes current before the broadcast is sent, so
							// receivers that call getCurrentPlaylist get the new one.
							currentPlaylist = playlist;
							brintent.putExtra(EXTRA_FILENAME, filename);
							brintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(brintent);
						} else {
							// A null playlist here means the load was stale, missing or failed,
							// and EXTRA_STATUS tells which.
							Intent brintent = new Intent();
							brintent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							brintent.addCategory(Intent.CATEGORY_DEFAULT); 
							brintent.putExtra(EXTRA_STATUS, status.name());
							brintent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(brintent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					final String playlistId = currentPlaylist.id;
					// A missing resource id defaults to 0, which is not a valid resource id, so
					// the matching getStringArray call below throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this empty-string test, and savePlaylist then rejects
					// it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// Cancellation is checked before any resources are read; returning here skips
					// both the expanded broadcast and the save.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						if (currentPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The builder gets the current playlist's id and title, plus the
								// metadata fields copied below, and its tracks come from addTracks
								// with the four resource arrays.
								expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
								if (expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.author = currentPlaylist.author;
									expander.imageUrl = currentPlaylist.imageUrl;
									expander.link = currentPlaylist.link;
									expander.date = currentPlaylist.date;
									expander.ownerClassName = currentPlaylist.ownerClassName;
									playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancel that arrives while the tracks are being built is seen here through
					// the expander's own flag.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							// EXPANDED is set before AudioService is told and before any save, and
							// the save then moves the status on to SAVING and SAVED or
							// ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							// This passes the newly expanded playlist. It is published as the
							// current playlist just below.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent brintent = new Intent();
								brintent.setAction(ACTION_PLAYLIST_EXPANDED);
								brintent.addCategory(Intent.CATEGORY_DEFAULT);
								Radio167251_PlaylistManager.currentPlaylist = playlist;
								brintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(brintent);
							}
							// if the user requested, save the playlist
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// There is no current playlist to expand, so the error carries neither a
					// filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist currentPlaylist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The save uses whatever playlist is current; if there is none, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// nothing to do -- we've handled cancellation in onStartCommand()
			}
		}
	}
	
	// ***********************************
	// * Playlist manager implementation *
	// ***********************************

	private Playlist loadPlaylist(String filename, long maxAge) {
		// Returns the playlist only when the load succeeds and the file is fresh enough, and
		// returns null otherwise with the reason left in status; a load that is cancelled but not
		// failed leaves status at LOADING, and onHandleIntent then reports the cancellation.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// The age is measured from the moment loading starts, against the timestamp the
				// loader reports for the file.
				long millisSinceEpoch = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long lastModified = loader.timestamp;
					long ageMillis = millisSinceEpoch - lastModified;
					// With maxAge 86,400,000 and a timestamp 3,600,000 ms before now, the age of
					// 3,600,000 passes; a timestamp in the future gives a negative age, which
					// counts as STALE unless maxAge <= 0.
					if (maxAge <= 0 || (ageMillis >= 0 && ageMillis <= maxAge)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Sends either PLAYLIST_SAVED or one ERROR with ERROR_SAVING; the return after a successful
	 * save keeps the error lines at the end from running. It replaces the loader field, so a later
	 * cancel or onDestroy acts on this save's loader.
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
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Each change is written with commit, so readStatus in another component sees every step; the
	 * broadcast helpers read this field, so the status must be set before broadcastError is
	 * called.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLISTS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// EXTRA_STATUS lets a single ERROR action cover failed and cancelled loads, expansions and
		// saves.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
		
}
