// Stand-in for com.facebook.GraphRequest (Facebook SDK): the "me" request, answered from the
// stand-in account (see FacebookAccount) with the asked fields, on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import java.util.Iterator;
import org.json.JSONObject;

public class GraphRequest {
  public interface GraphJSONObjectCallback {
    void onCompleted(JSONObject object, GraphResponse response);
  }

  private final AccessToken accessToken;
  private final GraphJSONObjectCallback callback;
  private Bundle parameters = new Bundle();

  private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
    this.accessToken = accessToken;
    this.callback = callback;
  }

  public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
    return new GraphRequest(accessToken, callback);
  }

  public Bundle getParameters() {
    return parameters;
  }

  public void setParameters(Bundle parameters) {
    this.parameters = parameters;
  }

  /**
   * Returns void in this stub, unlike the Facebook SDK, whose executeAsync sends the request over
   * the network and returns a GraphRequestAsyncTask.
   */
  public void executeAsync() {
    JSONObject account = FacebookAccount.read();
    JSONObject me = new JSONObject();
    if (account != null && accessToken != null && accessToken.getUserId().equals(account.optString("id"))) {
      String fields = parameters.getString("fields", "id,name");
      try {
        for (Iterator<String> keys = account.keys(); keys.hasNext(); ) {
          String key = keys.next();
          if (("," + fields + ",").contains("," + key + ",")) {
            me.put(key, account.get(key));
          }
        }
      } catch (org.json.JSONException e) {
        throw new FacebookException(e.getMessage());
      }
    }
    final GraphResponse response = new GraphResponse(me);
    new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(me, response));
  }
}
