/*
 * Tests the old-groups retrieval screen with Robolectric: it marks a user as old over REST,
 * creates two groups, and writes their old payments to a JSON file named after the first group in
 * data/old-payments. The activity is opened twice, first to skip it and then to tick every row and
 * retrieve them. The test then checks the created payments, the is_retrived flag of each group,
 * and that MainActivity lists the retrieved groups and follows a live rename. tearDown deletes the
 * payments file whether or not the test passed, and screen launches the activity and waits until
 * both old groups are listed.
 */
package com.renrifen.costsplit.main

import android.view.View
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.renrifen.costsplit.R
import com.renrifen.costsplit.TestSupport
import com.renrifen.costsplit.TestSupport.waitUntil
import com.renrifen.costsplit.ui.main.MainActivity
import com.renrifen.costsplit.ui.main.oldGroupList.OldGroupListActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OldGroupListTest {
    /**
     * Null until the test writes the payments file, so tearDown only deletes a file that was
     * created.
     */
    private var oldPayments: File? = null

    @Before
    fun setUp() {
        TestSupport.setUpConfig()
    }

    @After
    fun tearDown() {
        oldPayments?.delete()
        TestSupport.tearDown()
    }

    /**
     * Returns the activity with its list once both old groups have loaded.
     */
    private fun screen(): Pair<OldGroupListActivity, RecyclerView> {
        val old = Robolectric.buildActivity(OldGroupListActivity::class.java).setup().get()
        val list = old.findViewById<RecyclerView>(R.id.recyclerGroupList)
        waitUntil("old groups") { list.adapter!!.itemCount == 2 }
        return old to list
    }

    /** J16: an old user skips, then retrieves two old groups: their payments are created, both groups are marked and listed. */
    @Test
    fun skipThenRetrieveOldGroup() {
        // The other user exists only over REST; its group is used later to check that it does not
        // disturb the list.
        val other = MainTestData.logIn(TestSupport.newVerifiedUser("Stranger"))
        val u = TestSupport.newVerifiedUser("Old User")
        // Sets v2_id on the user over REST before the app logs in, so the app's session starts
        // with the user already marked as old.
        MainTestData.rest("PUT", "users/${u.objectId}", JSONObject().put("v2_id", 4711), MainTestData.logIn(u).getString("sessionToken"))
        val me = TestSupport.logIn(u.email, u.password)
        val group = MainTestData.group(me, "Old trip ${System.nanoTime()}")
        val group2 = MainTestData.group(me, "Old flat ${System.nanoTime()}")
        // An expense-type old payment (payment_type "0") in the first group, with a split weight
        // of 2 for this user.
        val expense = JSONObject().put("old_id", "1").put("group_id", group).put("added_by", me.objectId).put("pay_by_id", me.objectId)
            .put("amount", "120.5").put("date", "1556668800000").put("description", "Hotel").put("icon", "").put("payment_type", "0")
            .put("weight_details", JSONArray().put(JSONObject().put("id", me.objectId).put("weight", "2")))
        // A transfer-type old payment (payment_type "1") with the same user as sender and receiver
        // and no split entries.
        val transfer = JSONObject().put("old_id", "2").put("group_id", group).put("added_by", me.objectId).put("pay_by_id", me.objectId)
            .put("amount", "30").put("date", "1556755200000").put("description", "Paid back").put("icon", "").put("payment_type", "1")
            .put("receiver_id", me.objectId).put("sender_id", me.objectId).put("weight_details", JSONArray())
        // A copy of the expense moved to the second group, so retrieval has a payment for each
        // group.
        val rent = JSONObject(expense.toString()).put("old_id", "3").put("group_id", group2).put("description", "Rent")
        // One file holds all three payments under results, and it is named after the first group's
        // id alone.
        oldPayments = File("data/old-payments/a2-$group.json").apply { writeText(JSONObject().put("results", JSONArray().put(expense).put(transfer).put(rent)).toString()) }

        val (skipped, _) = screen()
        // Skip leads straight to MainActivity without retrieving anything.
        skipped.findViewById<View>(R.id.btnSkip).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(skipped).nextStartedActivity.component!!.className)

        val (old, list) = screen()
        for (row in MainTestData.rows(list)) {
            // Each tap should tick that row's checkbox, so both groups are selected.
            MainTestData.touch(list, row, long = false)
            assertTrue(row.findViewById<CheckBox>(R.id.checkbox).isChecked)
        }
        old.findViewById<View>(R.id.btnRetrive).performClick()
        // Retrieving creates payments on the server, so the wait allows up to a minute.
        waitUntil("payments created", 60_000) { old.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(old).nextStartedActivity.component!!.className)
        val payments = MainTestData.find("payments", JSONObject().put("group_id", MainTestData.pointer("groups", group)), me.sessionToken)
        // The amount strings are expected to be stored as numbers: 120.5 for the expense and 30
        // for the transfer.
        assertEquals(setOf(120.5, 30.0), payments.map { it.getDouble("amount") }.toSet())
        val split = payments.first { it.getString("description") == "Hotel" }.getJSONArray("weight").getJSONObject(0)
        assertEquals(2, split.getInt("weight"))
        // The transfer's receiver is expected to land in get_by_id as a pointer to this user.
        assertEquals(me.objectId, payments.first { it.getString("description") == "Paid back" }.getJSONObject("get_by_id").getString("objectId"))
        // each selected group is marked, not only the group of the last payment
        waitUntil("both groups marked") { listOf(group, group2).all { MainTestData.rest("GET", "classes/groups/$it", null, me.sessionToken).getBoolean("is_retrived") } }

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val mainList = main.findViewById<RecyclerView>(R.id.recyclerGroupList)
        waitUntil("retrieved groups listed") { mainList.adapter!!.itemCount == 2 }
        // The list is shown and the instructions are hidden once groups exist.
        assertEquals(View.VISIBLE, mainList.visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.txtInstructions).visibility)
        Thread.sleep(1000) // the live subscriptions are in place
        // A rename made outside the app must reach the open list through the live update.
        MainTestData.rest("PUT", "classes/groups/$group", JSONObject().put("name", "Old trip renamed"), me.sessionToken)
        waitUntil("renamed live, still listed") { MainTestData.rowNames(mainList).contains("Old trip renamed") }
        // another user's new group leaves the retrieved groups listed
        MainTestData.group(other.getString("objectId"), other.getString("sessionToken"), "Foreign", false, 100000)
        MainTestData.rest("PUT", "classes/groups/$group", JSONObject().put("name", "Old trip again"), me.sessionToken)
        waitUntil("renamed again, both listed") { MainTestData.rowNames(mainList).let { it.size == 2 && "Old trip again" in it } }
    }
}
