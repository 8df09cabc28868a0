package com.miritix.backstreetboys;

final class Audio540830$18 implements Runnable {
	final Audio540830 owner;
	final AudioItem track;

	Audio540830$18(Audio540830 audio, AudioItem item) {
		owner = audio;
		track = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.endTrackInfoRequest();
		// Unlike the tags callback, state is reset before fields are filled and trackInfoReady is
		// set.
		owner.resetTrackInfoState();
		owner.trackInfoTitle = track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.updateTrackInfo();
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
