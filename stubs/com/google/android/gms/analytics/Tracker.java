// Stand-in for the analytics tracker: it keeps the values set on it and logs each hit sent with
// them, under the tag Tracker.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
  private final Map<String, String> values = new HashMap<>();

  public void set(String key, String value) {
    values.put(key, value);
  }

  public void send(Map<String, String> hit) {
    Map<String, String> sent = new HashMap<>(values);
    sent.putAll(hit);
    Log.i("Tracker", sent.toString());
  }
}
