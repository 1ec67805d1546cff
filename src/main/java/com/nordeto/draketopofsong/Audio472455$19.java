package com.nordeto.draketopofsong;

import android.widget.Toast;

final class Audio472455$19 implements Runnable {
	final Audio472455 owner;

	Audio472455$19(Audio472455 audio472455) {
		this.owner = audio472455;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}
