/*
 * Tests MainActivity's features outside the group list with Robolectric: the one-time intro hint
 * on the FAB, logout from the drawer online and offline, editing the profile with a photo upload
 * and its removal, the how-to-use video, and the share, rate and about entries. setUp creates and
 * logs in a fresh verified user, stored in me, before each test, and tearDown runs
 * TestSupport.tearDown. The helpers launch MainActivity, fire a drawer item and return the intent
 * it started, advance the paused main looper by a given time, and find the intro overlay among the
 * decor view's children. Server state is checked through REST calls or by fetching me again.
 */
package com.renrifen.costsplit.main

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import co.mobiwise.materialintro.view.MaterialIntroView
import com.google.android.material.navigation.NavigationView
import com.parse.ParseUser
import com.renrifen.costsplit.R
import com.renrifen.costsplit.TestSupport
import com.renrifen.costsplit.TestSupport.waitUntil
import com.renrifen.costsplit.ui.howtouse.YoutubeActivity
import com.renrifen.costsplit.ui.login.LoginActivity
import com.renrifen.costsplit.ui.main.MainActivity
import com.renrifen.costsplit.ui.profile.ProfileActivity
import com.renrifen.costsplit.ui.webview.WebViewActivity
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Set in setUp before each test, so every test runs as a new logged-in user.
     */
    private lateinit var me: ParseUser

    @Before
    fun setUp() {
        TestSupport.setUpConfig()
        val u = TestSupport.newVerifiedUser("Main User")
        me = TestSupport.logIn(u.email, u.password)
    }

    @After
    fun tearDown() = TestSupport.tearDown()

    /**
     * setup() takes the activity through create, start, resume and visible before returning it.
     */
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Fires the drawer item as a menu selection and returns the next intent the activity started;
     * Robolectric gives null if none was started.
     */
    private fun drawer(main: MainActivity, item: Int): Intent {
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        return shadowOf(main).nextStartedActivity
    }

    /**
     * Moves the main looper's clock forward by ms and runs every task that comes due in that time.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * The intro overlay is attached as a direct child of the window's decor view; returns null
     * when none is attached.
     */
    private fun intro(main: Activity) = (main.window.decorView as ViewGroup).let { d ->
        (0 until d.childCount).map { d.getChildAt(it) }.filterIsInstance<MaterialIntroView>().firstOrNull()
    }

    /** The FAB hint shows its text once; a touch dismisses it for good. */
    @Test
    fun fabIntroShowsOnceUntilTouched() {
        val main = main()
        // The hint is posted with a delay, so the looper has to advance before the hint can be
        // found.
        idleFor(200)
        val intro = intro(main)!!
        assertTrue((0 until intro.childCount).any { (intro.getChildAt(it) as? TextView)?.text == "Create or join group from here." })
        // A single ACTION_UP inside the overlay is enough to dismiss it.
        intro.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5f, 5f, 0))
        assertNull(intro(main))
        val again = main()
        idleFor(200)
        // A second MainActivity shows no hint, so the dismissal outlasts the first activity.
        assertNull(intro(again))
    }

    /** J7: log out from the drawer: the token leaves the server, the session ends, login opens. */
    @Test
    fun logOutFromDrawer() {
        // The user gets a server-side push token so the logout has a token to clear.
        me.put("firebase_token", "token-${System.nanoTime()}")
        me.save()
        val main = main()
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.navLogout, 0)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(main.getString(R.string.logoutWarning), dialog.findViewById<TextView>(R.id.txt_dailog).text)
        dialog.findViewById<View>(R.id.txt_yes).performClick()
        waitUntil("login screen") { main.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertNull(ParseUser.getCurrentUser())
        // Reads the user back with the master key, outside the app's own session, which logout has
        // already ended.
        val stored = TestSupport.http.newCall(Request.Builder().url("https://localhost:28443/parse/users/${me.objectId}")
            .header("X-Parse-Application-Id", "costsplit-app").header("X-Parse-Master-Key", "costsplit-master-key").build())
            .execute().use { JSONObject(it.body()!!.string()) }
        // The token field must be gone from the stored user.
        assertFalse(stored.has("firebase_token"))
    }

    /** J7 offline: logout is not held up until the token's save can reach the server. */
    @Test
    fun logOutOffline() {
        me.put("firebase_token", "token-${System.nanoTime()}")
        me.save()
        val main = main()
        // Takes away the network and broadcasts the no-connectivity change, so the app knows it is
        // offline before the logout starts.
        shadowOf(main.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        main.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true))
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.navLogout, 0)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.txt_yes).performClick()
        // The activity must still finish and the session end even though the token's save cannot
        // reach the server.
        waitUntil("login screen") { main.isFinishing }
        assertNull(ParseUser.getCurrentUser())
    }

    /**
     * Opens the profile by tapping the name in the drawer header, builds ProfileActivity from the
     * captured intent, lets its load finish, and then switches it to edit mode.
     */
    private fun openProfile(): ProfileActivity {
        val main = main()
        main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<View>(R.id.txtFullName).performClick()
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        TestSupport.idle()
        shadowOf(profile).clickMenuItem(R.id.action_edit)
        return profile
    }

    /**
     * Opens the photo-source dialog, taps the chosen option and lets the resulting work run for
     * 400 ms.
     */
    private fun pickPhoto(profile: ProfileActivity, choice: Int) {
        profile.findViewById<View>(R.id.circleImageViewAdd).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(choice).performClick()
        idleFor(400)
    }

    private fun photoUrl(icon: String) = "https://bucket.spaces.example/costsplit/app/profiles/$icon"

    /**
     * Returns the HTTP status of a plain GET, used to see whether the stored photo exists.
     */
    private fun status(url: String) = TestSupport.http.newCall(Request.Builder().url(url).build()).execute().use { it.code() }

    /** J8: profile from the header: edit name and mobile, a gallery photo to the S3 store, then remove it. */
    @Test
    fun profileEditWithPhotoThenRemove() {
        // With the storage permission granted up front, the gallery option can start the pick
        // intent without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val profile = openProfile()
        profile.findViewById<EditText>(R.id.edtFname).setText("Renamed User")
        profile.findViewById<EditText>(R.id.edtMobile).setText("9876543210")
        pickPhoto(profile, R.id.txtGallery)
        val pick = shadowOf(profile).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // A drawable from the project's resources is copied into a temp file and delivered as the
        // picked image.
        val photo = File.createTempFile("photo", ".png")
        File("src/main/res/drawable/ic_group_place.png").copyTo(photo, true)
        // Hands the result back the way the gallery would, with the file's URI as its data.
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        profile.findViewById<View>(R.id.btnUpdateProfile).performClick()
        // The save includes an upload, so the wait is longer than the default.
        waitUntil("profile saved", 60_000) { profile.isFinishing }
        me.fetch()
        assertEquals("Renamed User", me.getString("name"))
        assertEquals("9876543210", me.getString("mobile"))
        val icon = me.getString("icon")!!
        // The stored icon name must resolve to an existing file in the store.
        assertEquals(200, status(photoUrl(icon)))

        val again = openProfile()
        // The Remove option clears the photo instead of picking a new one.
        pickPhoto(again, R.id.txtRemove)
        again.findViewById<View>(R.id.btnUpdateProfile).performClick()
        waitUntil("photo removed", 60_000) { again.isFinishing }
        me.fetch()
        assertNull(me.getString("icon"))
        // Deletion from the store is polled, because it may finish after the profile save does.
        waitUntil("deleted from the store") { status(photoUrl(icon)) == 404 }
    }

    /** J25: how-to-use from the drawer plays the video on the stand-in player and closes at its end. */
    @Test
    fun howToUseVideoPlaysAndCloses() {
        val intent = drawer(main(), R.id.navHowtoUse)
        val video = Robolectric.buildActivity(YoutubeActivity::class.java, intent).setup().get()
        TestSupport.idle()
        assertEquals(View.VISIBLE, video.findViewById<View>(R.id.playerview).visibility)
        assertFalse(video.isFinishing)
        // Advancing the clock 3.5 s lets the player reach its end, which is expected to close the
        // activity.
        idleFor(3500)
        assertTrue(video.isFinishing)
    }

    /** J27: share app with the config's message, rate us on the market, about us page. */
    @Test
    fun shareRateAndAboutFromDrawer() {
        val main = main()
        // Share comes wrapped in a chooser, and the real send intent is in EXTRA_INTENT.
        val chooser = drawer(main, R.id.navShare)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        // The shared text must equal the sharingMsg from the user info the activity loaded.
        assertEquals(main.getUserInfo(main)!!.sharingMsg, share.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("market://details?id=com.renrifen.costsplit", drawer(main, R.id.navRateUs).data.toString())
        assertEquals(WebViewActivity::class.java.name, drawer(main, R.id.navAboutUs).component!!.className)
    }
}
