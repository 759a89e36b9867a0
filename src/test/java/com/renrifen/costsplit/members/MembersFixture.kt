package com.renrifen.costsplit.members

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.parse.ParseACL
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.renrifen.costsplit.TestSupport
import com.renrifen.costsplit.ui.groupdetail.GroupDetailActivity
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.Date

/** A group stored through the SDK the way the app stores it, and a few moves on its screens. */
class MembersFixture(names: List<String>, outsiders: List<String> = emptyList()) {
    val me: TestSupport.TestUser
    val users = ArrayList<ParseUser>() // users[0] is the logged-in user
    val outsiders: List<ParseUser> // registered, not in the group
    val group: ParseObject

    init {
        TestSupport.setUpConfig()
        val others = names.drop(1).map { member(it) }
        this.outsiders = outsiders.map { member(it) }
        me = TestSupport.newVerifiedUser(names[0])
        users.add(TestSupport.logIn(me.email, me.password))
        users.addAll(others)
        group = ParseObject.create("groups").apply {
            put("user_id", users[0]); put("name", "Trip ${System.nanoTime()}"); put("currency", "INR")
            put("is_sharing", false); put("share_code", (100000..999999).random()); save()
        }
        users.forEach { join(it) }
    }

    /** A member account as AddMemberActivity makes it (unverified, public ACL), logged out again. */
    private fun member(name: String, mobile: String = "9876543210"): ParseUser {
        val email = TestSupport.uniqueEmail(name.toLowerCase())
        val user = ParseUser()
        user.username = email; user.email = email; user.setPassword("222222")
        user.put("name", name); user.put("mobile", mobile)
        user.acl = ParseACL().apply { publicReadAccess = true; publicWriteAccess = true }
        user.signUp()
        ParseUser.logOut()
        return user
    }

    fun join(user: ParseUser, weight: Int = 1) = ParseObject("group_members").apply {
        put("user_id", user); put("weight", weight); put("group_id", group)
        put("is_notification", true); put("is_user_visible", true); save()
    }

    /** An expense (get_by_id unset, the split in a weight array of {id, weight}) or, with to, a
     *  transfer. Saved through the SDK, or with otherDevice through REST: a change made by another
     *  phone, which the open screens only learn of by LiveQuery. */
    fun payment(payer: Int, amount: Double, vararg weights: Int, to: Int? = null, otherDevice: Boolean = false) {
        val array = JSONArray()
        weights.forEachIndexed { i, w -> if (w > 0) array.put(JSONObject().put("id", users[i].objectId).put("weight", w)) }
        if (!otherDevice) ParseObject("payments").apply {
            put("date", Date()); put("amount", amount); put("added_by", users[0]); put("group_id", group)
            put("pay_by_id", users[payer]); if (to == null) put("weight", array) else put("get_by_id", users[to])
            put("description", if (to == null) "Expense" else "Transfer"); save()
        } else {
            val ptr = { c: String, id: String -> JSONObject().put("__type", "Pointer").put("className", c).put("objectId", id) }
            val body = JSONObject().put("amount", amount).put("group_id", ptr("groups", group.objectId))
                .put("date", JSONObject().put("__type", "Date").put("iso", java.time.Instant.now().toString()))
                .put("added_by", ptr("_User", users[0].objectId)).put("pay_by_id", ptr("_User", users[payer].objectId))
            if (to == null) body.put("weight", array).put("description", "Expense") else body.put("get_by_id", ptr("_User", users[to].objectId))
            val request = okhttp3.Request.Builder().url("https://localhost:28443/parse/classes/payments")
                .header("X-Parse-Application-Id", "costsplit-app").header("X-Parse-Master-Key", "costsplit-master-key")
                .post(okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"), body.toString())).build()
            TestSupport.http.newCall(request).execute().use { require(it.isSuccessful) { it.body()!!.string() } }
        }
    }

    fun memberships(): List<ParseObject> =
        ParseQuery.getQuery<ParseObject>("group_members").whereEqualTo("group_id", group).include("user_id").find()

    /** The group screen as GroupListFragment opens it; it starts on the member list. */
    fun openGroup(): GroupDetailActivity {
        val intent = Intent(org.robolectric.RuntimeEnvironment.getApplication(), GroupDetailActivity::class.java)
            .putExtra("group_id", group.objectId).putExtra("group_name", group.getString("name"))
            .putExtra("group_icon", "").putExtra("group_currency", "INR").putExtra("group", group)
        return Robolectric.buildActivity(GroupDetailActivity::class.java, intent).setup().get()
    }

    companion object {
        /** Runs the main looper, frames and delayed tasks included, until cond holds. */
        fun waitFor(what: String, cond: () -> Boolean) = TestSupport.waitUntil(what, 45_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); cond()
        }

        /** Row texts of a list: "<name>|<amount>" etc., the TextViews of each row joined by '|'. */
        fun rows(list: RecyclerView): List<String> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 4000)
            return (0 until list.childCount).map { texts(list.getChildAt(it)).joinToString("|") }
        }

        fun texts(v: View): List<String> = when (v) {
            is TextView -> if (v.visibility == View.VISIBLE && v.text.isNotEmpty()) listOf(v.text.toString()) else emptyList()
            is android.view.ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }

        fun touch(list: RecyclerView, row: Int, holdMs: Long) {
            // a frame still pending (a list just filled) would lay the list out again under the finger
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            rows(list)
            val child = list.getChildAt(row)
            val x = child.left + child.width / 2f; val y = child.top + child.height / 2f
            val t = SystemClock.uptimeMillis()
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs))
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_UP, x, y, 0))
            shadowOf(Looper.getMainLooper()).idle()
        }

        fun tap(list: RecyclerView, row: Int) = touch(list, row, 50)
        fun longPress(list: RecyclerView, row: Int) = touch(list, row, 800)

        /** The newest dialog on screen that holds the view id. */
        fun dialogWith(id: Int): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id) != null }

        fun clickInDialog(id: Int) = dialogWith(id)!!.findViewById<View>(id).performClick().also { shadowOf(Looper.getMainLooper()).idle() }

        fun <T : Activity> follow(from: Activity, cls: Class<T>): T {
            val started = shadowOf(from).nextStartedActivity
            require(started.component!!.className == cls.name) { "started ${started.component}" }
            return Robolectric.buildActivity(cls, started).setup().get()
        }
    }
}
