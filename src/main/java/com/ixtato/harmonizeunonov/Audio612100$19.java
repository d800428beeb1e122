package com.ixtato.harmonizeunonov;

import android.widget.Toast;

final class Audio612100$19 implements Runnable {
    Audio612100$19(final Audio612100 paramAudio612100) {
        this.audio = paramAudio612100;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

    final Audio612100 audio;
}
