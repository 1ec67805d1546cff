package com.nordeto.draketopofsong;

/**
 * Fallback without track info: same pending state, with every text field empty.
 */
final class Audio472461$18
		implements Runnable
{
	final Audio472461 audio ;
	final AudioItem item ;

	@Override
	public final void run()
	{
		audio.removeDialog(
				3) ;
		Audio472461.access$5300(
				audio) ;
		// Runs before the pending fields are reset, while the track info callback runs it after.
		Audio472461.access$5500(
				audio) ;
		audio.pendingPath = item.path ;
		// Clear out any previous data
		audio.pendingTitle = "" ;
		audio.pendingArtist = "" ;
		audio.pendingAlbum = "" ;
		audio.pendingComment = "" ;
		audio.pendingType = item.type ;
		Audio472461.access$5100(
				audio) ;
		audio.pendingAdd = true ;
		audio.showDialog(
				2) ;
	}

	Audio472461$18(Audio472461 audio, AudioItem item)
	{
		super() ;
		this.audio = audio ;
		this.item = item ;
	}
}
