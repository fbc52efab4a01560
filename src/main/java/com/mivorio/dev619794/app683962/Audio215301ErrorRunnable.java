package com.mivorio.dev619794.app683962;

import android.widget.Toast;

final class Audio215301ErrorRunnable
implements Runnable {
    
    final Audio215177 audio;
    
    Audio215301ErrorRunnable(Audio215177 a) {
        super();
        this.audio = a;
    }
    
    /**
     * Removes the progress dialog before the toast so it does not stay open after the failure.
     */
    public final void run() {
        audio.removeDialog(Audio215177.DIALOG_GET_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
