package com.nordeto.draketopofsong;

final class TrackInfoCallback implements TrackInfoListener {

	final Audio472459				audio;
	final AudioItem				item;

	TrackInfoCallback(Audio472459 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Handle track info.
	 *
	 * @param trackInfo The track info, or null if none.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		// Dialog 3 is removed before dialog 2 is shown at the end.
		audio.removeDialog(3);

		audio.finishTrackInfoRequest();

		audio.infoTitle = item.title;
		// A null trackInfo clears artist, album and genre, so values from an earlier track are not
		// shown.
		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoGenre = trackInfo.genre;
		}
		else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		audio.infoComment = "";

		audio.infoPath = item.path;
		audio.applyTrackInfo();
		// The flag is set before prepareDialog and showDialog run.
		audio.trackInfoShown = true;
		audio.prepareDialog();
		audio.showDialog(2);
	}
}
