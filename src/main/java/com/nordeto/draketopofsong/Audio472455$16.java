package com.nordeto.draketopofsong;

final class Audio472455$16 implements TrackResolver.Listener {
	final AudioItem item;
	final Audio472455 owner;

	Audio472455$16(Audio472455 audio472455, AudioItem item2) {
		this.owner = audio472455;
		this.item = item2;
	}

	@Override
	public final void onResolved(TrackData trackData) {
		Audio472455.applyTrackData(this.owner, this.item, trackData);
	}

	@Override
	public final void onError(String warning, int cause) {
		// Only causes -3 and -1 are stored as lastWarning. Any other cause is dropped.
		if (cause != -3 && cause != -1) {
			return;
		}
		this.owner.lastWarning = warning;
	}
}
