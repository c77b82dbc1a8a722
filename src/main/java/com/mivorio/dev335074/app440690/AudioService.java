package com.mivorio.dev335074.app440690;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The playback service that the station screens bind to and start. */
public class AudioService extends Service {

	public enum PlaybackState { Playing, Preparing, Stopped, Paused }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
