/* Stand-in for the ad manager: there is no ad network, so it only counts the interstitials the
   app has handled. */
package com.mivorio.dev619794.app683962;

final class AdManager {

    static int interstitialsHandled;

    static void onInterstitialHandled() {
        interstitialsHandled++;
    }
}
