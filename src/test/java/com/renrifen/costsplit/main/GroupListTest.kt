/*
 * Tests the main screen's group list with Robolectric against a Parse server: each test builds its
 * users, groups and memberships through TestSupport and MainTestData, launches MainActivity, and
 * then polls with waitUntil until the RecyclerView's item count settles before it checks row names
 * or server rows. Every group name carries a per-run tag, so the search filter and the order
 * checks only see rows made in that test. setUp runs TestSupport.setUpConfig before each test and
 * tearDown runs TestSupport.tearDown after it. The join helper drives the join-by-code dialog once
 * and returns the toast it produces, so one test can check each answer in turn.
 */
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
import android.widget.EditText
import org.json.JSONObject
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import org.junit.Assert.assertTrue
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

    /** J9: the user's groups newest first, search, offline placeholder, retry, a live update (not another user's group). */
    @Test
    fun groupListShowsSearchesRefreshesAndUpdatesLive() {
        // This user is logged in only over REST, so the group it makes later comes from a session
        // that is not on this phone, and the list must not pick it up.
        val other = MainTestData.logIn(TestSupport.newVerifiedUser("Stranger"))
        val u = TestSupport.newVerifiedUser("Lister")
        val me = TestSupport.logIn(u.email, u.password)
        // Takes the last six digits of the nanosecond clock, e.g. 1234567890123 gives "890123", so
        // names from other runs differ from this one.
        val tag = System.nanoTime().toString().takeLast(6)
        // Beta is created after Alpha, so a newest-first list puts Beta in row 0.
        MainTestData.group(me, "Alpha $tag")
        MainTestData.group(me, "Beta $tag")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.recyclerGroupList)
        // The list loads asynchronously, so the check polls instead of reading the adapter right
        // after setup.
        waitUntil("two groups") { list.adapter!!.itemCount == 2 }
        assertEquals(listOf("Beta $tag", "Alpha $tag"), MainTestData.rowNames(list))

        // The SearchView is the action view of the search item in the Robolectric options menu.
        val search = shadowOf(main).optionsMenu.findItem(R.id.action_search).actionView as SearchView
        // Passing false for submit filters on the text change alone, and "Alph" matches only the
        // Alpha row.
        search.setQuery("Alph", false)
        waitUntil("filtered") { list.adapter!!.itemCount == 1 }
        assertEquals(listOf("Alpha $tag"), MainTestData.rowNames(list))
        // An empty query brings back the whole list.
        search.setQuery("", false)
        waitUntil("unfiltered") { list.adapter!!.itemCount == 2 }

        val cm = main.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The current network info is kept so it can be restored once the offline check is done.
        val network = cm.activeNetworkInfo
        // With no active network, the app sees the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null)
        // The offline layout is asserted straight after the click, without waiting, so the retry
        // must show it synchronously.
        main.findViewById<View>(R.id.txtRetry).performClick()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.offlineLayout).visibility)
        shadowOf(cm).setActiveNetworkInfo(network)
        // A second retry with the network back should reload the list.
        main.findViewById<View>(R.id.txtRetry).performClick()
        // the refresh has ended (its spinner is gone): a later answer would replace the live group
        waitUntil("back online") { !ShadowDialog.getLatestDialog().isShowing && main.findViewById<View>(R.id.grouplistFragMain).visibility == View.VISIBLE && list.adapter!!.itemCount == 2 }

        Thread.sleep(1000) // the live subscriptions are in place
        // Another user's unshared group with no membership for this user; if the live update took
        // it, the count would move past three.
        MainTestData.group(other.getString("objectId"), other.getString("sessionToken"), "Foreign $tag", false, 100000)
        MainTestData.group(me, "Gamma $tag")
        waitUntil("live group") { list.adapter!!.itemCount == 3 }
        // Gamma is the newest group, so it must head the list above the two older rows.
        assertEquals(listOf("Gamma $tag", "Beta $tag", "Alpha $tag"), MainTestData.rowNames(list))
    }

    /** J13: a long press on a row of a search result and Yes hide that group for this user only. */
    @Test
    fun removeGroupByLongPress() {
        val u = TestSupport.newVerifiedUser("Remover")
        val me = TestSupport.logIn(u.email, u.password)
        val tag = System.nanoTime().toString().takeLast(6)
        // Drop is created before Keep, so Drop is the older group.
        val gone = MainTestData.group(me, "Drop $tag")
        val kept = MainTestData.group(me, "Keep $tag")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.recyclerGroupList)
        waitUntil("two groups") { list.adapter!!.itemCount == 2 }
        val search = shadowOf(main).optionsMenu.findItem(R.id.action_search).actionView as SearchView
        search.setQuery("Drop", false) // its row 0 is the older group, row 1 of the whole list
        waitUntil("filtered") { list.adapter!!.itemCount == 1 }
        // The filtered list has one row, and a long press on it should open the
        // remove-confirmation dialog.
        MainTestData.touch(list, MainTestData.rows(list)[0], long = true)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Remove Group", dialog.findViewById<TextView>(R.id.txtHeader).text)
        assertEquals("Are you sure you want to delete Drop $tag?", dialog.findViewById<TextView>(R.id.txt_dailog).text)
        dialog.findViewById<View>(R.id.txt_yes).performClick()
        // The only row leaves the filtered list once the removal is confirmed.
        waitUntil("row removed") { list.adapter!!.itemCount == 0 }
        search.setQuery("", false)
        waitUntil("unfiltered") { list.adapter!!.itemCount == 1 }
        assertEquals(listOf("Keep $tag"), MainTestData.rowNames(list))
        // Reads every membership row of this user, hidden ones included, to show that removing a
        // group changes a flag and does not delete the row.
        val rows = MainTestData.find("group_members", JSONObject().put("user_id", MainTestData.pointer("_User", me.objectId)), me.sessionToken)
        // Maps each group id to its is_user_visible flag: the kept group stays true and the
        // removed one becomes false.
        assertEquals(mapOf(kept to true, gone to false), rows.associate { it.getJSONObject("group_id").getString("objectId") to it.getBoolean("is_user_visible") })
    }

    /**
     * Opens the join dialog, enters the code, taps Join and returns the trimmed text of the toast
     * it causes; main must already be on screen.
     */
    private fun join(main: MainActivity, code: String): String {
        // Clearing the toast is what makes the wait below see only this attempt's answer, not the
        // one left by the previous call.
        ShadowToast.reset()
        main.findViewById<View>(R.id.fabJoinGroup).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.edtCode).setText(code)
        dialog.findViewById<View>(R.id.txtJoin).performClick()
        waitUntil("join answer") { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast().trim()
    }

    /** J12: every answer of join-by-code; a hidden membership comes back; the members are notified. */
    @Test
    fun joinGroupByCode() {
        val ownerUser = TestSupport.newVerifiedUser("Owner")
        val owner = MainTestData.logIn(ownerUser)
        val ownerId = owner.getString("objectId")
        val session = owner.getString("sessionToken")
        // A token unique to this run, so the push check below can match only this owner's
        // notification.
        val token = "owner-token-${System.nanoTime()}"
        MainTestData.rest("PUT", "users/$ownerId", JSONObject().put("firebase_token", token), session)
        // The base is a multiple of ten, e.g. a remainder of 345678 gives 1_000_000 + 3_456_780 =
        // 4_456_780, so base+1 to base+9 share every digit but the last and differ from run to
        // run.
        val base = 1_000_000 + (System.nanoTime() % 8_000_000).toInt() * 10 // 7 digits: never a generated code
        // Four groups of the owner cover the join cases: shareable, not shareable, already joined
        // and hidden.
        val shared = MainTestData.group(ownerId, session, "Shared $base", true, base + 1)
        MainTestData.group(ownerId, session, "Closed $base", false, base + 2)
        val already = MainTestData.group(ownerId, session, "Already $base", true, base + 3)
        val hidden = MainTestData.group(ownerId, session, "Hidden $base", true, base + 4)
        val u = TestSupport.newVerifiedUser("Joiner")
        val me = TestSupport.logIn(u.email, u.password)
        // The joiner is already a visible member of this group.
        MainTestData.member(me.objectId, already, true, me.sessionToken)
        // A hidden membership; its row id is kept to check later that joining again reuses this
        // row.
        val hiddenRow = MainTestData.member(me.objectId, hidden, false, me.sessionToken)
        // Push files older than this time are ignored.
        val since = System.currentTimeMillis()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Only the Already group shows, because the Hidden membership is invisible.
        waitUntil("list") { main.findViewById<RecyclerView>(R.id.recyclerGroupList).adapter!!.itemCount == 1 }

        assertEquals("Enter Group Code", join(main, ""))
        assertEquals("Invalid group code.", join(main, "12.5"))
        assertEquals("Invalid group code.", join(main, "12a4"))
        // base+9 was never created, so no group has this code.
        assertEquals("Invalid group code.", join(main, (base + 9).toString()))
        assertEquals("This Group is not shareable.", join(main, (base + 2).toString()))
        assertEquals("You already added in this group.", join(main, (base + 3).toString()))
        assertEquals("Group joined successfully.", join(main, (base + 4).toString()))
        // Joining the hidden group makes its existing membership row visible again.
        assertTrue(MainTestData.rest("GET", "classes/group_members/$hiddenRow", null, me.sessionToken).getBoolean("is_user_visible"))
        assertEquals("Group joined successfully.", join(main, (base + 1).toString()))
        // single() fails if the join created no membership row or more than one.
        val row = MainTestData.find("group_members", JSONObject().put("user_id", MainTestData.pointer("_User", me.objectId))
            .put("group_id", MainTestData.pointer("groups", shared)), me.sessionToken).single()
        // The new member is expected to get weight 1, with visibility and notifications on.
        assertEquals(1, row.getInt("weight"))
        assertTrue(row.getBoolean("is_user_visible") && row.getBoolean("is_notification"))
        // Polls the files in data/fcm for one written during this test that holds the owner's
        // token and the join message.
        waitUntil("push to the owner") {
            File("data/fcm").listFiles()!!.any { it.lastModified() >= since && it.readText().let { t -> t.contains(token) && t.contains("Joiner join Shared $base") } }
        }
    }
}
