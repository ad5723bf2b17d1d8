package com.beltatix.core.logic;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.Tracker;

public class BaseApplication extends Application {
  /**
   * Set in onCreate, so getContext gives null before the application has been created.
   */
  private static Context context;
  private Tracker tracker;

  @Override
  public void onCreate() {
    super.onCreate();
    context = getApplicationContext();
  }

  /**
   * The application context, for code that has none of its own, such as the certificate store.
   */
  public static Context getContext() {
    return context;
  }

  /**
   * The app's one analytics tracker, made on first use.
   */
  public synchronized Tracker getTracker() {
    // The method is synchronized, so two threads cannot each make a tracker.
    if (tracker == null) {
      tracker = new Tracker();
    }
    return tracker;
  }
}
