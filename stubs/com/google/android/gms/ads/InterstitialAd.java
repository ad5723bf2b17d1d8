// Stand-in for the ad service's interstitial ad. No ad is to be had here: none ever loads, show()
// does nothing and the listener is never called.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
  private AdListener adListener;

  public InterstitialAd(Context context) {
  }

  public void setAdUnitId(String adUnitId) {
  }

  public void setAdListener(AdListener adListener) {
    this.adListener = adListener;
  }

  public void loadAd(AdRequest adRequest) {
  }

  public boolean isLoaded() {
    return false;
  }

  public void show() {
  }
}
