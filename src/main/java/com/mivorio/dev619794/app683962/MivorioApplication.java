/*
 * Application class that installs MultiDex, keeps the app context and resources in static fields,
 * and starts app services when the app is created.
 */
package com.mivorio.dev619794.app683962;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.leakcanary.RefWatcher;

public class MivorioApplication
  extends AirBopApplication
{
  /**
   * Both statics stay null until onCreate has run, so getters called earlier return null.
   */
  private static Context appContext;
  private static Resources appResources;
  private RefWatcher refWatcher;

  /**
   * The application's context and resources, for code that has none of its own.
   */
  static Context getAppContext()
  {
    return appContext;
  }

  static Resources getAppResources()
  {
    return appResources;
  }
  
  @Override
  protected void attachBaseContext(Context base)
  {
    super.attachBaseContext(base);
    // Installed in attachBaseContext, before onCreate, so classes in the secondary dex files can
    // be loaded when onCreate starts the app services.
    android.support.multidex.MultiDex.install(this);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // RefWatcher.DISABLED watches nothing, so no leak checks run.
    this.refWatcher = RefWatcher.DISABLED;
    appResources = getResources();
    appContext = getApplicationContext();
    // Reading INSTANCE initializes its holder class. So the locator is created before
    // AppInitializer.initialize, and the session manager after it, in the order written.
    ServiceLocator serviceLocator = ServiceLocator.InstanceHolder.INSTANCE;
    AppInitializer.initialize();
    SessionManager sessionManager = SessionManager.InstanceHolder.INSTANCE;
  }
}
