/*
 * Builds server state for the main-screen tests through Parse REST calls, and reads and touches
 * RecyclerView rows the way a user would. Every request goes through rest, which adds the app
 * headers and an optional session token, fails the test with the status and body on any
 * non-success answer, and parses the reply as a JSON object. group, member, logIn and find are
 * thin wrappers that shape their bodies or queries for rest, and group always adds the owner's
 * visible membership after creating the group. rows lays the list out at a fixed phone size before
 * reading its children, and rowNames and touch both depend on that layout.
 */
package com.renrifen.costsplit.main

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.parse.ParseUser
import com.renrifen.costsplit.R
import com.renrifen.costsplit.TestSupport
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Test data made through the REST API, as another phone of the user would make it. */
object MainTestData {
    private val JSON = MediaType.parse("application/json")
    private const val SERVER = "https://localhost:28443/parse/"

    /**
     * A null body gives a request with no body; otherwise the JSON is sent as text with the JSON
     * media type.
     */
    fun rest(method: String, path: String, body: JSONObject?, session: String?): JSONObject {
        val request = Request.Builder().url(SERVER + path)
            .header("X-Parse-Application-Id", "costsplit-app").header("X-Parse-Client-Key", "costsplit-client-key")
            .method(method, body?.let { RequestBody.create(JSON, it.toString()) })
        if (session != null) request.header("X-Parse-Session-Token", session)
        TestSupport.http.newCall(request.build()).execute().use { r ->
            val text = r.body()!!.string()
            // Throwing AssertionError turns a failed setup call into a test failure that shows the
            // method, path, status and body.
            if (!r.isSuccessful) throw AssertionError("$method $path -> ${r.code()} $text")
            return JSONObject(text)
        }
    }

    /**
     * The Parse pointer form used for relation fields and where-clauses.
     */
    fun pointer(className: String, id: String) = JSONObject().put("__type", "Pointer").put("className", className).put("objectId", id)

    /** A group owned by the user with the user's membership; returns the group's objectId. */
    fun group(owner: ParseUser, name: String, sharing: Boolean = false, code: Int = (100000..999999).random()) =
        group(owner.objectId, owner.sessionToken, name, sharing, code)

    /**
     * Creates the group and then the owner's membership with the returned id; both use the given
     * session, and the group id is returned only if both calls succeed.
     */
    fun group(ownerId: String, session: String, name: String, sharing: Boolean, code: Int): String {
        val group = JSONObject().put("user_id", pointer("_User", ownerId)).put("name", name).put("currency", "\u20b9")
            .put("is_sharing", sharing).put("share_code", code).put("is_retrived", false).put("icon", "")
        val id = rest("POST", "classes/groups", group, session).getString("objectId")
        member(ownerId, id, true, session)
        return id
    }

    /** Logs a user in through REST (not on this phone): objectId and sessionToken. */
    fun logIn(user: TestSupport.TestUser): JSONObject =
        rest("GET", "login?username=" + java.net.URLEncoder.encode(user.email.toLowerCase(), "UTF-8") + "&password=" + user.password, null, null)

    /**
     * Adds a membership with weight 1 and notifications on; visible false gives a hidden
     * membership. Returns the new row's objectId.
     */
    fun member(userId: String, groupId: String, visible: Boolean, session: String): String =
        rest("POST", "classes/group_members", JSONObject().put("user_id", pointer("_User", userId))
            .put("group_id", pointer("groups", groupId)).put("weight", 1).put("is_notification", true)
            .put("is_user_visible", visible), session).getString("objectId")

    /** The rows a RecyclerView shows, laid out on a phone-sized screen. */
    fun rows(list: RecyclerView): List<View> {
        // Measuring and laying out at exactly 1080 by 1920 makes the RecyclerView bind the rows
        // that fit that height; rows below it are not returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        // Children come back in layout order, which is top to bottom on screen.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    fun rowNames(list: RecyclerView) = rows(list).map { it.findViewById<TextView>(R.id.txtGroupName).text.toString() }

    /** Tap (long = false) or long press on a row, as a finger would. */
    fun touch(list: RecyclerView, row: View, long: Boolean) {
        // Aims at the row's centre in the list's own coordinates.
        val x = row.left + row.width / 2f
        val y = row.top + row.height / 2f
        // Both events share this down time, so the pair reads as one gesture.
        val t = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // For a long press, the clock moves 100 ms past the long-press timeout, so the pending
        // long-press callback fires before the finger lifts.
        if (long) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100L))
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        // Runs the work the touch posted, such as opening a dialog or toggling a row.
        TestSupport.idle()
    }

    fun find(className: String, where: JSONObject, session: String?): List<JSONObject> {
        // The where JSON is URL-encoded into the query, and the matching objects are read from the
        // reply's results array.
        val results = rest("GET", "classes/$className?where=" + java.net.URLEncoder.encode(where.toString(), "UTF-8"), null, session).getJSONArray("results")
        return (0 until results.length()).map { results.getJSONObject(it) }
    }
}
