/*
 * Drives the add-expense and add-transfer screens, opened from the expenses tab's floating
 * buttons. The tests pin down how shares follow weights and checkboxes, the per-member weight
 * limits, the order in which validation messages appear, and how the overview's pay-next card
 * follows balances as transfers arrive live. Shares are read from the laid-out member rows as
 * "weight:amount" strings.
 */
package com.renrifen.costsplit.groupdetail

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renrifen.costsplit.R
import com.renrifen.costsplit.TestSupport
import com.renrifen.costsplit.groupdetail.GroupFixture.Companion.rows
import com.renrifen.costsplit.groupdetail.GroupFixture.Companion.text
import com.renrifen.costsplit.groupdetail.GroupFixture.Companion.toast
import com.renrifen.costsplit.ui.groupdetail.groupexpense.addexpense.AddExpenseActivity
import com.renrifen.costsplit.ui.groupdetail.groupexpense.addtransfer.AddTransferActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules J15, J18 and J19 rest on: shares by weight, weight limits, balances, validation. */
@RunWith(RobolectricTestRunner::class)
class SplitAndBalanceRulesTest {
    private lateinit var g: GroupFixture

    @Before
    fun setUp() {
        TestSupport.setUpConfig()
        g = GroupFixture()
    }

    @After
    fun tearDown() = TestSupport.tearDown()

    /**
     * Follows the user's path: switch to the expenses tab, open the floating menu, tap the given
     * button, then build whichever activity that tap started.
     */
    private fun <T : android.app.Activity> open(fab: Int, cls: Class<T>): T {
        val detail = g.openDetail()
        g.tab(detail, R.id.nav_expenses)
        detail.findViewById<View>(R.id.fabMore).performClick()
        detail.findViewById<View>(fab).performClick()
        val intent = org.robolectric.Shadows.shadowOf(detail).nextStartedActivity
        return org.robolectric.Robolectric.buildActivity(cls, intent).setup().get()
    }

    @Test
    fun sharesFollowCheckedWeightsWithinOneToFifty() {
        val add = open(R.id.fabAddExp, AddExpenseActivity::class.java)
        val list = add.findViewById<RecyclerView>(R.id.addTransferRecyclerView)
        TestSupport.waitUntil("member rows") { list.adapter!!.itemCount == 3 }
        add.findViewById<TextView>(R.id.edtHowMuch).text = "100"
        fun shares() = rows(list).map { text(it, R.id.txtWeight) + ":" + text(it, R.id.txtMemExpense) }
        assertEquals(List(3) { "1:INR 33.34" }, shares()) // each share rounded up to the cent

        // Row 0 starts at weight 1, so both minus taps leave it at the lower limit of 1. Sixty
        // plus taps on row 1 stop at the upper limit of 50.
        repeat(2) { rows(list)[0].findViewById<View>(R.id.imgMinusWeight).performClick() }
        repeat(60) { rows(list)[1].findViewById<View>(R.id.imgAddWeight).performClick() }
        // The total weight is 52. 100 × 1 / 52 = 1.923 shows as 1.93, and 100 × 50 / 52 = 96.153
        // shows as 96.16. Changing a weight also clears the equal-split box.
        assertEquals(listOf("1:INR 1.93", "50:INR 96.16", "1:INR 1.93"), shares())
        assertEquals(false, add.findViewById<CheckBox>(R.id.checkEqual).isChecked)

        rows(list)[2].findViewById<View>(R.id.checkBoxMemName).performClick()
        // Unchecking Carol leaves a total weight of 51. 100 / 51 = 1.960 gives 1.97, and 5000 / 51
        // = 98.039 gives 98.04. Carol's row keeps weight 1 but shows a zero share.
        assertEquals(listOf("1:INR 1.97", "50:INR 98.04", "1:INR 00.00"), shares())
        assertEquals(false, add.findViewById<CheckBox>(R.id.checkSelectAll).isChecked)

        add.findViewById<View>(R.id.checkEqual).performClick()
        add.findViewById<View>(R.id.checkSelectAll).performClick()
        // Ticking equal split resets the weights to 1, and select all rechecks Carol, which
        // restores the opening three-way split.
        assertEquals(List(3) { "1:INR 33.34" }, shares())
    }

