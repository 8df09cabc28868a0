/*
 * TagsCallback for Audio540853. When a track's tags arrive it closes dialog 3, clears infoTask and
 * pendingItem, fills the track-info fields from the item and the tags, and shows dialog 2 scrolled
 * to the top.
 */
package com.miritix.backstreetboys;

final class Audio540853_MetadataCallback implements TagsCallback {
	final Audio540853 owner;
	final AudioItem track;

	Audio540853_MetadataCallback(Audio540853 audio, AudioItem item) {
		owner = audio;
		track = item;
	}

	@Override
	public final void onTags(TrackTags tags) {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingItem = null;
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
