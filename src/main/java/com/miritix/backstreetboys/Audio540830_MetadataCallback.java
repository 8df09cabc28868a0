/*
 * TagsCallback for Audio540830. When a track's tags arrive it closes dialog 3, clears the owner's
 * task and pending track, fills the track-info fields from the item and the tags, and shows dialog
 * 2 scrolled to the top.
 */
package com.miritix.backstreetboys;

final class Audio540830_MetadataCallback implements TagsCallback {
	final Audio540830 owner;
	final AudioItem track;

	Audio540830_MetadataCallback(Audio540830 audio, AudioItem item) {
		owner = audio;
		track = item;
	}

	@Override
	public final void onTags(TrackTags tags) {
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.pendingTrack = null;
		owner.trackInfoTitle = track.title;
		// Null tags blank artist, album and year so values from an earlier track are overwritten.
		if (tags != null) {
			owner.trackInfoArtist = tags.artist;
			owner.trackInfoAlbum = tags.album;
			owner.trackInfoYear = tags.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		// Set before showDialog(2).
		owner.showingTrackInfo = true;
		owner.trackInfoScrollY = 0;
		owner.showDialog(2);
	}
}
