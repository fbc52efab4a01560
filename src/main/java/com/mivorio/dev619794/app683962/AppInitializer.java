package com.mivorio.dev619794.app683962;

import android.content.Context;

final class AppInitializer {

    /**
     * Runs once at the application's start, after its context is set: the interstitial helpers
     * get that context and start following the player's state.
     */
    static void initialize() {
        Context context = MivorioApplication.getAppContext();
        InterstitialHelperBase.context = context;
        InterstitialHelperBase.registerReceiver(context);
    }
}
