/*
 * Runs playlist load, expand and save commands one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a file through
 * Playlist.PlaylistLoader and rejects it if it is older than a maximum age. On success the
 * playlist is stored in the static currentPlaylist. An expand rebuilds that stored playlist with
 * tracks from four string-array resources and can then save the result. Every step records a
 * PlaylistStatus both in a field and in shared preferences, so other components can poll it
 * through the static readStatus helpers. A cancel intent is handled in onStartCommand, before it
 * is queued, by flagging the service and cancelling the active loader and builder.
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

/**
 * Handles playlist related work offline.
 * <p>
 * Runs as an {@link IntentService} and performs the following actions
 * on receiving Intents:
 * <ul>
 * <li><code>ACTION_LOAD</code>: Creates a {@link Playlist.PlaylistLoader} and loads
 * the playlist file defined by the <code>extra FILENAME</code>. 
 * Stores the loaded playlist in the static 
 * {@link #currentPlaylist} and broadcasts it, or broadcasts
 * that it could not be loaded.
 * <li><code>ACTION_EXPAND</code>: Builds a <code>Playlist</code> based on
 * <code>currentPlaylist</code> and AudioItems formed from the arrays,
 * specified by <code>extras</code> as <code>FILES_RES_ID</code>, 
 * <code>TITLES_RES_ID</code>, <code>DESCRIPTIONS_RES_ID</code> and 
 * <code>TRACK_TYPES_RES_ID</code>.
 * <p>
 * Broadcasts the expanded <code>Playlist</code> and optionally saves it,
 * or broadcasts an error if the build operation failed or was cancelled.
 * <li><code>ACTION_SAVE</code>: Creates a {@link Playlist.PlaylistLoader}
 * and saves the current playlist to the file defined by the <code>extra FILENAME</code>.
 * </ul>
 * The current status is written to the shared preferences.
 * 
 * @see IntentService
 */
public class Radio238976_PlaylistManager extends IntentService {
	
	static final String ACTION_LOAD = "com.mivorio.dev335074.app440690.Radio238976.PlaylistManager.action.LOAD";	
	static final String ACTION_EXPAND = "com.mivorio.dev335074.app440690.Radio238976.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev335074.app440690.Radio238976.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev335074.app440690.Radio238976.PlaylistManager.action.CANCEL";
	
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev335074.app440690.Radio238976.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev335074.app440690.Radio238976.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev335074.app440690.Radio238976.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev335074.app440690.Radio238976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = "com.mivorio.dev335074.app440690.Radio238976.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev335074.app440690.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev335074.app440690.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev335074.app440690.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev335074.app440690.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev335074.app440690.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev335074.app440690.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; 
	
	static final String EXTRA_STATUS = "com.mivorio.dev335074.app440690.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID= "com.mivorio.dev335074.app440690.PlaylistManager.extra.PLAYLIST_ID";

	
	static final String PREFS_NAME = "com.mivorio.dev335074.app440690.Radio238976.PlaylistManager";
	static final String PREF_STATUS_NAME = "STATUS";
	static final long MILLISECS_PER_DAY = DateUtils.DAY_IN_MILLIS;

