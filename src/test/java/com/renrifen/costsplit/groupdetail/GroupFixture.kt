/*
 * Builds a three-member group on a live Parse backend, saved the way the app's own screens save
 * one, then gives the group-detail tests helpers to add payments, open screens and drive views
 * under Robolectric. The constructor runs top to bottom. Bob and Carol are signed up first, and
 * each sign-up leaves nobody logged in. Alice is then logged in, so every later save and query
 * runs in her session. payment saves through the SDK, while remotePayment posts over REST, so open
 * screens learn of a remote payment only through their live queries. The companion helpers keep no
 * state and work on whatever list, dialog or toast a test hands them.
 */
package com.renrifen.costsplit.groupdetail

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.parse.ParseACL
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.renrifen.costsplit.R
import com.renrifen.costsplit.TestSupport
import com.renrifen.costsplit.ui.groupdetail.GroupDetailActivity
import com.renrifen.costsplit.ui.main.groupList.GroupListModel
import com.renrifen.costsplit.ui.utils.SessionManager
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.Instant
import java.util.Date

/**
 * A group of three made as the app makes it: Alice (logged in) creates it as AddGroupActivity does,
 * Bob and Carol are signed up and added as AddMemberActivity does, each with weight 1.
 */
class GroupFixture {
    val alice = TestSupport.newVerifiedUser("Alice")
    val bob = member("Bob")
    val carol = member("Carol")
    val group: GroupListModel

    init {
        // This must run after member() has run for Bob and Carol, because each member() ends with
        // logOut. Logging in here makes Alice the current user, whom the group's user_id and every
        // payment's added_by then take.
        TestSupport.logIn(alice.email, alice.password)
        val g = ParseObject.create("groups")
        // The nanoTime suffix keeps group names from repeating between runs on the same backend.
        // share_code is a random six-digit number from 100000 to 999999 inclusive.
        g.put("user_id", ParseUser.getCurrentUser()); g.put("name", "Trip ${System.nanoTime() % 100000}")
        g.put("currency", "INR"); g.put("is_sharing", true); g.put("share_code", (100000..999999).random())
        g.save()
        // Saves one membership row per person, Alice first, each with weight 1 and notification
        // and visibility on. The list holds ids, which user() turns into pointers.
        for (id in listOf(alice.objectId, bob, carol)) {
            val m = ParseObject("group_members")
            m.put("user_id", user(id)); m.put("weight", 1); m.put("group_id", g)
            m.put("is_notification", true); m.put("is_user_visible", true)
            m.save()
        }
        // Refetches the saved group so the fixture holds the server's copy. The cast works only if
        // the SDK returns "groups" rows as GroupListModel; otherwise it throws.
        group = ParseQuery.getQuery<ParseObject>("groups").get(g.objectId) as GroupListModel
    }

    /**
     * Makes a pointer to an existing user by id with no fields loaded, which is enough to store in
     * a relation field.
     */
    private fun user(id: String) = ParseUser.createWithoutData(ParseUser::class.java, id)

    /**
     * Signs up a user whose email also serves as username, with a fixed password, and returns its
     * objectId. The ACL opens read and write to every session, so Alice's later queries can see
     * Bob's and Carol's rows. signUp makes the new user current, hence the logOut before
     * returning.
     */
    private fun member(name: String): String {
        val email = TestSupport.uniqueEmail(name.lowercase())
        val user = ParseUser()
        user.username = email; user.email = email; user.setPassword("222222"); user.put("name", name)
        user.acl = ParseACL().apply { publicReadAccess = true; publicWriteAccess = true }
        user.signUp()
        ParseUser.logOut()
        return user.objectId
    }

    /** A payment as AddExpenseActivity (weights) or AddTransferActivity (receiver) saves it. */
    fun payment(desc: String, amount: Double, payer: String, receiver: String? = null, weights: Map<String, Int>? = null, date: Date = Date()): ParseObject {
        // The arguments decide whether this saves an expense or a transfer. weights becomes a JSON
        // array of {id, weight} objects, and receiver becomes a get_by_id pointer. For example,
        // weights Alice 1, Bob 1, Carol 2 store three entries, and the screens split 100 of that
        // as 25, 25 and 50. added_by is whoever is logged in, which is Alice after init.
        val p = ParseObject("payments")
        p.put("date", date); p.put("amount", amount); p.put("added_by", ParseUser.getCurrentUser())
        p.put("description", desc); p.put("group_id", group); p.put("pay_by_id", user(payer))
        if (receiver != null) p.put("get_by_id", user(receiver))
        if (weights != null) p.put("weight", JSONArray(weights.map { JSONObject().put("id", it.key).put("weight", it.value) }))
        p.save()
        return p
    }

    /** A payment added from another phone (REST), so only the screens' live queries bring it here. */
    fun remotePayment(desc: String, amount: Double, payer: String, receiver: String? = null) = remotePayment(group, desc, amount, payer, receiver)

