package com.mivorio.dev619794.app683962;

/**
 * A top-level screen of the app.
 */
public abstract class DashboardActivity extends MivorioActivity {
}
