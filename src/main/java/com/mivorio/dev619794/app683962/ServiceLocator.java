package com.mivorio.dev619794.app683962;

/**
 * The app's one service locator, made when the holder class is first read.
 */
final class ServiceLocator {

    static final class InstanceHolder {
        static final ServiceLocator INSTANCE = new ServiceLocator();
    }

    private ServiceLocator() {
    }
}
