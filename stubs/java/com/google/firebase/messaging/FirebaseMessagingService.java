// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging): the
// real one needs Google Play services and a FirebaseApp configured from google-services, which
// can't run under Robolectric. A plain Service: a data message arrives as an intent with action
// com.google.firebase.MESSAGING_EVENT whose extras are the message's data (as FCM delivers it), or
// through onMessageReceived directly; onNewToken is there for subclasses.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
  public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction()) && intent.getExtras() != null) {
      onMessageReceived(new RemoteMessage(intent.getExtras()));
    }
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  public void onMessageReceived(RemoteMessage remoteMessage) {}

  public void onNewToken(String token) {}
}
