/*
 * Closes progress dialog 3 and shows a long toast saying the track info could not be read.
 */
package com.mivorio.dev335074.app440690;

import android.widget.Toast;

final class TrackInfoToastTask implements Runnable {
	final Radio167251 p;

	TrackInfoToastTask(Radio167251 player) {
		p = player;
	}

	@Override
	public final void run() {
		// dialog 3: progress while reading track info
		p.removeDialog(3);
		Toast.makeText(p, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
