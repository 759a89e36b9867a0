// Stand-in for com.google.firebase.iid.FirebaseInstanceId (firebase-iid): the real one needs the
// device's Google Play services. It issues one random token per install, kept in the app's
// SharedPreferences ("com.google.firebase.iid"), so it stays the same until the app's data is
// cleared; without an application (none started yet) the token lasts for the process.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.UUID;

public final class FirebaseInstanceId {
  private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
  private static String processToken;

  private FirebaseInstanceId() {}

  public static FirebaseInstanceId getInstance() {
    return INSTANCE;
  }

  public Task<InstanceIdResult> getInstanceId() {
    final String id;
    final String token;
    Context app = currentApplication();
    if (app != null) {
      SharedPreferences prefs = app.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
      if (!prefs.contains("token")) {
        String newId = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
        prefs.edit().putString("id", newId).putString("token", newId + ":" + randomToken()).commit();
      }
      id = prefs.getString("id", "");
      token = prefs.getString("token", "");
    } else {
      synchronized (FirebaseInstanceId.class) {
        if (processToken == null) {
          processToken = randomToken();
        }
      }
      id = processToken.substring(0, 22);
      token = processToken;
    }
    return Tasks.forResult(new InstanceIdResult() {
      @Override
      public String getId() {
        return id;
      }

      @Override
      public String getToken() {
        return token;
      }
    });
  }

  private static String randomToken() {
    return "APA91b" + UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
  }

  /** The running app, as the real SDK gets it from its start-up provider. */
  private static Context currentApplication() {
    try {
      return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
    } catch (ReflectiveOperationException e) {
      return null;
    }
  }
}
