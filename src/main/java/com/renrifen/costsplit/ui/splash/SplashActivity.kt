/*
 * Launch starts with one request for the app's configuration. A null body or a failed call shows a
 * toast and leaves the splash screen without retrying. A good response is saved to the session and
 * used to set Parse up. Then come the gates, in order: maintenance, which finishes; the general
 * message in checkMessage; the version message in checkVersion; and last openNext, which picks the
 * first screen. Each dialog passes control on through its next lambda, so later steps run only
 * after OK is pressed.
 */
package com.renrifen.costsplit.ui.splash

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import com.parse.Parse
import com.parse.ParseObject
import com.parse.ParseUser
import com.renrifen.costsplit.R
import com.renrifen.costsplit.retrofit.APIClient
import com.renrifen.costsplit.retrofit.ApiInterface
import com.renrifen.costsplit.retrofit.appUpdate.AppLive
import com.renrifen.costsplit.retrofit.appUpdate.AppResponse
import com.renrifen.costsplit.ui.base.BaseActivity
import com.renrifen.costsplit.ui.groupdetail.GroupDetailActivity
import com.renrifen.costsplit.ui.login.LoginActivity
import com.renrifen.costsplit.ui.main.MainActivity
import com.renrifen.costsplit.ui.main.groupList.GroupListModel
import com.renrifen.costsplit.ui.main.oldGroupList.OldGroupListActivity
import com.renrifen.costsplit.ui.playguide.PlayGuideActivity
import com.renrifen.costsplit.ui.utils.SessionManager
import com.renrifen.costsplit.ui.webview.InstructionWebActivity
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Launcher: fetches the app's config, stores it, sets Parse up, applies the config's gates
 * (maintenance, message, version) and opens the first screen.
 */
class SplashActivity : BaseActivity() {

