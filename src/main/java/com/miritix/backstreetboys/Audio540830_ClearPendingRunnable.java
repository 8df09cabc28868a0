/*
 * Runnable for Audio540830 that closes dialog 3 and shows a long toast saying the track info could
 * not be got.
 */
package com.miritix.backstreetboys;

import android.widget.Toast;

final class Audio540830_ClearPendingRunnable implements Runnable {
	final Audio540830 owner;

	Audio540830_ClearPendingRunnable(Audio540830 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Closes dialog 3 without opening dialog 2.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
