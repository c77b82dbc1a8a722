package com.mivorio.dev335074.app440690;

import android.widget.Toast;

/** Tells the user that the track info could not be fetched. */
final class UnableToGetInfoRunnable implements Runnable
{
	final Radio113594 radio;

	UnableToGetInfoRunnable(Radio113594 _radio)
	{
		radio = _radio;
	}

	@Override
	public final void run()
	{
		// Only the pending dialog is removed. No track info dialog follows, and radio must be a
		// Context for the Toast.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
