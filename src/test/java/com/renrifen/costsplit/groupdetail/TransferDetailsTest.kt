/*
 * Exercises the transaction details screen reached by tapping a row in the expenses tab. It checks
 * the header fields and per-member shares, editing the payment in the add-expense or add-transfer
 * screen in edit mode, and deleting it. It also covers the error path when someone else deletes a
 * payment while its editor is open. An editor's result is handed back by hand with receiveResult,
 * since each activity here is built on its own.
 */
package com.renrifen.costsplit.groupdetail

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.parse.ParseObject
import com.parse.ParseQuery
import com.renrifen.costsplit.R
import com.renrifen.costsplit.TestSupport
import com.renrifen.costsplit.groupdetail.GroupFixture.Companion.clickInDialog
import com.renrifen.costsplit.groupdetail.GroupFixture.Companion.rows
import com.renrifen.costsplit.groupdetail.GroupFixture.Companion.text
import com.renrifen.costsplit.groupdetail.GroupFixture.Companion.toast
import com.renrifen.costsplit.groupdetail.GroupFixture.Companion.touch
import com.renrifen.costsplit.ui.groupdetail.GroupDetailActivity
import com.renrifen.costsplit.ui.groupdetail.groupexpense.addexpense.AddExpenseActivity
import com.renrifen.costsplit.ui.groupdetail.groupexpense.addtransfer.AddTransferActivity
import com.renrifen.costsplit.ui.groupdetail.groupexpense.transferdetails.TransferDetailsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** J20: a transaction's details, its edit (J18 in edit mode) and its delete. */
@RunWith(RobolectricTestRunner::class)
class TransferDetailsTest {
    private lateinit var g: GroupFixture

    @Before
    fun setUp() {
        TestSupport.setUpConfig()
        g = GroupFixture()
    }

    @After
    fun tearDown() = TestSupport.tearDown()

    /**
     * The rows are sorted so the check does not depend on the order the list shows them in.
     */
    private fun shares(details: TransferDetailsActivity) =
        rows(details.findViewById<RecyclerView>(R.id.recyclerExpMember)).map { text(it, R.id.txtPersonName) + " " + text(it, R.id.txtPersonExpense) }.sorted()