    @Test
    fun expenseAndTransferValidationMessages() {
        val add = open(R.id.fabAddExp, AddExpenseActivity::class.java)
        val list = add.findViewById<RecyclerView>(R.id.addTransferRecyclerView)
        TestSupport.waitUntil("member rows") { list.adapter!!.itemCount == 3 }
        val desc = add.findViewById<EditText>(R.id.edtExpensePurpose)
        val amount = add.findViewById<EditText>(R.id.edtHowMuch)
        fun submit(): String? { add.findViewById<View>(R.id.btnAddExp).performClick(); TestSupport.idle(); return toast() }
        // Each submit reports only the first failing check. The empty description is flagged on
        // its own field; later problems appear as a toast or a field error in turn.
        submit()
        assertEquals("Enter a description.", desc.error)
        desc.setText("Lunch")
        assertEquals("Please, select who paid the expense.", submit())
        // Position 0 is not a member, as the "select who paid" message shows, so 1 picks the first
        // member.
        add.findViewById<Spinner>(R.id.spinnerWhoPaid).setSelection(1)
        submit()
        assertEquals("Enter an amount.", amount.error)
        amount.setText("0")
        submit()
        assertEquals("Enter a valid amount.", amount.error)
        amount.setText("12")
        // All members start checked, so this tap unchecks every one of them.
        add.findViewById<View>(R.id.checkSelectAll).performClick()
        assertEquals("Please select at least one member from below list.", submit())

        val transfer = open(R.id.fabAddTransfer, AddTransferActivity::class.java)
        val payer = transfer.findViewById<Spinner>(R.id.spinnerWhoPaid)
        // The count is the three members plus the non-member entry at position 0.
        TestSupport.waitUntil("members") { payer.adapter?.count == 4 }
        transfer.findViewById<EditText>(R.id.edtTransferName).setText("Repay")
        transfer.findViewById<EditText>(R.id.edtHowMuch).setText("5")
        fun send(): String? { transfer.findViewById<View>(R.id.btnAddTransfer).performClick(); TestSupport.idle(); return toast() }
        assertEquals("Please, select who paid the transfer.", send())
        payer.setSelection(1)
        assertEquals("Please, select who received the transfer.", send())
        // This is the same position as the payer, so the same member ends up on both sides.
        transfer.findViewById<Spinner>(R.id.spinnerWhoReceived).setSelection(1)
        assertEquals("You can't transfer to same member.", send())
        transfer.findViewById<Spinner>(R.id.spinnerWhoReceived).setSelection(2)
        // A lone decimal point passes the empty check but is not a valid number.
        transfer.findViewById<EditText>(R.id.edtHowMuch).setText(".")
        send()
        assertEquals("Enter a valid amount.", transfer.findViewById<EditText>(R.id.edtHowMuch).error)
    }

    @Test
    fun lowestBalancePaysNextUntilSettled() {
        // 100 split 1:1:1 paid by Alice: Bob and Carol owe 33.33... each, shown rounded up
        g.payment("Dinner", 100.0, g.alice.objectId, weights = mapOf(g.alice.objectId to 1, g.bob to 1, g.carol to 1))
        val detail = g.openDetail()
        g.tab(detail, R.id.nav_home)
        val amount = detail.findViewById<TextView>(R.id.txtMemberAmount)
        // Bob's and Carol's balances are equal, so whichever is chosen, the text waited for is the
        // same.
        TestSupport.waitUntil("who pays next") { amount.text.toString() == "INR -33.33" }
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.cardPayNext).visibility)
        // Bob and Carol pay Alice back from their phones; the overview follows live
        g.remotePayment("Bob repays", 33.33, g.bob, receiver = g.alice.objectId)
        // 33.33 + 33.34 = 66.67 covers Alice's credit of 66.666..., so nobody owes anything at
        // cent precision. A count of 3 (the dinner and both repayments) shows that both live
        // inserts arrived.
        g.remotePayment("Carol repays", 33.34, g.carol, receiver = g.alice.objectId)
        TestSupport.waitUntil("settled") { detail.findViewById<TextView>(R.id.txtNoOfTras).text == "3" }
        assertEquals(View.GONE, detail.findViewById<View>(R.id.cardPayNext).visibility)
    }
}
