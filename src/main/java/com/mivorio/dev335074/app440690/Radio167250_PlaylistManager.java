/*
 * Runs playlist jobs (LOAD, EXPAND, SAVE) one at a time on the IntentService worker thread, and
 * handles CANCEL on the main thread in onStartCommand. Every status change goes through setStatus,
 * which writes it both to a field and to private preferences, so the static readStatus and the
 * is... helpers can query it from other components. Results go out as local broadcasts. The static
 * currentPlaylist is shared between jobs: LOAD and EXPAND replace it on success, and EXPAND and
 * SAVE read it, so one of them (or setCurrentPlaylist) must run first.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio167250_PlaylistManager extends IntentService {

	/**
	 * Common prefix for both request actions and reply broadcasts; the constants below are built
	 * from it when the class initialises.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev335074.app440690.Radio167250"+".PlaylistManager.";
	}
	
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Extra keys use their own prefix, which lacks the class segment used by the action names.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev335074.app440690.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev335074.app440690.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev335074.app440690.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev335074.app440690.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev335074.app440690.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev335074.app440690.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Preferences file holding only the status key, so any ContextWrapper can read the last status
	 * through readStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev335074.app440690.Radio167250"+".PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";

	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev335074.app440690.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev335074.app440690.PlaylistManager.extra.STATUS";

	/**
	 * One day; it applies only when a LOAD intent lacks the max-age extra.
	 */
	private static final long MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	
	/**
	 * Volatile because onStartCommand and onDestroy reach these from the main thread while the
	 * worker thread uses them.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;

	/**
	 * Static, so it outlives each service instance; it is replaced only after a successful load or
	 * expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * In-memory copy of the status; setStatus also mirrors it to preferences.
	 */
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by CANCEL and never cleared in this instance, so LOAD and EXPAND intents queued
	 * after it report cancellation.
	 */
	private volatile boolean cancelled;
	
	public Radio167250_PlaylistManager() {
		super("Radio167250_PlaylistManager");
		// Only the field is set here; preferences keep their previous value until the first
		// setStatus.
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Creates an intent for action LOAD of the given file, without an age limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio167250_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check, because loadPlaylist accepts any age when maxAgeMillis <=
		// 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	
	/**
	 * Returns a playlist only when it was read and is fresh enough. Otherwise it returns null with
	 * the status set to STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING when the loader was
	 * cancelled.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the load
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// After a cancelled loader nothing is read and the status stays LOADING; a loader
				// that failed sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// Example: with a one-day limit (86,400,000 ms) and a timestamp two days old,
					// age is 172,800,000, which exceeds the limit, so the result is STALE. A
					// timestamp in the future gives a negative age, which is also STALE.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// notify AudioService
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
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
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING plus an error
	 * broadcast. The loader field is replaced, so a CANCEL during the save marks this saving
	 * loader.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					// Returning here skips the failure status and error broadcast below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field and the preference are always written together, so in-process and cross-component
	 * readers agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREFS_KEY_STATUS, status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit is synchronous, so the new status is stored before the next step of the
				// job runs.
				editor.commit();
			}
		}
	}

	/**
	 * The current status travels with the error, so receivers can tell which failure happened.
	 * Filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio167250_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored name that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(PREFS_KEY_STATUS))
			status = PlaylistStatus.valueOf(settings.getString(PREFS_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}


	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here, and also as saving in isSavingOrExpanding.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this local manager, so only receivers in this process get
		// them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so the save can finish; a running or pending
		// expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.mode = PlaylistLoader.LoadMode.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename check, so an empty filename still ends in
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to the one-day limit.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over a successful read. The CANCEL flag, a cancelled
					// loader, or an expander cancelled by an earlier EXPAND in this instance all
					// yield CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent response = new Intent();
							response.setAction(ACTION_PLAYLIST_LOADED);
							response.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							response.putExtra(EXTRA_FILENAME, filename);
							response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(response);
						}
					} else {
						// not found / stale / error loading
						Intent response = new Intent();
						response.setAction(ACTION_PLAYLIST_NOT_LOADED);
						response.addCategory(Intent.CATEGORY_DEFAULT);
						// NOT_FOUND, STALE or ERROR_LOADING from loadPlaylist.
						response.putExtra(EXTRA_STATUS, status.name());
						response.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(response);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Expansion builds on whatever playlist is current, so a LOAD or
				// setCurrentPlaylist has to come first.
				Playlist original = currentPlaylist;
				String playlistId = original != null ? original.id : null;
				
				// Each resource id defaults to 0 when its extra is absent.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String originalFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean save = !"".equals(originalFilename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (original == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				} else if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
					return;
				} else {
					Resources r = getResources();
					if (r != null) {
						// The builder starts from the original's id and title, takes over its
						// track lists and owner, then appends the resource arrays after them.
						expander = new PlaylistBuilder(original.id, original.title);
						if (expander != null) {
							String[] filenameArray = r.getStringArray(filesResId);
							String[] titleArray = r.getStringArray(titlesResId);
							String[] descriptionArray = r.getStringArray(descriptionsResId);
							String[] trackTypeArray = r.getStringArray(trackTypesResId);

							expander.files = original.files;
							expander.descriptions = original.descriptions;
							expander.titles = original.titles;
							expander.trackTypes = original.trackTypes;
							expander.ownerClassName = original.ownerClassName;
							
							playlist = expander.addTracks(
									filenameArray, titleArray, descriptionArray, trackTypeArray).build();
						}
					}
				}
				
				// A cancelled builder is checked before success, so a build that finished but was
				// cancelled still reports CANCELLED_EXPANDING.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// notify AudioService
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
						// broadcast that the playlist was expanded

						Intent response = new Intent();
						response.setAction(ACTION_PLAYLIST_EXPANDED);
						response.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(response);
					}

					// Saving comes after the EXPANDED broadcast, so the status moves from EXPANDED
					// to SAVING, then to SAVED or ERROR_SAVING.
					if (save) {
						// save the expanded playlist
						savePlaylist(playlist, originalFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// SAVE writes whatever is current; with no current playlist, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If an intent with action CANCEL is received immediately cancel all
		// running and queued tasks
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.mode = PlaylistLoader.LoadMode.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