    /**
     * Created in onCreate before getAppInfo runs. The network callback, showMessage and openNext
     * read it afterwards.
     */
    private var session: SessionManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        session = SessionManager(this@SplashActivity)
        getAppInfo()
    }

    private fun getAppInfo() {
        val apiInterface = APIClient.getClientUser().create(ApiInterface::class.java)
        apiInterface.appUpdateForUser().enqueue(object : Callback<AppResponse> {
            override fun onResponse(call: Call<AppResponse>, response: Response<AppResponse>) {
                // Retrofit also returns a null body for unsuccessful HTTP responses, so a server
                // error gets the same toast as a lost connection.
                val info = response.body()
                if (info == null) {
                    Toast.makeText(this@SplashActivity, getString(R.string.errInternet), Toast.LENGTH_LONG).show()
                    return
                }
                setUserInfo(this@SplashActivity, info)
                session!!.setStringSession(SessionManager.KEY_PARSE_URL, info.api_live.server_url)
                session!!.setStringSession(SessionManager.KEY_PARSE_INVALID_KEY_MSG, info.api_live.invalid_key_message)
                // Parse is set up before any gate, so the logout in showMessage and the screens
                // opened by openNext find it initialized.
                setUpParse(applicationContext, info.api_live)

                // Maintenance ends the launch: OK finishes the activity and no message, version
                // check or navigation follows.
                if (info.isServerUnderMaintainence) {
                    showMessage("", getString(R.string.strMaintenance), false, false) { finish() }
                } else {
                    checkMessage(info)
                }
            }

            override fun onFailure(call: Call<AppResponse>, t: Throwable) {
                Toast.makeText(this@SplashActivity, getString(R.string.errInternet), Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * msg_info.android: its web page replaces the app; its dialog is shown on every launch when
     * isRepeat, else once.
     */
    private fun checkMessage(info: AppResponse) {
        val msg = info.msg_info?.android
        // A web page takes precedence over the dialog and skips the version check entirely.
        if (msg != null && msg.webview.isWebActivity) {
            redirectToActivity(this, InstructionWebActivity::class.java, true, Bundle())
            return
        }
        // The message text is stored before it is shown, so a one-time message appears again only
        // when its text changes. For example, stored "A", new "A" and isRepeat false skip straight
        // to checkVersion.
        if (msg != null && msg.dialog.isDilog
            && (msg.dialog.isRepeat || getStringPreference(this, "msgShown") != msg.dialog.message)) {
            setStringPreference(this, "msgShown", msg.dialog.message)
            showMessage(msg.dialog.msgTitle, msg.dialog.message, msg.dialog.isUpdateAvailable, msg.dialog.isLogout) {
                checkVersion(info)
            }
            return
        }
        checkVersion(info)
    }

    /**
     * versions.android: the entry for this build's version code, if any.
     */
    private fun checkVersion(info: AppResponse) {
        // The numeric version code is compared as a string, so build 12 matches an entry "12" but
        // not "012".
        val versionCode = packageManager.getPackageInfo(packageName, 0).versionCode.toString()
        // Only the first matching entry counts. With no match, version is null, both branches are
        // skipped and openNext runs.
        val version = info.versions?.android?.firstOrNull { it.version_code == versionCode }
        if (version != null && version.msg_data.webview.isWebActivity) {
            val bundle = Bundle()
            bundle.putBoolean("isVersionMatch", true)
            bundle.putString("webLink", version.msg_data.webview.webLink)
            redirectToActivity(this, InstructionWebActivity::class.java, true, bundle)
            return
        }
        val dialog = version?.msg_data?.dialog
        // It uses its own preference key, versionMsgShown, so the general and version messages are
        // remembered independently.
        if (dialog != null && dialog.isDialogue
            && (dialog.isRepeat || getStringPreference(this, "versionMsgShown") != dialog.message)) {
            setStringPreference(this, "versionMsgShown", dialog.message)
            showMessage(dialog.msgTitle, dialog.message, dialog.isUpdateAvailable, dialog.isLogout) { openNext() }
            return
        }
        openNext()
    }

    /**
     * An update offers the store page; a log-out message logs the user out before going on.
     */
    private fun showMessage(title: String, message: String, isUpdate: Boolean, isLogout: Boolean, next: () -> Unit) {
        // Not cancellable, so only a button closes it and the chain cannot stall on a dismissed
        // dialog.
        val builder = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("OK") { _, _ ->
                if (isLogout) {
                    // The user is logged out before next() runs, so ParseUser.getCurrentUser() is
                    // null there and openNext cannot pick the group-detail, old-list or main
                    // screens.
                    ParseUser.logOut()
                    session!!.clearPreference()
                }
                next()
            }
        if (isUpdate) {
            // Update opens the store and finishes without calling next(), so the rest of the chain
            // never runs.
            builder.setNeutralButton("Update") { _, _ ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                finish()
            }
        }
        builder.show()
    }

    private fun openNext() {
        val extras = intent.extras
        // Notification extras win only with a logged-in Parse user, and the extras are forwarded
        // to the group-detail screen unchanged.
        if (extras != null && extras.getString("notification") == "true" && ParseUser.getCurrentUser() != null) {
            redirectToActivity(this, GroupDetailActivity::class.java, true, extras)
        } else if (getPreference(this, "isFirstTimeLaunch", true)) {
            redirectToActivity(this, PlayGuideActivity::class.java, true, null)
        } else if (session!!.getBoolSession(SessionManager.IS_LOGIN) && ParseUser.getCurrentUser() != null) {
            // A user with a v2_id number goes to the old group list instead of the main screen.
            if (ParseUser.getCurrentUser().getNumber("v2_id") != null) {
                redirectToActivity(this, OldGroupListActivity::class.java, true, null)
            } else {
                redirectToActivity(this, MainActivity::class.java, true, null)
            }
        } else {
            // This is the fallback whenever the session flag or the Parse user is missing.
            redirectToActivity(this, LoginActivity::class.java, true, null)
        }
    }

    companion object {
        /**
         * Sets Parse up once per process; Parse.initialize itself returns when it already ran.
         * The local datastore is enabled in the configuration (in this SDK version initialize
         * takes that setting from it).
         */
        fun setUpParse(context: Context, live: AppLive) {
            // Registered before Parse.initialize, as Parse requires for subclasses, so fetched
            // objects of that class come back as GroupListModel.
            ParseObject.registerSubclass(GroupListModel::class.java)
            Parse.initialize(
                Parse.Configuration.Builder(context)
                    .applicationId(live.app_id)
                    .clientKey(live.master_key)
                    .server(live.server_url)
                    .enableLocalDataStore()
                    .build()
            )
        }
    }
}
