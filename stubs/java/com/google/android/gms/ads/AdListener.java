// Stand-in for com.google.android.gms.ads.AdListener (play-services-ads): the callbacks the app
// overrides.
package com.google.android.gms.ads;

public abstract class AdListener {
  public void onAdLoaded() {}

  public void onAdFailedToLoad(int errorCode) {}
}
