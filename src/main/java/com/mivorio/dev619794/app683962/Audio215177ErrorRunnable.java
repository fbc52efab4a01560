package com.mivorio.dev619794.app683962;

import android.widget.Toast;

final class Audio215177ErrorRunnable
  implements Runnable
{
  final Audio215177 audio;
  
  Audio215177ErrorRunnable(Audio215177 paramAudio215177)
  {
    this.audio = paramAudio215177;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // The dialog with id 3 is removed first. A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
