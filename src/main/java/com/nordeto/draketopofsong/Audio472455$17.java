package com.nordeto.draketopofsong;

final class Audio472455$17 implements TrackInfoListener {
	final AudioItem item;
	final Audio472455 owner;

	Audio472455$17(Audio472455 audio472455, AudioItem item2) {
		this.owner = audio472455;
		this.item = item2;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.owner.removeDialog(3);
		Audio472455.clearTrackInfo(this.owner);
		this.owner.trackTitle = this.item.title;
		// With no track info, artist, album and genre are blanked rather than left from the
		// previous track.
		if (trackInfo != null) {
			this.owner.trackArtist = trackInfo.artist;
			this.owner.trackAlbum = trackInfo.album;
			this.owner.trackGenre = trackInfo.genre;
		} else {
			this.owner.trackArtist = "";
			this.owner.trackAlbum = "";
			this.owner.trackGenre = "";
		}
		this.owner.trackComment = "";
		this.owner.trackPath = this.item.path;
		Audio472455.updateTrackFields(this.owner);
		// Set before prepareDialog and showDialog, so both see the loaded state.
		this.owner.trackInfoLoaded = true;
		Audio472455.prepareDialog(this.owner);
		this.owner.showDialog(2);
	}
}
