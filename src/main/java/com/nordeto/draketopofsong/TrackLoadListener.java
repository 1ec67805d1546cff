/*
 * Passes a track resolver's result back to the activity along with the item it was for.
 */
package com.nordeto.draketopofsong;

final class TrackLoadListener implements TrackResolver.Listener {

	final Audio472459				audio;
	final AudioItem				item;

	TrackLoadListener(Audio472459 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResolved(TrackData trackData) {
		audio.handleTrackData(item, trackData);
	}

	@Override
	public final void onError(String message, int code) {
		// Only these two result codes record the message.
		if (code == -3 || code == -1) {
			// Any other code is dropped, so an earlier errorMessage stays in place.
			audio.errorMessage = message;
		}
	}
}