    /** Opens the group as a tap in the group list does and waits for its members. */
    fun openDetail(): GroupDetailActivity {
        // The extras copy what a tap on a group-list row supplies: the id, name, icon, currency
        // and the group object itself.
        val intent = Intent(RuntimeEnvironment.getApplication(), GroupDetailActivity::class.java)
            .putExtra("group_id", group.objectId).putExtra("group_name", group.getString("name"))
            .putExtra("group_icon", "").putExtra("group_currency", "INR").putExtra("group", group)
        val activity = Robolectric.buildActivity(GroupDetailActivity::class.java, intent).setup().get()
        // Returns only once the static member list, filled from the server, holds exactly the
        // three ids. Tests that read balances or spinners rely on those members being loaded.
        TestSupport.waitUntil("members") { GroupDetailActivity.mainMemberList.map { it.id }.toSet() == setOf(alice.objectId, bob, carol) }
        return activity
    }

    /**
     * Setting the selected item fires the same listener a tap would, and idling lets the resulting
     * main-thread work finish before the caller looks up the tab's views.
     */
    fun tab(activity: GroupDetailActivity, id: Int) {
        activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = id
        TestSupport.idle()
    }

    /** The activity the app started last, built and shown. */
    inline fun <reified T : Activity> next(from: Activity): T =
        Robolectric.buildActivity(T::class.java, shadowOf(from).nextStartedActivity).setup().get()

    companion object {
        // Posts a payment through the Parse REST API, using the backend URL the app stored in its
        // session, so no SDK object in this process knows of it. Pointers and the date use Parse's
        // typed JSON forms. added_by is the payer, while the session token is the current user's.
        fun remotePayment(group: ParseObject, desc: String, amount: Double, payer: String, receiver: String? = null) {
            fun ptr(c: String, id: String) = JSONObject().put("__type", "Pointer").put("className", c).put("objectId", id)
            val body = JSONObject().put("description", desc).put("amount", amount).put("group_id", ptr("groups", group.objectId))
                .put("pay_by_id", ptr("_User", payer)).put("added_by", ptr("_User", payer))
                .put("date", JSONObject().put("__type", "Date").put("iso", Instant.now().toString()))
            // Without a receiver the body is an expense weighted only to the payer; with one it is
            // a transfer.
            if (receiver == null) body.put("weight", JSONArray().put(JSONObject().put("id", payer).put("weight", 1)))
            else body.put("get_by_id", ptr("_User", receiver))
            // trimEnd drops a trailing slash so the joined URL has a single slash before classes.
            val server = SessionManager(RuntimeEnvironment.getApplication()).getStringSession(SessionManager.KEY_PARSE_URL).trimEnd('/')
            val request = Request.Builder().url("$server/classes/payments")
                .header("X-Parse-Application-Id", "costsplit-app").header("X-Parse-Client-Key", "costsplit-client-key")
                .header("X-Parse-Session-Token", ParseUser.getCurrentUser().sessionToken)
                .post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build()
            // check throws with the response body as its message when the status is not 2xx, which
            // fails the calling test. use closes the response either way.
            TestSupport.http.newCall(request).execute().use { check(it.isSuccessful) { it.body()!!.string() } }
        }

        // Gives the latest toast's text with surrounding whitespace trimmed, or null when no toast
        // was shown.
        fun toast(): String? = ShadowToast.getTextOfLatestToast()?.trim()

        /** Lays a list out and gives its row views. */
        fun rows(list: RecyclerView): List<View> {
            // A RecyclerView creates row views only during layout, so it is measured and laid out
            // at a fixed 1080 by 4000 pixels. Only rows that fit in that height are returned, in
            // on-screen order.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 4000)
            return (0 until list.childCount).map { list.getChildAt(it) }
        }

        fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

        /** A finger on a row for holdMs (800: a long press). */
        fun touch(list: RecyclerView, row: Int, holdMs: Long) {
            // a frame still pending (a list just filled) would lay the list out again under the finger
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // Row positions come from a fresh layout. The down and up events hit the row's centre
            // with times t and t + holdMs, so the list sees a press of exactly that length; 50 ms
            // reads as a tap.
            val child = rows(list)[row]
            val x = child.left + child.width / 2f
            val y = child.top + child.height / 2f
            val t = SystemClock.uptimeMillis()
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs))
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_UP, x, y, 0))
            shadowOf(Looper.getMainLooper()).idle()
        }

        /** Taps a view of the newest dialog that has it. */
        fun clickInDialog(id: Int) {
            // last throws NoSuchElementException when no showing dialog holds the view. Taking the
            // newest matters when an earlier dialog is still listed.
            ShadowDialog.getShownDialogs().last { it.isShowing && it.findViewById<View>(id) != null }.findViewById<View>(id).performClick()
            TestSupport.idle()
        }
    }
}
