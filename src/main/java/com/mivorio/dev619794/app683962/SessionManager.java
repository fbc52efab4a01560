package com.mivorio.dev619794.app683962;

/**
 * The app's one session manager, made when the holder class is first read.
 */
final class SessionManager {

    static final class InstanceHolder {
        static final SessionManager INSTANCE = new SessionManager();
    }

    private SessionManager() {
    }
}
