package com.mivorio.dev619794.app683962;

/**
 * Looks up what a station is playing.
 */
interface TrackLookup {

    interface TrackCallback {

        void onResolved(Track track);

        /** A negative status reports a failed lookup of the url. */
        void onStatusChanged(String url, int status);
    }
}
