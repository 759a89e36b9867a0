/*
 * Checks the group overview tab against payments saved beforehand: the totals, the member who
 * should pay next, the invite share intent, the two switches, the edit entry point and deleting
 * the whole group. Each test gets a fresh GroupFixture, so Alice is the logged-in user throughout.
 * Every check that depends on the server is polled with waitUntil rather than read once.
 */
package com.renrifen.costsplit.groupdetail

import android.content.Intent
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.parse.ParseObject
import com.parse.ParseQuery
import com.renrifen.costsplit.R
import com.renrifen.costsplit.TestSupport
import com.renrifen.costsplit.groupdetail.GroupFixture.Companion.clickInDialog
import com.renrifen.costsplit.ui.addgroup.AddGroupActivity
import com.renrifen.costsplit.ui.groupdetail.GroupDetailActivity
import com.renrifen.costsplit.ui.groupdetail.groupexpense.addexpense.AddExpenseActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J15: the group overview. */
@RunWith(RobolectricTestRunner::class)
class GroupOverviewTest {
    private lateinit var g: GroupFixture

    @Before
    fun setUp() {
        TestSupport.setUpConfig()
        g = GroupFixture()
    }

    @After
    fun tearDown() = TestSupport.tearDown()

    /**
     * The transaction-count text starts empty and is filled once the overview has loaded, so a
     * non-empty value signals that the other fields can be read.
     */
    private fun overview(): GroupDetailActivity {
        val detail = g.openDetail()
        g.tab(detail, R.id.nav_home)
        TestSupport.waitUntil("overview") { detail.findViewById<TextView>(R.id.txtNoOfTras).text.isNotEmpty() }
        return detail
    }

    private fun text(a: GroupDetailActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun totalsWhoPaysNextInviteSwitchesAndEdit() {
        // 100 split 1:1:2 paid by Alice, then Bob gives Alice 20: Alice +55, Bob -5, Carol -50
        g.payment("Dinner", 100.0, g.alice.objectId, weights = mapOf(g.alice.objectId to 1, g.bob to 1, g.carol to 2))
        g.payment("Repay", 20.0, g.bob, receiver = g.alice.objectId)
        val detail = overview()
        // Of the three balances, Carol's -50 is the lowest, so she is the one shown to pay next,
        // and txtMemberAmount then shows her balance.
        TestSupport.waitUntil("who pays next") { text(detail, R.id.txtLabelMemberName) == "Carol" }
        // The expected values are a count of 2 payments, a total of 100 + 20 = 120 summed over
        // both the expense and the transfer, and the share code the fixture stored.
        assertEquals(listOf(g.group.getString("name"), "2", "INR 120.00", "INR -50.0", g.group.getNumber("share_code").toString()),
            listOf(R.id.txtGroupName, R.id.txtNoOfTras, R.id.txtTotalAmountTrans, R.id.txtMemberAmount, R.id.txtShareCode).map { text(detail, it) })
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.cardPayNext).visibility)

        detail.findViewById<View>(R.id.imgSendMsgNav).performClick()
        val invite = shadowOf(detail).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, invite.action)
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Code:  " + g.group.getNumber("share_code")))

        detail.findViewById<View>(R.id.txtLabelMemberName).performClick()
        // Tapping the suggested payer opens the expense editor. The wait confirms that Carol
        // arrives there as the preselected payer.
        val expense = g.next<AddExpenseActivity>(detail)
        TestSupport.waitUntil("payer") { expense.findViewById<Spinner>(R.id.spinnerWhoPaid).selectedItem?.toString() == "Carol" }

        detail.findViewById<View>(R.id.switchNotification).performClick()
        detail.findViewById<View>(R.id.switchIsSharing).performClick()
        // The code is hidden right after the tap, before the server save below is confirmed.
        assertEquals(View.GONE, detail.findViewById<View>(R.id.txtShareCode).visibility)
        // The current user is Alice, so this finds her own membership row, whose notification flag
        // the first switch controls.
        val mine = ParseQuery.getQuery<ParseObject>("group_members").whereEqualTo("group_id", g.group).whereEqualTo("user_id", com.parse.ParseUser.getCurrentUser())
        TestSupport.waitUntil("switches saved") {
            !mine.first.getBoolean("is_notification") && !ParseQuery.getQuery<ParseObject>("groups").get(g.group.objectId).getBoolean("is_sharing")
        }

        shadowOf(detail).clickMenuItem(R.id.action_edit)
        val edit = shadowOf(detail).nextStartedActivityForResult
        assertEquals(AddGroupActivity::class.java.name, edit.intent.component!!.className)
        // getBooleanExtra falls back to true here, so this passes only if false was put in
        // explicitly.
        assertEquals(43, edit.requestCode)
        assertFalse(edit.intent.getBooleanExtra("isNewGroup", true))
    }

    @Test
    fun deleteGroupRemovesMembersAndPayments() {
        g.payment("Dinner", 90.0, g.bob, weights = mapOf(g.alice.objectId to 1, g.bob to 1, g.carol to 1))
        g.payment("Repay", 30.0, g.carol, receiver = g.bob)
        val detail = overview()
        shadowOf(detail).clickMenuItem(R.id.action_delete)
        clickInDialog(R.id.txt_yes)
        TestSupport.waitUntil("closed") { detail.isFinishing }
        // Deleting the group must also remove every payment and membership pointing at it. All
        // three counts are polled together, with a larger wait limit.
        TestSupport.waitUntil("deleted", 60_000) {
            listOf("payments", "group_members").all { ParseQuery.getQuery<ParseObject>(it).whereEqualTo("group_id", g.group).count() == 0 } &&
                ParseQuery.getQuery<ParseObject>("groups").whereEqualTo("objectId", g.group.objectId).count() == 0
        }
    }
}
