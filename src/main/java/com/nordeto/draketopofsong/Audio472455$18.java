package com.nordeto.draketopofsong;

final class Audio472455$18 implements Runnable {
	final AudioItem item;
	final Audio472455 owner;

	Audio472455$18(Audio472455 audio472455, AudioItem item2) {
		this.owner = audio472455;
		this.item = item2;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Audio472455.clearTrackInfo(this.owner);
		Audio472455.prepareDialog(this.owner);
		this.owner.trackTitle = this.item.title;
		this.owner.trackArtist = "";
		this.owner.trackAlbum = "";
		this.owner.trackGenre = "";
		this.owner.trackComment = "";
		this.owner.trackPath = this.item.path;
		Audio472455.updateTrackFields(this.owner);
		this.owner.trackInfoLoaded = true;
		this.owner.showDialog(2);
	}
}
