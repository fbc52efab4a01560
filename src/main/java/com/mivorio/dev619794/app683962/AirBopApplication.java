package com.mivorio.dev619794.app683962;

import android.app.Application;

/**
 * The base of the app's Application. Push messaging, which this base once set up, is not part of
 * this app, so it adds nothing to Application.
 */
public class AirBopApplication extends Application {
}
