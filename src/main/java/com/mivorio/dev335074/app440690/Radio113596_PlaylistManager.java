/*
 * Runs as an IntentService that handles load, expand, save and cancel requests one at a time on a
 * worker thread and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus in a field and in private shared preferences, so the static helpers such as
 * readStatus and isLoadingOrExpanding can query progress without a service instance. A successful
 * load or expand stores the playlist in the static currentPlaylist, which later expand and save
 * requests read, so a load (or setCurrentPlaylist) has to come first. Expand rebuilds the playlist
 * from string-array resources named in the intent and can then save it to a file. Cancel requests
 * are acted on in onStartCommand on the main thread by flagging the loader, the builder and the
 * cancelled field.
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
 * Service that loads, expands and saves the current playlist.
 * 
 * Typical uses are to load a playlist and then expand and save it.
 */
public class Radio113596_PlaylistManager extends IntentService {

		/**
		 * Static, so it outlives a single service instance; written after a successful load or
		 * expand and read by the expand and save actions and by getCurrentPlaylist.
		 */
		private static Playlist currentPlaylist = null;
	    /**
	     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on
	     * the worker thread; the persisted copy in preferences is what the static helpers read.
	     */
	    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    /**
	     * Replaced by each load and each save so that onStartCommand and onDestroy can reach the
	     * loader currently in use and mark it cancelled.
	     */
	    private volatile Playlist.PlaylistLoader loader;
	    private volatile Playlist.PlaylistBuilder builder;
	    /**
	     * Set only by a cancel intent in onStartCommand and checked by the load and expand
	     * actions; once set it stays set for this service instance.
	     */
	    private volatile boolean cancelled = false;
	    /**
	     * Assigned in onCreate, which runs before any intent is handled, so every broadcast helper
	     * can use it.
	     */
	    private LocalBroadcastManager broadcastManager = null; 
	
		public Radio113596_PlaylistManager() {
	        super("Radio113596_PlaylistManager");
	    }

