// Stand-in for com.google.firebase.iid.InstanceIdResult (firebase-iid): an install's id and token.
package com.google.firebase.iid;

public interface InstanceIdResult {
  String getId();

  String getToken();
}
