package com.nordeto.draketopofsong;

/**
 * Fills the pending fields from the item and its track info, then shows dialog 2.
 */
final class Audio472461$17
		implements TrackInfoListener
{
	final Audio472461 audio ;
	final AudioItem item ;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(
				3) ;
		Audio472461.access$5300(
				audio) ;
		audio.pendingPath = item.path ;
		// A null result clears title, artist and album so nothing from a previous item is shown.
		if (trackInfo != null)
		{
			audio.pendingTitle = trackInfo.title ;
			audio.pendingArtist = trackInfo.artist ;
			audio.pendingAlbum = trackInfo.album ;
		}
		else
		{
			// Clear out any previous data
			audio.pendingTitle = "" ;
			audio.pendingArtist = "" ;
			audio.pendingAlbum = "" ;
		}
		audio.pendingComment = "" ;
		audio.pendingType = item.type ;
		Audio472461.access$5100(
				audio) ;
		// Set before access$5500 runs, unlike the Runnable path where it is set after.
		audio.pendingAdd = true ;
		Audio472461.access$5500(
				audio) ;
		audio.showDialog(
				2) ;
	}

	Audio472461$17(Audio472461 audio, AudioItem item)
	{
		super() ;
		this.audio = audio ;
		this.item = item ;
	}
}
