/*
 * Shows a radio playlist built from resource arrays, plays it through a bound AudioService, and
 * keeps it in step with a playlist manager service and an audio cache service. onCreate either
 * builds the playlist at once or asks Radio167252_PlaylistManager to load it, and expands it when
 * no saved copy loads; results return as local broadcasts that PlaylistManagerReceiver installs in
 * the adapter and the service. onStart binds the service and registers the receivers, and onStop
 * saves, unbinds and unregisters them in turn. Playback broadcasts drive the title, elapsed time,
 * play/pause buttons and blinker. Track context-menu entries open a fetched track-info dialog, set
 * sounds after permission steps, share text or drive cache downloads.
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the control buttons, and it also takes track clicks
 * and context-menu creation from PlaylistAdapter; refreshAdapter passes this for all three
 * listener roles.
 */
public class Radio167252 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
  /**
   * Request code for the system write-settings screen; onActivityResult acts only on a result
   * carrying this same code.
   */
  private static final int REQUEST_ACTION_MANAGE_WRITE_SETTINGS = 50;
  private static boolean defaultEnabled = true;
  private static MivorioActivity.ActivityDefaults themeHelper = new MivorioActivity.ActivityDefaults();
  /**
   * -1 means the app name id has not been looked up yet; onCreate fills it, and share text uses it
   * as the fallback name.
   */
  int appNameId = -1;
  /**
   * Set from the toolbar swatch and painted on the music controls bar.
   */
  private int controlsBackgroundColor;
  /**
   * Holds 1, 2 or 3 (ringtone, notification, alarm) while a permission step is under way, and -1
   * otherwise; it is reset together with pendingTrackType on every outcome.
   */
  private int pendingRequestCode = -1;
  /**
   * Despite its name this holds the track position handed to requestWriteSettings or
   * requestStoragePermission, and -1 when nothing is pending.
   */
  private int pendingTrackType = -1;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlaybackMode streamType = PlaybackMode.STREAM;
  /**
   * Mirrors the text last given to setTrackTitle even when the view is missing, so it survives in
   * the saved state and can be compared against the no_track string.
   */
  private String statusText;
  /**
   * A single Toast is reused, so a new message replaces the one on screen instead of queueing
   * behind it.
   */
  private Toast toast = null;
  /**
   * Replaced by applyToolbarColor, which onCreate calls, and then used to tint the buttons and
   * texts.
   */
  private int toolbarTextColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * serviceBound turns true in onServiceConnected, while serviceBinding turns true as soon as
   * bindService is called; together they keep startAudioService from binding twice and let
   * stopAudioService unbind a connection that is still pending.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean cacheBound;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private LocalBroadcastManager broadcastManager;
  private Playlist playlist;
  /**
   * These flags gate the context-menu entries and the handlers in onContextItemSelected; with the
   * values here only share is offered.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareAsAction = true;
  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainingInstance;
  /**
   * Created during activity construction, so it posts to the main thread; it is used to remove the
   * progress dialog and show results outside the current callback.
   */
  private final Handler handler = new Handler();
  private boolean blinkToggle = false;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Display rotation recorded in onCreate.
   */
  private int rotation = -1;
  /**
   * A track index taken from the launch intent's AutoPlayTrack extra, or -1; with shouldAutoPlay
   * it is consumed once by whichever of onServiceConnected or refreshAdapter first sees both a
   * playlist and a service.
   */
  private int autoPlayTrack = -1;
  private boolean shouldAutoPlay;
  /**
   * Whether the refresh menu item stays in the menu; it is true whenever the playlist is
   * expandable and is kept across recreation.
   */
  private boolean needRefreshAction;
  /**
   * Records a refresh request made before the menu existed, so onCreateOptionsMenu can apply it.
   */
  private boolean startProgressWhenReady;
  private MenuItem refreshMenuItem;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * True when the resource arrays describe a playlist that must be expanded by the playlist
   * manager rather than built in place.
   */
  private boolean playlistExpandable;
  private Radio167252.CacheSyncTask cacheSyncTask;
  /**
   * Connection to AudioService: on connect it reconciles the activity's playlist with the
   * service's and then performs any pending one-shot auto play.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder exposes the service through serviceRef; the checks below guard against a null
      // result.
      audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      serviceBound = true;
      updatePlaybackUi();
      // Same step as the Paused branch of AudioServiceReceiver, so a rebind during a pause leaves
      // the blinker stopped.
      if ((audioService != null) && (isPlaylistPlaying()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
        if (blinker != null) {
          blinker.stop();
        }
      }
      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // When the service already holds a non-empty playlist, the activity adopts the service's
        // instance only if it is the same playlist, so index and state come from the service; a
        // different playlist in the service is left untouched.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // Service has no playlist or an empty one, so it takes the activity's playlist.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        // Auto play starts only when the service is stopped, or paused on another playlist; a
        // track of this playlist that is already playing or paused is not restarted. Example:
        // launched with AutoPlayTrack 2 and the service stopped, track 2 plays; with the service
        // already playing this playlist nothing starts, and both flags are still cleared so auto
        // play happens at most once.
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (autoPlayTrack >= 0) {
          if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist)))
            playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          shouldAutoPlay = false;
          return;
        }
        // Same rule as above, starting from the first track when no index was given.
        if (shouldAutoPlay) {
          if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist)))
            playTrack(0);
          shouldAutoPlay = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };
  /**
   * On connect the cache service switches to the shared cache file and merges in this screen's own
   * cache file.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      cacheBound = true;
      audioCacheService.switchCacheFile("audio_cache.dat");
      audioCacheService.startMergeAndDelete("Radio167252_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      // Disconnect also forgets any cache load task.
      cacheLoadTask = null;
    }
  };
  private ServiceTask cacheLoadTask;
  // Toggles the elapsed time view so it blinks while playback is paused
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public final void run() {
      if (timeCurrentView != null) {
        int visibility;
        if (blinkToggle) {
          visibility = View.VISIBLE;
        } else {
          visibility = View.INVISIBLE;
        }
        timeCurrentView.setVisibility(visibility);
        // The flag flips after every tick, so consecutive ticks alternate visible and invisible.
        blinkToggle = (!blinkToggle);
      }
    }
  });
  /**
   * Reads the service position each second and shows it; -1 means no position and shows 0:00. The
   * runnable reposts itself only while the service reports playing, so the loop ends by itself
   * once playback stops or pauses.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormat.format(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          int position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormat.format(position));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };
  /**
   * Track-info dialog contents, written by updateTrackInfo and kept in the saved instance state so
   * the dialog can be rebuilt after recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The track whose info is being fetched, and infoTask the task doing it; both are null when no
   * fetch runs.
   */
  AudioItem trackInfoItem;
  TrackInfoTask infoTask;
  /**
   * A stream whose uri equals this value is not queried for metadata; it is restored from and
   * written to the saved instance state.
   */
  volatile String lastBadHtml;
  private boolean playlistIsPlaying;
  boolean trackInfoShowing;
  private View trackInfoView;

  private static String getEventName() {
    // Yields "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Resolves the shuffle mode in priority order: the stored PLAYLIST_MODE name, then the
   * activity's playlist, then the service, then SEQUENTIAL. A stored name that is not an enum
   * constant makes valueOf throw, which is caught and treated as no preference; for example a
   * stored "SHUFFLE" wins even when the playlist is SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getAudioPrefs();
    String localModeName = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
    if (localModeName != null) {
      try {
        shuffleMode = Playlist.ShuffleMode.valueOf(localModeName);
      } catch (IllegalArgumentException localIllegalArgumentException) {
        shuffleMode = null;
      }
    }
    if (shuffleMode == null) {
      if (playlist != null)
        shuffleMode = playlist.shuffleMode;
      else if (audioService != null)
        shuffleMode = audioService.getShuffleMode();
      else
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Views are looked up lazily because they live in the stub-inflated controls and may be cleared
   * in onStop.
   */
  private void setTimeText(String text) {
    if (timeCurrentView == null)
      timeCurrentView = ((TextView)findViewById(R.id.time_current));
    if (timeCurrentView != null)
      timeCurrentView.setText(text);
  }

  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null)
      trackTitleView = ((TextView)findViewById(R.id.track_title));
    if (trackTitleView != null)
      trackTitleView.setText(title);
  }

  /**
   * The pause button replaces the play button only when the service is playing this activity's own
   * playlist; while it plays another playlist, play stays visible.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause = playing && isPlaylistPlaying();
    if (playButton == null)
      playButton = ((ImageButton)findViewById(R.id.play));
    if (playButton != null) {
      if (showPause)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Builds "title (artist, album, year)" from whichever parts are non-empty, appends the uri for
   * url items, and falls back to the bare uri when there is no title; the result is wrapped in the
   * listening_to string. Example: title A, artist B, no album, year 1999 gives "A (B, 1999)"; a
   * null item wraps an empty string.
   */
  private String describeTrack(AudioItem item) {
    String text = "";
    if (item != null) {
      String titleText = item.title;
      if ((titleText != null) && (titleText.length() > 0)) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if ((hasArtist) || (hasAlbum) || (hasYear)) {
          String withDetails = titleText + " (";
          if (hasArtist) {
            String withArtist = withDetails + artist;
            if (hasAlbum) {
              withArtist = withArtist + ", " + album;
            }
            withDetails = withArtist;
            if (hasYear)
              withDetails = withDetails + ", " + year;
          } else if (hasAlbum) {
            String withAlbum = withDetails + album;
            withDetails = withAlbum;
            if (hasYear)
              withDetails = withAlbum + ", " + year;
          } else if (hasYear) {
            withDetails = withDetails + year;
          }
          titleText = withDetails + ")";
        }
        // Url items get a space and then their uri after the title text.
        if (item.isUrl()) {
          if (titleText.length() > 0)
            titleText = titleText + " ";
          titleText = titleText + item.uri;
        }
        text = titleText;
      } else {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0))
          text = item.uri;
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Marks the position as current, then plays only if the adapter has an item there and a service
   * is present. trackTitleView is cleared so that updatePlaybackUi, which sets the title only when
   * that view is null, refreshes it. When not yet bound the method binds and returns, and
   * onServiceConnected updates the screen instead.
   */
  private void playTrack(int position) {
    if (playlist != null)
      playlist.setCurrentIndex(position);
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null)
      item = adapter.getItem(position);
    if ((item != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      // startService, and not only the binding, carries the play request, so playback does not
      // depend on this activity staying bound.
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev335074.app440690.extra.TRACK_INDEX", position);
      startService(intent);
      trackTitleView = null;
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updatePlaybackUi();
    }
  }

  /**
   * Binds without starting, passing the START action and player type 3; it does nothing when a
   * binding already exists or is pending.
   */
  private void startAudioService() {
    if ((!serviceBound) && (!serviceBinding)) {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev335074.app440690.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", 3);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
  }

  /**
   * Unbinds even a connection still being set up; audioService keeps its reference after this.
   */
  private void stopAudioService() {
    if ((serviceBound) || (serviceBinding)) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }
  }

  /**
   * True only with a cache service, a non-empty file name and an existing file at the path the
   * cache service reports for that name.
   */
  private boolean fileCached(String fileName) {
    return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
        && new File(audioCacheService.getItemPath(fileName)).exists();
  }

  /**
   * Only the three RingtoneManager types have labels; any other value throws
   * IllegalArgumentException, and the callers shown here pass only those three.
   */
  private String getSoundLabel(int soundType) {
    int labelId;
    switch (soundType) {
    case RingtoneManager.TYPE_RINGTONE:
      labelId = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      labelId = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM:
      labelId = R.string.alarm_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return getString(labelId);
  }

  /**
   * position is the track index and soundType the RingtoneManager sound type. Checks run in order and
   * stop at the first failure: storage mounted, playlist present, valid item, not a live stream,
   * phone present for ringtones.
   */
  private void applySound(int position, int soundType) {
    if (isStorageMounted() ? false : true) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundLabel(soundType)), Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem item = null;
    if (playlist.isValidIndex(position))
      item = playlist.getItem(position);
    if (item == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    if (item.type.isLiveStream()) {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundLabel(soundType)), Toast.LENGTH_LONG).show();
      return;
    }
    if ((!hasTelephony()) && (soundType == RingtoneManager.TYPE_RINGTONE)) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }
    // SetRingtoneService gets the item, the playlist folder and the sound type; it reports back
    // through the RINGTONE_SET and ERROR broadcasts that SetRingtoneReceiver listens for.
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.mivorio.dev335074.app440690.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.mivorio.dev335074.app440690.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("com.mivorio.dev335074.app440690.SetRingtoneService.RINGTONE_TYPE", soundType);
    startService(intent);
  }

  private static boolean isStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Means the service holds this same playlist, not that audio is sounding; most UI updates are
   * gated on it.
   */
  private boolean isPlaylistPlaying() {
    return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
   */
  private boolean hasTelephony() {
    boolean telephony = false;
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE))
      telephony = true;
    return telephony;
  }

  /**
   * Before API 23 there is no runtime write-settings grant, so this is always true there.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return Settings.System.canWrite(this);
    return true;
  }

  /**
   * Stores the pending request, then asks for confirmation; OK opens the system write-settings
   * screen for this package with request code 50, and onActivityResult continues to the storage
   * permission step. Cancel, back or any other button clears the pending values.
   */
  private void requestWriteSettings(int requestCode, int position) {
    this.pendingRequestCode = requestCode;
    this.pendingTrackType = position;
    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_NEGATIVE:
          pendingRequestCode = -1;
          pendingTrackType = -1;
          return;
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.mivorio.dev335074.app440690"));
          startActivityForResult(intent, REQUEST_ACTION_MANAGE_WRITE_SETTINGS);
          return;
        default:
          pendingRequestCode = -1;
          pendingTrackType = -1;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackType = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
  }

  /**
   * Both buttons share one click listener, which tells them apart by the which argument;
   * dismissing with back goes to the cancel listener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Null or empty text shows nothing.
   */
  private void showToast(String text) {
    if ((text != null) && (text.length() > 0)) {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * The playlist goes into Radio167252_PlaylistManager's current-playlist slot before the SAVE
   * action is started; completion arrives as PLAYLIST_SAVED.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev335074.app440690.Radio167252.PlaylistManager.action.SAVE", null, this, Radio167252_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME", "Radio167252_playlist.json");
    Radio167252_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * maxAge is the maximum age in ms of the saved playlist file, for example DAY_IN_MILLIS for 24 h.
   */
  private void loadPlaylist(long maxAge) {
    // The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts
    // expandPlaylist.
    Intent intent = new Intent("com.mivorio.dev335074.app440690.Radio167252.PlaylistManager.action.LOAD", null, this, Radio167252_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME", "Radio167252_playlist.json");
    intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Builds an empty playlist shell with the fixed key, stored shuffle mode, repeat OFF and this
   * class as owner, then asks the manager to fill it from the four resource arrays and save it
   * afterwards. The refresh action runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls
   * stopRefreshing.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev335074.app440690.Radio167252.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio167252_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.key = "Radio167252/radio_playlist_7";
    builder.creationMode = Playlist.CreationMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();
    Radio167252_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILES_RES_ID", R.array.Radio167252_track_files);
    intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio167252_track_titles);
    intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio167252_track_descriptions);
    intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio167252_track_types);
    intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME", "Radio167252_playlist.json");
    intent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshing();
  }

  /**
   * When the menu item does not exist yet, startProgressWhenReady records the request and
   * onCreateOptionsMenu applies it later.
   */
  private void startRefreshing() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      this.startProgressWhenReady = false;
      return;
    }
    this.startProgressWhenReady = true;
  }

  /**
   * The pending flag is cleared as well, so a later onCreateOptionsMenu does not restart the
   * refresh.
   */
  private void stopRefreshing() {
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    this.startProgressWhenReady = false;
  }

  /**
   * This preference file holds PLAYLIST_MODE and REPEAT_MODE.
   */
  private SharedPreferences getAudioPrefs() {
    return getSharedPreferences("com.mivorio.dev335074.app440690.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Applies the mode to both the activity's playlist and the service's playlist, which can be
   * different objects, then stores it; commit writes synchronously. The menu path passes null and
   * so shows no toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null)
      playlist.shuffleMode = shuffleMode;
    Playlist servicePlaylist = null;
    if (audioService != null)
      servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null)
      servicePlaylist.shuffleMode = shuffleMode;
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * The service takes the mode through setRepeatMode while the activity's playlist takes it as a
   * field, and the mode is stored under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);
    if (playlist != null)
      playlist.repeatMode = repeatMode;
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * Scrolls to the row index saved by saveScroll, or to row 0 when none was saved.
   */
  private void restoreScroll() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int position = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(position);
    }
  }

  // Clears the finished lookup, as showTrackInfo does.
  void resetTrackInfo() {
    infoTask = null;
    trackInfoItem = null;
  }

  // Fresh info opens scrolled to the top.
  void updateTrackInfoViews() {
    trackInfoScrollY = 0;
  }

  /**
   * Saves the first fully visible row, using 0 when there is none (NO_POSITION), plus the playlist
   * state name and current index.
   */
  void saveScroll() {
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == RecyclerView.NO_POSITION)
        position = 0;
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (playlist != null) {
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Creates the adapter the first time and afterwards only swaps its playlist, then restores
   * scroll and runs the same one-shot auto play as onServiceConnected. Without a service or a
   * playlist the auto-play flags stay set for the service connection to use.
   */
  private void refreshAdapter() {
    if (recyclerView == null)
      return;
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio167252));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }
    restoreScroll();
    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist)))
          playTrack(autoPlayTrack);
        autoPlayTrack = -1;
      } else {
        // Nothing was requested, so both flags stay as they are.
        if (!shouldAutoPlay)
          return;
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist)))
          playTrack(0);
      }
      shouldAutoPlay = false;
    }
  }

  // Adopts the loaded playlist in the audio service, keeping the current track selected
  private void syncServicePlaylist(Playlist loadedPlaylist) {
    if ((audioService != null) && (loadedPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // When the service's playlist does not match the activity's but is the same playlist as
        // the loaded one, the current track is carried over: the service's index is kept if its
        // item is the service's current item, otherwise the current item is looked up in the
        // loaded playlist by item and then by uri.
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
            return;
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = loadedPlaylist.indexOf(currentItem);
              if (index == -1)
                index = loadedPlaylist.indexOfUri(currentItem.uri);
            } else {
              index = -1;
            }
          }
          // An index of -1 or out of range leaves the loaded playlist's current index as it was.
          if (loadedPlaylist.isValidIndex(index))
            loadedPlaylist.setCurrentIndex(index);
        }
        // The loaded playlist takes the service's playback state before it replaces the service's
        // playlist; when the service had no playlist it is handed over without this copy.
        loadedPlaylist.state = audioService.getState();
      }
      audioService.setPlaylist(loadedPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * -1 means take the text color from the theme's toolbar_theme attribute, and a missing attribute
   * keeps the previous color. secondaryColor starts as the text color and becomes the theme's
   * accent when that attribute exists. The text color then tints play, pause, stop, the title and
   * the time.
   */
  private void applyToolbarColor(int color) {
    if (color == -1) {
      int textThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (textThemeId != 0)
        this.toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, textThemeId));
    } else {
      this.toolbarTextColor = color;
    }
    this.secondaryColor = this.toolbarTextColor;
    int accentThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (accentThemeId != 0)
      this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, accentThemeId), this.toolbarTextColor);
    ImageView buttonView = (ImageView)findViewById(R.id.play);
    if (buttonView != null)
      buttonView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null)
      pauseView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null)
      titleView.setTextColor(toolbarTextColor);
    TextView timeView = (TextView)findViewById(R.id.time_current);
    if (timeView != null)
      timeView.setTextColor(toolbarTextColor);
    buttonView = (ImageView)findViewById(R.id.stop);
    if (buttonView != null)
      buttonView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Acts only when the service holds this playlist. The title is set only when trackTitleView is
   * null, which happens after playTrack or onStop cleared it, and the progress loop is started one
   * second later when playback is running.
   */
  private void updatePlaybackUi() {
    if ((audioService != null) && (isPlaylistPlaying())) {
      if (audioService.hasCurrentTrack()) {
        if (trackTitleView == null)
          setTrackTitle(audioService.getNowPlayingText());
        int position = audioService.getPosition();
        setTimeText(position != -1 ? TimeFormat.format(position) : "0:00");
        if ((audioService.isPlaying()) && (timeCurrentView != null))
          timeCurrentView.postDelayed(progressUpdater, 1000L);
      } else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio167252_activity_title);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  /**
   * Parent class names come from the activity_000_classes string array.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return themeHelper.isReachable(this, "material");
  }

  /**
   * Dialog 2 shows track info, with its inflated view kept in trackInfoView for onPrepareDialog,
   * and OK or cancel clears trackInfoShowing. Dialog 3 is the indeterminate progress shown while
   * info is fetched.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
    case 2:
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
          trackInfoShowing = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          trackInfoShowing = false;
        }
      }).create();
      break;
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          // Cancelling stops the running fetch and removes the dialog, so the next showDialog(3)
          // builds a new one and onPrepareDialog starts a new fetch.
          if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
            trackInfoItem = null;
            removeDialog(3);
          }
        }
      });
      break;
    default:
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      // The view is filled only while trackInfoShowing, which showTrackInfo sets and the OK and
      // cancel handlers clear.
      if ((!trackInfoShowing) || (trackInfoView == null))
        return;
      TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
      if (titleText != null)
        titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
      View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
      View artistLine = trackInfoView.findViewById(R.id.artist_line);
      TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
      // Each of the five sections, artist, album, year, stream metadata and description, shows its
      // heading, divider and text together when its value is non-empty and hides all three
      // otherwise.
      if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
        if (artistHeading != null)
          artistHeading.setVisibility(View.VISIBLE);
        if (artistLine != null)
          artistLine.setVisibility(View.VISIBLE);
        if (artistText != null) {
          artistText.setText(trackInfoArtist);
          artistText.setVisibility(View.VISIBLE);
        }
      } else {
        if (artistHeading != null)
          artistHeading.setVisibility(View.GONE);
        if (artistLine != null)
          artistLine.setVisibility(View.GONE);
        if (artistText != null)
          artistText.setVisibility(View.GONE);
      }
      View albumHeading = trackInfoView.findViewById(R.id.album_heading);
      View albumLine = trackInfoView.findViewById(R.id.album_line);
      TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
      if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
        if (albumHeading != null)
          albumHeading.setVisibility(View.VISIBLE);
        if (albumLine != null)
          albumLine.setVisibility(View.VISIBLE);
        if (albumText != null) {
          albumText.setText(trackInfoAlbum);
          albumText.setVisibility(View.VISIBLE);
        }
      } else {
        if (albumHeading != null)
          albumHeading.setVisibility(View.GONE);
        if (albumLine != null)
          albumLine.setVisibility(View.GONE);
        if (albumText != null)
          albumText.setVisibility(View.GONE);
      }
      View yearHeading = trackInfoView.findViewById(R.id.year_heading);
      View yearLine = trackInfoView.findViewById(R.id.year_line);
      TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
      if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
        if (yearHeading != null)
          yearHeading.setVisibility(View.VISIBLE);
        if (yearLine != null)
          yearLine.setVisibility(View.VISIBLE);
        if (yearText != null) {
          yearText.setText(trackInfoYear);
          yearText.setVisibility(View.VISIBLE);
        }
      } else {
        if (yearHeading != null)
          yearHeading.setVisibility(View.GONE);
        if (yearLine != null)
          yearLine.setVisibility(View.GONE);
        if (yearText != null)
          yearText.setVisibility(View.GONE);
      }
      View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
      if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
        if (shoutcastHeading != null)
          shoutcastHeading.setVisibility(View.VISIBLE);
        if (shoutcastLine != null)
          shoutcastLine.setVisibility(View.VISIBLE);
        if (shoutcastText != null) {
          shoutcastText.setText(trackInfoShoutcast);
          shoutcastText.setVisibility(View.VISIBLE);
        }
      } else {
        if (shoutcastHeading != null)
          shoutcastHeading.setVisibility(View.GONE);
        if (shoutcastLine != null)
          shoutcastLine.setVisibility(View.GONE);
        if (shoutcastText != null)
          shoutcastText.setVisibility(View.GONE);
      }
      View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
      View descriptionLine = trackInfoView.findViewById(R.id.description_line);
      TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
      if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
        if (descriptionHeading != null)
          descriptionHeading.setVisibility(View.VISIBLE);
        if (descriptionLine != null)
          descriptionLine.setVisibility(View.VISIBLE);
        if (descriptionText != null) {
          descriptionText.setText(trackInfoDescription);
          descriptionText.setVisibility(View.VISIBLE);
          final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            // Scrolling is posted so it runs after layout; trackInfoScrollY is 0 for fresh info
            // and the saved offset after recreation.
            scrollView.post(new Runnable() {
              @Override
              public final void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      } else {
        if (descriptionHeading != null)
          descriptionHeading.setVisibility(View.GONE);
        if (descriptionLine != null)
          descriptionLine.setVisibility(View.GONE);
        if (descriptionText != null)
          descriptionText.setVisibility(View.GONE);
      }
      return;
    }
    if (id != 3)
      return;
    // Picks the fetch by item kind: live streams use StreamInfoTask, asset items use AssetInfoTask
    // on an opened asset file, and everything else uses HtmlTrackInfoTask on the uri.
    final AudioItem audioItem = trackInfoItem;
    if (audioItem != null) {
      if (audioItem.type.isLiveStream()) {
        // A live stream is queried only when its uri differs from lastBadHtml; otherwise the
        // dialog is filled at once with MediaTrack.empty().
        if (isNewBadHtml(audioItem.uri)) {
          trackInfoItem = audioItem;
          StreamInfoTask.PlaybackListener playbackListener = new StreamInfoTask.PlaybackListener() {
            @Override
            public final void onTrackInfo(MediaTrack metaData) {
              showTrackInfo(audioItem, metaData);
            }
          };
          StreamInfoTask streamTask = new StreamInfoTask(playbackListener);
          infoTask = streamTask;
          streamTask.execute(new String[] { audioItem.uri });
          return;
        }
        showTrackInfo(audioItem, MediaTrack.empty());
        return;
      }
      trackInfoItem = audioItem;
      MetadataListener metadataListener = new Radio167252$16(this, audioItem);
      if (audioItem.isAsset()) {
        AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
        infoTask = assetTask;
        try {
          String uri = audioItem.uri;
          String folder = (playlist != null) ? playlist.folder : null;
          // The asset path is the playlist folder joined with the uri, or the uri alone when the
          // folder is null or empty; folder tracks and uri a.mp3 give tracks/a.mp3.
          String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
          assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
          return;
        } catch (IOException localIOException) {
          localIOException.printStackTrace();
          infoTask = null;
          trackInfoItem = null;
          // If the asset cannot be opened the fetch state is cleared and dialog removal is posted,
          // so it runs after this prepare call has returned.
          if (handler != null)
            handler.post(new Runnable() {
              @Override
              public final void run() {
                removeDialog(3);
              }
            });
          return;
        }
      }
      HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(metadataListener);
      infoTask = htmlTask;
      htmlTask.execute(new String[] { audioItem.uri });
      return;
    }
    // Reached when showDialog(3) ran with no track selected; the progress dialog is removed and
    // the case is logged.
    if (handler != null)
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
        }
      });
    Analytics.logDetail("Radio", "Show Track Info", "Error (AudioItem null)");
  }

  /**
   * May be called from a task callback, so fetch state is cleared at once and the dialog switch is
   * posted to the main handler: the progress dialog goes, the fields are filled, scroll resets,
   * and dialog 2 is shown and filled by onPrepareDialog.
   */
  private void showTrackInfo(final AudioItem item, final MediaTrack metaData) {
    infoTask = null;
    trackInfoItem = null;
    if (handler != null)
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          updateTrackInfo(item, metaData);
          trackInfoScrollY = 0;
          trackInfoShowing = true;
          showDialog(2);
          Analytics.logDetail("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
        }
      });
  }

  /**
   * With real metadata the title gains the song title after two line separators, and the stream
   * block gets five lines: online or offline status (any non-zero status is online), current and
   * unique listeners, peak, max and bitrate. Artist, album and year are always emptied here, so
   * those sections stay hidden.
   */
  private void updateTrackInfo(AudioItem item, MediaTrack metaData) {
    String strShoutcast;
    // MediaTrack.empty() is a sentinel compared by identity, and it is treated like missing
    // metadata.
    if ((metaData != null) && (metaData != MediaTrack.empty())) {
      String strNewline = System.getProperty("line.separator");
      if (metaData.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + strNewline + strNewline + metaData.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      String strStatus = getString(metaData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
      String strCurrentListeners = getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners);
      String strPeakListeners = getString(R.string.metadata_peak_listeners, metaData.peakListeners);
      String strMaxListeners = getString(R.string.metadata_max_listeners, metaData.maxListeners);
      String strBitrate = getString(R.string.metadata_bitrate, metaData.bitrate);
      strShoutcast = strStatus + strNewline + strCurrentListeners + strNewline + strPeakListeners + strNewline + strMaxListeners + strNewline + strBitrate;
    } else {
      trackInfoTitle = item.title;
      strShoutcast = "";
    }
    trackInfoShoutcast = strShoutcast;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  private boolean isNewBadHtml(String uri) {
    // A null uri never counts as new.
    return (uri != null) && (!uri.equals(this.lastBadHtml));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Stays 0 unless a fetch was in progress when the state was saved.
    int fetchPending = 0;
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio167252_activity_title);
    ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
    if (viewStub != null) {
      // The controls stub becomes the radio_controls layout; NO_ID lets the inflated view keep its
      // own id.
      viewStub.setLayoutResource(R.layout.radio_controls);
      viewStub.setInflatedId(View.NO_ID);
      if (viewStub.inflate() == null)
        viewStub.setVisibility(View.GONE);
    }
    if (playButton == null)
      playButton = ((ImageButton)findViewById(R.id.play));
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);
    if (stopButton == null)
      stopButton = ((ImageButton)findViewById(R.id.stop));
    if (stopButton != null)
      stopButton.setOnClickListener(this);
    recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (appNameId == -1)
      appNameId = AppInfo.getAppNameId(this);
    // Recreation restores the dialog contents, status text and refresh flags;
    // startProgressWhenReady is applied when the menu is created.
    if (savedInstanceState != null) {
      trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // fetchPending = 1 records that a track info fetch was in progress when the state was saved.
      if (trackInfoItem != null)
        fetchPending = 1;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    boolean autoPlay = false;
    Intent intent = getIntent();
    boolean fromNotification = false;
    if (intent != null) {
      // The AutoPlayTrack extra is read only on a fresh launch, so recreation does not replay it.
      if (savedInstanceState == null)
        autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // Auto play is enabled only on a fresh launch that did not come from the notification.
    if ((savedInstanceState == null) && (!fromNotification)) {
      autoPlay = true;
    }
    this.shouldAutoPlay = autoPlay;
    boolean expandable;
    // When the manager is already loading or expanding, no new request is sent and the result
    // arrives through PlaylistManagerReceiver; expandability is recomputed only on a fresh launch,
    // since recreation restored it from the bundle.
    if (Radio167252_PlaylistManager.isLoadingOrExpanding(this)) {
      if (savedInstanceState == null) {
        expandable = Playlist.isExpandable(this, R.array.Radio167252_track_types, R.array.Radio167252_track_files);
        this.playlistExpandable = expandable;
        this.needRefreshAction = expandable;
      }
      if (Radio167252_PlaylistManager.isExpanding(this))
        startRefreshing();
    } else {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio167252_track_types, R.array.Radio167252_track_files);
      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        long maxAge;
        // A saved playlist up to a day old is accepted normally, and maxAge 0 is passed when the
        // track-info dialog is showing or a fetch was pending.
        if ((!this.trackInfoShowing) && (fetchPending == 0))
          maxAge = DateUtils.DAY_IN_MILLIS;
        else
          maxAge = 0L;
        loadPlaylist(maxAge);
      } else {
        // A playlist that needs no expansion is built directly from the four resource arrays and
        // shown at once.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Radio167252/radio_playlist_7";
        builder = builder.addTracks(this, R.array.Radio167252_track_files, R.array.Radio167252_track_titles, R.array.Radio167252_track_descriptions, R.array.Radio167252_track_types);
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        this.playlist = builder.build();
        refreshAdapter();
      }
    }
    // The volume keys adjust media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      rotation = display.getRotation();
    applyToolbarColor(-1);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The item being fetched is saved so onCreate can mark a pending fetch.
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
    // The dialog's scroll offset is saved only while it is showing; otherwise onCreate reads the
    // default 0.
    if (trackInfoShowing && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // When returning to the activity, an EXPANDED status triggers a new expansion and a SAVED
    // status a load with the one-day limit; other statuses do nothing.
    if (playlistExpandable) {
      AdHelper.reset();
      PlaylistStatus playlistStatus = Radio167252_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * A background of -1 leaves the controls bar color alone, while a text color of -1 makes
   * applyToolbarColor fall back to the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    if (backgroundColor != -1) {
      this.controlsBackgroundColor = backgroundColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null)
        controls.setBackgroundColor(this.controlsBackgroundColor);
    }
    applyToolbarColor(textColor);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Scroll row and current track are saved on every pause.
    saveScroll();
    this.retainingInstance = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onStart() {
    super.onStart();
    this.streamType = PodcastPreferences.getPlaybackMode(this);
    // Each receiver is created and registered only when its field is null; onStop unregisters them
    // and nulls the fields, so registrations pair up one to one.
    startAudioService();
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev335074.app440690.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev335074.app440690.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev335074.app440690.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev335074.app440690.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev335074.app440690.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
    }
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev335074.app440690.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev335074.app440690.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev335074.app440690.Radio167252.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev335074.app440690.Radio167252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev335074.app440690.Radio167252.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev335074.app440690.Radio167252.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev335074.app440690.Radio167252.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }
    // The service may already be bound from before, so the controls are refreshed at once.
    updatePlaybackUi();
  }

  @Override
  public void onStop() {
    super.onStop();
    // An expandable playlist is saved on stop unless the manager is already saving or expanding
    // it.
    if ((this.playlistExpandable) && (!Radio167252_PlaylistManager.isSavingOrExpanding(this)))
      savePlaylist();
    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    stopAudioService();
    if (this.audioServiceReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    // Cached views are dropped so the next use looks them up again.
    this.trackTitleView = null;
    this.seekBar = null;
    stopRefreshing();
  }

  @Override
  public void onDestroy() {
    // A running info fetch is cancelled so its callback cannot act on a destroyed activity.
    if (this.infoTask != null) {
      this.infoTask.cancel(true);
      this.infoTask = null;
    }
    this.trackInfoItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view == null)
      return;
    int id = view.getId();
    // Play hands the playlist to the service and starts it at the current index, or at 0 without a
    // playlist; nothing happens before the service is bound.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int index = 0;
        if (playlist != null)
          index = playlist.getCurrentIndex();
        intent.putExtra("com.mivorio.dev335074.app440690.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", 3);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio167252");
      }
    } else if (id == R.id.pause) {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
    } else if (id == R.id.stop) {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
    } else if (id == R.id.prev) {
      // While the service holds this playlist it moves tracks itself; otherwise only the local
      // playlist's current index moves and the list is redrawn.
      if (isPlaylistPlaying()) {
        Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
        startService(intent);
        return;
      }
      if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else if (id == R.id.next) {
      if (isPlaylistPlaying()) {
        Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
        startService(intent);
        return;
      }
      if (playlist != null) {
        playlist.next(Playlist.AdvanceMode.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else if (id == R.id.indicator_shuffle) {
      // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        return;
      }
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    } else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
      // counts as OFF.
      Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeatMode) {
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default:
        break;
      }
    }
  }

  /**
   * Reacts to service broadcasts only while the service holds this playlist; broadcasts for
   * another playlist are ignored.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    public AudioServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlaylistPlaying())
        return;
      if ("com.mivorio.dev335074.app440690.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.STATE");
        intent.getIntExtra("com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", 0);
        // The STATE extra must be a PlaybackState name, since valueOf throws on any other string.
        switch (AudioService.PlaybackState.valueOf(state)) {
        case Preparing:
          if (audioService != null)
            Radio167252.this.setTrackTitle(audioService.getNowPlayingText());
          updatePlayPauseButtons(true);
          if ((blinker != null) && (timeCurrentView != null)) {
            blinker.start();
            timeCurrentView.setVisibility(View.VISIBLE);
          }
          if (seekBar != null)
            seekBar.setProgress(0);
          setTimeText("0:00");
          break;
        case Stopped:
          if (seekBar == null)
            seekBar = ((SeekBar)findViewById(R.id.seekbar));
          if (seekBar != null)
            seekBar.setProgress(0);
          setTimeText("0:00");
          updatePlayPauseButtons(false);
          if ((blinker != null) && (timeCurrentView != null)) {
            blinker.start();
            timeCurrentView.setVisibility(View.VISIBLE);
          }
          // Stopping clears the title unless it already shows the no_track text.
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
            Radio167252.this.setTrackTitle("");
          break;
        case Playing:
          updatePlaybackUi();
          updatePlayPauseButtons(true);
          if ((blinker != null) && (timeCurrentView != null)) {
            blinker.start();
            timeCurrentView.setVisibility(View.VISIBLE);
          }
          break;
        case Paused:
          updatePlayPauseButtons(false);
          if (blinker != null)
            blinker.stop();
          break;
        default:
          break;
        }
        // Every state change redraws the rows so their playing marks follow the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      if ("com.mivorio.dev335074.app440690.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The seek position defaults to 0 when the extra is missing.
          int position = intent.getIntExtra("com.mivorio.dev335074.app440690.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormat.format(position));
          return;
        }
        int position = intent.getIntExtra("com.mivorio.dev335074.app440690.extra.SEEK_POSITION", 0);
        setTimeText(TimeFormat.format(position));
        return;
      }
      if ("com.mivorio.dev335074.app440690.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track; when the service is stopped and the title is not no_track,
        // the text is replaced by an empty string. Example: a text update arriving after Stopped
        // clears the title instead of showing the old track.
        if ((text == null) || (text.length() == 0)) {
          text = getString(R.string.no_track);
        } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
          text = "";
        }
        Radio167252.this.setTrackTitle(text);
        return;
      }
      if ("com.mivorio.dev335074.app440690.broadcast.TRACK_CHANGED".equals(action)) {
        return;
      }
      if ("com.mivorio.dev335074.app440690.broadcast.ERROR".equals(action)) {
        // The error message replaces the title; a broadcast without a message changes nothing.
        String message = intent.getStringExtra("com.mivorio.dev335074.app440690.extra.ERROR_MESSAGE");
        if (message != null) {
          Radio167252.this.setTrackTitle(message);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    public SetRingtoneReceiver() {
    }

    @Override
    public void onReceive(Context paramContext, Intent paramIntent) {
      String str = paramIntent.getAction();
      if ("com.mivorio.dev335074.app440690.SetRingtoneService.RINGTONE_SET".equals(str))
        return;
      if ("com.mivorio.dev335074.app440690.SetRingtoneService.ERROR".equals(str))
        return;
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    public AudioCacheServiceReceiver() {
    }

    @Override
    public void onReceive(Context paramContext, Intent paramIntent) {
    }
  }

  /**
   * Takes playlists produced by the manager and installs them in the list and, where allowed, the
   * service.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    public PlaylistManagerReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean handOver = true;
      if ("com.mivorio.dev335074.app440690.Radio167252.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // handOver is decided before the playlist is replaced: it is false without a service, or
        // when the service holds a playlist other than the current one.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist))))
          handOver = false;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Radio167252_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          // The loaded playlist always starts with repeat OFF and the resolved shuffle mode, is
          // synced with the service, shown, and saved back.
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          savePlaylist();
          if (handOver) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackUi();
          if ((audioService != null) && (isPlaylistPlaying()) && (audioService.getState() == AudioService.PlaybackState.Paused) && (blinker != null))
            blinker.stop();
        }
        return;
      }
      if ("com.mivorio.dev335074.app440690.Radio167252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
        return;
      }
      if ("com.mivorio.dev335074.app440690.Radio167252.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same rule as for a loaded playlist; no save is sent here because the expand request
        // already asked for saving.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist))))
          handOver = false;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Radio167252_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          if (handOver) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // The refresh action ends whether or not a playlist came back.
        stopRefreshing();
        return;
      }
      if ("com.mivorio.dev335074.app440690.Radio167252.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        return;
      }
      if ("com.mivorio.dev335074.app440690.Radio167252.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
          // Only an expansion error ends the refresh action; other error statuses are ignored.
          case ERROR_EXPANDING:
            stopRefreshing();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  // Brings cache entries of the playlist in line with the files on disk and the player state
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be set before execute; the task reads the playlist and both services through it.
     */
    Radio167252 activity;

    @Override
    protected final Object doInBackground(Object[] paramArrayOfObject) {
      Playlist localPlaylist = activity.playlist;
      boolean changed = false;
      if ((localPlaylist != null) && (activity.audioCacheService != null)) {
        // keepOnDisk decides whether cached files count; with it off, every cached flag is cleared
        // and downloaded entries drop back to NONE.
        boolean keepOnDisk = CachePrefs.isCacheEnabled();
        boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          // playing means the service holds this playlist; only then can a row be current.
          boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int index = 0; (index < count) && (!isCancelled()); index++) {
            AudioItem track = activity.playlist.getItem(index);
            if (track != null) {
              String uri = track.uri;
              boolean isCurrent = track.matches(currentItem);
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                // A flagged entry loses its flag unless caching is on and its file exists, and a
                // downloaded, unflagged entry gains the flag under the same test or else drops
                // back to NONE.
                if (cacheItem.cached) {
                  if (!(keepOnDisk && activity.fileCached(cacheItem.fileName))) {
                    activity.audioCacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (keepOnDisk && activity.fileCached(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // With auto download on, queued downloadable non-live tracks start downloading,
                // while a PLAYING or STREAMING mark left on a row that is not the current playing
                // track becomes STOPPED.
                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                  if (track.isDownloadable() && !track.type.isLiveStream()) {
                    activity.audioCacheService.downloadFile(track.uri);
                  }
                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!playing) || (!isCurrent))) {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track takes the service's state: STREAMING or PLAYING while playing,
              // PAUSED while paused, and it is left as is otherwise.
              if (playing && isCurrent) {
                AudioCacheService cacheService;
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    cacheService = activity.audioCacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    cacheService = activity.audioCacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  cacheService = activity.audioCacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                cacheService.setItemStatus(uri, newState);
                changed = true;
              }
            }
          }
        } else {
          int count = activity.playlist.size();
          changed = false;
          // Without a service only the cached-flag and downloaded-file checks run.
          for (int index = 0; (index < count) && (!isCancelled()); index++) {
            AudioItem track = activity.playlist.getItem(index);
            if (track != null) {
              String uri = track.uri;
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.cached) {
                  if (keepOnDisk && activity.fileCached(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setItemFlag(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (keepOnDisk && activity.fileCached(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.audioCacheService;
      }
      // False when there is no playlist or cache service, or nothing changed; the loop stops early
      // when cancelled.
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      // The list is redrawn only for an uncancelled run that changed something.
      if ((!isCancelled()) && (changed.booleanValue()) && (activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Each entry's item id is the track position and its group is the action that
   * onContextItemSelected switches on; group 6, track info, is added only for an existing item.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if ((playlist != null) && (playlist.isValidIndex(position))) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((ringtoneEnabled) && (hasTelephony()))
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      if (notificationSoundEnabled)
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      if (alarmSoundEnabled)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      if (shareEnabled)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public final void onTrackClick(int position) {
    // Negative positions are ignored.
    if (position < 0)
      return;
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Radio", "Play", "Radio167252");
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
    // Codes 1, 2 and 3 map to ringtone, notification and alarm, and apply the sound to the stored
    // position only when the first result is granted.
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        applySound(this.pendingTrackType, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        applySound(this.pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        applySound(this.pendingTrackType, RingtoneManager.TYPE_ALARM);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    // Pending values are cleared after any answer, including a denial or an unrelated code.
    this.pendingRequestCode = -1;
    this.pendingTrackType = -1;
  }

  /**
   * requestCode (1, 2 or 3) and position, the track index, are kept
   * pending until the permission answer arrives in onRequestPermissionsResult under the same code.
   */
  private void requestStoragePermission(int requestCode, int position) {
    this.pendingRequestCode = requestCode;
    this.pendingTrackType = position;
    // Only when the permission is already granted is the
    // sound applied right away.
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
              pendingRequestCode = -1;
              pendingTrackType = -1;
              return;
            case DialogInterface.BUTTON_POSITIVE:
              // The stored code is used, so the answer returns to onRequestPermissionsResult under
              // the same code.
              ActivityCompat.requestPermissions(Radio167252.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
              return;
            default:
              pendingRequestCode = -1;
              pendingTrackType = -1;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackType = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
        return;
      }
      // No rationale is needed, so the system request is made directly under the same code.
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      return;
    }
    switch (requestCode) {
    case 1:
      applySound(position, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      applySound(position, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      applySound(position, RingtoneManager.TYPE_ALARM);
      break;
    default:
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingTrackType = -1;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_ACTION_MANAGE_WRITE_SETTINGS) {
      // Returning from the settings screen continues to the storage step only if writing is now
      // allowed and both pending values are set; otherwise the pending request is dropped.
      if (canWriteSettings()) {
        if ((pendingRequestCode != -1) && (pendingTrackType != -1))
          requestStoragePermission(this.pendingRequestCode, this.pendingTrackType);
      } else {
        this.pendingRequestCode = -1;
        this.pendingTrackType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    // Share always appears in the toolbar.
    if (shareAsAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only when needed, and a refresh requested before the menu existed
    // starts now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshing();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    boolean handled = false;
    switch (id) {
      default:
        break;
      case R.id.goto_current_track:
        // This entry only reports that there is no current track.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // Refresh saves scroll first, then rebuilds the playlist through the manager.
        saveScroll();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Refresh", "Radio167252");
        Analytics.logDetail("Radio", "Refresh", null);
        handled = true;
        break;
      case R.id.repeat_mode_all:
        // Repeat entries count as handled only when a playlist exists.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.share:
        String shareText = "";
        // Share prefers the service's now-playing text unless it is empty or no_track, and appends
        // the uri for url items; without a current service track it describes the playlist's
        // current item, and with no text at all it falls back to the app name.
        if (audioService != null && audioService.hasCurrentTrack()) {
          String currentTitle = audioService.getNowPlayingText();
          if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, currentTitle);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isUrl()) {
            if (shareText.length() > 0) {
              shareText = shareText + " ";
            }
            shareText = shareText + currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = describeTrack(playlist.getCurrentItem());
        }
        String text = shareText.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : shareText;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(shareIntent);
        handled = true;
        break;
      // Shuffle entries leave handled false, so the item is also passed to the superclass.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;
    }
    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    int position = menuItem.getItemId();
    // An item id of -1 carries no track position and goes to the superclass.
    if (position == -1)
      return super.onContextItemSelected(menuItem);
    int groupId = menuItem.getGroupId();
    // Track info stores the item and opens the progress dialog, whose onPrepareDialog starts the
    // fetch.
    if (groupId == 6) {
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
          trackInfoItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId) {
      case 1:
        if (ringtoneEnabled) {
          // Sound entries first ask for write-settings access where needed, and the storage
          // permission step follows through onActivityResult.
          if (canWriteSettings())
            requestStoragePermission(1, position);
          else
            requestWriteSettings(1, position);
        }
        break;
      case 2:
        if (notificationSoundEnabled) {
          if (canWriteSettings())
            requestStoragePermission(2, position);
          else
            requestWriteSettings(2, position);
        }
        break;
      case 3:
        if (alarmSoundEnabled) {
          if (canWriteSettings())
            requestStoragePermission(3, position);
          else
            requestWriteSettings(3, position);
        }
        break;
      case 4:
        if (shareEnabled) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              String description = describeTrack(audioItem);
              String text = description.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : description;
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null)
            startActivity(shareIntent);
        }
        break;
      // Download-and-play: a PendingIntent to play this track, with the playlist id, manager
      // prefix and a PendingIntent to reload the saved playlist, is handed to the cache, which
      // fires it after downloading. Each PendingIntent takes its own request code from
      // RequestCodes.next().
      case 11:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            int requestCode = RequestCodes.next();
            String title = audioItem.title;
            Intent playIntent = new Intent("com.mivorio.dev335074.app440690.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev335074.app440690.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", 3);
            if (playlist != null)
              playIntent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYLIST_ID", playlist.id);
            playIntent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYLIST_MANAGER_PREFIX", Radio167252_PlaylistManager.getActionPrefix());
            if ((title != null) && !title.isEmpty())
              playIntent.putExtra("com.mivorio.dev335074.app440690.extra.TITLE", title);
            Intent loadIntent = Radio167252_PlaylistManager.createLoadIntent(this, "Radio167252_playlist.json");
            playIntent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (playPendingIntent != null) {
              // A bound cache service is called directly; otherwise the download is sent as an
              // intent with AUTOPLAY set.
              if (audioCacheService != null) {
                audioCacheService.requestDownload(audioItem.uri, false, true, playPendingIntent);
              } else {
                Intent downloadIntent = new Intent("com.mivorio.dev335074.app440690.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev335074.app440690.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.mivorio.dev335074.app440690.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivorio.dev335074.app440690.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(downloadIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
              Analytics.logEvent("Radio", "Play", "Radio167252");
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      // Download only, for downloadable non-live tracks, through the bound service or an intent.
      case 12:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if (audioCacheService == null) {
              Intent downloadIntent = new Intent("com.mivorio.dev335074.app440690.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev335074.app440690.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.mivorio.dev335074.app440690.extra.AUTOPLAY", false);
              startService(downloadIntent);
            } else {
              audioCacheService.downloadFile(audioItem.uri);
            }
          }
        }
        break;
      // Cancelling a download needs the bound cache service.
      case 13:
        if ((playlist != null) && (audioCacheService != null)) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null)
            audioCacheService.cancelDownload(audioItem.uri);
        }
        break;
      case 14:
      case 15:
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio167252");
        break;
      // Pause and stop act only on the row that is current in the playlist the service is playing.
      case 16:
        if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case 17:
        if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      // Resets saved progress to 0, first stopping playback when this row is the one playing, and
      // redraws the list if anything changed.
      case 18:
        if ((audioService != null) && (playlist != null)) {
          boolean changed = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.stopPlayback();
            if (audioCacheService != null)
              audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;
      // Deletes the cached file through the bound service or, when unbound, through a DELETE
      // intent.
      case 19:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            if (audioCacheService == null) {
              Intent deleteIntent = new Intent("com.mivorio.dev335074.app440690.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.mivorio.dev335074.app440690.extra.FROM_URI", audioItem.uri);
              startService(deleteIntent);
            } else {
              audioCacheService.deleteCachedFile(audioItem.uri);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(menuItem);
    }
    return true;
  }
}
