// Stand-in for com.google.android.gms.ads.AdView (play-services-ads, which can't reach an ad
// server here; ad services are not rebuilt). A banner "loads" when it has an ad unit id: it then
// shows a placeholder text and calls onAdLoaded on the main thread, as the real view does;
// without an id it calls onAdFailedToLoad(ERROR_CODE_NO_FILL).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
  private AdSize adSize;
  private String adUnitId;
  private AdListener adListener;

  public AdView(Context context) {
    super(context);
  }

  public AdSize getAdSize() {
    return adSize;
  }

  public void setAdSize(AdSize adSize) {
    this.adSize = adSize;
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
      boolean loaded = adUnitId != null && !adUnitId.isEmpty();
      if (loaded) {
        removeAllViews();
        TextView text = new TextView(getContext());
        text.setText("Ad banner " + adUnitId);
        addView(text);
      }
      Log.i("Ads", loaded ? "banner loaded: " + adUnitId : "banner failed: no ad unit id");
      if (adListener != null) {
        if (loaded) {
          adListener.onAdLoaded();
        } else {
          adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
      }
    });
  }
}
