package com.mivorio.dev335074.app440690;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The playback service that the station screens bind to and start. It plays its playlist's
 * current track, moves on at a track's end by the playlist's repeat and shuffle rules, and tells
 * the screens what it does by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Playing, Preparing, Stopped, Paused }

	private static final String PREFIX = "com.mivorio.dev335074.app440690.";
	private static final String ACTION_PREFIX = PREFIX + "audio.action.";
	private static final String CHANNEL_ID = "playback";
	private static final int NOTIFICATION_ID = 1;

	/** The running service, for the playlist managers' hooks. */
	private static volatile AudioService instance;

	public int playerType;

	private final Handler handler = new Handler();
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	/** Whether the playlist that a PLAY intent had loaded plays once it comes. */
	private boolean autoPlay;
	private int pendingIndex;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
			int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
			String id = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
			PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
			if (loadIntent != null && (playlist == null || !playlist.id.equals(id))) {
				// Started without the playlist: the manager loads it, and onPlaylistLoaded plays.
				playlist = new Playlist();
				playlist.id = id;
				pendingIndex = index;
				autoPlay = true;
				try {
					loadIntent.send();
				}
				catch (PendingIntent.CanceledException e) {
					fail();
				}
			}
			else {
				play(index);
			}
		}
		else if (getPauseAction().equals(action)) {
			pause();
		}
		else if (getStopAction().equals(action)) {
			stopPlayback();
		}
		else if (getPreviousAction().equals(action)) {
			if (playlist != null && playlist.previous()) play(playlist.getCurrentIndex());
		}
		else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) play(playlist.getCurrentIndex());
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		instance = null;
		super.onDestroy();
	}

	/** Called on a playlist manager's worker thread when it has loaded a playlist. */
	public static void onPlaylistLoaded(Playlist loaded) {
		update(loaded);
	}

	/** Called on a playlist manager's worker thread when it has expanded a playlist. */
	public static void onPlaylistExpanded(Playlist playlist) {
		update(playlist);
	}

	/** Takes a new version of the service's playlist, on the main thread, keeping its track. */
	private static void update(final Playlist changed) {
		final AudioService service = instance;
		if (service == null || changed == null) return;
		service.handler.post(new Runnable() {
			@Override
			public void run() {
				if (changed.isSamePlaylist(service.playlist)) {
					changed.setCurrentIndex(changed.indexOf(service.currentItem));
					changed.state = service.state;
					service.playlist = changed;
					if (service.autoPlay) {
						service.autoPlay = false;
						service.play(service.pendingIndex);
					}
				}
			}
		});
	}

	/** Plays the track at index, or resumes it where it is paused; an index off the list plays nothing. */
	private void play(int index) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) return;
		if (state == PlaybackState.Paused && AudioItem.areSame(item, currentItem)) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			}
			else {
				player.setDataSource(item.uri);
			}
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e) {
			fail();
			return;
		}
		send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
		setState(PlaybackState.Preparing);
	}

	private void pause() {
		if (state != PlaybackState.Playing) return;
		player.pause();
		setState(PlaybackState.Paused);
		send(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", getPosition()));
	}

	public void stopPlayback() {
		releasePlayer();
		currentItem = null;
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/** Tells the screens the track can't be played, and stops. */
	private void fail() {
		send(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.audio_error)));
		stopPlayback();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
			play(playlist.getCurrentIndex());
		}
		else {
			stopPlayback();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		return true;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) playlist.state = newState;
		if (newState == PlaybackState.Playing) {
			startForeground(NOTIFICATION_ID, buildNotification());
		}
		else if (newState != PlaybackState.Preparing) {
			stopForeground(newState == PlaybackState.Stopped);
		}
		send(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
				.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType));
	}

	private void send(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/** What is playing, opening the playing screen when touched. */
	private Notification buildNotification() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, getString(R.string.audio_channel), NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_stat_audio)
				.setContentTitle(getNowPlayingText())
				.setContentText(playlist.title)
				.setOngoing(true);
		if (playlist.ownerClassName != null) {
			Intent intent = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return builder.build();
	}

	public String getPlayAction() {
		return ACTION_PREFIX + "PLAY";
	}

	public String getPauseAction() {
		return ACTION_PREFIX + "PAUSE";
	}

	public String getStopAction() {
		return ACTION_PREFIX + "STOP";
	}

	public String getPreviousAction() {
		return ACTION_PREFIX + "PREVIOUS";
	}

	public String getNextAction() {
		return ACTION_PREFIX + "NEXT";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public boolean hasCurrentTrack() {
		return currentItem != null;
	}

	/** The title of the track playing, its uri where it has none, or "" with no track. */
	public String getNowPlayingText() {
		if (currentItem == null) return "";
		return currentItem.title != null && !currentItem.title.isEmpty() ? currentItem.title : currentItem.uri;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** Whether the track plays from the network rather than from the app's assets. */
	public boolean isStreaming() {
		return currentItem != null && !currentItem.isAsset();
	}

	/** Where the track is, in ms; -1 until it has started. */
	public int getPosition() {
		return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) playlist.repeatMode = repeatMode;
	}

	/** Whether a playlist that a PLAY intent had loaded starts once loaded; a screen that drives playback itself turns it off. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}
}
