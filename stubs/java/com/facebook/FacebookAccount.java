// Stand-in for the Facebook SDK's sign-in service (com.facebook:facebook-login, not runnable here):
// the account that "signs in" is described by a setting file (id, name, email), given by
// -Dfacebook.account=<file>, else stubs/facebook-account.json.
package com.facebook;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONObject;

public final class FacebookAccount {
  private FacebookAccount() {}

  /** The signed-in account, or null when no setting file is there. */
  public static JSONObject read() {
    File file = new File(System.getProperty("facebook.account", "stubs/facebook-account.json"));
    try {
      return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    } catch (Exception e) {
      return null;
    }
  }
}
