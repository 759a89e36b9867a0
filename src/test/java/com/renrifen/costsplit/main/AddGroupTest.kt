/*
 * Covers creating a group, picking its currency and editing it on the add-group screen, reached
 * either from the main screen's button or from an intent built in the test. Each test starts with
 * a fresh verified user logged in. The server is read back through MainTestData's REST helpers
 * with that user's session token, so the checks see what was stored rather than the SDK's local
 * copy. Changes to the group list are awaited on a main screen built in the same test.
 */
package com.renrifen.costsplit.main

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.parse.ParseQuery
import com.parse.ParseUser
import com.renrifen.costsplit.R
import com.renrifen.costsplit.TestSupport
import com.renrifen.costsplit.TestSupport.waitUntil
import com.renrifen.costsplit.ui.addgroup.AddGroupActivity
import com.renrifen.costsplit.ui.groupdetail.GroupDetailActivity
import com.renrifen.costsplit.ui.main.MainActivity
import com.renrifen.costsplit.ui.main.groupList.GroupListModel
import com.renrifen.costsplit.ui.selectcurrency.SelectCurrencyActivity
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AddGroupTest {
    private lateinit var me: ParseUser

    @Before
    fun setUp() {
        TestSupport.setUpConfig()
        val u = TestSupport.newVerifiedUser("Group Maker")
        // The logged-in user is kept for its objectId and session token, which the REST checks
        // need.
        me = TestSupport.logIn(u.email, u.password)
    }

    @After
    fun tearDown() = TestSupport.tearDown()

    /**
     * Builds the screen directly in new-group mode, without going through the main screen.
     */
    private fun newGroupScreen() = Robolectric.buildActivity(AddGroupActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), AddGroupActivity::class.java).putExtra("isNewGroup", true)).setup().get()

    /** J10: from the main screen, a shared group with its 6-digit code and the creator's membership. */
    @Test
    fun createSharedGroup() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.recyclerGroupList)
        main.findViewById<View>(R.id.fabCreateGroup).performClick()
        // The screen is built from the intent the floating button started, so it gets exactly the
        // extras the main screen put in.
        val add = Robolectric.buildActivity(AddGroupActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals("Indian Rupee(INR)", add.findViewById<TextView>(R.id.txtCurrencyName).text)
        // An empty name stops the save with a field error before anything reaches the server.
        add.findViewById<View>(R.id.btnAddGrp).performClick()
        assertEquals("Group name required.", add.findViewById<EditText>(R.id.edtGroupName).error)
        // nanoTime makes the name unique, so the lookup by name below matches only this group.
        val name = "Trip ${System.nanoTime()}"
        add.findViewById<EditText>(R.id.edtGroupName).setText(name)
        add.findViewById<View>(R.id.switchShareGrp).performClick()
        add.findViewById<View>(R.id.btnAddGrp).performClick()
        waitUntil("group created") { add.isFinishing }
        assertEquals("Group Created Successfully. ", ShadowToast.getTextOfLatestToast())
        // single() fails unless exactly one group has this name.
        val group = MainTestData.find("groups", JSONObject().put("name", name), me.sessionToken).single()
        assertTrue(group.getBoolean("is_sharing"))
        assertTrue(group.getInt("share_code") in 0..999999)
        assertEquals("\u20b9", group.getString("currency"))
        val member = MainTestData.find("group_members", JSONObject().put("group_id", MainTestData.pointer("groups", group.getString("objectId"))), me.sessionToken).single()
        assertEquals(me.objectId, member.getJSONObject("user_id").getString("objectId"))
        assertEquals(1, member.getInt("weight"))
        val prefs = add.getSharedPreferences(add.packageName, Context.MODE_PRIVATE)
        // Creating this group leaves the value under this key at 1 in the app's private
        // preferences.
        assertEquals(1, prefs.getInt("GroupAd", 0))
        waitUntil("new group on the list") { MainTestData.rowNames(list) == listOf(name) }
    }

    /** J11: the backend's currencies, searched; the pick goes back to the group screen. */
    @Test
    fun selectCurrency() {
        val add = newGroupScreen()
        add.findViewById<View>(R.id.txtCurrencyName).performClick()
        val request = shadowOf(add).nextStartedActivityForResult
        // The request is kept so its result can later be delivered back to this same request.
        assertEquals(254, request.requestCode)
        val select = Robolectric.buildActivity(SelectCurrencyActivity::class.java, request.intent).setup().get()
        val list = select.findViewById<RecyclerView>(R.id.recyclerCurrency)
        // Waits until the backend's currencies fill the list with more than three rows.
        waitUntil("currencies") { list.adapter != null && list.adapter!!.itemCount > 3 }
        val search = shadowOf(select).optionsMenu.findItem(R.id.action_search).actionView as SearchView
        search.setQuery("eur", false)
        // Searching "eur" narrows the list to exactly one currency.
        waitUntil("search") { list.adapter!!.itemCount == 1 }
        val row = MainTestData.rows(list)[0]
        assertEquals("(\u20ac)", row.findViewById<TextView>(R.id.txt_symbol).text)
        row.performClick()
        assertTrue(select.isFinishing)
        // The finished screen's code and data are handed to the add-group screen by hand, since
        // the two activities were built separately.
        shadowOf(add).receiveResult(request.intent, shadowOf(select).resultCode, shadowOf(select).resultIntent)
        assertEquals("Euro(EUR)", add.findViewById<TextView>(R.id.txtCurrencyName).text)
    }

    /** J14: a group deleted meanwhile: Update shows the error and the screen is usable again. */
    @Test
    fun editDeletedGroupShowsError() {
        val id = MainTestData.group(me, "Gone ${System.nanoTime()}")
        // The group is fetched before it is deleted, so the edit intent still carries a full
        // object for a row that no longer exists.
        val group = ParseQuery.getQuery(GroupListModel::class.java).get(id)
        // Deletes the group over REST, bypassing the SDK's local state.
        MainTestData.rest("DELETE", "classes/groups/$id", null, me.sessionToken)
        val edit = Robolectric.buildActivity(AddGroupActivity::class.java, Intent(RuntimeEnvironment.getApplication(), AddGroupActivity::class.java)
            .putExtra("isNewGroup", false).putExtra("group_id", id).putExtra("group", group).putExtra("isGroupShare", false)).setup().get()
        edit.findViewById<View>(R.id.btnAddGrp).performClick()
        // The Update button becomes usable again once the failed save has been handled. After that
        // the toast carries the SDK's error text and no progress dialog is left showing.
        waitUntil("error shown") { edit.findViewById<View>(R.id.btnAddGrp).isEnabled }
        assertEquals("no results found for query", ShadowToast.getTextOfLatestToast().trim())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    /** J14: edit name, sharing and photo; the photo reaches the S3 store and the list shows the change. */
    @Test
    fun editGroupWithPhoto() {
        // Granting the storage permission in advance lets the gallery pick go ahead without a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // Six digits of nanoTime tell this run's names apart while keeping them short.
        val tag = System.nanoTime().toString().takeLast(6)
        val id = MainTestData.group(me, "Before $tag")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.recyclerGroupList)
        // The user's only group is the one created just above.
        waitUntil("list") { list.adapter!!.itemCount == 1 }
        val group = ParseQuery.getQuery(GroupListModel::class.java).get(id)
        val intent = Intent(main, AddGroupActivity::class.java).putExtra("isNewGroup", false).putExtra("group_id", id)
            .putExtra("group", group).putExtra("isGroupShare", false)
        val edit = Robolectric.buildActivity(AddGroupActivity::class.java, intent).setup().get()
        assertEquals("Before $tag", edit.findViewById<EditText>(R.id.edtGroupName).text.toString())
        edit.findViewById<EditText>(R.id.edtGroupName).setText("After $tag")
        edit.findViewById<View>(R.id.switchShareGrp).performClick()
        edit.findViewById<View>(R.id.imgGroupIcon).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.txtGallery).performClick()
        // Runs 400 ms of main-thread time, so a delayed start of the picker has happened before
        // the request is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        val pick = shadowOf(edit).nextStartedActivityForResult
        val photo = File.createTempFile("group", ".png")
        // A PNG from the app's own resources stands in as the picked photo, copied to a temp file
        // so it can be handed over as a file URI.
        File("src/main/res/drawable/ic_group_place.png").copyTo(photo, true)
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        edit.findViewById<View>(R.id.btnAddGrp).performClick()
        waitUntil("group updated", 60_000) { edit.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        // The static group object that the detail screen reads carries the new name.
        assertEquals("After $tag", GroupDetailActivity.groupobject.name)
        val stored = MainTestData.rest("GET", "classes/groups/$id", null, me.sessionToken)
        assertEquals("After $tag", stored.getString("name"))
        assertTrue(stored.getBoolean("is_sharing"))
        // The stored icon field holds only a file name, so the full address is the group's folder
        // plus that name.
        val url = "https://bucket.spaces.example/costsplit/app/groups/$id/" + stored.getString("icon")
        // A 200 from a plain GET shows the uploaded file can be read at that address.
        assertEquals(200, TestSupport.http.newCall(Request.Builder().url(url).build()).execute().use { it.code() })
        // The main screen's list follows the rename without being rebuilt.
        waitUntil("list shows the change") { MainTestData.rowNames(list) == listOf("After $tag") }
    }
}
