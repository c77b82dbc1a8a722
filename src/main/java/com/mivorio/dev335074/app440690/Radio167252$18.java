/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev335074.app440690;

import android.widget.Toast;

final class Radio167252$18 implements Runnable {
	final Radio167252 this$0;

	Radio167252$18(Radio167252 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
