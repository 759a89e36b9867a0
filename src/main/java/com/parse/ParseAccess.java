package com.parse;

/**
 * Parse.destroy() is package-private in parse-android 1.17.3; the app calls it through here.
 */
public final class ParseAccess {
  private ParseAccess() {}

  public static void destroy() {
    Parse.destroy();
  }
}