    @Test
    fun detailsShowSharesEditAndDelete() {
        val dinner = g.payment("Dinner", 100.0, g.alice.objectId, weights = mapOf(g.alice.objectId to 1, g.bob to 1, g.carol to 2))
        val detail = g.openDetail()
        g.tab(detail, R.id.nav_expenses)
        val list = detail.findViewById<RecyclerView>(R.id.recyclerViewExpenseList)
        TestSupport.waitUntil("list") { list.adapter?.itemCount == 1 }
        // A 50 ms hold reads as a tap on the only row.
        touch(list, 0, 50)
        val details = g.next<TransferDetailsActivity>(detail)
        TestSupport.waitUntil("shares") { details.findViewById<RecyclerView>(R.id.recyclerExpMember).adapter!!.itemCount == 3 }
        assertEquals(listOf("Expense Details", "Dinner", "Alice", "INR 100.00"),
            listOf(R.id.toolbarTitle, R.id.txtExpDesc, R.id.txtPaidBy, R.id.txtAmount).map { details.findViewById<TextView>(it).text.toString() })
        // Weights 1:1:2 make 4 units: 100 / 4 = 25 each for Alice and Bob, and 50 for Carol.
        assertEquals(listOf("Alice INR 25.00", "Bob INR 25.00", "Carol INR 50.00"), shares(details))

        shadowOf(details).clickMenuItem(R.id.action_edit)
        // The editor may not start at once, so the wait uses peek, which leaves the intent queued
        // for next() to consume.
        TestSupport.waitUntil("editor") { shadowOf(details).peekNextStartedActivity() != null }
        val edit = g.next<AddExpenseActivity>(details)
        TestSupport.waitUntil("edit rows") { edit.findViewById<RecyclerView>(R.id.addTransferRecyclerView).adapter!!.itemCount == 3 }
        assertEquals("Update Expense", edit.findViewById<TextView>(R.id.btnAddExp).text.toString())
        // The stored Double appears as Double.toString prints it, hence "100.0" rather than "100".
        assertEquals("100.0", edit.findViewById<TextView>(R.id.edtHowMuch).text.toString())
        edit.findViewById<TextView>(R.id.edtHowMuch).text = "200"
        edit.findViewById<View>(R.id.btnAddExp).performClick()
        TestSupport.waitUntil("updated") { edit.isFinishing }
        // The finished editor's result code and data go to the details screen by hand, after which
        // it shows the new shares.
        shadowOf(details).receiveResult(edit.intent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        TestSupport.idle()
        // Doubling the amount at the same weights doubles every share: 200 / 4 gives 50, 50 and
        // 100.
        assertEquals(listOf("Alice INR 50.00", "Bob INR 50.00", "Carol INR 100.00"), shares(details))
        assertEquals(200.0, ParseQuery.getQuery<ParseObject>("payments").get(dinner.objectId).getDouble("amount"), 0.0)

        shadowOf(details).clickMenuItem(R.id.action_delete)
        clickInDialog(R.id.txt_yes)
        TestSupport.waitUntil("deleted") { details.isFinishing }
        assertEquals("Expense deleted successfully.", toast())
        // The fixture's group held only this payment, so none remain.
        assertEquals(0, ParseQuery.getQuery<ParseObject>("payments").whereEqualTo("group_id", g.group).count())
        // The group screen's expenses list, still open underneath, empties without being reopened.
        TestSupport.waitUntil("empty list") { detail.findViewById<View>(R.id.txtExpInstructions).visibility == View.VISIBLE }
    }

    /** Opens the editor of the newest payment from its details. */
    private inline fun <reified T : Activity> editNewest(detail: GroupDetailActivity, list: RecyclerView): T {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // so a second tap is no double tap
        // Row 0 is taken to be the newest payment.
        touch(list, 0, 50)
        val details = g.next<TransferDetailsActivity>(detail)
        shadowOf(details).clickMenuItem(R.id.action_edit)
        TestSupport.waitUntil("editor") { shadowOf(details).peekNextStartedActivity() != null }
        return g.next<T>(details)
    }

    @Test
    fun updateOfAPaymentDeletedMeanwhileShowsTheError() {
        // Repay is saved after Dinner, so Repay is the newest and the first editNewest opens the
        // transfer editor.
        val dinner = g.payment("Dinner", 100.0, g.alice.objectId, weights = mapOf(g.alice.objectId to 1, g.bob to 1))
        val repay = g.payment("Repay", 20.0, g.bob, receiver = g.alice.objectId)
        val detail = g.openDetail()
        g.tab(detail, R.id.nav_expenses)
        val list = detail.findViewById<RecyclerView>(R.id.recyclerViewExpenseList)
        TestSupport.waitUntil("list") { list.adapter?.itemCount == 2 }
        val transfer = editNewest<AddTransferActivity>(detail, list)
        TestSupport.waitUntil("members") { transfer.findViewById<Spinner>(R.id.spinnerWhoPaid).adapter?.count == 4 }
        repay.delete() // by another member, while the editor is open
        transfer.findViewById<View>(R.id.btnAddTransfer).performClick()
        // The button becoming usable again marks the failed update as handled, and the activity
        // must stay open.
        TestSupport.waitUntil("error") { transfer.findViewById<View>(R.id.btnAddTransfer).isEnabled }
        assertEquals(false, transfer.isFinishing)
        // The live list drops the deleted Repay, which leaves Dinner as the newest row.
        TestSupport.waitUntil("list") { list.adapter?.itemCount == 1 }
        val expense = editNewest<AddExpenseActivity>(detail, list)
        // There are three rows because the expense editor lists every group member, not only Alice
        // and Bob, who shared this dinner.
        TestSupport.waitUntil("edit rows") { expense.findViewById<RecyclerView>(R.id.addTransferRecyclerView).adapter!!.itemCount == 3 }
        dinner.delete()
        expense.findViewById<View>(R.id.btnAddExp).performClick()
        TestSupport.waitUntil("error") { expense.findViewById<View>(R.id.btnAddExp).isEnabled }
        assertEquals(false, expense.isFinishing)
    }
}