	    /**
	     * Sends a max age of 0, which switches off the age check in loadPlaylistFile; if the extra
	     * were missing, onHandleIntent would fall back to one day instead.
	     */
	    static Intent createLoadIntent(Context context, String fileName) {
	    	final Intent intent = new Intent(com.mivorio.dev335074.app440690.Radio113596_PlaylistManager.ACTION_LOAD, null, context, Radio113596_PlaylistManager.class);
	        intent.putExtra(com.mivorio.dev335074.app440690.Radio113596_PlaylistManager.EXTRA_FILENAME, fileName);
	        intent.putExtra(com.mivorio.dev335074.app440690.Radio113596_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
	        
	        return intent;
	    }
	    
	    /**
	     * Load the playlist from the specified file.
	     * 
	     * @param fileName the file to load the playlist from
	     * @param maxAgeMillis the maximum age of the file; 0 or less disables the age check
	     */
	    private Playlist loadPlaylistFile(String fileName, long maxAgeMillis) {

	        // Stored in the field rather than a local so a cancel arriving on the main thread can
	        // set its mode while load is running.
	        loader = new Playlist.PlaylistLoader();
	        if (null == loader) {
	        	return null;
	        }
	    	Playlist loadedPlaylist = null;

	    	try {

	    	    // Taken before loading, so the file's age is measured from when the request began
	    	    // rather than from when reading finished.
	    	    final long startTime = System.currentTimeMillis();
	            
	    	    loader.load(this, fileName);  // throws FileNotFoundException
	    	    	
	    	    // A failure sets ERROR_LOADING, which the handler reports in the not-loaded
	    	    // broadcast. A cancel returns without setting a status.
	    	    if (loader.isCancelled() || loader.hasFailed()) {
	    	    	if (loader.hasFailed() && !loader.isCancelled()) {
	    	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	    	}
	    	    	return null;
	    	    }

	    	    final long createdTime =  loader.timestamp;
	    	    // For example, a start time of 10,000,000 and a file timestamp of 9,000,000 give
	    	    // an age of 1,000,000 ms.
	    	    final long ageInMillisecs =  startTime - createdTime;

	    	    // With the one-day default of 86,400,000 ms, an age of 90,000,000 ms counts as
	    	    // STALE, and so does a negative age from a timestamp later than the start; in both
	    	    // cases the method returns null.
	    	    if (maxAgeMillis > 0 && (ageInMillisecs < 0 || ageInMillisecs > maxAgeMillis)) {
	    	        	// age of file is too old
	    	            setStatus(PlaylistStatus.STALE);
	    	    } else {

	    	        	// Now get the playlist data

	    	        loadedPlaylist = loader.getPlaylist(this);
	    	        // FRESH is recorded before AudioService is told, so any status read during
	    	        // that callback already reports a fresh playlist.
	    	        setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(loadedPlaylist);
	    	    }
	    	} catch (FileNotFoundException e) {
	            // Must stay before the IOException catch, because FileNotFoundException is a
	            // subclass and would otherwise be reported as ERROR_LOADING.
	            setStatus(PlaylistStatus.NOT_FOUND);

	    	} catch (IOException e) {
	    		e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
	    	
	    	// Null for a stale, missing, failed or cancelled load; the status field then says
	    	// which, and onHandleIntent forwards it in the not-loaded broadcast.
	    	return loadedPlaylist;
	    }
	    
	    /**
	     * Reads the last persisted status, falling back to UNKNOWN when nothing has been stored
	     * yet; because it lives in preferences, a value such as LOADING remains until the next
	     * setStatus call.
	     */
	    static PlaylistStatus readStatus(ContextWrapper context) {
	    	
	        PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    	
	    	final SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    	if (sharedPref != null && sharedPref.contains(KEY_STATUS)) {
	    		status = PlaylistStatus.valueOf(sharedPref.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
	    	}

	    	return status;
	    }
	    
		/**
		 * The prefix is shared by every action and broadcast name but not by the extra keys, which
		 * lack the Radio113596 segment.
		 */
		public static String getActionPrefix() {
			return PREFIX;
		}


		/**
		 * Lets other code supply the playlist that the expand and save actions will use, without
		 * going through a load.
		 */
		static void setCurrentPlaylist(Playlist currentPlaylist) {
			Radio113596_PlaylistManager.currentPlaylist = currentPlaylist;
		}

		static Playlist getCurrentPlaylist() {
			return currentPlaylist;
		}
		

	    /**
	     * Save the given playlist to the specified file.
	     * 
	     * @param fileName the file to save the playlist to
	     */
	    private void savePlaylist(Playlist savedPlaylist, final String fileName) {
	    	
	    	// Invalid input is reported as ERROR_SAVING without ever entering SAVING; the error
	    	// broadcast omits the file name when it is null.
	    	if (savedPlaylist == null || fileName == null || "".equals(fileName)) {
	            setStatus(PlaylistStatus.ERROR_SAVING);
	            broadcastError(fileName, null);
	    		return;
	    	}

	        // SAVING is set before the loader is created, which makes onDestroy leave this loader
	        // unmarked while the save is in progress.
	        setStatus(PlaylistStatus.SAVING);
	        
	        // Wraps the playlist to be written and replaces any loader left from an earlier load.
	        loader = new Playlist.PlaylistLoader(savedPlaylist);
	        if (null == loader) {
	        	return;
	        }

	        try {
				loader.save(this, fileName);
		        setStatus(PlaylistStatus.SAVED);
    			broadcastSaved(fileName);			
	        } catch (final IOException e1) {
	        	e1.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_SAVING);
	            broadcastError(fileName, null);
	        }
	    }
	    
	    /**
	     * Every status change goes through here, so the field and the preferences copy stay in
	     * step.
	     */
	    private void setStatus(PlaylistStatus status) {
	    	this.status = status;
	    	saveStatus(KEY_STATUS, status);
	    }
	    
	    private void broadcastSaved(final String fileName) {
			final Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

	    	intent.putExtra(EXTRA_FILENAME, fileName );
	    	broadcastManager.sendBroadcast(intent);
	    }
	    
	    /**
	     * Carries the current status name, so callers must call setStatus before this to tell
	     * receivers which step failed; file name and playlist id are added only when non-null.
	     */
	    private void broadcastError(final String fileName, final String playlistId) {
			final Intent intent = new Intent();
			intent.setAction(ACTION_ERROR);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
	    	intent.putExtra(EXTRA_STATUS, status.name() );
	    	if (fileName != null) {
	    		intent.putExtra(EXTRA_FILENAME, fileName );
	    	}
	    	if (playlistId != null) {
	    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId );
	    	}
	    	broadcastManager.sendBroadcast(intent);
	    }
	    
	    private void saveStatus(final String key, PlaylistStatus value) {
	    	
	    	final SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); 
	    	if (sharedPref != null) {
		    	final SharedPreferences.Editor prefEditor = sharedPref.edit();
		    	if (prefEditor != null) {
			    	prefEditor.putString(key, value.name());
			    	// commit writes synchronously on the calling thread, so the new status is on
			    	// disk before the caller goes on to broadcast.
			    	prefEditor.commit();		    		
		    	}
	    	} 
	    
	    }

