package com.renrifen.costsplit.main

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.parse.ParseUser
import com.renrifen.costsplit.R
import com.renrifen.costsplit.TestSupport
import com.renrifen.costsplit.TestSupport.waitUntil
import com.renrifen.costsplit.ui.main.MainActivity
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GroupListTest {
    @Before
    fun setUp() {
        TestSupport.setUpConfig()
    }

    @After
    fun tearDown() = TestSupport.tearDown()

    private fun rowNames(list: RecyclerView): List<String> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.txtGroupName).text.toString() }
    }

    /** J9: the user's groups newest first, search, offline placeholder, retry, a live update. */
    @Test
    fun groupListShowsSearchesRefreshesAndUpdatesLive() {
        val u = TestSupport.newVerifiedUser("Lister")
        val me = TestSupport.logIn(u.email, u.password)
        val tag = System.nanoTime().toString().takeLast(6)
        MainTestData.group(me, "Alpha $tag")
        MainTestData.group(me, "Beta $tag")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.recyclerGroupList)
        waitUntil("two groups") { list.adapter!!.itemCount == 2 }
        assertEquals(listOf("Beta $tag", "Alpha $tag"), rowNames(list))

        val search = shadowOf(main).optionsMenu.findItem(R.id.action_search).actionView as SearchView
        search.setQuery("alpha", false)
        waitUntil("filtered") { list.adapter!!.itemCount == 1 }
        assertEquals(listOf("Alpha $tag"), rowNames(list))
        search.setQuery("", false)
        waitUntil("unfiltered") { list.adapter!!.itemCount == 2 }

        val cm = main.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(null)
        main.findViewById<View>(R.id.txtRetry).performClick()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.offlineLayout).visibility)
        shadowOf(cm).setActiveNetworkInfo(network)
        main.findViewById<View>(R.id.txtRetry).performClick()
        waitUntil("back online") { main.findViewById<View>(R.id.grouplistFragMain).visibility == View.VISIBLE && list.adapter!!.itemCount == 2 }

        Thread.sleep(1000) // the live subscriptions are in place
        MainTestData.group(me, "Gamma $tag")
        waitUntil("live group") { list.adapter!!.itemCount == 3 }
        assertEquals("Gamma $tag", rowNames(list)[0])
    }
}

/** Test data made through the REST API, as another phone of the user would make it. */
object MainTestData {
    private val JSON = MediaType.parse("application/json")
    private const val SERVER = "https://localhost:28443/parse/"

    fun rest(method: String, path: String, body: JSONObject?, session: String?): JSONObject {
        val request = Request.Builder().url(SERVER + path)
            .header("X-Parse-Application-Id", "costsplit-app").header("X-Parse-Client-Key", "costsplit-client-key")
            .method(method, body?.let { RequestBody.create(JSON, it.toString()) })
        if (session != null) request.header("X-Parse-Session-Token", session)
        TestSupport.http.newCall(request.build()).execute().use { r ->
            val text = r.body()!!.string()
            if (!r.isSuccessful) throw AssertionError("$method $path -> ${r.code()} $text")
            return JSONObject(text)
        }
    }

    fun pointer(className: String, id: String) = JSONObject().put("__type", "Pointer").put("className", className).put("objectId", id)

    /** A group of the user with the user's membership; returns the group's objectId. */
    fun group(owner: ParseUser, name: String, sharing: Boolean = false, code: Int = (100000..999999).random()): String {
        val group = JSONObject().put("user_id", pointer("_User", owner.objectId)).put("name", name).put("currency", "\u20b9")
            .put("is_sharing", sharing).put("share_code", code).put("is_retrived", false).put("icon", "")
        val id = rest("POST", "classes/groups", group, owner.sessionToken).getString("objectId")
        member(owner.objectId, id, true, owner.sessionToken)
        return id
    }

    fun member(userId: String, groupId: String, visible: Boolean, session: String): String =
        rest("POST", "classes/group_members", JSONObject().put("user_id", pointer("_User", userId))
            .put("group_id", pointer("groups", groupId)).put("weight", 1).put("is_notification", true)
            .put("is_user_visible", visible), session).getString("objectId")

    fun find(className: String, where: JSONObject, session: String?): List<JSONObject> {
        val results = rest("GET", "classes/$className?where=" + java.net.URLEncoder.encode(where.toString(), "UTF-8"), null, session).getJSONArray("results")
        return (0 until results.length()).map { results.getJSONObject(it) }
    }
}
