package com.mivorio.dev619794.app683962;

/**
 * When an interstitial helper runs the action that waits for its ad.
 */
final class ActionTiming {

    static final int BEFORE_SHOW = 0;
    static final int AFTER_SHOW = 1;
    static final int ON_FINISH = 2;
    static final int ON_DISMISS = 3;
}
