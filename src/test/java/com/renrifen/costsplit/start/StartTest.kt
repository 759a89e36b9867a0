/*
 * Robolectric tests of the app's start. launch() builds SplashActivity, then polls until it either
 * starts another activity or shows an alert dialog, and returns the class name of the screen
 * opened, or null. launchWithConfig serves an edited copy of stubs/fixtures/api.json from a local
 * HttpServer and points APIClient.baseURLUserLive at it. It clears APIClient's private static
 * retrofitUser around the launch and restores both afterwards. The first test sets the FirstLaunch
 * preference to false before it expects MainActivity; other tests drive PlayGuideActivity's Next
 * and Skip and check the URLs the two web activities load, and TestSupport.tearDown runs after
 * each test.
 */
package com.renrifen.costsplit.start

import android.content.Context
import android.content.Intent
import android.widget.TextView
import com.renrifen.costsplit.R
import com.renrifen.costsplit.TestSupport
import com.renrifen.costsplit.retrofit.APIClient
import com.renrifen.costsplit.ui.login.LoginActivity
import com.renrifen.costsplit.ui.main.MainActivity
import com.renrifen.costsplit.ui.playguide.PlayGuideActivity
import com.renrifen.costsplit.ui.splash.SplashActivity
import com.renrifen.costsplit.ui.webview.InstructionWebActivity
import com.renrifen.costsplit.ui.webview.WebViewActivity
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.net.InetSocketAddress

/** J1 launch, J2 play guide, J26 web pages. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = TestSupport.tearDown()

    /** Starts the launcher and returns the class of the screen it opens (null: none). */
    private fun launch(): String? {
        TestSupport.useAndroidRetrofit()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var next: Intent? = null
        // Waits up to 20 000 ms, and a recorded activity start or a showing dialog ends the wait.
        // Robolectric's nextStartedActivity takes the intent off its queue, so each launch sees
        // only its own start.
        TestSupport.waitUntil("the splash to go on", 20_000) {
            next = shadowOf(app).nextStartedActivity
            next != null || ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true
        }
        // No screen means a dialog stopped the launch, and the splash must then still be open.
        if (next == null) assertFalse(splash.isFinishing)
        return next?.component?.className
    }

    @Test
    fun firstLaunchShowsPlayGuideThenLoggedInUserGoesToMain() {
        assertEquals(PlayGuideActivity::class.java.name, launch())

        val user = TestSupport.newVerifiedUser()
        TestSupport.logIn(user.email, user.password)
        // commit() writes before it returns, so the next splash already reads the flag as false.
        app.getSharedPreferences("FirstLaunch", Context.MODE_PRIVATE).edit().putBoolean("isFirstTimeLaunch", false).commit()
        assertEquals(MainActivity::class.java.name, launch())
    }

    /** Launches with the running stand-in's config changed by edit, served from here. */
    private fun launchWithConfig(edit: (String) -> String): String? {
        val config = edit(File("stubs/fixtures/api.json").readText()).toByteArray()
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/api.json") { ex ->
            ex.sendResponseHeaders(200, config.size.toLong())
            ex.responseBody.use { it.write(config) }
        }
        server.start()
        // The private static field is set to null before the launch and again after it, with the
        // base URL swapped in between.
        val cached = APIClient::class.java.getDeclaredField("retrofitUser").apply { isAccessible = true }
        val url = APIClient.baseURLUserLive
        try {
            cached.set(null, null)
            APIClient.baseURLUserLive = "http://localhost:${server.address.port}/"
            return launch()
        } finally {
            cached.set(null, null)
            APIClient.baseURLUserLive = url
            server.stop(0)
        }
    }

    @Test
    fun configGates() {
        // maintenance: its message, and no screen after it
        assertNull(launchWithConfig { it.replace("\"isServerUnderMaintainence\": false", "\"isServerUnderMaintainence\": true") })
        assertEquals(app.getString(R.string.strMaintenance),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        // Dismissed so that its isShowing turns false; otherwise the next launch's wait would end
        // at once on this old dialog.
        ShadowAlertDialog.getLatestAlertDialog().dismiss()

        // this version's entry asks for its web page
        val web = launchWithConfig { it.replace("\"isWebActivity\": false,\n            \"webLink\": \"https://app.example/whats-new.html\"",
            "\"isWebActivity\": true,\n            \"webLink\": \"https://app.example/whats-new.html\"") }
        // The replace takes effect only if the fixture has these two keys on adjacent lines with
        // exactly this indentation; otherwise the config is served unchanged.
        assertEquals(InstructionWebActivity::class.java.name, web)
    }

    @Test
    fun playGuideNextPagesAndSkipReachesLogin() {
        val guide = Robolectric.buildActivity(PlayGuideActivity::class.java).setup().get()
        TestSupport.idle()
        val text = guide.findViewById<TextView>(R.id.txtIntroDown)
        assertEquals(guide.getString(R.string.str_intro_0), text.text.toString())
        guide.findViewById<TextView>(R.id.txtNext).performClick()
        TestSupport.idle()
        assertEquals(guide.getString(R.string.str_intro_1), text.text.toString())

        guide.findViewById<TextView>(R.id.txtSkip).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // With true as the default, this passes only if Skip stored false.
        assertFalse(app.getSharedPreferences("FirstLaunch", Context.MODE_PRIVATE).getBoolean("isFirstTimeLaunch", true))
    }

    @Test
    fun webPagesOpenTheirLinks() {
        TestSupport.setUpConfig()
        val about = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()
        assertEquals("http://app.example/", shadowOf(about.findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl)

        val intent = Intent(app, InstructionWebActivity::class.java)
            .putExtra("isVersionMatch", true).putExtra("webLink", "https://app.example/whats-new.html")
        val page = Robolectric.buildActivity(InstructionWebActivity::class.java, intent).setup().get()
        assertEquals("https://app.example/whats-new.html", shadowOf(page.findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl)
    }
}
