// Stand-in for com.google.firebase.messaging.RemoteMessage (firebase-messaging, which can't run
// under Robolectric): a message's data payload, built from a Bundle (an FCM intent's extras) or a
// Map.
package com.google.firebase.messaging;

import android.os.Bundle;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RemoteMessage {
  private final Map<String, String> data;

  public RemoteMessage(Bundle bundle) {
    Map<String, String> map = new LinkedHashMap<>();
    for (String key : bundle.keySet()) {
      Object value = bundle.get(key);
      if (value != null && !key.startsWith("google.") && !key.startsWith("gcm.") && !"from".equals(key)) {
        map.put(key, String.valueOf(value));
      }
    }
    this.data = Collections.unmodifiableMap(map);
  }

  public RemoteMessage(Map<String, String> data) {
    this.data = Collections.unmodifiableMap(new LinkedHashMap<>(data));
  }

  public Map<String, String> getData() {
    return data;
  }
}
