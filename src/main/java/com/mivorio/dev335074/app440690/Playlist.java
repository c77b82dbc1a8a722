package com.mivorio.dev335074.app440690;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A station's track list with its current track and its shuffle and repeat modes. Its id
 * ("RadioN/radio_playlist_k") names the asset folder its asset tracks are in ("RadioN").
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum CreationMode { AUTOMATIC }

	/** Who moves to the next track: the user, or the end of the current one. */
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** The "_types" entry of a remote playlist (M3U) that expanding replaces by its streams. */
	static final String TYPE_PLAYLIST = "playlist";

	private static final Random random = new Random();

	public String id;
	public String title;
	public String description;
	public String author;
	public String imageUrl;
	public String link;
	/** Details that some managers carry over when expanding; only copied. */
	public String category, date, copyright, parentId, extras, baseUrl, sourceFile, sourceType, flags, origin, sample, sortOrder, limit;
	public String[] files, titles, descriptions, trackTypes;
	public String folder;
	public String ownerClassName;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

	final List<AudioItem> items = new ArrayList<>();
	private int currentIndex = -1;

	/** Whether the station data names a remote playlist, which only expanding can resolve. */
	public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(trackTypesRes);
		String[] files = res.getStringArray(trackFilesRes);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (TYPE_PLAYLIST.equals(types[i]) && files[i].startsWith("http")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called before a screen hands its playlist to the playback service. Playlists keep no state
	 * shared between screens and the service, so there is nothing to prepare.
	 */
	public static void prepare() {
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex && isValidIndex(index);
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** The key the download cache knows track index by: its uri. */
	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).matches(item)) return i;
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri)) return i;
		}
		return -1;
	}

	/** Whether the other is this very object. */
	public boolean matches(Object other) {
		return this == other;
	}

	/** Whether the other is a version of the same station playlist. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * Moves to the next track. The end of a track stays on it when one track repeats; the end of
	 * the list goes back to the start only when all tracks repeat. Shuffle picks another track.
	 * Returns false where there is no next track.
	 */
	public boolean next(AdvanceMode advanceMode) {
		if (items.isEmpty()) return false;
		if (advanceMode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
			currentIndex = Math.max(currentIndex, 0);
			return true;
		}
		if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
			int index = random.nextInt(items.size() - 1);
			currentIndex = index >= currentIndex ? index + 1 : index;
			return true;
		}
		if (currentIndex + 1 < items.size()) {
			currentIndex++;
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
			return true;
		}
		return false;
	}

	/** Moves to the previous track; before the first only when all tracks repeat. */
	public boolean previous() {
		if (currentIndex > 0) {
			currentIndex--;
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
			currentIndex = items.size() - 1;
			return true;
		}
		return false;
	}

	/** Builds a playlist from the station data, expanding remote playlists when asked to. */
	public static class PlaylistBuilder {
		public String key;
		public String id;
		public String title;
		public String description;
		public String author;
		public String imageUrl;
		public String link;
		public String category, date, copyright, parentId, extras, baseUrl, sourceFile, sourceType, flags, origin, sample, sortOrder, limit;
		public String[] files, titles, descriptions, trackTypes;
		public String folder;
		public String ownerClassName;
		public CreationMode creationMode = CreationMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		List<AudioItem> items = new ArrayList<>();
		private volatile boolean cancelled;
		private volatile boolean running;
		private boolean started;
		private boolean failed;

		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/** Adds the tracks of the station data's four arrays, as they stand. */
		public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
		}

		/**
		 * Adds the tracks of the four parallel arrays. A remote playlist entry is fetched and
		 * replaced by the streams it lists; where it can't be fetched the build fails.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			started = running = true;
			try {
				for (int i = 0; i < files.length && !cancelled; i++) {
					if (TYPE_PLAYLIST.equals(types[i])) {
						addStreams(files[i], titles[i], descriptions[i]);
					}
					else {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i])));
					}
				}
			}
			catch (IOException e) {
				failed = true;
			}
			finally {
				running = false;
			}
			return this;
		}

		/** Reads an M3U playlist: each uri line is a stream, titled by its #EXTINF line if any. */
		private void addStreams(String url, String title, String description) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
				String streamTitle = title;
				String line;
				while ((line = reader.readLine()) != null && !cancelled) {
					line = line.trim();
					if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
						streamTitle = line.substring(line.indexOf(',') + 1);
					}
					else if (!line.isEmpty() && !line.startsWith("#")) {
						items.add(new AudioItem(line, streamTitle, description, AudioItem.TrackType.STREAM));
						streamTitle = title;
					}
				}
			}
			finally {
				connection.disconnect();
			}
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		/** Made but not yet adding tracks. */
		public boolean isPending() {
			return !started && !cancelled;
		}

		/** The playlist, or null where expanding failed or was cancelled. */
		public Playlist build() {
			if (failed || cancelled) return null;
			Playlist playlist = new Playlist();
			playlist.id = key != null ? key : id;
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.link = link;
			playlist.category = category;
			playlist.date = date;
			playlist.copyright = copyright;
			playlist.parentId = parentId;
			playlist.extras = extras;
			playlist.baseUrl = baseUrl;
			playlist.sourceFile = sourceFile;
			playlist.sourceType = sourceType;
			playlist.flags = flags;
			playlist.origin = origin;
			playlist.sample = sample;
			playlist.sortOrder = sortOrder;
			playlist.limit = limit;
			playlist.files = files;
			playlist.titles = titles;
			playlist.descriptions = descriptions;
			playlist.trackTypes = trackTypes;
			playlist.ownerClassName = ownerClassName;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.items.addAll(items);
			playlist.currentIndex = items.isEmpty() ? -1 : 0;
			playlist.folder = folder != null ? folder : folderOf(playlist.id);
			return playlist;
		}
	}

	private static String folderOf(String id) {
		return id != null && id.lastIndexOf('/') > 0 ? id.substring(0, id.lastIndexOf('/')) : "";
	}

	/** Saves a playlist to a file in the app's files folder, with its save time, and loads it back. */
	public static class PlaylistLoader {
		public enum LoadMode { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

		public volatile LoadMode mode = LoadMode.IDLE;
		/** When the loaded or saved playlist was saved, in ms. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Throws FileNotFoundException where there is no such file; a file it can't read fails. */
		public void load(Context context, String filename) throws IOException {
			mode = LoadMode.LOADING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(filename)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0 && mode == LoadMode.LOADING; ) {
					bytes.write(buffer, 0, n);
				}
			}
			catch (IOException e) {
				mode = LoadMode.FAILED;
				throw e;
			}
			if (mode != LoadMode.LOADING) return;
			try {
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				Playlist loaded = new Playlist();
				loaded.id = json.getString("id");
				loaded.title = json.optString("title", null);
				loaded.description = json.optString("description", null);
				loaded.author = json.optString("author", null);
				loaded.imageUrl = json.optString("imageUrl", null);
				loaded.link = json.optString("link", null);
				loaded.ownerClassName = json.optString("ownerClassName", null);
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				loaded.folder = folderOf(loaded.id);
				JSONArray items = json.getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					JSONObject o = items.getJSONObject(i);
					AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null),
							o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
					item.artist = o.optString("artist", null);
					item.album = o.optString("album", null);
					item.year = o.optString("year", null);
					loaded.items.add(item);
				}
				loaded.setCurrentIndex(json.getInt("currentIndex"));
				playlist = loaded;
				mode = LoadMode.DONE;
			}
			catch (JSONException | IllegalArgumentException e) {
				mode = LoadMode.FAILED;
			}
		}

		public void save(Context context, String filename) throws IOException {
			mode = LoadMode.SAVING;
			try {
				JSONObject json = new JSONObject();
				timestamp = System.currentTimeMillis();
				json.put("timestamp", timestamp);
				json.put("id", playlist.id);
				json.putOpt("title", playlist.title);
				json.putOpt("description", playlist.description);
				json.putOpt("author", playlist.author);
				json.putOpt("imageUrl", playlist.imageUrl);
				json.putOpt("link", playlist.link);
				json.putOpt("ownerClassName", playlist.ownerClassName);
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("currentIndex", playlist.currentIndex);
				JSONArray items = new JSONArray();
				for (AudioItem item : playlist.items) {
					items.put(new JSONObject().put("uri", item.uri).putOpt("title", item.title)
							.putOpt("description", item.description).putOpt("artist", item.artist)
							.putOpt("album", item.album).putOpt("year", item.year).put("type", item.type.name()));
				}
				json.put("items", items);
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(json.toString().getBytes("UTF-8"));
				}
				mode = LoadMode.DONE;
			}
			catch (JSONException | IOException e) {
				mode = LoadMode.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		public boolean isLoading() {
			return mode == LoadMode.LOADING;
		}

		public boolean isSaving() {
			return mode == LoadMode.SAVING;
		}

		public boolean isCancelled() {
			return mode == LoadMode.CANCELLED;
		}

		public boolean hasFailed() {
			return mode == LoadMode.FAILED;
		}
	}
}
