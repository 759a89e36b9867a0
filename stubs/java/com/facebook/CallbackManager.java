// Stand-in for com.facebook.CallbackManager (Facebook SDK): holds the callback LoginManager answers.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
  boolean onActivityResult(int requestCode, int resultCode, Intent data);

  class Factory {
    public static CallbackManager create() {
      return new CallbackManagerImpl();
    }
  }

  class CallbackManagerImpl implements CallbackManager {
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
      // the stand-in's sign-in answers without an activity result
      return false;
    }
  }
}
