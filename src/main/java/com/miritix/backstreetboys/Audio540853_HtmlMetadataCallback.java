/*
 * ProgressListener for Audio540853. It hands the finished MetadataResult, with the track it was
 * asked for, to showShoutcastInfo, and keeps selected progress messages in the owner's
 * lastMetadataUrl.
 */
package com.miritix.backstreetboys;

final class Audio540853_HtmlMetadataCallback implements MetadataTask.ProgressListener {
	final Audio540853 owner;
	final AudioItem track;

	Audio540853_HtmlMetadataCallback(Audio540853 audio, AudioItem item) {
		owner = audio;
		track = item;
	}

	@Override
	final public void onResult(MetadataResult result) {
		owner.showShoutcastInfo(track, result);
	}

	@Override
	final public void onProgress(String message, int code) {
		if ((code == -3) || (code == -1)) {
			// Only codes -3 and -1 keep the message in lastMetadataUrl; other codes are ignored.
			owner.lastMetadataUrl = message;
		}
	}
}
