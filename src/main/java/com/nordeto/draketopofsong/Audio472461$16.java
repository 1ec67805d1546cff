package com.nordeto.draketopofsong;

/**
 * Track data callback: data goes to access$3300 together with the item.
 */
final class Audio472461$16
		implements TrackResolver.Listener
{
	final Audio472461 audio ;
	final AudioItem item ;

	@Override
	public final void onResolved(TrackData trackData)
	{
		Audio472461.access$3300(
				audio,
				item,
				trackData) ;
	}
	@Override
	public final void onError(String errorMsg,int code)
	{
		// Only codes -3 and -1 store the message; other codes are ignored.
		switch (code)
		{
			case -3 :
			case -1 :
				audio.trackDataError = errorMsg ;
		}
	}
	
	

	Audio472461$16(Audio472461 audio, AudioItem item)
	{
		super() ;
		this.audio = audio ;
		this.item = item ;
	}
}
