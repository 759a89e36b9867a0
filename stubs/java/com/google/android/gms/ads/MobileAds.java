// Stand-in for com.google.android.gms.ads.MobileAds (play-services-ads): ad services are not
// rebuilt here and no ad server can be reached, so this only records the app id it was given.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
  private static String appId;

  public static void initialize(Context context, String applicationId) {
    appId = applicationId;
    Log.i("Ads", "MobileAds initialized: " + applicationId);
  }

  public static String getAppId() {
    return appId;
  }
}
