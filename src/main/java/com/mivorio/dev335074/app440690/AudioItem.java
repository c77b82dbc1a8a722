package com.mivorio.dev335074.app440690;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a live stream or a remote file, by its uri. Asset uris
 * are relative to the playlist's folder.
 */
public class AudioItem implements Parcelable {

	/** The track types of the station data's "_types" arrays. */
	public enum TrackType {
		ASSET, STREAM, FILE;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** Parses a "_types" entry ("asset", "stream" or "file"); anything else is a file. */
		static TrackType parse(String type) {
			if ("asset".equalsIgnoreCase(type)) return ASSET;
			if ("stream".equalsIgnoreCase(type)) return STREAM;
			return FILE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** A remote file, which can be downloaded; live streams can't. */
	public boolean isDownloadable() {
		return type == TrackType.FILE;
	}

	/** Whether the uri is a web address worth sharing. */
	public boolean isUrl() {
		return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean matches(AudioItem other) {
		return other != null && equal(uri, other.uri) && equal(title, other.title) && type == other.type;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.matches(b));
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
