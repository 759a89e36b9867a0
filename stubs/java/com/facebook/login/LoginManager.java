// Stand-in for com.facebook.login.LoginManager (Facebook SDK): "signs in" the stand-in account
// (see com.facebook.FacebookAccount) and answers the registered callback on the main thread, as
// the real sign-in answers after its own screen; with no account file it reports an error.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAccount;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import java.util.Collection;
import java.util.UUID;
import org.json.JSONObject;

public class LoginManager {
  private static final LoginManager INSTANCE = new LoginManager();
  private FacebookCallback<LoginResult> callback;

  public static LoginManager getInstance() {
    return INSTANCE;
  }

  public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
    this.callback = callback;
  }

  public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
    new Handler(Looper.getMainLooper()).post(() -> {
      JSONObject account = FacebookAccount.read();
      if (callback == null) {
        return;
      }
      if (account == null || account.optString("id").isEmpty()) {
        callback.onError(new FacebookException("no Facebook account set"));
      } else {
        callback.onSuccess(new LoginResult(new AccessToken(UUID.randomUUID().toString(), account.optString("id"))));
      }
    });
  }
}
