// Stand-in for com.google.android.gms.ads.InterstitialAd (play-services-ads, which can't reach an
// ad server here; ad services are not rebuilt). It "loads" when it has an ad unit id (onAdLoaded on
// the main thread, else onAdFailedToLoad(ERROR_CODE_NO_FILL)); show() records the shown ad in
// getShownCount()/getLastShownUnitId() and logs "interstitial shown" for the start command.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class InterstitialAd {
  private static int shownCount;
  private static String lastShownUnitId;

  private final Context context;
  private String adUnitId;
  private AdListener adListener;
  private boolean loaded;

  public InterstitialAd(Context context) {
    this.context = context;
  }

  public String getAdUnitId() {
    return adUnitId;
  }

  public void setAdUnitId(String adUnitId) {
    this.adUnitId = adUnitId;
  }

  public AdListener getAdListener() {
    return adListener;
  }

  public void setAdListener(AdListener adListener) {
    this.adListener = adListener;
  }

  public void loadAd(AdRequest request) {
    new Handler(Looper.getMainLooper()).post(() -> {
      loaded = adUnitId != null && !adUnitId.isEmpty();
      if (adListener != null) {
        if (loaded) {
          adListener.onAdLoaded();
        } else {
          adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
      }
    });
  }

  public boolean isLoaded() {
    return loaded;
  }

  public void show() {
    if (!loaded) {
      return;
    }
    loaded = false;
    shownCount++;
    lastShownUnitId = adUnitId;
    Log.i("Ads", "interstitial shown: " + adUnitId + " over " + context.getClass().getSimpleName());
  }

  public static int getShownCount() {
    return shownCount;
  }

  public static String getLastShownUnitId() {
    return lastShownUnitId;
  }
}
