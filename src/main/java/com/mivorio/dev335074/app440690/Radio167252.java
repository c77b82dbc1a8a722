package com.mivorio.dev335074.app440690;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Radio167252 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
  private static final int REQUEST_ACTION_MANAGE_WRITE_SETTINGS = 50;
  private static boolean defaultEnabled = true;
  private static MivorioActivity.ActivityDefaults themeHelper = new MivorioActivity.ActivityDefaults();
  int appNameId = -1;
  private int controlsBackgroundColor;
  private int pendingRequestCode = -1;
  private int pendingTrackType = -1;
  private PlaybackMode streamType = PlaybackMode.STREAM;
  private String statusText;
  private Toast toast = null;
  private int toolbarColor = -536870913;
  private int secondaryColor = -536870913;
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean cacheBound;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private LocalBroadcastManager broadcastManager;
  private Playlist playlist;
  private boolean ringtoneEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareAsAction = true;
  private boolean retainingInstance;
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
  private int rotation = -1;
  private int autoPlayTrack = -1;
  private boolean shouldAutoPlay;
  private boolean needRefreshAction;
  private boolean refreshSpinning;
  private MenuItem refreshMenuItem;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private boolean playlistExpandable;
  private Radio167252.CacheSyncTask cacheSyncTask;
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The reference taken from the binder may be empty, so audioService is null-checked before
      // every use below.
      audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      serviceBound = true;
      updatePlaybackUi();
      // Same rule as the Paused broadcast: the blinker stops when the service is paused on this
      // playlist.
      if ((audioService != null) && (isPlaylistPlaying()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
        if (blinker != null) {
          blinker.stop();
        }
      }
      if ((playlist != null) && (audioService != null)) {
        Playlist localPlaylist = audioService.getPlaylist();
        // A null or empty service playlist is replaced by ours.
        if ((localPlaylist != null) && (localPlaylist.size() != 0)) {
          // When the service already holds an equivalent playlist, its object replaces ours so
          // that the current index and state are shared with the player; otherwise ours is handed
          // to the service below.
          if (playlist.isSamePlaylist(localPlaylist)) {
            playlist = localPlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (localPlaylistAdapter != null) {
              localPlaylistAdapter.setPlaylist(localPlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        // An explicit track from the launch intent wins over plain auto-play. Both flags are
        // cleared so that a later rebind does not start playback again.
        boolean bool = playlist.isSamePlaylist(audioService.getPlaylist());
        if (autoPlayTrack >= 0) {
          if ((audioService.isStopped()) || ((audioService.isPaused()) && (!bool)))
            playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          shouldAutoPlay = false;
          return;
        }
        if (shouldAutoPlay) {
          if ((audioService.isStopped()) || ((audioService.isPaused()) && (!bool)))
            playTrack(0);
          shouldAutoPlay = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName) {
      serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      cacheBound = true;
      // The cache file is switched before the merge-and-delete of this activity's own cache file
      // is started.
      audioCacheService.switchCacheFile("audio_cache.dat");
      audioCacheService.startMergeAndDelete("Radio167252_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName) {
      cacheBound = false;
      cacheLoadTask = null;
    }
  };
  private ServiceTask cacheLoadTask;
  // Toggles the elapsed time view so it blinks while playback is paused
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public final void run() {
      if (timeCurrentView != null) {
        TextView localTextView;
        int i;
        // Toggles between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps the view's space, so the
        // controls do not shift while it blinks.
        if (blinkToggle) {
          localTextView = timeCurrentView;
          i = 0;
        } else {
          localTextView = timeCurrentView;
          i = 4;
        }
        localTextView.setVisibility(i);
        blinkToggle = (!blinkToggle);
      }
    }
  });
  /**
   * The runnable reposts itself every 1000 ms only while the service is playing, so the loop ends
   * by itself on pause or stop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int i = audioService.getPosition();
          // -1 from getPosition means no position; the text shows "0:00".
          if (i != -1) {
            seekBar.setProgress(i);
            setTimeText(TimeFormat.format(i));
          } else {
            seekBar.setProgress(i);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          // Without a seek bar the loop is driven through the elapsed time view.
          int i = audioService.getPosition();
          if (i != -1) {
            setTimeText(TimeFormat.format(i));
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
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem trackInfoItem;
  TrackInfoTask infoTask;
  volatile String lastBadHtml;
  private boolean playlistIsPlaying;
  boolean trackInfoShowing;
  private View trackInfoView;

  /**
   * Example: returns "radio_event".
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode localShuffleMode = null;
    SharedPreferences localSharedPreferences = getAudioPrefs();
    String localModeName = (localSharedPreferences != null) ? localSharedPreferences.getString("PLAYLIST_MODE", null) : null;
    if (localModeName != null) {
      try {
        localShuffleMode = Playlist.ShuffleMode.valueOf(localModeName);
      } catch (IllegalArgumentException localIllegalArgumentException) {
        localShuffleMode = null;
      }
    }
    if (localShuffleMode == null) {
      if (playlist != null)
        localShuffleMode = playlist.shuffleMode;
      else if (audioService != null)
        localShuffleMode = audioService.getShuffleMode();
      else
        localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return localShuffleMode;
  }

  private void setTimeText(String paramString) {
    if (timeCurrentView == null)
      timeCurrentView = ((TextView)findViewById(R.id.time_current));
    if (timeCurrentView != null)
      timeCurrentView.setText(paramString);
  }

  private void setTrackTitle(String paramString) {
    statusText = paramString;
    if (trackTitleView == null)
      trackTitleView = ((TextView)findViewById(R.id.track_title));
    if (trackTitleView != null)
      trackTitleView.setText(paramString);
  }

  private void updatePlayPauseButtons(boolean paramBoolean) {
    // The pause button is shown only while playing and only if this playlist is the one in the
    // service. The play and pause buttons swap between GONE (8) and VISIBLE (0), so exactly one
    // takes the slot.
    boolean showPause = paramBoolean && isPlaylistPlaying();
    if (playButton == null)
      playButton = ((ImageButton)findViewById(R.id.play));
    if (playButton != null) {
      if (showPause)
        playButton.setVisibility(8);
      else
        playButton.setVisibility(0);
    }
    if (pauseButton == null)
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(0);
        return;
      }
      pauseButton.setVisibility(8);
    }
  }

  /**
   * Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)". Without a title the uri
   * is used, and with neither an empty string is formatted into listening_to.
   */
  private String describeTrack(AudioItem paramAudioItem) {
    String str1 = "";
    if (paramAudioItem != null) {
      String str2 = paramAudioItem.title;
      if ((str2 != null) && (str2.length() > 0)) {
        String str3 = paramAudioItem.artist;
        String str4 = paramAudioItem.album;
        String str5 = paramAudioItem.year;
        boolean bool1 = (str3 != null) && (str3.length() > 0);
        boolean bool2 = (str4 != null) && (str4.length() > 0);
        boolean bool3 = (str5 != null) && (str5.length() > 0);
        // The parenthesis is added only when artist, album or year is non-empty; "Song" alone
        // stays "Song".
        if ((bool1) || (bool2) || (bool3)) {
          String str6 = str2 + " (";
          if (bool1) {
            String str8 = str6 + str3;
            if (bool2) {
              str8 = str8 + ", " + str4;
            }
            str6 = str8;
            if (bool3)
              str6 = str6 + ", " + str5;
          } else if (bool2) {
            String str7 = str6 + str4;
            str6 = str7;
            if (bool3)
              str6 = str7 + ", " + str5;
          } else if (bool3) {
            str6 = str6 + str5;
          }
          str2 = str6 + ")";
        }
        // For items that show their uri, it is appended after a space, for example "Song (A)
        // http-uri".
        if (paramAudioItem.isUrl()) {
          if (str2.length() > 0)
            str2 = str2 + " ";
          str2 = str2 + paramAudioItem.uri;
        }
        str1 = str2;
      } else {
        String str9 = paramAudioItem.uri;
        if ((str9 != null) && (str9.length() > 0))
          str1 = paramAudioItem.uri;
      }
    }
    return getString(R.string.listening_to, str1);
  }

  /**
   * The playlist index is set before the service gets the playlist, so the service starts at that
   * track. Nothing plays when the adapter has no item or the service is unbound.
   */
  private void playTrack(int paramInt) {
    if (playlist != null)
      playlist.setCurrentIndex(paramInt);
    PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem localAudioItem = null;
    if (localPlaylistAdapter != null)
      localAudioItem = (AudioItem)localPlaylistAdapter.getItem(paramInt);
    if ((localAudioItem != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      localIntent.putExtra("com.mivorio.dev335074.app440690.extra.TRACK_INDEX", paramInt);
      // The service is started before it is bound so that it keeps running after onStop unbinds
      // it; a service that is only bound stops once its last client unbinds.
      startService(localIntent);
      // Clearing the cached title view is what makes updatePlaybackUi set the title again, because
      // it only calls setTrackTitle while trackTitleView is null.
      trackTitleView = null;
      // The bind reuses the play intent, and the UI update then comes from onServiceConnected.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(localIntent, audioConnection, 1);
        return;
      }
      updatePlaybackUi();
    }
  }

  /**
   * Both flags are checked so that repeated onStart calls do not stack binds. Flag 1 is
   * BIND_AUTO_CREATE, so binding creates the service if needed.
   */
  private void startAudioService() {
    if ((!serviceBound) && (!serviceBinding)) {
      serviceBinding = true;
      Intent localIntent = new Intent("com.mivorio.dev335074.app440690.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", 3);
      bindService(localIntent, audioConnection, 1);
    }
  }

  private void stopAudioService() {
    // unbindService throws IllegalArgumentException for a connection that is not bound, hence the
    // check.
    if ((serviceBound) || (serviceBinding)) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }
  }

  private boolean fileCached(String paramString) {
    return (audioCacheService != null) && (paramString != null) && (paramString.length() > 0)
        && new File(audioCacheService.getItemPath(paramString)).exists();
  }

  /**
   * Types 1, 2 and 4 are RingtoneManager's ringtone, notification and alarm types; any other value
   * throws.
   */
  private String getSoundLabel(int paramInt) {
    int i;
    switch (paramInt) {
    case 1:
      i = R.string.ringtone;
      break;
    case 2:
      i = R.string.notification_sound;
      break;
    case 4:
      i = R.string.alarm_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + paramInt);
    }
    return getString(i);
  }

  /**
   * paramInt1 is the track index and paramInt2 the sound type (1, 2 or 4). Checks run in order and
   * stop at the first failure: storage mounted, playlist present, valid item, not a live stream,
   * phone present for ringtones.
   */
  private void applySound(int paramInt1, int paramInt2) {
    if (isStorageMounted() ? false : true) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundLabel(paramInt2)), 1).show();
      return;
    }
    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, 1).show();
      return;
    }
    AudioItem localAudioItem = null;
    if (playlist.isValidIndex(paramInt1))
      localAudioItem = playlist.getItem(paramInt1);
    if (localAudioItem == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
      return;
    }
    if (localAudioItem.type.isLiveStream()) {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundLabel(paramInt2)), 1).show();
      return;
    }
    // Only the ringtone type needs telephony; notification and alarm sounds are still allowed on
    // devices without a phone.
    if ((!hasTelephony()) && (paramInt2 == 1)) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
      return;
    }
    // The work is done by SetRingtoneService, and its outcome comes back as a broadcast to
    // SetRingtoneReceiver.
    Intent localIntent = new Intent(this, SetRingtoneService.class);
    localIntent.putExtra("com.mivorio.dev335074.app440690.SetRingtoneService.AUDIO_ITEM", localAudioItem);
    localIntent.putExtra("com.mivorio.dev335074.app440690.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    localIntent.putExtra("com.mivorio.dev335074.app440690.SetRingtoneService.RINGTONE_TYPE", paramInt2);
    startService(localIntent);
  }

  private static boolean isStorageMounted() {
    return "mounted".equals(Environment.getExternalStorageState());
  }

  private boolean isPlaylistPlaying() {
    return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Reports telephony unless the phone type is PHONE_TYPE_NONE (0). A missing TelephonyManager
   * also counts as telephony.
   */
  private boolean hasTelephony() {
    boolean bool = false;
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService("phone");
    if ((localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != 0))
      bool = true;
    return bool;
  }

  /**
   * Below API 23 the write-settings permission is granted at install, so true is returned.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23)
      return Settings.System.canWrite(this);
    return true;
  }

  /**
   * Pending values are stored so that onActivityResult can resume the flow. The negative button,
   * any other button, and cancel all clear them.
   */
  private void requestWriteSettings(int paramInt1, int paramInt2) {
    this.pendingRequestCode = paramInt1;
    this.pendingTrackType = paramInt2;
    DialogInterface.OnClickListener local3 = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case -2:
          pendingRequestCode = -1;
          pendingTrackType = -1;
          return;
        // -1 is the positive button. It opens the write-settings screen for this package, and the
        // answer comes back under REQUEST_ACTION_MANAGE_WRITE_SETTINGS.
        case -1:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          // The package name in this uri must equal the app's package, or the settings screen
          // opens for another app.
          intent.setData(Uri.parse("package:com.mivorio.dev335074.app440690"));
          startActivityForResult(intent, REQUEST_ACTION_MANAGE_WRITE_SETTINGS);
          return;
        default:
          pendingRequestCode = -1;
          pendingTrackType = -1;
        }
      }
    };
    DialogInterface.OnCancelListener local4 = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
        pendingRequestCode = -1;
        pendingTrackType = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request), local3, local4);
  }

  private void showConfirmDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener) {
    // Both buttons share one listener, which tells them apart by the button id it receives.
    new AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
  }

  /**
   * One Toast is reused so that quick successive messages replace each other instead of queueing.
   * Null or empty text is ignored.
   */
  private void showToast(String paramString) {
    if ((paramString != null) && (paramString.length() > 0)) {
      if (toast == null)
        toast = Toast.makeText(this, "", 0);
      if (toast != null) {
        toast.setText(paramString);
        toast.show();
      }
    }
  }

  /**
   * The playlist travels through the manager's static pending slot, not through intent extras, so
   * it is set before the service is started.
   */
  private void savePlaylist() {
    Intent localIntent = new Intent("com.mivorio.dev335074.app440690.Radio167252.PlaylistManager.action.SAVE", null, this, Radio167252_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME", "Radio167252_playlist.json");
    Radio167252_PlaylistManager.setCurrentPlaylist(playlist);
    startService(localIntent);
  }

  /**
   * paramLong is the maximum age in ms of the saved playlist file, for example 86400000 for 24 h.
   */
  private void loadPlaylist(long paramLong) {
    Intent localIntent = new Intent("com.mivorio.dev335074.app440690.Radio167252.PlaylistManager.action.LOAD", null, this, Radio167252_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME", "Radio167252_playlist.json");
    localIntent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
    startService(localIntent);
  }

  /**
   * Builds a playlist shell with the same key and id as the resource path in onCreate; the manager
   * fills it from the resource arrays, then saves it. The result comes back as PLAYLIST_EXPANDED
   * or ERROR.
   */
  private void expandPlaylist() {
    // The application context is used so the intent does not hold this activity.
    Intent localIntent = new Intent("com.mivorio.dev335074.app440690.Radio167252.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio167252_PlaylistManager.class);
    Playlist.PlaylistBuilder localPlaylistBuilder = new Playlist.PlaylistBuilder(this);
    localPlaylistBuilder.key = "Radio167252/radio_playlist_7";
    localPlaylistBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
    localPlaylistBuilder.shuffleMode = getShuffleMode();
    localPlaylistBuilder.repeatMode = Playlist.RepeatMode.OFF;
    localPlaylistBuilder.ownerClassName = getClass().getName();
    Radio167252_PlaylistManager.setCurrentPlaylist(localPlaylistBuilder.build());
    localIntent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILES_RES_ID", R.array.Radio167252_track_files);
    localIntent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio167252_track_titles);
    localIntent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio167252_track_descriptions);
    localIntent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio167252_track_types);
    localIntent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.FILENAME", "Radio167252_playlist.json");
    localIntent.putExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    startRefreshing();
  }

  /**
   * When the menu item does not exist yet, refreshSpinning records the request and
   * onCreateOptionsMenu applies it later.
   */
  private void startRefreshing() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      this.refreshSpinning = false;
      return;
    }
    this.refreshSpinning = true;
  }

  /**
   * The deferred request is cleared even when there is no menu item.
   */
  private void stopRefreshing() {
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    this.refreshSpinning = false;
  }

  /**
   * One private prefs file (mode 0) holds the shuffle and repeat modes for audio screens.
   */
  private SharedPreferences getAudioPrefs() {
    return getSharedPreferences("com.mivorio.dev335074.app440690.AudioActivity", 0);
  }

  /**
   * The mode is set on both our playlist and the service's, since they can be different objects,
   * and is stored by enum name. Callers pass a null message to change it silently.
   */
  private void setShuffleMode(Playlist.ShuffleMode paramShuffleMode, String paramString) {
    if (playlist != null)
      playlist.shuffleMode = paramShuffleMode;
    AudioService localAudioService = audioService;
    Playlist localPlaylist = null;
    if (localAudioService != null)
      localPlaylist = audioService.getPlaylist();
    if (localPlaylist != null)
      localPlaylist.shuffleMode = paramShuffleMode;
    SharedPreferences localSharedPreferences = getAudioPrefs();
    if (localSharedPreferences != null) {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null) {
        localEditor.putString("PLAYLIST_MODE", paramShuffleMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0))
      showToast(paramString);
  }

  /**
   * Repeat mode goes to the service through its setter, and to our playlist directly.
   */
  private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString) {
    if (audioService != null)
      audioService.setRepeatMode(paramRepeatMode);
    if (playlist != null)
      playlist.repeatMode = paramRepeatMode;
    SharedPreferences localSharedPreferences = getAudioPrefs();
    if (localSharedPreferences != null) {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null) {
        localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0))
      showToast(paramString);
  }

  /**
   * getPreferences(0) is this activity's private file; with no saved row the list starts at the
   * top.
   */
  private void restoreScroll() {
    SharedPreferences localSharedPreferences = getPreferences(0);
    if (localSharedPreferences != null) {
      int i = localSharedPreferences.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(i);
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

  void saveScroll() {
    if (layoutManager != null) {
      int i = layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 means no row is fully visible, and it is stored as 0.
      if (i == -1)
        i = 0;
      SharedPreferences localSharedPreferences = getPreferences(0);
      if (localSharedPreferences != null) {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null) {
          localEditor.putInt("listIndex", i);
          if (playlist != null) {
            localEditor.putString("playerState", playlist.state.name());
            localEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          localEditor.commit();
        }
      }
    }
  }

  /**
   * The adapter is created only once; later calls swap in the new playlist and restore the saved
   * scroll row.
   */
  private void refreshAdapter() {
    if (recyclerView == null)
      return;
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio167252));
    } else {
      PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (localPlaylistAdapter != null)
        localPlaylistAdapter.setPlaylist(playlist);
    }
    restoreScroll();
    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrack >= 0) {
        boolean bool = playlist.isSamePlaylist(audioService.getPlaylist());
        // Auto-play runs only while the service is preparing, or is paused on a different
        // playlist. This way an activity that is recreated does not restart or take over playback
        // that is already running on its own playlist.
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!bool)))
          playTrack(autoPlayTrack);
        // The explicit track request is cleared whether or not it played; when the service is not
        // yet bound, both flags stay set so onServiceConnected can act on them.
        autoPlayTrack = -1;
      } else {
        if (!shouldAutoPlay)
          return;
        boolean bool = playlist.isSamePlaylist(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!bool)))
          playTrack(0);
      }
      shouldAutoPlay = false;
    }
  }

  // Adopts the loaded playlist in the audio service, keeping the current track selected
  private void syncServicePlaylist(Playlist paramPlaylist) {
    if ((audioService != null) && (paramPlaylist != null)) {
      Playlist localPlaylist = audioService.getPlaylist();
      if (localPlaylist != null) {
        Playlist.prepare();
        // If the service holds a different but matching playlist object, its current track is
        // carried into the loaded playlist.
        if (!localPlaylist.matches(playlist)) {
          if (!localPlaylist.isSamePlaylist(paramPlaylist))
            return;
          // The service playlist's index is trusted only if that item is still the one the service
          // is playing. Otherwise the playing item is searched for in the loaded playlist, first
          // by item and then by uri; -1 means it was not found.
          int i = localPlaylist.getCurrentIndex();
          if ((i == -1) || (!AudioItem.areSame(localPlaylist.getItem(i), audioService.getCurrentItem()))) {
            AudioItem localAudioItem = audioService.getCurrentItem();
            if (localAudioItem != null) {
              i = paramPlaylist.indexOf(localAudioItem);
              if (i == -1)
                i = paramPlaylist.indexOfUri(localAudioItem.uri);
            } else {
              i = -1;
            }
          }
          // An index that is not found or out of range leaves the loaded playlist's own current
          // index unchanged.
          if (paramPlaylist.isValidIndex(i))
            paramPlaylist.setCurrentIndex(i);
        }
        // The playback state is copied whenever the service has a playlist, even when it is the
        // same object.
        paramPlaylist.state = audioService.getState();
      }
      audioService.setPlaylist(paramPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * -1 means the color is taken from the toolbar theme attribute. If the attribute resolves to 0,
   * the previous color is kept; the secondary color defaults to the primary.
   */
  private void applyToolbarColor(int paramInt) {
    if (paramInt == -1) {
      int i = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (i != 0)
        this.toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, i));
    } else {
      this.toolbarColor = paramInt;
    }
    this.secondaryColor = this.toolbarColor;
    int j = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (j != 0)
      this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, j), this.toolbarColor);
    ImageView localImageView = (ImageView)findViewById(R.id.play);
    if (localImageView != null)
      localImageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    ImageView localStopImageView = (ImageView)findViewById(R.id.pause);
    if (localStopImageView != null)
      localStopImageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    TextView localTextView1 = (TextView)findViewById(R.id.track_title);
    if (localTextView1 != null)
      localTextView1.setTextColor(toolbarColor);
    TextView localTextView2 = (TextView)findViewById(R.id.time_current);
    if (localTextView2 != null)
      localTextView2.setTextColor(toolbarColor);
    localImageView = (ImageView)findViewById(R.id.stop);
    if (localImageView != null)
      localImageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Acts only when the service is playing this activity's playlist. The title is refreshed only
   * while trackTitleView is null, which playTrack and onStop force.
   */
  private void updatePlaybackUi() {
    if ((audioService != null) && (isPlaylistPlaying())) {
      if (audioService.hasCurrentTrack()) {
        if (trackTitleView == null)
          setTrackTitle(audioService.getNowPlayingText());
        int i = audioService.getPosition();
        setTimeText(i != -1 ? TimeFormat.format(i) : "0:00");
        // Starts the progress loop only while audio is playing.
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
   * Dialog ids: 2 is the track info dialog and 3 is the progress dialog while info is fetched.
   * Managed dialogs are created once and reused, so their content is filled in onPrepareDialog.
   */
  @Override
  protected Dialog onCreateDialog(int paramInt) {
    Dialog localObject;
    switch (paramInt) {
    case 2:
      // The inflated view is kept so that onPrepareDialog can fill it on every later
      // showDialog(2).
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      localObject = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
          trackInfoShowing = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
          trackInfoShowing = false;
        }
      }).create();
      break;
    case 3:
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localObject = localProgressDialog;
      localProgressDialog.setMessage(getString(R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
          // cancel(true) may interrupt the worker. removeDialog(3) drops the managed dialog so
          // that the next showDialog(3) builds a new one.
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
      localObject = super.onCreateDialog(paramInt);
      break;
    }
    return localObject;
  }

  @Override
  protected void onPrepareDialog(int paramInt, Dialog paramDialog) {
    super.onPrepareDialog(paramInt, paramDialog);
    if (paramInt == 2) {
      // Nothing is filled unless track info has been loaded and the view exists, for example after
      // a restore without data.
      if ((!trackInfoShowing) || (trackInfoView == null))
        return;
      View localView1 = trackInfoView;
      TextView localTextView1 = (TextView)localView1.findViewById(R.id.title_text);
      if (localTextView1 != null)
        localTextView1.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
      View localView2 = localView1.findViewById(R.id.artist_heading);
      View localView3 = localView1.findViewById(R.id.artist_line);
      TextView localTextView2 = (TextView)localView1.findViewById(R.id.artist_text);
      // Each section's heading, divider line and text are shown or hidden (GONE, 8) together, so
      // an empty field leaves no gap.
      if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
        if (localView2 != null)
          localView2.setVisibility(0);
        if (localView3 != null)
          localView3.setVisibility(0);
        if (localTextView2 != null) {
          localTextView2.setText(trackInfoArtist);
          localTextView2.setVisibility(0);
        }
      } else {
        if (localView2 != null)
          localView2.setVisibility(8);
        if (localView3 != null)
          localView3.setVisibility(8);
        if (localTextView2 != null)
          localTextView2.setVisibility(8);
      }
      View localView4 = localView1.findViewById(R.id.album_heading);
      View localView5 = localView1.findViewById(R.id.album_line);
      TextView localTextView3 = (TextView)localView1.findViewById(R.id.album_text);
      if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
        if (localView4 != null)
          localView4.setVisibility(0);
        if (localView5 != null)
          localView5.setVisibility(0);
        if (localTextView3 != null) {
          localTextView3.setText(trackInfoAlbum);
          localTextView3.setVisibility(0);
        }
      } else {
        if (localView4 != null)
          localView4.setVisibility(8);
        if (localView5 != null)
          localView5.setVisibility(8);
        if (localTextView3 != null)
          localTextView3.setVisibility(8);
      }
      View localView6 = localView1.findViewById(R.id.year_heading);
      View localView7 = localView1.findViewById(R.id.year_line);
      TextView localTextView4 = (TextView)localView1.findViewById(R.id.year_text);
      if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
        if (localView6 != null)
          localView6.setVisibility(0);
        if (localView7 != null)
          localView7.setVisibility(0);
        if (localTextView4 != null) {
          localTextView4.setText(trackInfoYear);
          localTextView4.setVisibility(0);
        }
      } else {
        if (localView6 != null)
          localView6.setVisibility(8);
        if (localView7 != null)
          localView7.setVisibility(8);
        if (localTextView4 != null)
          localTextView4.setVisibility(8);
      }
      View localView8 = localView1.findViewById(R.id.shoutcast_heading);
      View localView9 = localView1.findViewById(R.id.shoutcast_line);
      TextView localTextView5 = (TextView)localView1.findViewById(R.id.shoutcast_text);
      if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
        if (localView8 != null)
          localView8.setVisibility(0);
        if (localView9 != null)
          localView9.setVisibility(0);
        if (localTextView5 != null) {
          localTextView5.setText(trackInfoShoutcast);
          localTextView5.setVisibility(0);
        }
      } else {
        if (localView8 != null)
          localView8.setVisibility(8);
        if (localView9 != null)
          localView9.setVisibility(8);
        if (localTextView5 != null)
          localTextView5.setVisibility(8);
      }
      View localView10 = localView1.findViewById(R.id.description_heading);
      View localView11 = localView1.findViewById(R.id.description_line);
      TextView localTextView6 = (TextView)localView1.findViewById(R.id.description_text);
      if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
        if (localView10 != null)
          localView10.setVisibility(0);
        if (localView11 != null)
          localView11.setVisibility(0);
        if (localTextView6 != null) {
          localTextView6.setText(trackInfoDescription);
          localTextView6.setVisibility(0);
          final ScrollView scrollView = (ScrollView)localView1.findViewById(R.id.scrollview);
          if (scrollView != null) {
            // The scroll is posted because the text has not been laid out yet at prepare time, and
            // scrollTo would be clamped to 0.
            scrollView.post(new Runnable() {
              @Override
              public final void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      } else {
        if (localView10 != null)
          localView10.setVisibility(8);
        if (localView11 != null)
          localView11.setVisibility(8);
        if (localTextView6 != null)
          localTextView6.setVisibility(8);
      }
      return;
    }
    // Dialog 3 is the progress dialog, and preparing it starts the fetch for trackInfoItem.
    if (paramInt != 3)
      return;
    final AudioItem audioItem = trackInfoItem;
    if (audioItem != null) {
      if (audioItem.type.isLiveStream()) {
        // A live stream is queried only when its uri differs from lastBadHtml; otherwise the
        // dialog is filled at once with MediaTrack.empty().
        if (isNewBadHtml(audioItem.uri)) {
          trackInfoItem = audioItem;
          StreamInfoTask.PlaybackListener local15 = new StreamInfoTask.PlaybackListener() {
            @Override
            public final void onTrackInfo(MediaTrack metaData) {
              showTrackInfo(audioItem, metaData);
            }
          };
          StreamInfoTask localStreamInfoTask = new StreamInfoTask(local15);
          infoTask = localStreamInfoTask;
          localStreamInfoTask.execute(new String[] { audioItem.uri });
          return;
        }
        showTrackInfo(audioItem, MediaTrack.empty());
        return;
      }
      trackInfoItem = audioItem;
      MetadataListener local16 = new Radio167252$16(this, audioItem);
      if (audioItem.isAsset()) {
        AssetInfoTask localAudioFileInfoTask = new AssetInfoTask(local16);
        infoTask = localAudioFileInfoTask;
        try {
          String str2 = audioItem.uri;
          String str3 = (playlist != null) ? playlist.folder : null;
          String str4 = (str3 != null) && (!"".equals(str3)) ? str3 + "/" + str2 : str2;
          // Asset tracks are read through an AssetFileDescriptor at "folder/uri", for example
          // folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder uses the uri
          // alone.
          localAudioFileInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(str4) });
          return;
        } catch (IOException localIOException) {
          localIOException.printStackTrace();
          infoTask = null;
          trackInfoItem = null;
          // Removal is posted so that it runs after this onPrepareDialog call for the same dialog
          // has returned.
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
      // Any other non-live track is handed to HtmlTrackInfoTask by uri.
      HtmlTrackInfoTask localHtmlTrackInfoTask = new HtmlTrackInfoTask(local16);
      infoTask = localHtmlTrackInfoTask;
      localHtmlTrackInfoTask.execute(new String[] { audioItem.uri });
      return;
    }
    // With no item to look up, the progress dialog is dismissed and the error is counted in
    // analytics.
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
   * This can be reached from a task callback, so all dialog work is posted to handler. The handler
   * is created with the activity on the main thread. The task references are cleared first, so
   * onSaveInstanceState no longer records a fetch in progress.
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
          // Fresh info always opens scrolled to the top; a saved offset is only reused when the
          // dialog is rebuilt after a restore.
          trackInfoScrollY = 0;
          trackInfoShowing = true;
          showDialog(2);
          Analytics.logDetail("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
        }
      });
  }

  private void updateTrackInfo(AudioItem item, MediaTrack metaData) {
    String strShoutcast;
    // MediaTrack.empty() is a sentinel compared by identity, and it is treated like missing
    // metadata.
    if ((metaData != null) && (metaData != MediaTrack.empty())) {
      String strNewline = System.getProperty("line.separator");
      if (metaData.getSongTitle().length() > 0) {
        // The metadata description follows the title after one blank line, for example "Title",
        // "", "Description".
        trackInfoTitle = item.title + strNewline + strNewline + metaData.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      String strStatus = getString(metaData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
      String strCurrentListeners = getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners);
      String strPeakListeners = getString(R.string.metadata_peak_listeners, metaData.peakListeners);
      String strMaxListeners = getString(R.string.metadata_max_listeners, metaData.maxListeners);
      String strBitrate = getString(R.string.metadata_bitrate, metaData.bitrate);
      // The stream block has five lines: status, current and unique listeners, peak, max and
      // bitrate.
      strShoutcast = strStatus + strNewline + strCurrentListeners + strNewline + strPeakListeners + strNewline + strMaxListeners + strNewline + strBitrate;
    } else {
      trackInfoTitle = item.title;
      strShoutcast = "";
    }
    trackInfoShoutcast = strShoutcast;
    // Artist, album and year are set to empty strings so that onPrepareDialog hides their
    // sections.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Returns false for a null uri and for a uri equal to lastBadHtml.
   */
  private boolean isNewBadHtml(String paramString) {
    return (paramString != null) && (!paramString.equals(this.lastBadHtml));
  }

  /**
   * The controls stub must be inflated before any play, pause or stop lookup. setInflatedId(-1) is
   * View.NO_ID, which keeps the id from the inflated layout.
   */
  @Override
  public void onCreate(Bundle paramBundle) {
    int i = 0;
    super.onCreate(paramBundle);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio167252_activity_title);
    ViewStub localViewStub = (ViewStub)findViewById(R.id.music_controls);
    if (localViewStub != null) {
      localViewStub.setLayoutResource(R.layout.radio_controls);
      localViewStub.setInflatedId(-1);
      if (localViewStub.inflate() == null)
        localViewStub.setVisibility(8);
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
    if (paramBundle != null) {
      trackInfoShowing = paramBundle.getBoolean("ShowingTrackInfo");
      lastBadHtml = paramBundle.getString("LastBad7Html");
      trackInfoItem = ((AudioItem)paramBundle.getParcelable("GettingTrackInfo"));
      // i = 1 records that a track info fetch was in progress when the state was saved.
      if (trackInfoItem != null)
        i = 1;
      trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      trackInfoYear = paramBundle.getString("TrackInfoYear");
      trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      trackInfoDescription = paramBundle.getString("TrackInfoDescription");
      trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      statusText = paramBundle.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);
      refreshSpinning = paramBundle.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = paramBundle.getBoolean("NeedRefreshAction");
      playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }
    boolean bool1 = false;
    Intent localIntent = getIntent();
    boolean bool2 = false;
    if (localIntent != null) {
      if (paramBundle == null)
        autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
      bool2 = localIntent.getBooleanExtra("fromNotification", false);
    }
    // Auto-play happens only on a fresh launch that did not come from the notification. Rotation
    // or process restore does not restart playback.
    if ((paramBundle == null) && (!bool2)) {
      bool1 = true;
    }
    this.shouldAutoPlay = bool1;
    boolean bool3;
    // A playlist is still pending in the manager from an earlier instance, so no new load is
    // started. The expandable and refresh flags are recomputed only on a fresh start; restored
    // values are kept otherwise.
    if (Radio167252_PlaylistManager.isLoadingOrExpanding(this)) {
      if (paramBundle == null) {
        bool3 = Playlist.isExpandable(this, R.array.Radio167252_track_types, R.array.Radio167252_track_files);
        this.playlistExpandable = bool3;
        this.needRefreshAction = bool3;
      }
      if (Radio167252_PlaylistManager.isExpanding(this))
        startRefreshing();
    } else {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio167252_track_types, R.array.Radio167252_track_files);
      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        long l;
        // The load accepts a saved file up to 86400000 ms (24 h) old. 0 is passed instead when a
        // track info dialog is showing or a track info fetch was in progress at restore.
        if ((!this.trackInfoShowing) && (i == 0))
          l = 86400000L;
        else
          l = 0x0L;
        loadPlaylist(l);
      } else {
        Playlist.PlaylistBuilder localPlaylistBuilder = new Playlist.PlaylistBuilder(this);
        localPlaylistBuilder.key = "Radio167252/radio_playlist_7";
        localPlaylistBuilder = localPlaylistBuilder.addTracks(this, R.array.Radio167252_track_files, R.array.Radio167252_track_titles, R.array.Radio167252_track_descriptions, R.array.Radio167252_track_types);
        localPlaylistBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
        localPlaylistBuilder.shuffleMode = getShuffleMode();
        localPlaylistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        localPlaylistBuilder.ownerClassName = getClass().getName();
        this.playlist = localPlaylistBuilder.build();
        refreshAdapter();
      }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
    setVolumeControlStream(3);
    AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display localDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (localDisplay != null)
      rotation = localDisplay.getRotation();
    // -1 means the theme-derived color is used until onToolbarSwatchReady supplies one.
    applyToolbarColor(-1);
  }

  /**
   * Every key written here must match the key read back in onCreate.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
    // The scroll offset is read from the live view only while the dialog shows. Otherwise it is
    // not written, and the restore falls back to 0.
    if (trackInfoShowing && trackInfoView != null) {
      View localView = trackInfoView.findViewById(R.id.scrollview);
      if (localView != null) {
        trackInfoScrollY = localView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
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
    // Only expandable playlists are refreshed on return. An EXPANDED status triggers a new
    // expansion, SAVED reloads with a 24 h limit, and any other status does nothing.
    if (playlistExpandable) {
      AdHelper.reset();
      PlaylistStatus playlistStatus = Radio167252_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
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

  @Override
  protected void onToolbarSwatchReady(int paramInt1, int paramInt2) {
    // -1 means the swatch has no background color, and the controls keep theirs.
    if (paramInt1 != -1) {
      this.controlsBackgroundColor = paramInt1;
      LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (localLinearLayout != null)
        localLinearLayout.setBackgroundColor(this.controlsBackgroundColor);
    }
    applyToolbarColor(paramInt2);
  }

  /**
   * The list row is saved on every pause so that a later reload can scroll back to it.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveScroll();
    this.retainingInstance = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Set while a configuration change is tearing the activity down; the next onPause clears it.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Receivers are registered with the local broadcast manager only while the activity is started;
   * the null checks prevent double registration across restarts.
   */
  @Override
  public void onStart() {
    super.onStart();
    this.streamType = PodcastPreferences.getPlaybackMode(this);
    startAudioService();
    if (audioServiceReceiver == null) {
      IntentFilter localIntentFilter3 = new IntentFilter("com.mivorio.dev335074.app440690.broadcast.STATE_CHANGED");
      localIntentFilter3.addAction("com.mivorio.dev335074.app440690.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter3.addAction("com.mivorio.dev335074.app440690.broadcast.POSITION_CHANGED");
      localIntentFilter3.addAction("com.mivorio.dev335074.app440690.broadcast.TRACK_CHANGED");
      localIntentFilter3.addAction("com.mivorio.dev335074.app440690.broadcast.ERROR");
      localIntentFilter3.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        broadcastManager.registerReceiver(audioServiceReceiver, localIntentFilter3);
    }
    if (setRingtoneReceiver == null) {
      IntentFilter localIntentFilter2 = new IntentFilter("com.mivorio.dev335074.app440690.SetRingtoneService.RINGTONE_SET");
      localIntentFilter2.addAction("com.mivorio.dev335074.app440690.SetRingtoneService.ERROR");
      localIntentFilter2.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        broadcastManager.registerReceiver(setRingtoneReceiver, localIntentFilter2);
    }
    if (playlistManagerReceiver == null) {
      IntentFilter localIntentFilter1 = new IntentFilter("com.mivorio.dev335074.app440690.Radio167252.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntentFilter1.addAction("com.mivorio.dev335074.app440690.Radio167252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntentFilter1.addAction("com.mivorio.dev335074.app440690.Radio167252.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntentFilter1.addAction("com.mivorio.dev335074.app440690.Radio167252.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntentFilter1.addAction("com.mivorio.dev335074.app440690.Radio167252.PlaylistManager.broadcast.ERROR");
      localIntentFilter1.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        broadcastManager.registerReceiver(playlistManagerReceiver, localIntentFilter1);
    }
    // Covers the case where the service is already bound and no connect callback will follow.
    updatePlaybackUi();
  }

  @Override
  public void onStop() {
    super.onStop();
    // An unsaved expandable playlist is written out before the service binding is dropped.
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
    // Cached views are dropped so that the next start looks them up again and rewrites the title.
    this.trackTitleView = null;
    this.seekBar = null;
    stopRefreshing();
  }

  @Override
  public void onDestroy() {
    // Any track info fetch still running is cancelled before the activity goes away.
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
  public void onClick(View paramView) {
    if (paramView == null)
      return;
    int id = paramView.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int i = 0;
        // Play uses the playlist's current index, or 0 when there is no playlist.
        if (playlist != null)
          i = playlist.getCurrentIndex();
        localIntent.putExtra("com.mivorio.dev335074.app440690.extra.TRACK_INDEX", i);
        localIntent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", 3);
        startService(localIntent);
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
      // While the service plays this playlist, previous and next go to the service; otherwise only
      // the local selection moves and the rows are redrawn.
      if (isPlaylistPlaying()) {
        Intent localIntent3 = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
        startService(localIntent3);
        return;
      }
      if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter localAdapter2 = recyclerView.getAdapter();
        if (localAdapter2 != null)
          localAdapter2.notifyDataSetChanged();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else if (id == R.id.next) {
      if (isPlaylistPlaying()) {
        Intent localIntent2 = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
        startService(localIntent2);
        return;
      }
      if (playlist != null) {
        playlist.next(Playlist.AdvanceMode.MANUAL);
        RecyclerView.Adapter localAdapter1 = recyclerView.getAdapter();
        if (localAdapter1 != null)
          localAdapter1.notifyDataSetChanged();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else if (id == R.id.indicator_shuffle) {
      Playlist.ShuffleMode localShuffleMode = getShuffleMode();
      if (localShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        return;
      }
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    } else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode localRepeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (localRepeatMode) {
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

  public class AudioServiceReceiver extends BroadcastReceiver {
    public AudioServiceReceiver() {
    }

    @Override
    public void onReceive(Context paramContext, Intent paramIntent) {
      String str1 = paramIntent.getAction();
      // The audio service can be shared with other screens, so every broadcast is ignored unless
      // the service's playlist matches this activity's playlist.
      if (!isPlaylistPlaying())
        return;
      if ("com.mivorio.dev335074.app440690.broadcast.STATE_CHANGED".equals(str1)) {
        String str2 = paramIntent.getStringExtra("com.mivorio.dev335074.app440690.extra.STATE");
        paramIntent.getIntExtra("com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", 0);
        // valueOf throws on a missing or unknown state name, so the sender must always include the
        // STATE extra with a valid PlaybackState name.
        switch (AudioService.PlaybackState.valueOf(str2)) {
        case Preparing:
          if (audioService != null)
            Radio167252.this.setTrackTitle(audioService.getNowPlayingText());
          updatePlayPauseButtons(true);
          if ((blinker != null) && (timeCurrentView != null)) {
            blinker.start();
            timeCurrentView.setVisibility(0);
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
            timeCurrentView.setVisibility(0);
          }
          // On stop the title is blanked unless it already shows the no-track text.
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
            Radio167252.this.setTrackTitle("");
          break;
        case Playing:
          updatePlaybackUi();
          updatePlayPauseButtons(true);
          if ((blinker != null) && (timeCurrentView != null)) {
            blinker.start();
            timeCurrentView.setVisibility(0);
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
        // Rows are redrawn after every state change so that the current-track marks follow the
        // player.
        RecyclerView.Adapter localAdapter2 = recyclerView.getAdapter();
        if (localAdapter2 != null)
          localAdapter2.notifyDataSetChanged();
        return;
      }
      if ("com.mivorio.dev335074.app440690.broadcast.POSITION_CHANGED".equals(str1)) {
        if (seekBar != null) {
          int j = paramIntent.getIntExtra("com.mivorio.dev335074.app440690.extra.SEEK_POSITION", 0);
          seekBar.setProgress(j);
          setTimeText(TimeFormat.format(j));
          return;
        }
        int i = paramIntent.getIntExtra("com.mivorio.dev335074.app440690.extra.SEEK_POSITION", 0);
        setTimeText(TimeFormat.format(i));
        return;
      }
      if ("com.mivorio.dev335074.app440690.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(str1)) {
        String str3 = paramIntent.getStringExtra("com.mivorio.dev335074.app440690.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no-track string. Non-empty text that arrives while the service is
        // stopped becomes blank, unless the title already shows the no-track text.
        if ((str3 == null) || (str3.length() == 0)) {
          str3 = getString(R.string.no_track);
        } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
          str3 = "";
        }
        Radio167252.this.setTrackTitle(str3);
        return;
      }
      if ("com.mivorio.dev335074.app440690.broadcast.TRACK_CHANGED".equals(str1)) {
        return;
      }
      if ("com.mivorio.dev335074.app440690.broadcast.ERROR".equals(str1)) {
        String str4 = paramIntent.getStringExtra("com.mivorio.dev335074.app440690.extra.ERROR_MESSAGE");
        if (str4 != null) {
          Radio167252.this.setTrackTitle(str4);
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

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    public PlaylistManagerReceiver() {
    }

    @Override
    public void onReceive(Context paramContext, Intent paramIntent) {
      String str1 = paramIntent.getAction();
      boolean bool = true;
      if ("com.mivorio.dev335074.app440690.Radio167252.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(str1)) {
        // The new playlist is handed to the service only if the service is bound and either has no
        // playlist or one matching ours. Playback of some other playlist is left alone.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist))))
          bool = false;
        Playlist.RepeatMode localRepeatMode1 = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode localShuffleMode1 = getShuffleMode();
        Playlist localPlaylist1 = Radio167252_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist1 != null) {
          playlist = localPlaylist1;
          playlist.repeatMode = localRepeatMode1;
          playlist.shuffleMode = localShuffleMode1;
          syncServicePlaylist(playlist);
          refreshAdapter();
          // The loaded playlist is written back once it has been synced with the service state.
          savePlaylist();
          if (bool) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackUi();
          if ((audioService != null) && (isPlaylistPlaying()) && (audioService.getState() == AudioService.PlaybackState.Paused) && (blinker != null))
            blinker.stop();
        }
        return;
      }
      // With no saved playlist, the playlist is rebuilt from resources.
      if ("com.mivorio.dev335074.app440690.Radio167252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(str1)) {
        expandPlaylist();
        return;
      }
      if ("com.mivorio.dev335074.app440690.Radio167252.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(str1)) {
        // Same hand-over rule as for PLAYLIST_LOADED.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist))))
          bool = false;
        Playlist.RepeatMode localRepeatMode2 = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode localShuffleMode2 = getShuffleMode();
        Playlist localPlaylist2 = Radio167252_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist2 != null) {
          playlist = localPlaylist2;
          playlist.repeatMode = localRepeatMode2;
          playlist.shuffleMode = localShuffleMode2;
          syncServicePlaylist(playlist);
          refreshAdapter();
          if (bool) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // The spinner stops even if no pending playlist was delivered.
        stopRefreshing();
        return;
      }
      if ("com.mivorio.dev335074.app440690.Radio167252.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(str1)) {
        return;
      }
      if ("com.mivorio.dev335074.app440690.Radio167252.PlaylistManager.broadcast.ERROR".equals(str1)) {
        String str2 = paramIntent.getStringExtra("com.mivorio.dev335074.app440690.PlaylistManager.extra.STATUS");
        if (str2 != null) {
          // valueOf throws on an unknown status name; only ERROR_EXPANDING has an effect here.
          PlaylistStatus localPlaylistStatus = PlaylistStatus.valueOf(str2);
          switch (localPlaylistStatus) {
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
    Radio167252 activity;

    @Override
    protected final Object doInBackground(Object[] paramArrayOfObject) {
      Playlist localPlaylist = activity.playlist;
      boolean changed = false;
      if ((localPlaylist != null) && (activity.audioCacheService != null)) {
        boolean keepOnDisk = CachePrefs.isCacheEnabled();
        boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When another playlist is playing, AudioItem.empty() stands in so that no track matches
          // as current.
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
                if (cacheItem.cached) {
                  // A flagged entry stays flagged only if keep-on-disk is on and its file exists;
                  // otherwise the flag is cleared.
                  if (!(keepOnDisk && activity.fileCached(cacheItem.fileName))) {
                    activity.audioCacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // An unflagged downloaded entry gets flagged when its file is kept on disk, and
                  // is reset to NONE otherwise.
                  if (keepOnDisk && activity.fileCached(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued entries start caching only when auto-download is on and the track is
                // downloadable and not a live stream. A PLAYING or STREAMING entry that is no
                // longer the current track of this playlist is set to STOPPED.
                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                  if (track.isDownloadable() && !track.type.isLiveStream()) {
                    activity.audioCacheService.downloadFile(track.uri);
                  }
                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!playing) || (!isCurrent))) {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's entry mirrors the player: STREAMING or PLAYING while playing,
              // PAUSED while paused, and unchanged in any other state.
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
          // With no audio service there is no current track, so only the flag and downloaded state
          // are reconciled.
          int count = activity.playlist.size();
          changed = false;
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
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object paramObject) {
      Boolean localBoolean = (Boolean)paramObject;
      // Rows are redrawn only for a completed run that changed something.
      if ((!isCancelled()) && (localBoolean.booleanValue()) && (activity.recyclerView != null)) {
        RecyclerView.Adapter localAdapter = activity.recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * A menu item's group id encodes the action and its item id the track index, and
   * onContextItemSelected decodes both. Group 3 (alarm) maps to sound type 4.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu paramContextMenu, int paramInt) {
    if ((playlist != null) && (playlist.isValidIndex(paramInt))) {
      AudioItem localAudioItem = playlist.getItem(paramInt);
      if (localAudioItem != null) {
        paramContextMenu.setHeaderTitle(localAudioItem.title);
        paramContextMenu.add(6, paramInt, 0, R.string.audio_context_menu_track_info);
      } else {
        paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry appears only on devices with telephony, matching the check in
      // applySound.
      if ((ringtoneEnabled) && (hasTelephony()))
        paramContextMenu.add(1, paramInt, 0, R.string.audio_context_menu_ringtone);
      if (notificationSoundEnabled)
        paramContextMenu.add(2, paramInt, 0, R.string.audio_context_menu_notification_sound);
      if (alarmSoundEnabled)
        paramContextMenu.add(3, paramInt, 0, R.string.audio_context_menu_alarm_sound);
      if (shareEnabled)
        paramContextMenu.add(4, paramInt, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public final void onTrackClick(int paramInt) {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (paramInt < 0)
      return;
    playTrack(paramInt);
    getEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Radio", "Play", "Radio167252");
  }

  /**
   * Request codes 1, 2 and 3 map to sound types 1, 2 and 4, and pendingTrackType carries the track
   * index. An empty result array means the request was interrupted and counts as a denial. Pending
   * values are cleared on every path.
   */
  @Override
  public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt) {
    switch (paramInt) {
    case 1:
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
        applySound(this.pendingTrackType, 1);
      break;
    case 2:
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
        applySound(this.pendingTrackType, 2);
      break;
    case 3:
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
        applySound(this.pendingTrackType, 4);
      break;
    default:
      super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingTrackType = -1;
  }

  /**
   * paramInt1 is the request code (1, 2 or 3) and paramInt2 is the track index. Both are kept
   * pending until the permission answer arrives in onRequestPermissionsResult under the same code.
   */
  private void requestStoragePermission(int paramInt1, int paramInt2) {
    this.pendingRequestCode = paramInt1;
    this.pendingTrackType = paramInt2;
    // 0 is PackageManager.PERMISSION_GRANTED. Only when the permission is already granted is the
    // sound applied right away.
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        DialogInterface.OnClickListener local23 = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
            switch (paramAnonymousInt) {
            case -2:
              pendingRequestCode = -1;
              pendingTrackType = -1;
              return;
            case -1:
              // The stored pendingRequestCode is passed as the request code, so the result maps
              // back to the sound type.
              ActivityCompat.requestPermissions(Radio167252.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
              return;
            default:
              pendingRequestCode = -1;
              pendingTrackType = -1;
            }
          }
        };
        DialogInterface.OnCancelListener local24 = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
            pendingRequestCode = -1;
            pendingTrackType = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request), local23, local24);
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, paramInt1);
      return;
    }
    // Request codes 1, 2 and 3 map to sound types 1, 2 and 4.
    switch (paramInt1) {
    case 1:
      applySound(paramInt2, 1);
      break;
    case 2:
      applySound(paramInt2, 2);
      break;
    case 3:
      applySound(paramInt2, 4);
      break;
    default:
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingTrackType = -1;
  }

  /**
   * The storage request resumes only if write-settings access was granted and both pending values
   * are still set; a refusal drops them.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_ACTION_MANAGE_WRITE_SETTINGS) {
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
    MenuInflater locInf = getMenuInflater();
    locInf.inflate(R.menu.radio_list_options_menu, menu);
    // showAsAction 2 is SHOW_AS_ACTION_ALWAYS, so share always appears in the toolbar.
    if (shareAsAction) {
      MenuItem localMenuItem = menu.findItem(R.id.share);
      if (localMenuItem != null) {
        localMenuItem.setShowAsAction(2);
      }
      if (localMenuItem != null) {
        localMenuItem.setShowAsAction(2);
        localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only when the playlist can be refreshed; a spin requested before
    // the menu existed is started here.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) {
        startRefreshing();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(locInf, menu, true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    boolean handled = false;
    switch (id) {
      default:
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, 1).show();
        handled = true;
        break;
      case R.id.refresh:
        saveScroll();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Refresh", "Radio167252");
        Analytics.logDetail("Radio", "Refresh", null);
        handled = true;
        break;
      case R.id.repeat_mode_all:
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
        // Share text is taken from the service's current track, then from the playlist's current
        // item, and finally from the app name.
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
        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        shareIntent.putExtra("android.intent.extra.TEXT", text);
        startActivity(shareIntent);
        handled = true;
        break;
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

  /**
   * The item id is the track index set when the menu was built. The group id selects the action,
   * and groups not handled here go to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem paramMenuItem) {
    int i = paramMenuItem.getItemId();
    if (i == -1)
      return super.onContextItemSelected(paramMenuItem);
    int j = paramMenuItem.getGroupId();
    if (j == 6) {
      if (playlist != null) {
        AudioItem localAudioItem = playlist.getItem(i);
        if (localAudioItem != null) {
          trackInfoItem = localAudioItem;
          showDialog(3);
        }
      }
      return true;
    }
    switch (j) {
      case 1:
        if (ringtoneEnabled) {
          if (canWriteSettings())
            requestStoragePermission(1, i);
          else
            requestWriteSettings(1, i);
        }
        break;
      case 2:
        if (notificationSoundEnabled) {
          if (canWriteSettings())
            requestStoragePermission(2, i);
          else
            requestWriteSettings(2, i);
        }
        break;
      case 3:
        if (alarmSoundEnabled) {
          if (canWriteSettings())
            requestStoragePermission(3, i);
          else
            requestWriteSettings(3, i);
        }
        break;
      case 4:
        if (shareEnabled) {
          Intent localIntent = null;
          if (playlist != null) {
            AudioItem localAudioItem = playlist.getItem(i);
            if (localAudioItem != null) {
              String str1 = describeTrack(localAudioItem);
              String str2 = str1.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : str1;
              localIntent = new Intent("android.intent.action.SEND");
              localIntent.setType("text/plain");
              localIntent.putExtra("android.intent.extra.TEXT", str2);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
          }
          if (localIntent != null)
            startActivity(localIntent);
        }
        break;
      case 11:
        if (playlist != null) {
          AudioItem item3 = playlist.getItem(i);
          if ((item3 != null) && item3.isDownloadable() && !item3.type.isLiveStream()) {
            // One request code is taken for the play PendingIntent and a second, separate one for
            // the playlist-load PendingIntent below.
            int requestCode = RequestCodes.next();
            Playlist localPlaylist = playlist;
            String title = item3.title;
            Intent playIntent = new Intent("com.mivorio.dev335074.app440690.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev335074.app440690.extra.TRACK_INDEX", i);
            playIntent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYER_TYPE", 3);
            if (localPlaylist != null)
              playIntent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYLIST_ID", localPlaylist.id);
            playIntent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYLIST_MANAGER_PREFIX", Radio167252_PlaylistManager.getActionPrefix());
            if ((title != null) && !title.isEmpty())
              playIntent.putExtra("com.mivorio.dev335074.app440690.extra.TITLE", title);
            Intent loadIntent = Radio167252_PlaylistManager.createLoadIntent(this, "Radio167252_playlist.json");
            // Each PendingIntent gets its own request code from RequestCodes.next(). Two
            // PendingIntents with equal intents and equal codes would resolve to the same token,
            // and the second would silently reuse the first one's extras.
            playIntent.putExtra("com.mivorio.dev335074.app440690.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (playPendingIntent != null) {
              // With a bound cache service the download is requested directly; otherwise the same
              // request goes out as a DOWNLOAD intent that carries the play PendingIntent for
              // auto-play.
              if (audioCacheService != null) {
                audioCacheService.requestDownload(item3.uri, false, true, playPendingIntent);
              } else {
                Intent downloadIntent = new Intent("com.mivorio.dev335074.app440690.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev335074.app440690.extra.FROM_URI", item3.uri);
                downloadIntent.putExtra("com.mivorio.dev335074.app440690.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivorio.dev335074.app440690.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(downloadIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
              Analytics.logEvent("Radio", "Play", "Radio167252");
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
            }
          }
        }
        break;
      case 12:
        if (playlist != null) {
          AudioItem item3 = playlist.getItem(i);
          if ((item3 != null) && item3.isDownloadable() && !item3.type.isLiveStream()) {
            // Without a bound cache service the request goes to AudioCacheService as an intent
            // with AUTOPLAY false.
            if (audioCacheService == null) {
              Intent downloadIntent = new Intent("com.mivorio.dev335074.app440690.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev335074.app440690.extra.FROM_URI", item3.uri);
              downloadIntent.putExtra("com.mivorio.dev335074.app440690.extra.AUTOPLAY", false);
              startService(downloadIntent);
            } else {
              audioCacheService.downloadFile(item3.uri);
            }
          }
        }
        break;
      case 13:
        if ((playlist != null) && (audioCacheService != null)) {
          AudioItem item3 = playlist.getItem(i);
          if (item3 != null)
            audioCacheService.cancelDownload(item3.uri);
        }
        break;
      case 14:
      case 15:
        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio167252");
        break;
      case 16:
        // Pause and stop act only when the service plays this playlist and the chosen row is its
        // current track.
        if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case 17:
        if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      case 18:
        if ((audioService != null) && (playlist != null)) {
          boolean changed = false;
          // When the chosen row is the track being played, the player is released before its cache
          // entry is cleared. Any other track only has its cache cleared.
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.stopPlayback();
            if (audioCacheService != null)
              audioCacheService.setItemProgress(playlist.getItemUri(i), 0);
            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.setItemProgress(playlist.getItemUri(i), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
            if (localAdapter != null)
              localAdapter.notifyDataSetChanged();
          }
        }
        break;
      case 19:
        if (playlist != null) {
          AudioItem item3 = playlist.getItem(i);
          if (item3 != null) {
            // Deletion also works unbound, by sending a DELETE intent with the uri.
            if (audioCacheService == null) {
              Intent deleteIntent = new Intent("com.mivorio.dev335074.app440690.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.mivorio.dev335074.app440690.extra.FROM_URI", item3.uri);
              startService(deleteIntent);
            } else {
              audioCacheService.deleteCachedFile(item3.uri);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(paramMenuItem);
    }
    return true;
  }
}
