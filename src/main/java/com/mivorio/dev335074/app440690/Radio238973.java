/*
 * Runs a playlist screen for audio tracks. It builds a playlist, or gets it loaded or expanded by
 * Radio238973_PlaylistManager, and shows it in a RecyclerView. Play, pause, stop, skip and
 * per-track menu commands go to a bound AudioService as service intents. Results come back as
 * local broadcasts: AudioServiceReceiver updates the title, elapsed time, seek bar and buttons,
 * and PlaylistManagerReceiver swaps in new playlists and merges the service's current track into
 * them. The binding and all three receivers are set up in onStart and released in onStop, so
 * updates reach the screen only while it is started. Track details are fetched by background tasks
 * behind progress dialog 3 and shown in dialog 2; their fields and the pending item survive
 * recreation through the saved instance state.
 */
package com.mivorio.dev335074.app440690;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener and its own track listener, so PlaylistAdapter receives
 * this instance for both roles, and the transport buttons also send their clicks to onClick.
 */
public class Radio238973
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
	private static boolean enabled = true;
	/**
	 * Static, so every instance of this screen shares it; isParentReachable asks it with the key
	 * "material".
	 */
	private static MivorioActivity.ActivityDefaults parentChecker = new MivorioActivity.ActivityDefaults();

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * Holds the last text given to setTitleText. It is saved and restored with the instance state,
	 * and it is compared with the no_track string to decide whether a stop or an empty now-playing
	 * text should blank the title.
	 */
	private String statusText;
	private int toolbarColor;
	int appNameId = -1;

	/**
	 * permissionRequestCode (1 ringtone, 2 notification, 3 alarm) and permissionItemIndex hold the
	 * context-menu action and the playlist index that wait on a permission answer. Both are -1
	 * when nothing is pending, and every outcome path puts them back to -1.
	 */
	private int permissionRequestCode = -1;
	private int permissionItemIndex = -1;
	/**
	 * Reloaded from PodcastPreferences in each onStart.
	 */
	private PlaybackMode playerMode = PlaybackMode.STREAM;
	/**
	 * Created once and reused by showToast, so a second message replaces the text of the toast
	 * already on screen instead of queueing another toast.
	 */
	private Toast toast = null;

	private Playlist playlist;
	private CacheSyncTask cacheTask;
	/**
	 * True when the resource track arrays can be expanded by the playlist manager. In that case
	 * the playlist comes from the saved JSON file or from an expansion, and onStop saves it;
	 * otherwise onCreate builds the playlist directly.
	 */
	private boolean playlistExpandable;

	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	/**
	 * Null until onCreateOptionsMenu runs with needRefresh set, and null again after a menu
	 * without the refresh item; showRefreshAction depends on this to decide whether to defer.
	 */
	private MenuItem refreshMenuItem;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	private AudioService audioService;
	/**
	 * serviceBound turns true in onServiceConnected. serviceBinding marks a bind that has been
	 * requested, so onStart does not bind a second time before the connection arrives. onStop
	 * clears both when it unbinds.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private ServiceTask cacheServiceTask;

	/**
	 * Both colours start as this default and are replaced by applyToolbarTheme from the toolbar
	 * theme or from the swatch contrast colour.
	 */
	private int textColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	// Toggles the visibility of the elapsed time view
	private Blinker blinker = new Blinker( new Runnable()
		{
			@Override
			public void run()
			{
				if( timeCurrentView != null )
				{
					// blinkState flips on every run, so successive runs alternate the elapsed-time
					// view between visible and invisible; the null check skips runs before the
					// view has been looked up.
					if( blinkState )
						timeCurrentView.setVisibility( View.VISIBLE );
					else
						timeCurrentView.setVisibility( View.INVISIBLE );
					blinkState = !blinkState;
				}
			}
		}
	);
	/**
	 * The Handler is created with the activity, so it is bound to the main looper, and runnables
	 * posted through it, as in showTrackInfo, change dialogs on the UI thread.
	 */
	private final Handler handler = new Handler();
	private boolean blinkState = false;

	/**
	 * autoPlayTrack comes from the AutoPlayTrack extra on a fresh start, and autoPlayPending is
	 * set on a fresh start that did not come from a notification. Whichever of refreshList or
	 * onServiceConnected first has both a playlist and the service consumes and clears them.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;

	/**
	 * Records that the refresh progress should appear once the menu item exists;
	 * onCreateOptionsMenu checks it and calls showRefreshAction.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
	 * expandable and survives recreation.
	 */
	private boolean needRefresh;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainedInstance;
	/**
	 * These trackInfo fields hold the text of the info dialog. showTrackInfo fills them,
	 * onPrepareDialog copies them into dialog 2, and onSaveInstanceState and onCreate carry them
	 * over recreation.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	/**
	 * isNewHtml compares item locations against this value. Declared volatile so that a write from
	 * any thread is seen by the next read.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;
	/**
	 * trackInfoTask is the running lookup, which dialog cancel and onDestroy cancel. pendingItem
	 * is the item being looked up; it is saved in the instance state so the lookup can start again
	 * after recreation.
	 */
	TrackInfoTask trackInfoTask;
	AudioItem pendingItem;
	/**
	 * These flags gate which entries onCreateTrackContextMenu adds and which groups
	 * onContextItemSelected acts on. Ringtone, notification and alarm are off and share is on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionVisible = true;

	/**
	 * Builds the share text for an item. When the title is present, its form is "title (artist,
	 * album, year)" with empty parts dropped, followed by the uri for URL items. Otherwise the
	 * result is just the uri. The whole text is then formatted into the listening_to string. For
	 * example, title "Song", no artist, album "A" and year "1999" give "Song (A, 1999)".
	 */
	private String describeItem(AudioItem item)
	{
		String desc = "";
		if( item != null )
		{
			String title = item.title;
			if( title != null && title.length() > 0 )
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = ( artist != null && artist.length() > 0 );
				boolean haveAlbum = ( album != null && album.length() > 0 );
				boolean haveYear = ( year != null && year.length() > 0 );
				// The parentheses are added only when at least one of artist, album or year is
				// non-empty, so a title with none of them stays bare.
				if( haveArtist || haveAlbum || haveYear )
				{
					title += " (";
					if( haveArtist )
					{
						title += artist;
						if( haveAlbum )
							title += ", " + album;
						if( haveYear )
							title += ", " + year;
					}
					else if( haveAlbum )
					{
						title += album;
						if( haveYear )
							title += ", " + year;
					}
					else if( haveYear )
						title += year;
					title += ")";
				}
				// URL items get their location appended after a space, so the shared text carries
				// a link to the stream.
				if( item.isUrl() )
				{
					if( title.length() > 0 )
						title += " ";
					title += item.uri;
				}
				desc = title;
			}
			else
			{
				String location = item.uri;
				if( location != null && location.length() > 0 )
					desc = item.uri;
			}
		}
		// The description is formatted into listening_to even when it is empty.
		return getString( R.string.listening_to, desc );
	}


	/**
	 * Handles broadcasts from the audio service, but only while the service holds the same
	 * playlist as this screen; broadcasts about any other playlist change nothing here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if( isPlayingCurrentPlaylist() )
			{
				if( "com.mivorio.dev335074.app440690.broadcast.STATE_CHANGED".equals( action ) )
				{
					String stateStr = intent.getStringExtra( "com.mivorio.dev335074.app440690.extra.STATE" );
					intent.getIntExtra( "com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", 0 );
					// Enum valueOf throws IllegalArgumentException for a name that is not a
					// PlaybackState constant, and NullPointerException when the STATE extra is
					// missing.
					switch( AudioService.PlaybackState.valueOf( stateStr ) )
					{
						// Preparing shows the service's now-playing text, shows the pause button,
						// restarts the blinking and resets the seek bar and the time to 0:00.
						case Preparing:
							if( audioService != null )
								setTitleText( audioService.getNowPlayingText() );
							updatePlayPauseButtons( true );
							if( blinker != null && timeCurrentView != null )
							{
								blinker.start();
								timeCurrentView.setVisibility( View.VISIBLE );
							}
							if( seekBar != null )
								seekBar.setProgress( 0 );
							setTimeText( "0:00" );
							break;

						// onStop nulls seekBar, so it is looked up again here before being reset
						// to zero.
						case Stopped:
							if( seekBar == null )
								seekBar = (SeekBar) findViewById( R.id.seekbar );
							if( seekBar != null )
								seekBar.setProgress( 0 );
							setTimeText( "0:00" );
							updatePlayPauseButtons( false );
							if( blinker != null && timeCurrentView != null )
							{
								blinker.start();
								timeCurrentView.setVisibility( View.VISIBLE );
							}
							// A stop blanks the title unless it already shows the no_track text.
							if( statusText != null )
								if( !statusText.equals( getString( R.string.no_track ) ) )
									setTitleText( "" );
							break;

						// syncPlaybackUi reads the position from the service and starts the
						// one-second progress updates.
						case Playing:
							syncPlaybackUi();
							updatePlayPauseButtons( true );
							if( blinker != null && timeCurrentView != null )
							{
								blinker.start();
								timeCurrentView.setVisibility( View.VISIBLE );
							}
							break;

						// While paused the blinker is stopped; the elapsed time stays as it was.
						case Paused:
							updatePlayPauseButtons( false );
							if( blinker != null )
								blinker.stop();
							break;
					}
					// The list is redrawn after every state change so rows can show the new
					// playback state of the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else if( "com.mivorio.dev335074.app440690.broadcast.POSITION_CHANGED".equals( action ) )
				{
					if( seekBar != null )
					{
						// SEEK_POSITION defaults to 0 when missing. The time text is updated even
						// when the seek bar has been dropped in onStop.
						int nCurrentTime = intent.getIntExtra( "com.mivorio.dev335074.app440690.extra.SEEK_POSITION", 0 );
						seekBar.setProgress( nCurrentTime );
						setTimeText( TimeFormat.format( nCurrentTime ) );
					}
					else
					{
						int nCurrentTime = intent.getIntExtra( "com.mivorio.dev335074.app440690.extra.SEEK_POSITION", 0 );
						setTimeText( TimeFormat.format( nCurrentTime ) );
					}
				}
				else if( "com.mivorio.dev335074.app440690.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
				{
					String nowPlaying = intent.getStringExtra( "com.mivorio.dev335074.app440690.extra.NOW_PLAYING_TEXT" );
					// An empty or missing text becomes the no_track string. When the service is
					// stopped and the title already differs from no_track, the title is blanked
					// instead, which matches the Stopped case.
					if( nowPlaying == null || nowPlaying.length() == 0 )
						nowPlaying = getString( R.string.no_track );
					else if( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
								nowPlaying = "";
					setTitleText( nowPlaying );
				}
				else if( "com.mivorio.dev335074.app440690.broadcast.TRACK_CHANGED".equals( action ) )
				{
				}
				else if( "com.mivorio.dev335074.app440690.broadcast.ERROR".equals( action ) )
				{
					// A service error message replaces the title text; a broadcast without a
					// message leaves the title alone.
					String message = intent.getStringExtra( "com.mivorio.dev335074.app440690.extra.ERROR_MESSAGE" );
					if( message != null )
						setTitleText( message );
				}
			}
		}
	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}


	/**
	 * Registered in onStart for both ringtone service results; receiving either one changes no
	 * state on this screen.
	 */
	public class SetRingtoneReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if( "com.mivorio.dev335074.app440690.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
			}
			else
			if( "com.mivorio.dev335074.app440690.SetRingtoneService.ERROR".equals( action ) )
			{
			}
		}
	}


	/**
	 * Applies results from the playlist manager service. A loaded playlist replaces the current
	 * one and is saved back. A missing saved file starts an expansion. An expanded playlist
	 * replaces the current one and ends the refresh progress. An expansion error also ends the
	 * progress.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver
	{

		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if( "com.mivorio.dev335074.app440690.Radio238973.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// Computed before the field is replaced, because isSamePlaylist must compare the
				// service's playlist with the old playlist. It is also true when the service has
				// no playlist at all.
				boolean nowPlaying = ( audioService != null && ( audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist( playlist ) ) );
				// On the new list the repeat mode is set OFF and the shuffle mode carried over.
				Playlist.RepeatMode repeatMode = enabledRepeatOff();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newCurrent = Radio238973_PlaylistManager.getCurrentPlaylist();
				if( newCurrent != null )
				{
					// The field is set before the merge, so inside mergePlayingAndLoaded the field
					// and the argument are the same object.
					playlist = newCurrent;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlayingAndLoaded( playlist );
					refreshList();
					// Saving also makes this playlist the manager's current playlist again.
					savePlaylist();
					if( nowPlaying )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}
					// syncPlaybackUi does not touch the blinker, so a paused player gets its
					// blinker stopped here after the swap.
					syncPlaybackUi();
					if( audioService != null && isPlayingCurrentPlaylist() )
						if( audioService.getState() == AudioService.PlaybackState.Paused )
							if( blinker != null )
								blinker.stop();
				}
			}
			else
			if( "com.mivorio.dev335074.app440690.Radio238973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				// No saved playlist could be used, so the playlist is rebuilt from the resource
				// arrays.
				expandPlaylist();
			}
			else
			if( "com.mivorio.dev335074.app440690.Radio238973.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				boolean nowPlaying = ( audioService != null && ( audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist( playlist ) ) );
				// Same mode rules as for a loaded playlist. No save follows here because the
				// expansion request asked for SAVE_AFTER_EXPANDING.
				Playlist.RepeatMode repeatMode = enabledRepeatOff();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newCurrent = Radio238973_PlaylistManager.getCurrentPlaylist();
				if( newCurrent != null )
				{
					playlist = newCurrent;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlayingAndLoaded( playlist );
					refreshList();
					if( nowPlaying )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}
				}
				// The progress ends even when the manager has no current playlist.
				hideRefreshAction();
			}
			else
			if( "com.mivorio.dev335074.app440690.Radio238973.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{
			}
			else
			if( "com.mivorio.dev335074.app440690.Radio238973.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				String status = intent.getStringExtra( "com.mivorio.dev335074.app440690.PlaylistManager.extra.STATUS" );
				if( status != null )
				{
					// valueOf throws for a status string that is not a PlaylistStatus constant.
					// Only ERROR_EXPANDING affects this screen.
					PlaylistStatus code = PlaylistStatus.valueOf( status );
					switch( code )
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}


	/**
	 * Stores the pending action and index, then checks WRITE_EXTERNAL_STORAGE. When it is missing,
	 * the request is made with itemId as the request code, after a confirm dialog if the system
	 * asks for a rationale, and onRequestPermissionsResult finishes the work. When it is already
	 * granted, the sound is set at once and the pending state is cleared.
	 */
	private void requestRingtonePermission( final int itemId, final int itemIndex )
	{
		permissionRequestCode = itemId;
		permissionItemIndex = itemIndex;
		int permissionCheck = ContextCompat.checkSelfPermission( this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE );
		if( permissionCheck != PackageManager.PERMISSION_GRANTED )
		{
			if( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				showConfirmDialog( getString( R.string.file_save_permission_request ),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int which )
							{
								switch( which )
								{
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is read from the field when OK is
										// pressed, so it matches the itemId stored above unless
										// another request has replaced it in between.
										ActivityCompat.requestPermissions( Radio238973.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode );
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Cancel, the negative button and dismissal all drop the
										// pending action, so a later permission answer does
										// nothing with a stale index.
										permissionRequestCode = -1;
										permissionItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel( DialogInterface dialog )
							{
								permissionRequestCode = -1;
								permissionItemIndex = -1;
							}
						}
				);
			}
			else
			{
				ActivityCompat.requestPermissions( this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						itemId );
			}
		}
		else
		{
			// The codes match the context-menu group ids: 1 ringtone, 2 notification, 3 alarm. Any
			// other code sets nothing but still clears the pending state.
			switch( itemId )
			{
				case 1:
					setRingtoneFromItem( itemIndex, RingtoneManager.TYPE_RINGTONE );
					break;
				case 2:
					setRingtoneFromItem( itemIndex, RingtoneManager.TYPE_NOTIFICATION );
					break;
				case 3:
					setRingtoneFromItem( itemIndex, RingtoneManager.TYPE_ALARM );
					break;
			}
			permissionRequestCode = -1;
			permissionItemIndex = -1;
		}
	}


	/**
	 * Asks the playlist manager service to load the saved JSON playlist, giving it the maximum
	 * accepted age in milliseconds. The answer comes back through PlaylistManagerReceiver as a
	 * loaded or not-loaded broadcast.
	 */
	private void loadPlaylist( long maxEnabledAge )
	{
		Intent intent = new Intent( "com.mivorio.dev335074.app440690.Radio238973.PlaylistManager.action.LOAD", null,
				this, Radio238973_PlaylistManager.class );
		intent.putExtra( "com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME", "Radio238973_playlist.json" );
		intent.putExtra( "com.mivorio.dev335074.app440690.PlaylistManager.extra.MAX_AGE_MILLISECS", maxEnabledAge );
		startService( intent );
	}


	/**
	 * Clears the lookup state at once, then posts the dialog work to the handler. The posted work
	 * removes progress dialog 3, builds the title and stream statistics text, resets the other
	 * fields and shows dialog 2, whose onPrepareDialog fills the views. Nothing is shown if the
	 * handler is null.
	 */
	void showTrackInfo( final AudioItem item, final MediaTrack info )
	{
		trackInfoTask = null;
		pendingItem = null;
		if( handler != null )
		{
			handler.post( new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog( 3 );
						String shoutcast;
						// info is compared by reference with MediaTrack.empty(); either case keeps
						// the item's own title.
						if( info != null && info != MediaTrack.empty() )
						{
							final String lineSeparator = System.getProperty( "line.separator" );
							// A song title from the metadata goes below the item title after a
							// blank line, for example "Radio X", separator, separator, "Song".
							if( info.getSongTitle().length() > 0 )
								trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
							else
								trackInfoTitle = item.title;
							// A non-zero status picks the online wording. Listener counts and
							// bitrate follow, one per line.
							shoutcast = getString( info.status != 0 ? R.string.metadata_status_online
											: R.string.metadata_status_offline ) +
									lineSeparator +
									getString(R.string.metadata_current_listeners, info.currentListeners,
											info.uniqueListeners) + lineSeparator +
									getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
									getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
									getString(R.string.metadata_bitrate, info.bitrate);
						}
						else
						{
							trackInfoTitle = item.title;
							shoutcast = "";
						}
						trackInfoShoutcast = shoutcast;
						// Artist, album and year are cleared so onPrepareDialog hides those rows
						// for this item.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						// The new info opens scrolled to the top.
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog( 2 );
						// The detail reports whether the uri differs from lastBadHtml.
						Analytics.logDetail( "Radio", "Show Track Info",
								isNewHtml( item.uri ) ? "Valid 7.html" : "Invalid 7.html" );
					}
				}
			);
		}
	}


	// Clears the finished lookup, as showTrackInfo does.
	void clearTrackInfo()
	{
		trackInfoTask = null;
		pendingItem = null;
	}

	// The new info starts at the top of its text.
	void refreshTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	// The info dialog is built anew, so onPrepareDialog fills it with the new fields.
	void prepareTrackInfoDialog()
	{
		removeDialog(2);
	}


	/**
	 * Gives false for a null location or for the location stored in lastBadHtml, and true
	 * otherwise.
	 */
	private boolean isNewHtml( String location )
	{
		return location != null && !location.equals( lastBadHtml );
	}


	/**
	 * Gives "radio_event"; the callers shown here do not use the returned value.
	 */
	private static String getAnalyticsEvent()
	{
		return "Radio".toLowerCase() + "_event";
	}


	/**
	 * The current index is set before anything else, even when no item can be found. Nothing
	 * further happens without an adapter item or a service. Otherwise the playlist is handed to
	 * the service, auto-play is turned off, and a play intent with TRACK_INDEX is started.
	 */
	private void playTrack( final int index )
	{
		if( playlist != null )
			playlist.setCurrentIndex( index );

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if( adapter != null )
			item = adapter.getItem( index );
		if( item != null )
		{
			if( audioService != null )
			{
				audioService.setPlaylist( playlist );
				audioService.playerType = 3;
				audioService.setAutoPlay( false );
				Intent intent = new Intent( audioService.getPlayAction(),
						null, this, audioService.getClass() );
				intent.putExtra( "com.mivorio.dev335074.app440690.extra.TRACK_INDEX", index );
				startService( intent );
				// Dropping the cached title view makes syncPlaybackUi look it up again and write
				// the service's now-playing text.
				trackTitleView = null;
				if( !serviceBound )
				{
					serviceBinding = true;
					// When not bound yet, the play intent itself is used for the bind; the UI is
					// synced once onServiceConnected runs.
					bindService( intent, serviceConnection, Context.BIND_AUTO_CREATE );
				}
				else
				{
					syncPlaybackUi();
				}
			}
		}
	}


	/**
	 * Maps the three RingtoneManager types to their display names and throws
	 * IllegalArgumentException for any other type.
	 */
	private String getRingtoneTypeName( int type )
	{
		String name;
		switch( type )
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString( R.string.ringtone );
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString( R.string.notification_sound );
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString( R.string.alarm_sound );
				break;
			default:
				throw new IllegalArgumentException( "Invalid type: " + type );
		}
		return name;
	}


	/**
	 * Checks run in this order: external storage mounted, playlist present, valid item, not a live
	 * stream, and a phone service for ringtones. Each failed check ends with a long toast. When
	 * all pass, SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setRingtoneFromItem( final int itemIndex, final int type )
	{
		if( isExternalStorageMounted() )
		{
			if( playlist != null )
			{
				AudioItem item = null;
				if( playlist.isValidIndex( itemIndex ) )
					item = playlist.getItem( itemIndex );
				if( item != null )
				{
					if( item.type.isLiveStream() )
					{
						Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( type ) ),
								Toast.LENGTH_LONG ).show();
					}
					else
					{
						// Notification and alarm sounds pass this check on devices without phone
						// service; only the ringtone type is refused.
						if( !hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE )
						{
							Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
						}
						else
						{
							Intent intent = new Intent( this, SetRingtoneService.class );
							intent.putExtra( "com.mivorio.dev335074.app440690.SetRingtoneService.AUDIO_ITEM", item );
							intent.putExtra( "com.mivorio.dev335074.app440690.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
							intent.putExtra( "com.mivorio.dev335074.app440690.SetRingtoneService.RINGTONE_TYPE", type );
							startService( intent );
						}
					}
				}
				else
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
			}
			else
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
		}
		else
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( type ) ),
					Toast.LENGTH_LONG ).show();
	}


	/**
	 * Registers a new, empty automatic playlist as the manager's current one, then asks the
	 * manager service to fill it from the four resource arrays and save it afterwards. The refresh
	 * progress is shown until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent( "com.mivorio.dev335074.app440690.Radio238973.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio238973_PlaylistManager.class );
		Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder( this );
		pb.key = "Radio238973/radio_playlist_2";
		pb.creationMode = Playlist.CreationMode.AUTOMATIC;
		pb.shuffleMode = getPlaylistMode();
		// Repeat always starts OFF for an expanded playlist, while the shuffle mode follows
		// getPlaylistMode.
		pb.repeatMode = Playlist.RepeatMode.OFF;
		pb.ownerClassName = getClass().getName();
		Radio238973_PlaylistManager.setCurrentPlaylist( pb.build() );
		intent.putExtra( "com.mivorio.dev335074.app440690.PlaylistManager.extra.FILES_RES_ID", R.array.Radio238973_track_files );
		intent.putExtra( "com.mivorio.dev335074.app440690.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio238973_track_titles );
		intent.putExtra( "com.mivorio.dev335074.app440690.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio238973_track_descriptions );
		intent.putExtra( "com.mivorio.dev335074.app440690.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio238973_track_types );
		intent.putExtra( "com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME", "Radio238973_playlist.json" );
		intent.putExtra( "com.mivorio.dev335074.app440690.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( intent );
		showRefreshAction();
	}


	/**
	 * Does nothing until onCreate has set up the RecyclerView. It creates the adapter on first
	 * use, or passes the new playlist to the existing one, and restores the saved scroll position.
	 */
	private void refreshList()
	{
		if( recyclerView == null )
			return;
		if( recyclerView.getAdapter() == null )
		{
			PlaylistAdapter adapter = new PlaylistAdapter( this, this,
					this, playlist, R.layout.audio_list_row_radio238973);
			recyclerView.setAdapter( adapter );
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if( adapter != null )
				adapter.setPlaylist( playlist );
		}
		restoreListPosition();

		// Auto-play starts only when the service is stopped, or paused on another playlist, so it
		// does not interrupt this playlist. For example, with autoPlayTrack 2 and the service
		// paused on another playlist, track 2 plays; if it is paused on this one, nothing plays.
		// In both cases the request is cleared.
		if( playlist != null && audioService != null )
		{
			if( autoPlayTrack >= 0 )
			{
				boolean playingCurrent = playlist.isSamePlaylist( audioService.getPlaylist() );
				if( audioService.isStopped() || ( audioService.isPaused() && !playingCurrent ) )
					playTrack( autoPlayTrack );
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if( autoPlayPending )
			{
				boolean playingCurrent = playlist.isSamePlaylist( audioService.getPlaylist() );
				if( audioService.isStopped() || ( audioService.isPaused() && !playingCurrent ) )
					playTrack( 0 );
				autoPlayPending = false;
			}
		}
	}


	/**
	 * Gives true when there is no TelephonyManager, or when its phone type is anything but
	 * PHONE_TYPE_NONE.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}


	/**
	 * A private preferences file named after AudioActivity. It holds PLAYLIST_MODE and
	 * REPEAT_MODE.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences( "com.mivorio.dev335074.app440690.AudioActivity", Context.MODE_PRIVATE );
	}


	/**
	 * The stored PLAYLIST_MODE wins. Without it the mode comes from the playlist, then from the
	 * service, then SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		String modeName = prefs != null ? prefs.getString( "PLAYLIST_MODE", null ) : null;
		if( modeName != null )
			mode = Playlist.ShuffleMode.valueOf( modeName );
		if( mode == null )
		{
			if( playlist != null )
				mode = playlist.shuffleMode;
			else if( audioService != null )
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}


	/**
	 * Repeat mode used for every playlist that is loaded or expanded.
	 */
	private static Playlist.RepeatMode enabledRepeatOff()
	{
		return Playlist.RepeatMode.OFF;
	}


	/**
	 * Counts only Environment.MEDIA_MOUNTED as usable, so a read-only mount is refused.
	 */
	private static boolean isExternalStorageMounted()
	{
		return ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) );
	}


	/**
	 * Expands the refresh action view when the menu item exists. Otherwise it sets
	 * startProgressWhenReady, so onCreateOptionsMenu shows the progress later.
	 */
	private void showRefreshAction()
	{
		if( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}


	/**
	 * Also clears the deferred flag, so a later menu creation does not start the progress again.
	 */
	private void hideRefreshAction()
	{
		if( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
		}
		startProgressWhenReady = false;
	}


	/**
	 * A null or empty message is ignored.
	 */
	private void showToast( String msg )
	{
		if( msg != null && msg.length() > 0 )
		{
			if( toast == null )
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			if( toast != null )
			{
				toast.setText( msg );
				toast.show();
			}
		}
	}


	/**
	 * A negative index is ignored. A click plays the track and logs a Play event.
	 */
	@Override
	public final void onTrackClick( int index )
	{
		if( index < 0 )
			return;
		playTrack( index );
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
		Analytics.logEvent( "Radio", "Play", "Radio238973" );
	}


	/**
	 * Each entry carries its action as the group id and the playlist index as the item id, and
	 * onContextItemSelected decodes both. Group 6 is track info, 1 ringtone, 2 notification sound,
	 * 3 alarm sound and 4 share. The ringtone entry also needs phone service. Invalid indexes get
	 * no menu.
	 */
	@Override
	public final void onCreateTrackContextMenu( ContextMenu menu, int index )
	{
		if( playlist != null && playlist.isValidIndex( index ) )
		{
			AudioItem item = playlist.getItem( index );
			if( item != null )
			{
				menu.setHeaderTitle( item.title );
				menu.add( 6, index, 0, R.string.audio_context_menu_track_info );
			}
			else
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			if( ringtoneEnabled && hasPhoneService() )
				menu.add( 1, index, 0, R.string.audio_context_menu_ringtone );
			if( notificationEnabled )
				menu.add( 2, index, 0, R.string.audio_context_menu_notification_sound );
			if( alarmEnabled )
				menu.add( 3, index, 0, R.string.audio_context_menu_alarm_sound );
			if( shareEnabled )
				menu.add( 4, index, 0, R.string.audio_context_menu_share );
		}
	}


	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Radio238973_activity_title );
	}


	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}


	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}


	/**
	 * The names come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}


	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}


	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable( this, "material" );
	}


	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}


	/**
	 * Request code 50 comes back from the write-settings screen opened by
	 * requestWriteSettingsPermission. If writing is now allowed and an action is pending, the
	 * storage permission step continues with the stored action and index; otherwise the pending
	 * action is dropped.
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		if( requestCode == 50 )
		{
			if( canWriteSettings() )
			{
				if( permissionRequestCode != -1 && permissionItemIndex != -1 )
					requestRingtonePermission( permissionRequestCode, permissionItemIndex );
			}
			else
			{
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
		}
		super.onActivityResult( requestCode, resultCode, data );
	}


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}


	/**
	 * Buttons that need the service do nothing until it is bound. Previous and next go through the
	 * service while it holds this playlist; otherwise they only move the local current index and
	 * redraw the list.
	 */
	@Override
	public void onClick( View v )
	{
		if( v != null )
		{
			int id = v.getId();
			if( id == R.id.play )
			{
				if( audioService != null )
				{
					audioService.setPlaylist( playlist );
					audioService.playerType = 3;
					Intent intent = new Intent( audioService.getPlayAction(),
							null, this, audioService.getClass() );
					// Play starts at the playlist's current index, or at 0 without a playlist, and
					// also sends the player type extra.
					intent.putExtra( "com.mivorio.dev335074.app440690.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
					intent.putExtra( "com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", 3 );
					startService( intent );
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.logEvent( "Radio", "Play", "Radio238973" );
				}
			}
			else
			if( id == R.id.pause )
			{
				if( audioService != null )
				{
					Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					startService(intent);
				}
			}
			else
			if( id == R.id.stop )
			{
				if( audioService != null )
				{
					Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService(intent);
				}
			}
			else
			if( id == R.id.prev )
			{
				if( isPlayingCurrentPlaylist() )
				{
					Intent intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
					startService(intent);
				}
				else if( playlist != null )
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
			else
			if( id == R.id.next )
			{
				if( isPlayingCurrentPlaylist() )
				{
					Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
					startService(intent);
				}
				else if( playlist != null )
				{
					playlist.next( Playlist.AdvanceMode.MANUAL );
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
			else
			if( id == R.id.indicator_shuffle )
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the mode
				// getPlaylistMode reports.
				if( getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL )
					setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
				else
					setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
			}
			else
			if( id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
				// there is no playlist.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch ( mode )
				{
					case OFF:
						setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
						break;
					case ONE_TRACK:
						setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
						break;
					case ALL_TRACKS:
						setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
						break;
				}
			}
		}
	}


	/**
	 * The item id is the playlist index and the group id the action, as set in
	 * onCreateTrackContextMenu; id -1 goes to the superclass. Group 6 stores the item and shows
	 * progress dialog 3, whose onPrepareDialog starts the lookup. Unknown groups return from the
	 * default case before any analytics is logged.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		boolean handled = true;
		int index = item.getItemId();
		if( index != -1 )
		{
			boolean playStarted = false;
			int groupId = item.getGroupId();
			if( groupId != 6 )
			{
				switch( groupId )
				{
					case 1:
						// Setting a sound needs two grants in turn: write settings first, through
						// the settings screen, and then storage, through
						// requestRingtonePermission.
						if( ringtoneEnabled )
						{
							if( canWriteSettings(  ) )
								requestRingtonePermission( 1, index );
							else
								requestWriteSettingsPermission( 1, index );
						}
						break;
					case 2:
						if( notificationEnabled )
						{
							if( canWriteSettings(  ) )
								requestRingtonePermission( 2, index );
							else
								requestWriteSettingsPermission( 2, index );
						}
						break;
					case 3:
						if( alarmEnabled )
						{
							if( canWriteSettings(  ) )
								requestRingtonePermission( 3, index );
							else
								requestWriteSettingsPermission( 3, index );
						}
						break;
					case 4:
						if( shareEnabled )
						{
							Intent intent = null;
							if( playlist != null )
							{
								AudioItem mediaItem = playlist.getItem( index );
								if( mediaItem != null )
								{
									String msg = describeItem( mediaItem );
									// Falls back to the app name when the description comes out
									// empty.
									if( msg.length() == 0 )
										msg = getString( R.string.listening_to, AppInfo.getAppName( this, appNameId ));
									intent = new Intent(android.content.Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
								}
								else
									Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
							}
							else
								Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
							if( intent != null )
								startActivity( intent );
						}
						break;
					// Group 11 downloads a downloadable, non-live item and plays it. It builds a
					// PendingIntent that plays the index through AudioService, with a second
					// PendingIntent that reloads the playlist file. This goes to the cache service
					// directly when bound, and otherwise as an AudioCache DOWNLOAD intent.
					case 11:
						if( playlist != null )
						{
							AudioItem mediaItem = playlist.getItem( index );
							if( mediaItem != null && mediaItem.isDownloadable() && !mediaItem.type.isLiveStream() )
							{
								PendingIntent pendingIntent;
								Intent intent = null;
								// Each PendingIntent gets its own RequestCodes.next() code, so the
								// system keeps the play and load intents apart instead of matching
								// them to one earlier intent.
								int requestCode = RequestCodes.next();
								String title = mediaItem.title;

								intent = new Intent( "com.mivorio.dev335074.app440690.audio.action.PLAY", null,
										this, AudioService.class );
								intent.putExtra( "com.mivorio.dev335074.app440690.extra.TRACK_INDEX", index  );
								intent.putExtra( "com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", 3 );
								if( playlist != null )
									intent.putExtra( "com.mivorio.dev335074.app440690.extra.PLAYLIST_ID", playlist.id );
								intent.putExtra( "com.mivorio.dev335074.app440690.extra.PLAYLIST_MANAGER_PREFIX",
										Radio238973_PlaylistManager.getActionPrefix() );
								if( title != null && !title.isEmpty() )
									intent.putExtra( "com.mivorio.dev335074.app440690.extra.TITLE", title );
								Intent loadIntent =	Radio238973_PlaylistManager.createLoadIntent(
															this, "Radio238973_playlist.json");
								intent.putExtra( "com.mivorio.dev335074.app440690.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(
												this, RequestCodes.next(), loadIntent, 0 ) );
								pendingIntent = PendingIntent.getService(
										this, requestCode, intent, 0 );
								if( pendingIntent != null )
								{
									if( audioCacheService != null )
									{
										audioCacheService.requestDownload( mediaItem.uri,
												false, true, pendingIntent );
									}
									else
									{
										Intent cacheIntent = new Intent( "com.mivorio.dev335074.app440690.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class );
										cacheIntent.putExtra( "com.mivorio.dev335074.app440690.extra.FROM_URI", mediaItem.uri );
										cacheIntent.putExtra( "com.mivorio.dev335074.app440690.extra.AUTOPLAY", true );
										cacheIntent.putExtra( "com.mivorio.dev335074.app440690.extra.AUTOPLAY_INTENT", pendingIntent );
										startService( cacheIntent );
									}
									playStarted = true;
								}
								else
									Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
							}
						}
						break;
					// Group 12 only downloads, with AUTOPLAY false when the service is not bound.
					// Live streams and items that are not downloadable are skipped.
					case 12:
						if( playlist != null )
						{
							AudioItem mediaItem = playlist.getItem( index );
							if( mediaItem != null )
							{
								if( mediaItem.isDownloadable() && !mediaItem.type.isLiveStream() )
								{
									if( audioCacheService != null )
									{
										audioCacheService.downloadFile( mediaItem.uri );
									}
									else
									{
										Intent intent = new Intent( "com.mivorio.dev335074.app440690.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class );
										intent.putExtra( "com.mivorio.dev335074.app440690.extra.FROM_URI", mediaItem.uri );
										intent.putExtra( "com.mivorio.dev335074.app440690.extra.AUTOPLAY", false );
										startService(intent);
									}
								}
							}
						}
						break;
					case 13:
						// Cancelling works only while the cache service is bound; there is no
						// intent fallback.
						if( playlist != null && audioCacheService != null )
						{
							AudioItem mediaItem = playlist.getItem( index );
							if( mediaItem != null )
								audioCacheService.cancelDownload( mediaItem.uri );
						}
						break;
					case 14:
					case 15:
						playTrack( index );
						playStarted = true;
						break;
					// Pause (16) and stop (17) act only when the index is the current track of the
					// playlist the service holds, so choosing another row does nothing.
					case 16:
					{
						boolean isItemPlaying = false;
						if( audioService != null && playlist != null )
						{
							if( playlist.isSamePlaylist( audioService.getPlaylist() ) &&
									playlist.isCurrentIndex( index ) )
								isItemPlaying = true;
						}
						if( isItemPlaying )
						{
							audioService.playerType = 3;
							audioService.setAutoPlay( false );
							Intent intent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass() );
							startService( intent );
						}
						break;
					}
					case 17:
					{
						boolean isItemPlaying = false;
						if( audioService != null && playlist != null )
						{
							if( playlist.isSamePlaylist( audioService.getPlaylist() ) &&
									playlist.isCurrentIndex( index ) )
								isItemPlaying = true;
						}
						if( isItemPlaying )
						{
							audioService.playerType = 3;
							audioService.setAutoPlay( false );
							Intent intent = new Intent( audioService.getStopAction(), null,
									this, audioService.getClass() );
							startService( intent );
						}
						break;
					}
					// Group 18 resets the item's saved progress to 0, and stops playback first if
					// it is the current track. The list is redrawn only when something changed,
					// which needs a bound cache service or the current track.
					case 18:
					{
						if( audioService != null && playlist != null )
						{
							boolean mustNotify = false;
							if( playlist.isSamePlaylist( audioService.getPlaylist() ) &&
									playlist.isCurrentIndex( index ) )
							{
								audioService.playerType = 3;
								audioService.setAutoPlay( false );
								audioService.stopPlayback();
								if( audioCacheService != null )
									audioCacheService.setItemProgress( playlist.getItemUri( index ), 0 );
								mustNotify = true;
							}
							else if( audioCacheService != null )
							{
								audioCacheService.setItemProgress( playlist.getItemUri( index ), 0 );
								mustNotify = true;
							}
							if( mustNotify )
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if( adapter != null )
									adapter.notifyDataSetChanged();
							}
						}
						break;
					}
					// Deletes the cached file directly when bound, otherwise with an AudioCache
					// DELETE intent.
					case 19:
					{
						if( playlist != null )
						{
							AudioItem mediaItem = playlist.getItem( index );
							if( mediaItem != null )
							{
								if( audioCacheService != null )
									audioCacheService.deleteCachedFile( mediaItem.uri );
								else
								{
									Intent intent = new Intent( "com.mivorio.dev335074.app440690.AudioCache.action.DELETE", null,
											getApplicationContext(), AudioCacheService.class );
									intent.putExtra( "com.mivorio.dev335074.app440690.extra.FROM_URI", mediaItem.uri );
									startService(intent);
								}
							}
						}
						break;
					}
					default:
						return super.onContextItemSelected( item );
				}
				if( playStarted )
				{
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.logEvent( "Radio", "Play", "Radio238973" );
				}
			}
			else if( playlist != null )
			{
				AudioItem mediaItem = playlist.getItem( index );
				if( mediaItem != null )
				{
					pendingItem = mediaItem;
					showDialog( 3 );
				}
			}
		}
		else
			handled = super.onContextItemSelected( item );
		return( handled );
	}


	/**
	 * Inflates the transport controls into the stub, wires the buttons and the list, and restores
	 * the saved dialog and refresh state. It then settles auto-play and gets a playlist: loaded or
	 * expanded through the manager, built directly, or left to a manager job already running.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		localBroadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Radio238973_activity_title);
		ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
		if( stub != null )
		{
			stub.setLayoutResource( R.layout.radio_controls );
			// With NO_ID the inflated root keeps the id from its own layout.
			stub.setInflatedId( View.NO_ID );
			View inflated = stub.inflate();
			if( inflated == null )
				stub.setVisibility( View.GONE );
		}

		if( playButton == null )
			playButton = (ImageButton) findViewById( R.id.play );
		if( playButton != null )
			playButton.setOnClickListener( this );
		if( pauseButton == null )
			pauseButton = (ImageButton) findViewById( R.id.pause );
		if( pauseButton != null )
			pauseButton.setOnClickListener( this );
		if( stopButton == null )
			stopButton = (ImageButton) findViewById( R.id.stop );
		if( stopButton != null )
			stopButton.setOnClickListener( this );

		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		// The rows do not change the RecyclerView's own size, so it can skip relayout when items
		// change.
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this);
		recyclerView.setLayoutManager( layoutManager );
		if( appNameId == -1 )
			appNameId = AppInfo.getAppNameId(this);

		boolean trackInfoPending = false;
		if( savedInstanceState != null )
		{
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			trackInfoPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );

			// A fetch that was pending across recreation is restarted. It also sets
			// trackInfoPending, which makes the playlist load accept a saved file of any age.
			pendingItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
			if( pendingItem != null )
				trackInfoPending = true;

			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

			statusText = savedInstanceState.getString( "StatusText" );
			if( statusText != null )
				setTitleText( statusText );

			startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefresh = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if( intent != null )
		{
			// AutoPlayTrack is read only on a fresh start, so recreation after rotation does not
			// start the track again.
			if( savedInstanceState == null )
				autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			fromNotification = intent.getBooleanExtra( "fromNotification", false );
		}
		// A fresh launch that did not come from a notification plays track 0 when no track was
		// named.
		autoPlayPending = ( savedInstanceState == null && !fromNotification );

		if( !Radio238973_PlaylistManager.isLoadingOrExpanding( this ) )
		{
			playlistExpandable = Playlist.isExpandable( this,
					R.array.Radio238973_track_types,
					R.array.Radio238973_track_files );
			if( playlistExpandable )
			{
				needRefresh = true;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day.
				loadPlaylist( !showingTrackInfo && !trackInfoPending ? 86400000L : 0L );
			}
			else
			{
				// A playlist that cannot be expanded is built straight from the four resource
				// arrays and shown without any manager round trip.
				Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
				pb.key = "Radio238973/radio_playlist_2";
				pb = pb.addTracks( this, R.array.Radio238973_track_files, R.array.Radio238973_track_titles,
						R.array.Radio238973_track_descriptions, R.array.Radio238973_track_types );
				pb.creationMode = Playlist.CreationMode.AUTOMATIC;
				pb.shuffleMode = getPlaylistMode();
				pb.repeatMode = Playlist.RepeatMode.OFF;
				pb.ownerClassName = this.getClass().getName();
				playlist = pb.build();
				refreshList();
			}
		}
		else
		{
			// While the manager is busy, the flags are recomputed only on a fresh start; after
			// recreation they come from the saved state. The playlist itself arrives later through
			// PlaylistManagerReceiver.
			if( savedInstanceState == null )
			{
				needRefresh = playlistExpandable = Playlist.isExpandable( this,
						R.array.Radio238973_track_types,
						R.array.Radio238973_track_files );
			}
			boolean expanding = Radio238973_PlaylistManager.isExpanding( this );
			if( expanding )
			{
				showRefreshAction();
			}
		}

		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		LinearLayout layout = (LinearLayout) findViewById( R.id.contentAdLayout );
		AdHelper.loadContentAd( this, layout );

		Display display = ( (WindowManager) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
		// The current display rotation is kept in the rotation field.
		if( display != null )
			rotation = display.getRotation();

		// -1 makes applyToolbarTheme take the text colour from the toolbar theme.
		applyToolbarTheme( -1 );
	}


	/**
	 * Dialog 2 shows track info; its OK button and cancel clear showingTrackInfo so it is not
	 * reopened after recreation. Dialog 3 is an indeterminate progress dialog whose cancel stops
	 * the lookup and removes the dialog. Other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog;
		switch( id )
		{
			case 2:
				trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
				dialog = new android.support.v7.app.AlertDialog.Builder( this )
					.setTitle( R.string.track_info_dialog_title )
					.setView( trackInfoView )
					.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( DialogInterface dialog, int whichButton )
						{
							showingTrackInfo = false;
						}
					}
				)
					.setOnCancelListener( new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel( DialogInterface dialog )
						{
							showingTrackInfo = false;
						}
					}
				).create();
				break;

			case 3:
			{
				ProgressDialog pd = new ProgressDialog( this );
				dialog = pd;
				pd.setMessage( getString( R.string.getting_track_info ) );
				pd.setIndeterminate( true );
				pd.setOnCancelListener( new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel( DialogInterface dialog )
						{
							if( trackInfoTask != null )
							{
								// removeDialog discards the cached dialog, so the next
								// showDialog(3) builds a new one and onPrepareDialog starts a new
								// lookup.
								trackInfoTask.cancel( true );
								trackInfoTask = null;
								pendingItem = null;
								removeDialog( 3 );
							}
						}
					}
				);
				break;
			}
			default:
				dialog = super.onCreateDialog( id );
				break;
		}
		return dialog;
	}


	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.radio_list_options_menu, menu );
		// When shown, the share item is forced into the toolbar with its own icon; otherwise it is
		// taken out of the menu.
		if( shareActionVisible )
		{
			MenuItem shareItem = menu.findItem( R.id.share );
			if( shareItem != null )
			{
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if( shareItem != null )
				{
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}
		// The refresh item is kept only for expandable playlists, and a deferred progress is
		// started now that the item exists.
		if( needRefresh )
		{
			refreshMenuItem = menu.findItem( R.id.refresh );
			if( startProgressWhenReady )
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}
		return super.onCreateOptionsMenu( inflater, menu, true );
	}


	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout) findViewById( R.id.contentAdLayout );
		AdHelper.loadContentAd( this, layout );
	}


	/**
	 * Cancels a running lookup and drops the service reference; unbinding already happened in
	 * onStop.
	 */
	@Override
	public void onDestroy()
	{
		if( trackInfoTask != null )
		{
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}


	/**
	 * Items that leave handled false also go to super.onOptionsItemSelected. This includes both
	 * shuffle items and the repeat items when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean handled = false;
		switch( item.getItemId() )
		{
			case R.id.goto_current_track:
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				handled = true;
				break;
			case R.id.repeat_mode_off:
				if( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					handled = true;
				}
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				break;
			case R.id.refresh:
			{
				// The scroll position is saved first, so refreshList puts the list back where it
				// was once the expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent( "Radio", "Refresh", "Radio238973" );
				Analytics.logDetail( "Radio", "Refresh", null );
				handled = true;
				break;
			}
			// The share text is the service's now-playing text, unless it is empty or no_track,
			// followed by the URL for URL items. Without a current service track the current
			// playlist item is described. With nothing else the app name is used.
			case R.id.share:
			{
				String shareText = "";
				if( audioService != null && audioService.hasCurrentTrack() )
				{
					String title = audioService.getNowPlayingText();
					if( title != null && title.length() > 0 && !title.equals( getString( R.string.no_track ) ) )
						shareText = getString(R.string.listening_to, title );
					AudioItem currentItem = audioService.getCurrentItem();
					if( currentItem != null && currentItem.isUrl() )
					{
						if( shareText.length() > 0 )
							shareText += " ";
						shareText += currentItem.uri;
					}
				}
				else if( playlist != null )
				{
					if( playlist.getCurrentIndex() != -1 )
					{
						shareText = describeItem( playlist.getCurrentItem() );
					}
				}
				if( shareText.length() == 0 )
					shareText = getString( R.string.listening_to, AppInfo.getAppName(this, appNameId ) );
				Intent intent = new Intent( android.content.Intent.ACTION_SEND );
				intent.setType( "text/plain" );
				intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop:
			{
				if( audioService != null )
				{
					Intent intent = new Intent( audioService.getStopAction(), null,
															this, audioService.getClass() );
					startService( intent );
				}
				handled = true;
				break;
			}
		}

		if( !handled )
			handled = super.onOptionsItemSelected( item );
		return handled;
	}


	/**
	 * The first fully visible row and the playlist state are saved every time the screen leaves
	 * the foreground.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListPosition();
		retainedInstance = false;
	}


	/**
	 * For dialog 2, each optional row (artist, album, year, stream statistics, description) shows
	 * its heading, divider and value only when its text is non-empty, and hides all three
	 * otherwise. For dialog 3, the lookup for pendingItem is started.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );
		switch( id )
		{
			case 2:
			{
				if( showingTrackInfo && trackInfoView != null )
				{
					TextView titleView = (TextView) trackInfoView.findViewById( R.id.title_text );
					if( titleView != null )
						titleView.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString( R.string.track_has_no_title ) );

					View headingView = trackInfoView.findViewById( R.id.artist_heading );
					View lineView = trackInfoView.findViewById( R.id.artist_line );
					TextView valueView = (TextView) trackInfoView.findViewById( R.id.artist_text );
					if( trackInfoArtist != null && trackInfoArtist.length() > 0 )
					{
						if( headingView != null )
							headingView.setVisibility( View.VISIBLE );
						if( lineView != null )
							lineView.setVisibility( View.VISIBLE );
						if( valueView != null )
						{
							valueView.setText( trackInfoArtist );
							valueView.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if( headingView != null )
							headingView.setVisibility( View.GONE );
						if( lineView != null )
							lineView.setVisibility( View.GONE );
						if( valueView != null )
							valueView.setVisibility( View.GONE );
					}

					headingView = trackInfoView.findViewById( R.id.album_heading );
					lineView = trackInfoView.findViewById( R.id.album_line );
					valueView = (TextView) trackInfoView.findViewById( R.id.album_text );
					if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
					{
						if( headingView != null )
							headingView.setVisibility( View.VISIBLE );
						if( lineView != null )
							lineView.setVisibility( View.VISIBLE );
						if( valueView != null )
						{
							valueView.setText( trackInfoAlbum );
							valueView.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if( headingView != null )
							headingView.setVisibility( View.GONE );
						if( lineView != null )
							lineView.setVisibility( View.GONE );
						if( valueView != null )
							valueView.setVisibility( View.GONE );
					}

					headingView = trackInfoView.findViewById( R.id.year_heading );
					lineView = trackInfoView.findViewById( R.id.year_line );
					valueView = (TextView) trackInfoView.findViewById( R.id.year_text );
					if( trackInfoYear != null && trackInfoYear.length() > 0 )
					{
						if( headingView != null )
							headingView.setVisibility( View.VISIBLE );
						if( lineView != null )
							lineView.setVisibility( View.VISIBLE );
						if( valueView != null )
						{
							valueView.setText( trackInfoYear );
							valueView.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if( headingView != null )
							headingView.setVisibility( View.GONE );
						if( lineView != null )
							lineView.setVisibility( View.GONE );
						if( valueView != null )
							valueView.setVisibility( View.GONE );
					}

					headingView = trackInfoView.findViewById( R.id.shoutcast_heading );
					lineView = trackInfoView.findViewById( R.id.shoutcast_line );
					valueView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
					if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
					{
						if( headingView != null )
							headingView.setVisibility( View.VISIBLE );
						if( lineView != null )
							lineView.setVisibility( View.VISIBLE );
						if( valueView != null )
						{
							valueView.setText( trackInfoShoutcast );
							valueView.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if( headingView != null )
							headingView.setVisibility( View.GONE );
						if( lineView != null )
							lineView.setVisibility( View.GONE );
						if( valueView != null )
							valueView.setVisibility( View.GONE );
					}

					headingView = trackInfoView.findViewById( R.id.description_heading );
					lineView = trackInfoView.findViewById( R.id.description_line );
					valueView = (TextView) trackInfoView.findViewById( R.id.description_text );
					if( trackInfoDescription != null && trackInfoDescription.length() > 0 )
					{
						if( headingView != null )
							headingView.setVisibility( View.VISIBLE );
						if( lineView != null )
							lineView.setVisibility( View.VISIBLE );
						if( valueView != null )
						{
							valueView.setText( trackInfoDescription );
							valueView.setVisibility( View.VISIBLE );
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
							if( scrollView != null )
							{
								// The scroll is posted so it runs after the new description text
								// has been laid out, restoring the saved offset.
								scrollView.post( new Runnable()
									{
										@Override
										public void run()
										{
											scrollView.scrollTo( 0, trackInfoScrollY );
										}
									}
								);
							}
						}
					}
					else
					{
						if( headingView != null )
							headingView.setVisibility( View.GONE );
						if( lineView != null )
							lineView.setVisibility( View.GONE );
						if( valueView != null )
							valueView.setVisibility( View.GONE );
					}
				}
				break;
			}
			case 3:
			{
				if( pendingItem != null )
				{
					// A live stream whose uri equals lastBadHtml is not fetched again; it is shown
					// at once with empty info.
					if( pendingItem.type.isLiveStream() )
					{
						if( isNewHtml( pendingItem.uri ) )
						{
							AudioItem item = pendingItem;
							StreamInfoCallback cb = new StreamInfoCallback( this, item );
							StreamInfoTask task = new StreamInfoTask( cb );
							trackInfoTask = task;
							task.execute( item.uri );
						}
						else
						{
							showTrackInfo( pendingItem, MediaTrack.empty() );
						}
					}
					else
					{
						AudioItem item = pendingItem;
						TrackInfoCallback cb = new TrackInfoCallback( this, item );
						if( item.isAsset() )
						{
							AssetInfoTask task = new AssetInfoTask( cb );
							trackInfoTask = task;
							try
							{
								String location = item.uri;
								// Asset paths are relative to the playlist folder when there is
								// one. For example, folder "music" with uri "a.mp3" opens
								// "music/a.mp3".
								if( playlist == null || playlist.folder == null || "".equals( playlist.folder ) )
									task.execute( getAssets().openFd( location ) );
								else
									task.execute( getAssets().openFd( playlist.folder + "/" + location ) );
							}
							catch( IOException e )
							{
								// If the asset cannot be opened, the lookup state is cleared and
								// the error is reported through the handler.
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								if( handler != null )
									handler.post( new AssetErrorReporter( Radio238973.this, item ) );
							}
						}
						else
						{
							HtmlTrackInfoTask task = new HtmlTrackInfoTask( cb );
							trackInfoTask = task;
							task.execute( item.uri );
						}
					}
				}
				else
				{
					// Dialog 3 shown without a pending item, for example after recreation lost it,
					// reports the missing item and logs the error.
					if( handler != null )
						handler.post( new MissingItemReporter( this ) );
					Analytics.logDetail( "Radio", "Show Track Info", "Error (AudioItem null)" );
				}
				break;
			}
		}
	}


	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		boolean handled = super.onPrepareOptionsMenu( menu );
		return( handled );
	}


	/**
	 * Request codes 1 to 3 are the action ids used by requestRingtonePermission. The sound is set
	 * only when the first result is granted, and the pending state is cleared whatever the answer.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode,
											String permissions[], int[] grantResults )
	{
		switch( requestCode )
		{
			case 1:
			{
				if( grantResults.length > 0
						&& grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtoneFromItem( permissionItemIndex, RingtoneManager.TYPE_RINGTONE );
				}
				break;
			}
			case 2:
			{
				if( grantResults.length > 0
						&& grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtoneFromItem( permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;
			}
			case 3:
			{
				if( grantResults.length > 0
						&& grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtoneFromItem( permissionItemIndex, RingtoneManager.TYPE_ALARM );
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
			}
		}
		permissionRequestCode = -1;
		permissionItemIndex = -1;
	}


	/**
	 * Only expandable playlists are refreshed on restart: EXPANDED status starts a new expansion,
	 * SAVED reloads the file with a one-day age limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if( playlistExpandable )
		{
			AdHelper.reset();
			PlaylistStatus status = Radio238973_PlaylistManager.getStatus( this );
			if( status == PlaylistStatus.EXPANDED )
				expandPlaylist();
			else if( status == PlaylistStatus.SAVED )
				loadPlaylist( 86400000L );
		}
	}


	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}


	@Override
	public void onResume()
	{
		super.onResume();
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Records that the instance is being kept across a configuration change; onPause puts the
		// flag back to false.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	/**
	 * The scroll offset is read from the live dialog view only while track info is showing;
	 * otherwise the last stored offset is not written. pendingItem is saved only when a lookup is
	 * pending.
	 */
	@Override
	public void onSaveInstanceState( Bundle saveState )
	{
		super.onSaveInstanceState( saveState );
		if( pendingItem != null )
			saveState.putParcelable( "GettingTrackInfo", pendingItem );
		saveState.putString( "LastBad7Html", lastBadHtml );
		saveState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		if( showingTrackInfo && trackInfoView != null )
		{
			View sv = trackInfoView.findViewById( R.id.scrollview );
			if( sv != null )
			{
				trackInfoScrollY = sv.getScrollY();
				saveState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		saveState.putString( "TrackInfoTitle", trackInfoTitle );
		saveState.putString( "TrackInfoAlbum", trackInfoAlbum );
		saveState.putString( "TrackInfoArtist", trackInfoArtist );
		saveState.putString( "TrackInfoYear", trackInfoYear );
		saveState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		saveState.putString( "TrackInfoDescription", trackInfoDescription );
		saveState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
		saveState.putBoolean( "NeedRefreshAction", needRefresh );
		saveState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		saveState.putString( "StatusText", statusText );
	}


	/**
	 * Binds to the audio service with a START intent unless bound or binding. Each receiver is
	 * registered only when its field is null, which onStop restores, so repeated starts do not
	 * register twice. syncPlaybackUi does nothing until the service is connected.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		playerMode = PodcastPreferences.getPlaybackMode( this );
		if( !serviceBound && !serviceBinding )
		{
			serviceBinding = true;
			Intent serviceIntent = new Intent( "com.mivorio.dev335074.app440690.audio.action.START",
					null, this, AudioService.class );
			serviceIntent.putExtra( "com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", 3 );
			bindService( serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE );
		}
		if( audioReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.mivorio.dev335074.app440690.broadcast.STATE_CHANGED" );
			filter.addAction( "com.mivorio.dev335074.app440690.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.mivorio.dev335074.app440690.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.mivorio.dev335074.app440690.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.mivorio.dev335074.app440690.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioReceiver = new AudioServiceReceiver();
			if( audioReceiver != null )
				localBroadcastManager.registerReceiver( audioReceiver, filter );
		}
		if( ringtoneReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.mivorio.dev335074.app440690.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.mivorio.dev335074.app440690.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			ringtoneReceiver = new SetRingtoneReceiver();
			if( ringtoneReceiver != null )
				localBroadcastManager.registerReceiver( ringtoneReceiver, filter );
		}
		if( playlistReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.mivorio.dev335074.app440690.Radio238973.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.mivorio.dev335074.app440690.Radio238973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.mivorio.dev335074.app440690.Radio238973.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.mivorio.dev335074.app440690.Radio238973.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.mivorio.dev335074.app440690.Radio238973.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistReceiver = new PlaylistManagerReceiver();
			if( playlistReceiver != null )
				localBroadcastManager.registerReceiver( playlistReceiver, filter );
		}

		syncPlaybackUi();
	}


	/**
	 * An expandable playlist is saved unless the manager is already saving or expanding. The cache
	 * task is cancelled, the service is unbound and all three receivers are unregistered. View
	 * references are dropped so they are looked up again on the next start.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if( playlistExpandable && !Radio238973_PlaylistManager.isSavingOrExpanding( this ) )
			savePlaylist();

		if( cacheTask != null )
		{
			cacheTask.cancel( true );
			cacheTask = null;
		}

		if( serviceBound || serviceBinding )
		{
			unbindService( serviceConnection );
			serviceBound = false;
			serviceBinding = false;
		}

		if( audioReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( audioReceiver );
			audioReceiver = null;
		}
		if( ringtoneReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}
		if( playlistReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}


	/**
	 * Makes this playlist the manager's current one before the SAVE request starts.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent( "com.mivorio.dev335074.app440690.Radio238973.PlaylistManager.action.SAVE", null, this, Radio238973_PlaylistManager.class );
		intent.putExtra( "com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME", "Radio238973_playlist.json" );
		Radio238973_PlaylistManager.setCurrentPlaylist( playlist );
		startService( intent );
	}


	/**
	 * Reads "listIndex" from this activity's own preferences, which saveListPosition writes, and
	 * scrolls to it; 0 is used when nothing was saved.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
		if( prefs != null )
		{
			int firstItem = prefs.getInt( "listIndex", 0 );
			if( layoutManager != null )
			{
				layoutManager.scrollToPosition( firstItem );
			}
		}
	}


	private void saveListPosition()
	{
		if( layoutManager != null )
		{
			// NO_POSITION means no row is fully visible, for example in an empty list, so position 0
			// is stored instead.
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			// A stored 0 scrolls back to the top.
			if( firstItem == RecyclerView.NO_POSITION ) firstItem = 0;
			SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
			if( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit();
				if( editor != null )
				{
					editor.putInt( "listIndex", firstItem );
					if( playlist != null )
					{
						// The playlist state and current index are saved next to the scroll
						// position.
						editor.putString( "playerState", playlist.state.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					editor.commit();
				}
			}
		}
	}


	// Carries the service's current track over to the freshly loaded playlist and hands it to the service
	private void mergePlayingAndLoaded( Playlist loadedPlaylist )
	{
		// Only a service that already has a playlist affects the loaded one. If that playlist does
		// not match the field but is the same playlist as the loaded one, the current track is
		// found again. If it is a different playlist, the method returns without handing anything
		// to the service.
		if( audioService != null && loadedPlaylist != null )
		{
			Playlist playerPlaylist = audioService.getPlaylist();
			if( playerPlaylist != null )
			{
				Playlist.prepare();
				if( !playerPlaylist.matches( playlist ) )
				{
					if( !playerPlaylist.isSamePlaylist( loadedPlaylist ) )
						return;
					// The service's index is kept when it still points at the item the service is
					// playing. Otherwise the item is searched for in the loaded playlist, first as
					// an item and then by uri. For example, index 4 holding a different item, with
					// the playing item at 6 in the loaded list, gives 6.
					int trackIndex = playerPlaylist.getCurrentIndex();
					if( trackIndex == -1 || !AudioItem.areSame( playerPlaylist.getItem( trackIndex ), audioService.getCurrentItem() ) )
					{
						AudioItem serviceItem = audioService.getCurrentItem();
						if( serviceItem != null )
						{
							trackIndex = loadedPlaylist.indexOf( serviceItem );
							if( trackIndex == -1 )
								trackIndex = loadedPlaylist.indexOfUri( serviceItem.uri );
						}
						else
							trackIndex = -1;
					}
					// An index that was not found (-1) leaves the loaded playlist's own current
					// index unchanged.
					if( loadedPlaylist.isValidIndex( trackIndex ) )
						loadedPlaylist.setCurrentIndex( trackIndex );
				}
				// The loaded playlist takes over the service's playback state.
				loadedPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist( loadedPlaylist );
			audioService.playerType = 3;
		}
	}


	/**
	 * The mode goes to both the screen's playlist and the service's playlist, which may be
	 * different objects, and is stored as PLAYLIST_MODE, which getPlaylistMode reads first.
	 */
	private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String msg )
	{
		if( playlist != null )
			playlist.shuffleMode = shuffleMode;

		Playlist playerPlaylist = null;
		if( audioService != null )
			playerPlaylist = audioService.getPlaylist();
		if( playerPlaylist != null )
			playerPlaylist.shuffleMode = shuffleMode;

		SharedPreferences prefs = getPrefs();
		if( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null )
			{
				editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
				editor.commit();
			}
		}
		if( msg != null && msg.length() > 0 )
			showToast( msg );
	}


	/**
	 * The service changes its repeat mode through its own method, the screen's playlist gets the
	 * field set, and the mode is stored as REPEAT_MODE. A toast appears only for a non-empty
	 * message.
	 */
	private void setRepeatMode( Playlist.RepeatMode repeatMode, String message )
	{
		if( audioService != null )
			audioService.setRepeatMode( repeatMode );
		if( playlist != null )
			playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getPrefs();
		if( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null )
			{
				editor.putString( "REPEAT_MODE", repeatMode.name() );
				editor.commit();
			}
		}
		if( message != null && message.length() > 0 )
			showToast( message );
	}


	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument; back or an
	 * outside touch goes to the cancel handler.
	 */
	private void showConfirmDialog( String msg,
									DialogInterface.OnClickListener listener,
									DialogInterface.OnCancelListener handler )
	{
		android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder( this )
				.setMessage( msg )
				.setPositiveButton( android.R.string.ok, listener )
				.setNegativeButton( android.R.string.cancel, listener )
				.setOnCancelListener( handler )
				.create();
		dialog.show();
	}


	/**
	 * Before API 23 (M) writing system settings needs no runtime grant, so it counts as allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite;
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
			canWrite = Settings.System.canWrite( this );
		else
			canWrite = true;
		return canWrite;
	}


	/**
	 * Stores the pending action, then on OK opens the system write-settings screen for this
	 * package with request code 50. onActivityResult resumes from there. Cancel or dismissal drops
	 * the pending action.
	 */
	private void requestWriteSettingsPermission( final int itemId, final int itemIndex )
	{
		permissionRequestCode = itemId;
		permissionItemIndex = itemIndex;
		showConfirmDialog( getString( R.string.write_settings_permission_request ), new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				switch( which )
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
						intent.setData( Uri.parse( "package:com.mivorio.dev335074.app440690" ) );
						startActivityForResult( intent, 50 );
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						permissionItemIndex = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel( DialogInterface dialog )
			{
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
		}
		);
	}


	@Override
	protected void onToolbarSwatchReady( int c, int contrast )
	{
		// -1 means no swatch colour, so the controls keep their background and only the text
		// colours are themed.
		if( c != -1 )
		{
			toolbarColor = c;
			LinearLayout controls = (LinearLayout) findViewById( R.id.music_controls );
			if( controls != null )
				controls.setBackgroundColor( toolbarColor );
		}
		applyToolbarTheme( contrast );
	}


	@Override
	protected void onUserLeaveHint()
	{
	}


	/**
	 * statusText is updated even when the title view is not found yet. The view lookup is cached
	 * until onStop or playTrack clears it.
	 */
	private void setTitleText( String text )
	{
		statusText = text;
		if( trackTitleView == null )
			trackTitleView = (TextView) findViewById( R.id.track_title );
		if( trackTitleView != null )
			trackTitleView.setText( text );
	}


	private void setTimeText( String text )
	{
		if( timeCurrentView == null )
			timeCurrentView = (TextView) findViewById( R.id.time_current );
		if( timeCurrentView != null )
			timeCurrentView.setText( text );
	}


	/**
	 * Works only while the service holds this playlist. The title is written only when
	 * trackTitleView is null, so normal updates come from broadcasts. A position of -1 shows 0:00.
	 * A playing service starts the one-second progress loop through the time view.
	 */
	private void syncPlaybackUi()
	{
		if( audioService != null && isPlayingCurrentPlaylist() )
		{
			if( audioService.hasCurrentTrack() )
			{
				if( trackTitleView == null )
					setTitleText( audioService.getNowPlayingText() );
				int nCurrentTime = audioService.getPosition();
				String timeStr = "0:00";
				if( nCurrentTime != -1 )
					timeStr = TimeFormat.format( nCurrentTime );
				setTimeText( timeStr );
				if( audioService.isPlaying() )
					if( timeCurrentView != null )
						timeCurrentView.postDelayed( progressRunnable, 1000 );
			}
			else
			{
				setTimeText( "0:00" );
			}
			updatePlayPauseButtons( audioService.isPlaying() );
		}
	}


	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main);
	}


	/**
	 * -1 takes the text colour from the toolbar theme; any other value is used as the text colour
	 * itself. The play, pause and stop icons and both texts are then tinted with it.
	 */
	private void applyToolbarTheme( int colorHint )
	{
		if( colorHint == -1 )
		{
			int theme = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
			if( theme != 0 )
				textColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, theme ) );
		}
		else
			textColor = colorHint;
		accentColor = textColor;
		int theme = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
		if( theme != 0 )
		{
			accentColor = ThemeUtils.getAccentColor( ThemeUtils.getThemedContext( this, theme ), textColor );
		}
		ImageView play = (ImageView) findViewById( R.id.play );
		if( play != null )
			play.setColorFilter( textColor, PorterDuff.Mode.SRC_IN );
		ImageView pause = (ImageView) findViewById( R.id.pause );
		if( pause != null )
			pause.setColorFilter( textColor, PorterDuff.Mode.SRC_IN );
		TextView trackTitle = (TextView) findViewById( R.id.track_title );
		if( trackTitle != null )
			trackTitle.setTextColor( textColor );
		TextView currentTime = (TextView) findViewById( R.id.time_current );
		if( currentTime != null )
			currentTime.setTextColor( textColor );
		ImageView stop = (ImageView) findViewById( R.id.stop);
		if( stop != null )
			stop.setColorFilter( textColor, PorterDuff.Mode.SRC_IN );
	}


	/**
	 * Pause is shown and play hidden only when the service both plays and holds this playlist; in
	 * every other case play is shown.
	 */
	private void updatePlayPauseButtons( boolean isPlaying )
	{
		boolean isPlayingUs = ( isPlaying && isPlayingCurrentPlaylist() );
		if( playButton == null )
			playButton = (ImageButton) findViewById( R.id.play );
		if( playButton != null )
		{
			if( isPlayingUs )
				playButton.setVisibility( View.GONE );
			else
				playButton.setVisibility( View.VISIBLE );
		}
		if( pauseButton == null )
			pauseButton = (ImageButton) findViewById( R.id.pause );
		if( pauseButton != null )
		{
			if( isPlayingUs )
				pauseButton.setVisibility( View.VISIBLE );
			else
				pauseButton.setVisibility( View.GONE );
		}
	}


	/**
	 * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return( audioService != null && playlist != null &&
									playlist.isSamePlaylist( audioService.getPlaylist() ) );
	}

	/**
	 * Shows the service position every second and posts itself again only while the service is
	 * playing, so the loop ends by itself on pause or stop. It posts through the seek bar, or
	 * through the time view when onStop has dropped the seek bar.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if( audioService != null)
			{
				if( seekBar != null )
				{
					int nCurrentTime = audioService.getPosition();
					if( nCurrentTime != -1 )
					{
						seekBar.setProgress(nCurrentTime);
						setTimeText( TimeFormat.format( nCurrentTime ) );
					}
					else
					{
						seekBar.setProgress( nCurrentTime );
						setTimeText( "0:00" );
					}
					if( audioService.isPlaying() )
					{
						seekBar.postDelayed( progressRunnable, 1000 );
					}
				}
				else
				{
					int nCurrentTime = audioService.getPosition();
					if( nCurrentTime != -1 )
						setTimeText( TimeFormat.format( nCurrentTime ) );
					else
						setTimeText( "0:00" );
					if( audioService.isPlaying() )
					{
						timeCurrentView.postDelayed( progressRunnable, 1000 );
					}
				}
			}
		}
	};


	/**
	 * Runs on a background thread and brings the cache service's records into line with the files
	 * on disk and with the playback state, reading everything through its activity field. It gives
	 * back whether any record changed; onPostExecute then redraws the list unless the task was
	 * cancelled. Cancellation is checked before each track.
	 */
	final class CacheSyncTask
			extends AsyncTask<Object, Integer, Object>
	{
		Radio238973 activity;


		@Override
		protected Object doInBackground( Object[] params )
		{
			boolean needRefresh = false;
			if( activity.playlist != null && activity.audioCacheService != null )
			{
				boolean autoCache = CachePrefs.isCacheEnabled( );
				boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
				if( activity.audioService != null )
				{
					boolean isSameAppPlaylist = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
					AudioItem current;
					if( isSameAppPlaylist )
						current = activity.audioService.getCurrentItem();
					else
						current = AudioItem.empty();
					int nTracks = activity.playlist.size();
					for( int n = 0; n < nTracks && !isCancelled(); ++n )
					{
						AudioItem item = activity.playlist.getItem( n );
						if( item != null )
						{
							String mediaId = item.uri;
							boolean isCurrentItem = item.matches( current );

							// An item flagged as cached loses the flag when auto-cache is off,
							// when its file name is empty, or when the file no longer exists.
							if( activity.audioCacheService.hasItem( mediaId ) )
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem( mediaId );
								if( cacheItem.cached )
								{
									if( !autoCache || activity.audioCacheService == null ||
												cacheItem.fileName == null || cacheItem.fileName.length() == 0 ||
													!( new File( activity.audioCacheService.getItemPath( cacheItem.fileName ) ) ).exists() )
									{
										activity.audioCacheService.setItemFlag( mediaId, false );
										needRefresh = true;
									}
								}
								else
								{
									// A DOWNLOADED item without the flag is flagged if auto-cache
									// is on and its file exists; otherwise its state goes back to
									// NONE.
									if( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
									{
										if(autoCache && activity.audioCacheService != null &&
												cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
												( new File( activity.audioCacheService.getItemPath( cacheItem.fileName ) ) ).exists() )
										{
											activity.audioCacheService.setItemFlag( mediaId, true );
										}
										else
										{
											activity.audioCacheService.setItemStatus( mediaId, CacheItem.CacheState.NONE );
										}
										needRefresh = true;
									}
								}

								// With auto-download on, queued items start downloading, except
								// live streams and items that are not downloadable.
								if( autoDownload && cacheItem.state == CacheItem.CacheState.QUEUED )
								{
									if( item.isDownloadable() && !item.type.isLiveStream() )
										activity.audioCacheService.downloadFile( item.uri );
								}
								else if( cacheItem.state == CacheItem.CacheState.PLAYING ||
															cacheItem.state == CacheItem.CacheState.STREAMING)
								{
									if( !isSameAppPlaylist || !isCurrentItem )
									{
										activity.audioCacheService.setItemStatus( mediaId, CacheItem.CacheState.STOPPED );
										needRefresh = true;
									}
								}
							}
							// The current item takes STREAMING, PLAYING or PAUSED from the
							// service. A stopped service sets nothing.
							if( isSameAppPlaylist && isCurrentItem )
							{
								CacheItem.CacheState state = null;
								if( activity.audioService.isPlaying() )
								{
									if( activity.audioService.isStreaming() )
										state = CacheItem.CacheState.STREAMING;
									else
										state = CacheItem.CacheState.PLAYING;
								}
								else if( activity.audioService.isPaused() )
									state = CacheItem.CacheState.PAUSED;
								if( state != null )
								{
									activity.audioCacheService.setItemStatus( mediaId, state );
									needRefresh = true;
								}
							}
						}
					}
				}
				else
				{
					int nTracks = activity.playlist.size();
					for( int n = 0; n < nTracks && !isCancelled(); ++n )
					{
						AudioItem item = activity.playlist.getItem( n );
						if( item != null )
						{
							String mediaId = item.uri;

							if( activity.audioCacheService.hasItem( mediaId ) )
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem( mediaId );
								if( cacheItem.cached )
								{
									if( !autoCache || activity.audioCacheService == null ||
												cacheItem.fileName == null || cacheItem.fileName.length() == 0 ||
													!( new File( activity.audioCacheService.getItemPath( cacheItem.fileName ) ) ).exists() )
									{
										activity.audioCacheService.setItemFlag( mediaId, false );
										needRefresh = true;
									}
								}
								else
								{
									if( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
									{
										if(autoCache && activity.audioCacheService != null &&
												cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
												( new File( activity.audioCacheService.getItemPath( cacheItem.fileName ) ) ).exists() )
										{
											activity.audioCacheService.setItemFlag( mediaId, true );
										}
										else
										{
											activity.audioCacheService.setItemStatus( mediaId, CacheItem.CacheState.NONE );
										}
										needRefresh = true;
									}
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(needRefresh);
		}


		@Override
		protected void onCancelled()
		{
		}


		/**
		 * The result is the Boolean from doInBackground.
		 */
		@Override
		protected void onPostExecute( Object result )
		{
			Boolean needRefresh = (Boolean) result;
			if( !isCancelled() && needRefresh && activity.recyclerView != null )
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if( adapter != null )
					adapter.notifyDataSetChanged();
			}
		}
	}



	private int rotation = -1;

	/**
	 * Takes the service from the binder and syncs the UI. It then reconciles playlists: an empty
	 * service gets this screen's playlist, and a service holding the same playlist has its
	 * instance adopted, so the screen and the service share one object. A different playlist is
	 * left alone. Pending auto-play then runs under the same rule as refreshList.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected( ComponentName className, IBinder service )
			{
				audioService = (AudioService) ( (ServiceBinder) service ).serviceRef.get();
				serviceBound = true;
				syncPlaybackUi();
				if( audioService != null && isPlayingCurrentPlaylist() )
				{
					if( audioService.getState() == AudioService.PlaybackState.Paused )
					{
						if( blinker != null )
							blinker.stop();
					}
				}

				if( playlist != null && audioService != null )
				{
					Playlist current = audioService.getPlaylist();
					if( current == null || current.size() == 0 )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
						audioService.setAutoPlay( false );
					}
					else if( playlist.isSamePlaylist( current ) )
					{
						playlist = current;
						audioService.playerType = 3;
						audioService.setAutoPlay( false );
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if( adapter != null )
							adapter.setPlaylist( current );
					}

					boolean playingCurrent = playlist.isSamePlaylist( audioService.getPlaylist() );
					boolean mayStart = audioService.isStopped() || ( audioService.isPaused() && !playingCurrent );
					if( autoPlayTrack >= 0 )
					{
						if( mayStart )
							playTrack( autoPlayTrack );
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if( autoPlayPending )
					{
						if( mayStart )
							playTrack( 0 );
						autoPlayPending = false;
					}
				}
			}

			@Override
			public void onServiceDisconnected( ComponentName className )
			{
				// Only the flag is cleared; audioService stays set until onDestroy.
				serviceBound = false;
			}
		};

	/**
	 * On connection the cache service switches to "audio_cache.dat" and then starts merging and
	 * deleting "Radio238973_cache.dat". Disconnection clears cacheBound and cacheServiceTask.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected( ComponentName className, IBinder service )
			{
				audioCacheService = (AudioCacheService) ( (ServiceBinder) service ).serviceRef.get();
				cacheBound = true;
				audioCacheService.switchCacheFile( "audio_cache.dat" );
				audioCacheService.startMergeAndDelete( "Radio238973_cache.dat" );
			}

			@Override
			public void onServiceDisconnected( ComponentName className )
			{
				cacheBound = false;
				cacheServiceTask = null;
			}
		};

}
