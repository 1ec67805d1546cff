/*
 * Dismisses dialog 3 and ends the pending track info request, then fills the info fields from the
 * item's title and path, leaves the tags blank, and shows dialog 2.
 */
package com.nordeto.draketopofsong;

final class TrackInfoRunnable implements Runnable {

	final Audio472459				audio;
	final AudioItem				item;

	TrackInfoRunnable(Audio472459 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.finishTrackInfoRequest();
		// Unlike TrackInfoCallback, this calls prepareDialog before the fields are filled.
		audio.prepareDialog();

		// Initialise dialog.
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";

		audio.infoPath = item.path;
		audio.applyTrackInfo();
		audio.trackInfoShown = true;
		audio.showDialog(2);
	}
}
