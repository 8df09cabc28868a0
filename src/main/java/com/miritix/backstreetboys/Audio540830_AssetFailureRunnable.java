/*
 * Runnable for Audio540830 that closes dialog 3 and drops the owner's metadata task and pending
 * track. It then shows dialog 2 with only the item's own title and description, every tag field
 * blank.
 */
package com.miritix.backstreetboys;

final class Audio540830_AssetFailureRunnable implements Runnable {
	final Audio540830 owner;
	final AudioItem track;

	Audio540830_AssetFailureRunnable(Audio540830 audio, AudioItem item) {
		owner = audio;
		track = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.pendingTrack = null;
		// Unlike the tags callback, state is reset before fields are filled and showingTrackInfo is
		// set.
		owner.trackInfoScrollY = 0;
		owner.trackInfoTitle = track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
