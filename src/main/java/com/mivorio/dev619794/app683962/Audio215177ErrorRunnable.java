/*
 * Runs when track info cannot be loaded: it removes the progress dialog and shows a long toast
 * saying the info could not be read.
 */
package com.mivorio.dev619794.app683962;

import android.widget.Toast;

final class Audio215177ErrorRunnable
  implements Runnable
{
  final Audio215177 audio;
  
  Audio215177ErrorRunnable(Audio215177 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(Audio215177.DIALOG_GET_TRACK_INFO);
    // The progress dialog is removed first.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
