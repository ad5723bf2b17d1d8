/*
 * Logs, on each start, whether the active network is connected or connecting, under the tag
 * ConnectionCheckService. Binding to it is not supported.
 */
package com.beltatix.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

/**
 * Checks the active network on each start and logs whether it is connected.
 */
public class ConnectionCheckService extends Service {
  private static final String TAG = ConnectionCheckService.class.getSimpleName();

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    // No active network at all (null) counts as not connected; a network still connecting counts
    // as connected.
    boolean connected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    Log.i(TAG, "Connected: " + connected);
    // START_STICKY has the system restart the service if its process is killed.
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
