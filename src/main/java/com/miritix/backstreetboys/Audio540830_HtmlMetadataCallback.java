/*
 * ProgressListener for Audio540830. It hands the finished MetadataResult, with the track it was
 * asked for, to onMetadataLoaded, and keeps selected progress messages in the owner's
 * lastMetadataUrl.
 */
package com.miritix.backstreetboys;

final class Audio540830_HtmlMetadataCallback implements MetadataTask.ProgressListener {
	final Audio540830 owner;
	final AudioItem track;

	Audio540830_HtmlMetadataCallback(Audio540830 audio, AudioItem item) {
		owner = audio;
		track = item;
	}

	@Override
	final public void onResult(MetadataResult result) {
		owner.onMetadataLoaded(track, result);
	}

	@Override
	final public void onProgress(String message, int code) {
		// Only codes -3 and -1 keep the message in lastMetadataUrl; other codes are ignored.
		if ((code == -3) || (code == -1)) {
			owner.lastMetadataUrl = message;
		}
	}
}
