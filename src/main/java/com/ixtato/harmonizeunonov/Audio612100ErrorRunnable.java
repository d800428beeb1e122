/*
 * When run, removes dialog 3 of the Audio612100 it holds and shows a long toast saying that track
 * information could not be obtained.
 */
package com.ixtato.harmonizeunonov;

import android.widget.Toast;

final class Audio612100ErrorRunnable implements Runnable {
    Audio612100ErrorRunnable(final Audio612100 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

    final Audio612100 audio;
}