	/**
	 * Static, so the playlist from a load or expand outlives this service instance. Later EXPAND
	 * and SAVE intents and getCurrentPlaylist callers all read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Set only by a cancel intent and not cleared in the shown code. Any load or expand handled
	 * afterwards by the same instance therefore ends in a cancelled status.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Holds the last value passed to setStatus. broadcastError and the not-loaded broadcast send
	 * its name as the reason, so a status must be set before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the file
	 * passed the age check. Otherwise it returns null and leaves the reason in status. A
	 * cancellation sets no status here; onHandleIntent reports it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist result = null;

		if (playlistLoader != null) {
			try {

				// Taken before load, so the age is measured from when the command began rather
				// than from when reading finished.
				long cmdStartTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				
				// Returns null, setting ERROR_LOADING on a failure. The caller then reports
				// ERROR_LOADING as the reason in its not-loaded broadcast.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed() && !playlistLoader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				
				long age = cmdStartTime - playlistLoader.timestamp;

				// The age check is skipped when maxAgeMillis is 0 or less. With a one-day limit of
				// 86,400,000 ms, a file stamped two days before the start gives an age of
				// 172,800,000 and is STALE. A stamp later than cmdStartTime gives a negative age
				// and is also STALE.
				if (  maxAgeMillis > 0
					&&
					  (  age < 0
					   ||
					     age > maxAgeMillis
					  )
				   ) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}
				
				result = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService receives the playlist here, before onHandleIntent stores it in
				// currentPlaylist.
				AudioService.onPlaylistLoaded(result);
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}

		return result;
	}

	/**
	 * Sends a max age of 0, which turns off the staleness check in loadPlaylist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Constructs the load command Intent
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio238976_PlaylistManager.class);
		// File to be loaded
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// How old can the playlist be (if loading from cache)
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	
		return loadIntent;
	}
	
	/**
	 * These checks read the persisted status, not the instance field, so any context can query it
	 * through them.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return	 status == PlaylistStatus.LOADING
			  ||
			  status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return	 status == PlaylistStatus.SAVING
			  ||
			  status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Yields UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences playlistPrefs = context.getSharedPreferences(
			PREFS_NAME, Context.MODE_PRIVATE);
		
		if (  playlistPrefs != null
			&&
			  playlistPrefs.contains(PREF_STATUS_NAME)
		   ) {
			String name = playlistPrefs.getString(PREF_STATUS_NAME, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(name);
		}

		return result;
	}

	/**
	 * commit() writes before returning, so a readStatus call made just afterwards sees the new
	 * value.
	 */
	private void putStatusPref(String key, PlaylistStatus status) {
		SharedPreferences playlistPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (playlistPrefs != null) {
			SharedPreferences.Editor playlistPrefsEditor = playlistPrefs.edit();
			
			if (playlistPrefsEditor != null) {
				playlistPrefsEditor.putString(key, status.name());
				playlistPrefsEditor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref(PREF_STATUS_NAME, status);
	}

	/**
	 * A null or empty path sets ERROR_SAVING and sends an error carrying the path as given. The
	 * save uses a new PlaylistLoader that wraps the playlist and replaces any loader left from an
	 * earlier load.
	 */
	private void savePlaylist(Playlist playlist, String path) {
		if (  playlist == null ||
			  path == null
			  ||
			  "".equals(path)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		
		try {
			playlistLoader.save(this, path);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(path);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
		}
	}

	private void broadcastSaved(String path) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, path);
		broadcastManager.sendBroadcast(savedIntent);
	}

	private void broadcastError(String path, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is the failure reason, so every caller sets the status before calling
		// this.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (path != null) {
			errorIntent.putExtra(EXTRA_FILENAME, path);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	public Radio238976_PlaylistManager() {
		super("Radio238976_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * All ACTION_ and BROADCAST_ strings begin with this prefix; the EXTRA_ strings do not.
	 */
	public static String getActionPrefix() {
		return PREFS_NAME + ".";
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a cancel can reach a loader or
        // builder that onHandleIntent is still using. The cancel intent still goes to super and is
        // queued, and onHandleIntent then does nothing with it.
        if (  intent != null
            &&
        	  Radio238976_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())
        	) {
        	cancelled = true;
            if (playlistLoader != null) {
            	playlistLoader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
            }
            if (playlistBuilder != null) {
            	playlistBuilder.cancel();
            }
            stopSelf();
        } 
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // On destroy, a loader that is still loading or saving is marked cancelled, except while
        // status is SAVING, which lets a running save finish.
        if (  status != PlaylistStatus.SAVING
            &&
            playlistLoader != null
           ) {
        	if ( playlistLoader.isLoading() ||
        		 playlistLoader.isSaving()
        	  ) {
            	playlistLoader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
            }
        }

        if (  playlistBuilder != null
        	  &&
        	  (  playlistBuilder.isRunning()
        	    ||
        	    playlistBuilder.isPending()
        	  )
           ) {
	    	playlistBuilder.cancel();
        }
        super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if ( intent != null ) {

			String action = intent.getAction();

			if ( ACTION_LOAD.equals(action) ) {
				
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day; createLoadIntent always sends 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
				
				if (  filename == null
					  ||
					  "".equals(filename)
					 ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAge);
				
				// A cancellation outranks a result: even a non-null playlist is dropped and
				// reported as CANCELLED_LOADING.
				if (  cancelled
					  ||
					  (	
						playlistLoader != null
						&&
						playlistLoader.isCancelled()
					  )
					  ||	  
					  (
						playlistBuilder != null
						&&
						playlistBuilder.isCancelled()
					  )	
				   ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) { 
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast so receivers can fetch it with
					// getCurrentPlaylist; the intent itself carries only the filename and id.
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
					
				} else {
					Intent loadErrorIntent = new Intent();
					loadErrorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					loadErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status carries the reason: NOT_FOUND, STALE or ERROR_LOADING.
					loadErrorIntent.putExtra(EXTRA_STATUS, status.name());
					loadErrorIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(loadErrorIntent);
				}

				return;
			} 
			else if ( ACTION_EXPAND.equals(action) ) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion starts from the playlist left by the last load or expand. With none,
				// it falls through to ERROR_EXPANDING, sent with neither a filename nor an id.
				Playlist stub = currentPlaylist;

				if (stub != null) {
					Playlist playlist = null;

					String playlistId = stub.id;
					
					// A missing resource id extra reads as 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String dst = intent.getStringExtra(EXTRA_FILENAME);
					
					// A null dst can still set saveAfterExpanding. savePlaylist then reports
					// ERROR_SAVING for the null path.
					boolean saveAfterExpanding = !"".equals(dst) 
						? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) 
						: false;
					
					// Check for Cancellation			
		
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, stub.id);
						return;
					} else {
						// Start the expansion.
						if (stub != null) {
							Resources res = getResources();
							if (res != null) {
								// The builder takes the stub's id and title. The stub's origin,
								// sample, sortOrder, limit and ownerClassName are copied onto it
								// before the tracks are added.
								playlistBuilder = new Playlist.PlaylistBuilder(stub.id, stub.title);
								if (playlistBuilder != null) {
									// Supplement the current Playlist
									// with the supplied AudioItems.
									
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] desc = res.getStringArray(descResId);
									String[] types = res.getStringArray(typesResId);
									
									playlistBuilder.origin = stub.origin;
									playlistBuilder.sample = stub.sample;
									playlistBuilder.sortOrder = stub.sortOrder;
									playlistBuilder.limit = stub.limit;							
									playlistBuilder.ownerClassName = stub.ownerClassName;
									
									// The four arrays are passed side by side to addTracks.
									playlist = playlistBuilder
										.addTracks(files, titles, desc, types)
										.build();
								}
							}
						}
					}
						
					// Check for Cancellation			
		
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
						
					// The playlist expansion can be viewed as a success
					// if it didn't actually fail or get cancelled...
					
					if (playlist != null) {
						
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, and only after that call is
						// currentPlaylist replaced by it.
						AudioService.onPlaylistExpanded(playlist);

						Intent expandedIntent = new Intent();
		            	expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		            	expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            	currentPlaylist = playlist;
		            	expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		            	broadcastManager.sendBroadcast(expandedIntent);
							
				    	// Save the Playlist if requested.
		
				    	if (saveAfterExpanding) {
				    		// A failed save sends its own error broadcast after the expanded
				    		// broadcast has gone out and leaves status at ERROR_SAVING.
				    		savePlaylist(playlist, dst);
				    	}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
				    	broadcastError(null, playlistId);
					}

					return;
				}

				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} else if (ACTION_SAVE.equals(action)) {

				// savePlaylist sets SAVING again, or sets ERROR_SAVING at once when there is no
				// current playlist or no filename.
				setStatus(PlaylistStatus.SAVING);

	            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				
	            // ACTION_CANCEL is only handled in onStartCommand
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}
}
