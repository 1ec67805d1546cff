/*
 * Dismisses dialog 3, then shows a long toast saying track info could not be fetched, using the
 * activity as context.
 */
package com.nordeto.draketopofsong;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio472459				audio;

	TrackInfoErrorRunnable(Audio472459 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
