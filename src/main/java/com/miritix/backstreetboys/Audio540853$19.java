package com.miritix.backstreetboys;

import android.widget.Toast;

final class Audio540853$19 implements Runnable {
	final Audio540853 owner;

	Audio540853$19(Audio540853 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Closes dialog 3 without opening dialog 2; duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
