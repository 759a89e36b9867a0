// Stand-in for com.google.android.gms.ads.AdSize (play-services-ads): only the size the app uses.
package com.google.android.gms.ads;

public final class AdSize {
  public static final AdSize SMART_BANNER = new AdSize(-1, -2, "smart_banner");

  private final int width;
  private final int height;
  private final String name;

  /**
   * Public only in this stub; the SDK's public constructor takes just width and height.
   */
  public AdSize(int width, int height, String name) {
    this.width = width;
    this.height = height;
    this.name = name;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  @Override
  public String toString() {
    return name;
  }
}
