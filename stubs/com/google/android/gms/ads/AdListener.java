// Stand-in for the ad service's listener. No ad service runs here, so nothing calls it.
package com.google.android.gms.ads;

public class AdListener {
  public void a() {
  }

  public void b() {
  }

  public void c() {
  }
}