	    @Override
	    public void onCreate() {
	        super.onCreate();
	        
	        // Local broadcasts are delivered only within this app's process.
	        broadcastManager = LocalBroadcastManager.getInstance(this);
	    }

	    @Override
	    public void onDestroy() {
	    	
	    	// A loader that is loading or saving is marked cancelled unless the status is SAVING,
	    	// so an in-progress save is not flagged.
	    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
	    		loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
	    	}

	    	// Cancels a builder only while it is running or still pending; a finished builder is
	    	// left alone.
	    	if (null != builder && (builder.isRunning() || builder.isPending())) {
	    		builder.cancel();
	    	}
	    	
	    	super.onDestroy();
	    }

		static boolean isExpanding(ContextWrapper context) {
	    	return (readStatus(context) == PlaylistStatus.EXPANDING);
	    }
	 
		/**
		 * Both helpers read the persisted status, so they work from any component that has a
		 * ContextWrapper, with no reference to the service.
		 */
		static boolean isLoadingOrExpanding(ContextWrapper context) {
	    	final PlaylistStatus status = readStatus(context);
	    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	    }

		/**
		 * See isLoadingOrExpanding: EXPANDING is treated as both.
		 */
		static boolean isSavingOrExpanding(ContextWrapper context) {
	    	final PlaylistStatus status = readStatus(context);
	    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	    }

		// Actions

	    private static final String ACTION_LOAD = "com.mivorio.dev335074.app440690.Radio113596.PlaylistManager.action.LOAD";
	    private static final String ACTION_EXPAND = "com.mivorio.dev335074.app440690.Radio113596.PlaylistManager.action.EXPAND";
	    private static final String ACTION_SAVE = "com.mivorio.dev335074.app440690.Radio113596.PlaylistManager.action.SAVE";
	    private static final String ACTION_CANCEL = "com.mivorio.dev335074.app440690.Radio113596.PlaylistManager.action.CANCEL";
	    
	    // Broadcasts
	    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev335074.app440690.Radio113596.PlaylistManager.broadcast.PLAYLIST_LOADED";
	    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev335074.app440690.Radio113596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev335074.app440690.Radio113596.PlaylistManager.broadcast.PLAYLIST_SAVED";
	    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev335074.app440690.Radio113596.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	    private static final String ACTION_ERROR = "com.mivorio.dev335074.app440690.Radio113596.PlaylistManager.broadcast.ERROR";

	    // Params
	    private static final String EXTRA_FILENAME = "com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME";
	    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev335074.app440690.PlaylistManager.extra.MAX_AGE_MILLISECS";
	    private static final String EXTRA_STATUS = "com.mivorio.dev335074.app440690.PlaylistManager.extra.STATUS";
	    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev335074.app440690.PlaylistManager.extra.PLAYLIST_ID";
	    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev335074.app440690.PlaylistManager.extra.FILES_RES_ID";
	    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev335074.app440690.PlaylistManager.extra.TITLES_RES_ID";
	    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev335074.app440690.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev335074.app440690.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev335074.app440690.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	    
	    private static final String PREFIX = "com.mivorio.dev335074.app440690.Radio113596.PlaylistManager.";
	    
	    private static final String PREFS_NAME = "com.mivorio.dev335074.app440690.Radio113596.PlaylistManager";
	    private static final String KEY_STATUS = "STATUS";
	    
		/**
		 * Runs on the IntentService worker thread, one intent at a time, in the order they were
		 * queued.
		 */
		@Override
		protected void onHandleIntent(Intent intent) {

	        if (intent != null) {
	        	
	            final String action = intent.getAction();
	            if (ACTION_LOAD.equals(action)) {

	                // LOADING is persisted before the file name is checked, so
	                // isLoadingOrExpanding reports true for the whole request.
	                setStatus(PlaylistStatus.LOADING);
	                
		            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
		            // This default applies only when the extra is absent.
		            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // by default set the max age to 24 hours
		            // A missing or empty file name ends the request with ERROR_LOADING and an
		            // error broadcast rather than the not-loaded broadcast.
		            if (fileName == null || "".equals(fileName)) {
		                setStatus(PlaylistStatus.ERROR_LOADING);
		                broadcastError(fileName, null);
		            	return;
		            }
					
		            final Playlist loadedPlaylist = this.loadPlaylistFile(fileName, maxAgeMillis);
					
		    		// A cancel seen after loading overrides any status loadPlaylistFile set, and
		    		// it is reported as CANCELLED_LOADING through the error broadcast; a cancelled
		    		// builder from an earlier expand also triggers this branch.
		    		if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
	                    setStatus(PlaylistStatus.CANCELLED_LOADING);
		    			broadcastError(fileName, null);
		    			return;
		    		}
	    			
	    			if (loadedPlaylist != null) {
	    				
	    				if (loadedPlaylist != null) {

		    				final Intent localIntent = new Intent();
		    				localIntent.setAction(ACTION_PLAYLIST_LOADED);
		    				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					
    						// The current playlist is replaced before the broadcast, so a receiver
    						// that calls getCurrentPlaylist sees the new one.
    						setCurrentPlaylist(loadedPlaylist);

			    			localIntent.putExtra(EXTRA_FILENAME, fileName );
		    				localIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id );
		    				broadcastManager.sendBroadcast(localIntent);
	    				}
	    				
	    			} else {
	    				// Reached when loadPlaylistFile returned null without a cancel.
	    				final Intent localIntent = new Intent();
	    				localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
	    				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
		    			localIntent.putExtra(EXTRA_STATUS, status.name() );
		    			localIntent.putExtra(EXTRA_FILENAME, fileName );
	    				broadcastManager.sendBroadcast(localIntent);
	    			}
	    			
	            } else if (ACTION_EXPAND.equals(action)) {

	                // Expanding works on whatever is in currentPlaylist; with none loaded it fails
	                // at once with ERROR_EXPANDING.
	                setStatus(PlaylistStatus.EXPANDING);
	        	
	                final Playlist loadedPlaylist = currentPlaylist;
	                if (loadedPlaylist == null) {
		                setStatus(PlaylistStatus.ERROR_EXPANDING);
		                broadcastError(null, null);
		                return;
	                }

	                // Kept before building so the error broadcasts below can name the playlist
	                // even if building yields nothing.
	                final String playlistId = loadedPlaylist.id;
	                
	                Playlist createdPlaylist = null;
	                
	            	// Each resource id defaults to 0 when its extra is absent.
	            	final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	

	            	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
		            // An empty file name turns off saving; a null name passes this check, and
		            // savePlaylist then reports ERROR_SAVING.
		            final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		            
		    		if (cancelled) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, loadedPlaylist.id);
		    			return;
		    		} else {
		    				
		            	if (loadedPlaylist != null) {
		        			
		            		final Resources resources = getResources();
		        					
		        			if (resources != null) {
			        				
			    				// Held in the field so a cancel can reach it; the new playlist
			    				// keeps the loaded one's id, title and metadata and takes its
			    				// tracks from the four resource arrays.
			    				builder = new Playlist.PlaylistBuilder( loadedPlaylist.id, loadedPlaylist.title);
			    				if (builder != null) {
									// got the resources
							        final String[] playlistFiles = resources.getStringArray(filesResourceId);
							        final String[] playlistTitles = resources.getStringArray(titlesResourceId);
							        final String[] playlistDescriptions = resources.getStringArray(descriptionsResourceId);
							        final String[] playlistTrackTypes = resources.getStringArray(trackTypesResourceId);

			    					builder.author = loadedPlaylist.author;
			    					builder.imageUrl = loadedPlaylist.imageUrl;
			    					builder.description = loadedPlaylist.description;
			    					builder.category = loadedPlaylist.category;
			    					builder.ownerClassName = loadedPlaylist.ownerClassName;
			        					
		            				createdPlaylist = builder.addTracks(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
			            			
			    				}

		        			}
		            	}
		    		}	
					
		    		// A builder cancelled during the build wins over any result, and the current
		    		// playlist is left unchanged.
		    		if ((builder != null) && (builder.isCancelled())) {
		                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlistId);

		            } else if (createdPlaylist != null) {
		                // EXPANDED is persisted and AudioService notified before the expanded
		                // broadcast; any save happens after the broadcast, so receivers may then
		                // see the status move to SAVING.
		                setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(createdPlaylist);
	        			
		    			if (createdPlaylist != null) {

		    				final Intent localIntent = new Intent();
		    				localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
		    				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    					
		    				setCurrentPlaylist(createdPlaylist);

		    				localIntent.putExtra(EXTRA_PLAYLIST_ID, createdPlaylist.id );
		    				broadcastManager.sendBroadcast(localIntent);
		    				
		    				if (saveAfterExpanding) {
		    					this.savePlaylist(createdPlaylist, fileName);			
		    				}
		    			}
		            	
	    			} else {
		                // Reached when no resources or builder were available, or when the build
		                // produced no playlist.
		                setStatus(PlaylistStatus.ERROR_EXPANDING);
		                broadcastError(null, playlistId);
		            }

	            } else if (ACTION_SAVE.equals(action)) {

	                // Saves whatever is currently in currentPlaylist; savePlaylist sets SAVING
	                // again unless its input is invalid.
	                setStatus(PlaylistStatus.SAVING);

	                final Playlist savedPlaylist = currentPlaylist;
		            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
		            savePlaylist(savedPlaylist, fileName);

	            } else if (ACTION_CANCEL.equals(action)) {
	            	
	            	// Cancellation is handled in onStartCommand
	            }
	        }
	}
	
	/**
	 * Runs on the main thread when the intent arrives, before it is queued, so a cancel can take
	 * effect while the worker thread is busy with an earlier request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Check if this is a cancel action
		
		if (intent != null) {
        	
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	// The cancelled flag is what the load and expand branches check afterwards,
            	// alongside the loader and builder states.
            	cancelled = true;
            	if (loader != null) {
    				loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
            	}
        		if (builder != null) {
        			builder.cancel();
        		}
        		// stopSelf stops the service, which leads to onDestroy; the cancel intent is still
        		// passed to the superclass, queued, and ignored by onHandleIntent.
        		stopSelf();
            } 
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
