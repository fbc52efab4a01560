/*
 * Passes a resolved track with its item to showTrackInfo on Audio215177, and stores the URL in
 * lastBadHtml when a status change reports -1 or -3; other statuses are ignored.
 */
package com.mivorio.dev619794.app683962;

final class Audio215301TrackCallback
implements TrackLookup.TrackCallback {
    
    final Audio215177 audio;
    final AudioItem item;
    
    Audio215301TrackCallback(Audio215177 a, AudioItem i) {
        super();
        this.audio = a;
        this.item = i;
    }
    
    public final void onResolved(Track t) {
        this.audio.showTrackInfo(this.item, t);
    }
    
    public final void onStatusChanged(String url, int status) {
        switch (status) {
            case -1:
            case -3:
                audio.lastBadHtml = url;
                break;
        }
    }
}
