package com.nordeto.draketopofsong;

import android.widget.Toast;

final class Audio472457$19 implements Runnable {

    final Audio472457 outer;

    Audio472457$19(Audio472457 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
