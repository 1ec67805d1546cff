package com.nordeto.draketopofsong;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a toast, leaving the pending fields as they were.
 */
final class Audio472461$19
		implements Runnable
{
	final Audio472461 audio ;

	@Override
	public final void run()
	{
		audio.removeDialog(
				3) ;
		Toast.makeText(
				audio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show() ;
	}

	Audio472461$19(Audio472461 audio)
	{
		super() ;
		this.audio = audio ;
	}
}
