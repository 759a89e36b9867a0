package com.renrifen.costsplit

import android.Manifest
import android.content.Context
import android.os.Looper
import com.google.gson.Gson
import com.parse.ParseAccess
import com.parse.ParseUser
import com.renrifen.costsplit.retrofit.APIClient
import com.renrifen.costsplit.retrofit.ApiInterface
import com.renrifen.costsplit.retrofit.appUpdate.AppResponse
import com.renrifen.costsplit.ui.splash.SplashActivity
import com.renrifen.costsplit.ui.utils.SessionManager
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.Request
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** What every area's tests need: the app's config and Parse set up, users, waiting. */
object TestSupport {

    data class TestUser(val email: String, val password: String, val objectId: String)

    val mailDir = File("data/mail")
    val http = OkHttpClient()

    /**
     * Retrofit 2.9 picks its Android platform (callbacks on the main looper) only when
     * java.vm.name is "Dalvik"; this loads retrofit2.Platform once per Robolectric sandbox with
     * that name. OkHttp's Platform reads the same property, so it is loaded first. Call it before
     * any Retrofit use.
     */
    @Synchronized
    fun useAndroidRetrofit() {
        okhttp3.internal.platform.Platform.get()
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        try {
            Class.forName("retrofit2.Platform", true, retrofit2.Retrofit::class.java.classLoader)
        } finally {
            System.setProperty("java.vm.name", vm)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until cond holds (background callbacks are posted there). */
    fun waitUntil(what: String, timeoutMs: Long = 30_000, cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (cond()) return
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Fetches the config through the app's API and stores it as SplashActivity does; sets Parse up. */
    fun setUpConfig(): AppResponse {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        useAndroidRetrofit()
        val info = APIClient.getClientUser().create(ApiInterface::class.java).appUpdateForUser().execute().body()!!
        app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE).edit()
            .putString("UserInfo", Gson().toJson(info)).commit()
        val session = SessionManager(app)
        session.setStringSession(SessionManager.KEY_PARSE_URL, info.api_live.server_url)
        session.setStringSession(SessionManager.KEY_PARSE_INVALID_KEY_MSG, info.api_live.invalid_key_message)
        SplashActivity.setUpParse(app, info.api_live)
        return info
    }

    /** After each test: Parse keeps static state per sandbox, so the next test can set it up again. */
    fun tearDown() {
        try {
            ParseUser.logOut()
        } catch (e: Exception) {
        }
        ParseAccess.destroy()
    }

    fun uniqueEmail(prefix: String = "user") = "$prefix${System.nanoTime()}@example.com"

    /** Signs a user up the way the app does and opens the verification link of its mail. */
    fun newVerifiedUser(name: String = "Test User"): TestUser {
        val email = uniqueEmail()
        val password = "secret1"
        val since = System.currentTimeMillis()
        val user = ParseUser()
        user.username = email.toLowerCase()
        user.email = email
        user.put("name", name)
        user.setPassword(password)
        user.signUp()
        val id = user.objectId
        ParseUser.logOut()
        get(awaitMail("verify", email, since).getString("link"))
        return TestUser(email, password, id)
    }

    /** Logs in with the SDK and writes what LoginActivity writes, so screens that read it work. */
    fun logIn(email: String, password: String): ParseUser {
        val user = ParseUser.logIn(email, password)
        val app = RuntimeEnvironment.getApplication()
        val session = SessionManager(app)
        session.setBoolSession(SessionManager.IS_LOGIN, true)
        session.setStringSession(SessionManager.KEY_PASSWORD, password)
        session.setStringSession(SessionManager.KEY_USERID, email)
        session.setStringSession(SessionManager.KEY_TOKEN, "test-token")
        app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE).edit().putBoolean("isLoggedIn", true).commit()
        app.getSharedPreferences("FB", Context.MODE_PRIVATE).edit().putBoolean("fbhide", true).commit()
        return user
    }

    /** The newest mail of a kind (verify|reset|mail) to an address written since a time. */
    fun awaitMail(kind: String, to: String, since: Long): JSONObject {
        val suffix = "-" + kind + "-" + to.replace(Regex("[^A-Za-z0-9@._-]"), "_") + ".json"
        val deadline = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < deadline) {
            val newest = mailDir.list()?.filter { !it.startsWith(".") && it.endsWith(suffix) }?.maxOrNull()
            if (newest != null && newest.substringBefore('-').toLong() >= since) {
                return JSONObject(File(mailDir, newest).readText())
            }
            Thread.sleep(50)
        }
        throw AssertionError("no '$kind' mail to $to in ${mailDir.absolutePath}")
    }

    fun get(url: String): String = http.newCall(Request.Builder().url(url).build()).execute().use { it.body()!!.string() }

    /** A REST call to the backend with the master key (test data only; after setUpConfig). */
    fun rest(method: String, path: String, body: JSONObject? = null): JSONObject {
        val request = Request.Builder()
            .url(SessionManager(RuntimeEnvironment.getApplication()).getStringSession(SessionManager.KEY_PARSE_URL) + path)
            .header("X-Parse-Application-Id", "costsplit-app")
            .header("X-Parse-Master-Key", "costsplit-master-key")
            .method(method, body?.let { RequestBody.create(MediaType.parse("application/json"), it.toString()) })
            .build()
        return http.newCall(request).execute().use {
            val text = it.body()!!.string()
            if (!it.isSuccessful) throw AssertionError("$method $path: $text")
            JSONObject(text)
        }
    }

    /** An "old user" of the app's previous version: verified, with a v2_id, made with the master key. */
    fun makeOldUser(email: String, password: String): String {
        val id = rest("POST", "users", JSONObject().put("username", email).put("email", email)
            .put("password", password).put("name", "Old User").put("v2_id", 1000 + (System.nanoTime() % 9000)))
            .getString("objectId")
        rest("PUT", "users/$id", JSONObject().put("emailVerified", true))
        return id
    }
}
