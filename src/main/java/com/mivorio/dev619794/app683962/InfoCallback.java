package com.mivorio.dev619794.app683962;

/**
 * Told the tags of a track once they are read; null when there are none.
 */
interface InfoCallback {

    void onInfoLoaded(TrackMetadata trackMetadata);
}
