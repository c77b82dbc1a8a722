package com.mivorio.dev335074.app440690;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev335074.app440690.Playlist.PlaylistBuilder;
import com.mivorio.dev335074.app440690.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing playlists in a background
 * thread. Handles the following actions:
 * <ul>
 * <li>{@link #ACTION_LOAD}
 * <li>{@link #ACTION_EXPAND}
 * <li>{@link #ACTION_SAVE}
 * <li>{@link #ACTION_CANCEL}
 * </ul>
 */
public class Radio113593_PlaylistManager extends IntentService
{
	/**
	 * Action for loading a playlist in a background thread.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	/**
	 * Action for expanding a playlist in a background thread.
	 */
	private static final String ACTION_EXPAND =
		getActionPrefix() + "action.EXPAND";

	/**
	 * Action for saving a playlist in a background thread.
	 */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	/**
	 * Action for cancelling the current work.
	 */
	private static final String ACTION_CANCEL =
		getActionPrefix() + "action.CANCEL";

	/**
	 * Broadcast that a playlist has been loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast that a playlist has not been loaded (e.g. stale or not found).
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast that a playlist has been expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast that a playlist has been saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED =
		getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast indicating an error has occurred while loading, expanding or
	 * saving.
	 */
	public static final String BROADCAST_ERROR =
		getActionPrefix() + "broadcast.ERROR";

	/**
	 * Extra for storing the status of a playlist.
	 */
	public static final String EXTRA_STATUS =
		"com.mivorio.dev335074.app440690.PlaylistManager.extra.STATUS";

	/**
	 * Extra for storing the filename of a playlist.
	 */
	public static final String EXTRA_FILENAME =
		"com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME";

	/**
	 * Extra for storing the max age in milliseconds of a playlist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.mivorio.dev335074.app440690.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Extra for storing the id of a playlist.
	 */
	public static final String EXTRA_PLAYLIST_ID =
		"com.mivorio.dev335074.app440690.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Extra for storing the string-array resource ID of the track files when
	 * expanding.
	 */
	public static final String EXTRA_FILES_RES_ID =
		"com.mivorio.dev335074.app440690.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Extra for storing the string-array resource ID of the track titles.
	 */
	public static final String EXTRA_TITLES_RES_ID =
		"com.mivorio.dev335074.app440690.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Extra for storing the string-array resource ID of the track
	 * descriptions.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.mivorio.dev335074.app440690.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Extra for storing the string-array resource ID of the track types.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.mivorio.dev335074.app440690.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Extra for storing whether to save a playlist after expanding.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev335074.app440690.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** The current status of the playlist being loaded or expanded. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Loads or saves the playlist; kept so the work can be cancelled. */
	private volatile PlaylistLoader loader;
	/** Expands the playlist; kept so the work can be cancelled. */
	private volatile PlaylistBuilder expander;

	/** Set once a cancel request has arrived. */
	private volatile boolean cancelled = false;

	/** The most recently loaded or expanded playlist. */
	private static Playlist currentPlaylist = null;

	/** Sends local broadcasts. */
	private LocalBroadcastManager localBroadcastManager;

	/** Constructor for a new intent service. */
	public Radio113593_PlaylistManager()
	{
		// The name given to IntentService labels its worker thread. Intents are handled one at a
		// time, in arrival order, off the main thread.
		super("Radio113593_PlaylistManager");
	}

	/** Get the prefix for playlist manager actions. */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev335074.app440690.Radio113593.PlaylistManager.";
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/** True if a playlist is currently loading or expanding. */
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	/** True if a playlist is currently saving or expanding. */
	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	/** True if a playlist is currently expanding. */
	static boolean isExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

	/** Return the status of the current playlist in process. */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;

		// First read the status.
		PlaylistStatus result = defaultStatus;
		// Status is read from the same preferences file that storeStatus writes. This lets static
		// callers with no service instance see the worker's progress.
		SharedPreferences store = ctx.getSharedPreferences(
			"com.mivorio.dev335074.app440690.Radio113593.PlaylistManager", MODE_PRIVATE);
			if (store != null)
			{
				if (store.contains("STATUS"))
				{
					String statusName =
						store.getString("STATUS", PlaylistStatus.UNKNOWN.name());
					// Enum.valueOf throws IllegalArgumentException if the stored name matches no
					// PlaylistStatus constant, for example after a constant is renamed.
					result = Enum.valueOf(PlaylistStatus.class, statusName);
				}
				else
				{
					// A missing key means no status was ever stored, so this reports UNKNOWN.
					result = defaultStatus;
				}
			}
			else
			{
			result = defaultStatus;
			}

		return result;
	}

	/** Get the current playlist. */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, max age defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				// createLoadIntent always passes 0, which turns the age check off.
				long maxAge =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000);
				Playlist loadedPlaylist = null;

				if (filename == null ||
					"".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
					return;
				}

				loadedPlaylist = loadPlaylist(filename, maxAge);

				// Don't broadcast results if we were cancelled.
				if (cancelled ||
					(loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
					return;
				}

				if (loadedPlaylist != null)
				{
					sendPlaylistLoaded(loadedPlaylist, filename);
				}
				else
				{
					// The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
					sendPlaylistNotLoaded(filename);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist oldPlaylist = getCurrentPlaylist();
				if (oldPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
					return;
				}
				String playlistId = oldPlaylist.id;
				final int filesResId =
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId =
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename turns saving off here. A null filename still passes this
				// check, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding =
					!"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;

				// Execution stops after this error broadcast.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, oldPlaylist.id);
					return;
				}
				else
				{
					expandedPlaylist = expandPlaylist(oldPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
				}
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null)
				{
					// Status is set before the broadcast, so a receiver calling readStatus sees
					// EXPANDED.
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is passed the expanded playlist. sendPlaylistExpanded then
					// replaces the current playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					sendPlaylistExpanded(expandedPlaylist);
					if (saveAfterExpanding)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// This local shadows the static field. It may be null if nothing was loaded yet,
				// and savePlaylist then reports ERROR_SAVING.
				final Playlist currentPlaylist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// A loader that is saving is left alone so the file write can finish. An expander is
		// cancelled in every case.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isLoading() || loader.isSaving())
				{
					loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
				}
			}
		}
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Cancel is handled here on the main thread. onHandleIntent only runs after the
			// current job ends, which is too late to stop it.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued. onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/** Create an intent to load a playlist. */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent =
			new Intent(ACTION_LOAD, null,
				context,
				Radio113593_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 skips the staleness check, so a file of any age loads.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/** Load the playlist from disk. */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;
		PlaylistLoader loader = this.loader = new PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Load the playlist from a file and see if it's too old.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				// Bail immediately if the load was cancelled or failed.
				if (loader.isCancelled() ||
					loader.hasFailed())
				{
					// Returns null, marking a failure as ERROR_LOADING. onHandleIntent decides
					// between the cancelled and not-loaded broadcasts.
					if (loader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}

				long age = now - loader.timestamp;
				// A negative age means the saved timestamp is in the future, and that is also
				// treated as stale. For example, with maxAge 86,400,000 a file saved 25 hours ago
				// has age 90,000,000 and is STALE.
				if (maxAge > 0 && (age < 0 || age > maxAge))
				{
					setStatus(PlaylistStatus.STALE);
					return result;
				}

				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// Let the AudioService know that we've loaded a new playlist.
				AudioService.onPlaylistLoaded(result);
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/** Expand the given partial playlist. */
	private Playlist expandPlaylist(Playlist oldPlaylist, int filesResId,
		int titlesResId, int descriptionsResId, int trackTypesResId)
	{
		Playlist result = null;

		// Expand the partial playlist into the final one.
		Resources res = getResources();
		if (res == null)
		{
			return result;
		}

		if (oldPlaylist != null)
		{
			// The builder is stored in the field before any work, so onStartCommand and onDestroy
			// can cancel it mid-expansion.
			expander = new PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
			if (expander != null)
			{
				// A missing res-ID extra defaults to 0. getStringArray rejects 0 with
				// Resources.NotFoundException, which is not caught here.
				String[] files = res.getStringArray(filesResId);
				String[] titles = res.getStringArray(titlesResId);
				String[] descriptions =
					res.getStringArray(descriptionsResId);
				String[] trackTypes = res.getStringArray(trackTypesResId);

				PlaylistBuilder builder = expander;
				// Playlist-level details are copied from the partial playlist. Only the tracks
				// come from the resource arrays.
				builder.description = oldPlaylist.description;
				builder.author = oldPlaylist.author;
				builder.imageUrl = oldPlaylist.imageUrl;
				builder.link = oldPlaylist.link;
				builder.ownerClassName = oldPlaylist.ownerClassName;
				result = builder.addTracks(files, titles, descriptions, trackTypes).build();
			}
		}

		return result;
	}

	/** Save the given playlist to the given file. */
	private void savePlaylist(final Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			// The field is replaced before saving so that a cancel request reaches this loader.
			PlaylistLoader loader =
				this.loader = new PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendError(filename, null);
				}
			}
		}
	}

	/** Broadcast that an error occurred. */
	private void sendError(String filename, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra tells receivers which step failed. Callers must set the status before
		// calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	/** Broadcast that the given playlist has been loaded. */
	private void sendPlaylistLoaded(Playlist loadedPlaylist, String filename)
	{
		if (loadedPlaylist != null)
		{
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is set before broadcasting, so receivers calling
			// getCurrentPlaylist get the new playlist.
			setCurrentPlaylist(loadedPlaylist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	/** Broadcast that the given playlist has not been loaded. */
	private void sendPlaylistNotLoaded(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/** Broadcast that the given playlist has been expanded. */
	private void sendPlaylistExpanded(Playlist expandedPlaylist)
	{
		if (expandedPlaylist != null)
		{
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(expandedPlaylist);
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	/** Broadcast that the given playlist has been saved to the given file. */
	private void sendPlaylistSaved(String result)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, result);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void setStatus(PlaylistStatus status)
	{
		// The field feeds this instance's broadcasts. The stored copy serves the static readStatus
		// callers.
		this.status = status;
		storeStatus("STATUS", status);
	}

	private void storeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences store =
			getSharedPreferences("com.mivorio.dev335074.app440690.Radio113593.PlaylistManager", MODE_PRIVATE);
		if (store != null)
		{
			SharedPreferences.Editor editor = store.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is on disk before the next step runs.
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		// The static field is shared by every instance and thread, with no synchronization.
		currentPlaylist = newPlaylist;
	}
}
