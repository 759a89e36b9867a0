/*
 * Stores session values in one private SharedPreferences file and starts the login screen on
 * logout. The constructor opens the file and keeps a single editor; every setter writes through
 * that editor and commits at once. Getters read straight from the file with fixed defaults.
 */
package com.renrifen.costsplit.ui.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.renrifen.costsplit.ui.login.LoginActivity;

public class SessionManager {

    // Preference keys (public to access from outside)
    public static final String KEY_USERID = "costsplit_userid";
    public static final String KEY_PASSWORD = "costsplit_password";
    public static final String KEY_PARSE_URL = "costsplit_parse_server_url";
    public static final String KEY_PARSE_INVALID_KEY_MSG = "costsplit_parse_invalid_key_message";
    // Sharedpref file name
    private static final String PREF_NAME = "Coastsplit";
    public static final String KEY_TOKEN = "login_token";
    public static final String IS_LOGIN = "IsLoggedIn";
    public static final String IS_REMEMBER = "IsRemember";

    // Shared Preferences reference
    private SharedPreferences pref;

    // Editor reference for Shared preferences
    private SharedPreferences.Editor editor;

    // Context
    private Context _context;
    public static boolean isRunning = false;

    // Constructor
    @SuppressLint("CommitPrefEdits")
	public SessionManager(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // One editor is reused by every setter, and each setter commits its own change, which is
        // why the missing-commit lint warning is suppressed here.
        editor = pref.edit();
    }

    public void logoutUser(boolean invalid) {
        try {

            // The logged-out flag is committed before the login screen starts, so it is already
            // false when that screen runs, even if the launch then fails.
            setBoolSession(IS_LOGIN, false);
            // Starting Login Activity
            Intent i = new Intent(_context, LoginActivity.class);
            // Closing all the Activities
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Add new Flag to start new Activity
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A true argument adds the extra "invalid" with the value "yes".
            if (invalid)
                i.putExtra("invalid", "yes");

            // Starting Login Activity
            _context.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the login flag is reset; stored strings and other flags keep their values.
     */
    public void clearPreference() {
        try {
            setBoolSession(IS_LOGIN, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setStringSession(String key, String strVal) {
        try {
            editor.putString(key, strVal);
            // commit() writes synchronously, so a read right after this call sees the new value.
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getStringSession(String key) {

        // A key that was never stored yields an empty string, not null.
        return (pref.getString(key, ""));
    }

    public void setBoolSession(String key, boolean boolVal) {
        try {
            editor.putBoolean(key, boolVal);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean getBoolSession(String key) {

        // A key that was never stored reads as false.
        return (pref.getBoolean(key, false));
    }
}
