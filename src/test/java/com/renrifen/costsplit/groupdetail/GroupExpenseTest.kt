/*
 * Exercises a group's expense tab against a group that GroupFixture builds with members alice, bob
 * and carol. GroupFixture also writes payments straight to the backend, as if from another phone.
 * The tests open GroupDetailActivity on the expenses tab and read list rows through the fixture's
 * helpers. They check search, live arrivals and delete, then add an expense and a transfer and
 * query the stored "payments" rows of the group.
 */
package com.renrifen.costsplit.groupdetail

import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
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
import com.renrifen.costsplit.ui.groupdetail.groupexpense.addexpense.AddExpenseActivity
import com.renrifen.costsplit.ui.groupdetail.groupexpense.addtransfer.AddTransferActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.GregorianCalendar

/** J17 expense list, J18 add expense, J19 add transfer. */
@RunWith(RobolectricTestRunner::class)
class GroupExpenseTest {
    private lateinit var g: GroupFixture

    @Before
    fun setUp() {
        TestSupport.setUpConfig()
        g = GroupFixture()
    }

    @After
    fun tearDown() = TestSupport.tearDown()

    private fun expensesTab(): Pair<com.renrifen.costsplit.ui.groupdetail.GroupDetailActivity, RecyclerView> {
        // Opens the group screen and switches to the expenses tab, returning the screen with its
        // expense list.
        val detail = g.openDetail()
        g.tab(detail, R.id.nav_expenses)
        return detail to detail.findViewById(R.id.recyclerViewExpenseList)
    }

    @Test
    fun listNewestFirstWithDateHeadersSearchLiveUpdateAndDelete() {
        // Dinner has no date given and shows under "Today". Repay is dated with GregorianCalendar,
        // whose months count from 0, so 2 is March and the header reads "5 March 2020".
        g.payment("Dinner", 100.0, g.alice.objectId, weights = mapOf(g.alice.objectId to 1, g.bob to 1, g.carol to 2))
        g.payment("Repay", 20.0, g.bob, receiver = g.alice.objectId, date = GregorianCalendar(2020, 2, 5).time)
        val (detail, list) = expensesTab()
        TestSupport.waitUntil("list") { list.adapter?.itemCount == 2 }
        val row = rows(list)
        // Newest first, so today's Dinner is row 0 and the 2020 Repay is row 1.
        assertEquals(listOf("Today", "Dinner", "Paid by : Alice", "INR 100.00"),
            listOf(R.id.headerSeparator, R.id.txtExpenseName, R.id.txtExpMember, R.id.txtExpense).map { text(row[0], it) })
        assertEquals(listOf("5 March 2020", "Repay", "Transferd by : Bob", "INR 20.00"),
            listOf(R.id.headerSeparator, R.id.txtExpenseName, R.id.txtExpMember, R.id.txtExpense).map { text(row[1], it) })

        // The expenses fragment is added under tag "3". Its toolbar menu holds the SearchView.
        val searchView = (detail.supportFragmentManager.findFragmentByTag("3")!!.requireView().findViewById<Toolbar>(R.id.common_toolbar))
            .menu.findItem(R.id.action_search).actionView as SearchView
        // "bob" is expected to keep only Repay, the row paid by Bob.
        searchView.setQuery("bob", false)
        TestSupport.waitUntil("filtered") { list.adapter!!.itemCount == 1 }
        assertEquals("Repay", text(rows(list)[0], R.id.txtExpenseName))
        searchView.setQuery("zzz", false)
        TestSupport.waitUntil("no match") { list.adapter!!.itemCount == 0 }
        // With no match, the search instructions view is shown in place of rows.
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.txtExpSearchInstructions).visibility)
        searchView.setQuery("", false)
        TestSupport.waitUntil("unfiltered") { list.adapter!!.itemCount == 2 }

        // Written outside the app, so the count can only reach 3 through the list's live update.
        g.remotePayment("Taxi", 30.0, g.carol)
        TestSupport.waitUntil("live update") { list.adapter!!.itemCount == 3 }

        // Taxi is dated today and is newest, so row 0 is Taxi, and the delete dialog names it.
        touch(list, 0, 800)
        val dialog = ShadowDialog.getShownDialogs().last { it.isShowing && it.findViewById<View>(R.id.txt_dailog) != null } // a reload may show its spinner after it
        assertEquals("Are you sure you want to delete Taxi? and deleted amount restore on same path.", dialog.findViewById<TextView>(R.id.txt_dailog).text.toString())
        g.remotePayment("Bus", 5.0, g.bob) // added on another phone while the dialog is open
        TestSupport.waitUntil("live add") { list.adapter!!.itemCount == 4 }
        // Bus arrived while the dialog was open. The remaining descriptions prove the delete still
        // removed Taxi and not the row now at position 0.
        clickInDialog(R.id.txt_yes)
        TestSupport.waitUntil("deleted") { toast() == "Expense deleted successfully." && list.adapter!!.itemCount == 3 }
        // Sorted, so the check does not depend on query order.
        assertEquals(listOf("Bus", "Dinner", "Repay"), ParseQuery.getQuery<ParseObject>("payments").whereEqualTo("group_id", g.group).find().map { it.getString("description") }.sorted())
    }

    @Test
    fun addExpenseSplitByWeights() {
        val (detail, _) = expensesTab()
        // the bill (settle up) first, then back: the members are fetched again for the expense
        detail.supportFragmentManager.findFragmentByTag("3")!!.requireView().findViewById<View>(R.id.action_bill).performClick()
        // Takes the bill screen's intent off the queue, so the next started screen read is the
        // expense screen.
        shadowOf(detail).nextStartedActivity
        detail.findViewById<View>(R.id.fabMore).performClick()
        detail.findViewById<View>(R.id.fabAddExp).performClick()
        val add = g.next<AddExpenseActivity>(detail)
        val list = add.findViewById<RecyclerView>(R.id.addTransferRecyclerView)
        // One row per group member, three in all.
        TestSupport.waitUntil("member rows") { list.adapter!!.itemCount == 3 }
        add.findViewById<TextView>(R.id.edtExpensePurpose).text = "Dinner"
        add.findViewById<TextView>(R.id.edtHowMuch).text = "100"
        // The payer spinner has one entry before the members, so Alice at row 0 means selection 1.
        add.findViewById<Spinner>(R.id.spinnerWhoPaid).setSelection(1 + rows(list).indexOfFirst { text(it, R.id.checkBoxMemName) == "Alice" })
        val carol = rows(list).indexOfFirst { text(it, R.id.checkBoxMemName) == "Carol" }
        // Raises Carol's weight, so the weights become 1, 1 and 2. Of 100 that gives 25, 25 and
        // 50, matched after sorting the rows by weight text.
        rows(list)[carol].findViewById<View>(R.id.imgAddWeight).performClick()
        assertEquals(listOf("INR 25.00", "INR 25.00", "INR 50.00"),
            rows(list).sortedBy { text(it, R.id.txtWeight) }.map { text(it, R.id.txtMemExpense) })
        add.findViewById<View>(R.id.btnAddExp).performClick()
        TestSupport.waitUntil("saved") { toast() != null }
        assertEquals("Expense added successfully.", toast())
        val saved = ParseQuery.getQuery<ParseObject>("payments").whereEqualTo("group_id", g.group).first
        assertEquals(100.0, saved.getDouble("amount"), 0.0)
        assertEquals(g.alice.objectId, saved.getParseObject("pay_by_id")!!.objectId)
        val weights = saved.getJSONArray("weight")!!
        assertEquals(3, weights.length())
        // The stored weight array maps each member id to its weight and should match the weights
        // set on screen.
        assertEquals(mapOf(g.alice.objectId to 1, g.bob to 1, g.carol to 2),
            (0 until weights.length()).associate { weights.getJSONObject(it).getString("id") to weights.getJSONObject(it).getInt("weight") })
    }

    @Test
    fun addTransfer() {
        val (detail, _) = expensesTab()
        detail.findViewById<View>(R.id.fabMore).performClick()
        detail.findViewById<View>(R.id.fabAddTransfer).performClick()
        val add = g.next<AddTransferActivity>(detail)
        val payer = add.findViewById<Spinner>(R.id.spinnerWhoPaid)
        // Four entries: the three members plus one more entry ahead of them.
        TestSupport.waitUntil("members") { payer.adapter?.count == 4 }
        // The entries are read by name, so the selections below do not depend on member order.
        val names = (0 until 4).map { payer.adapter.getItem(it).toString() }
        add.findViewById<TextView>(R.id.edtTransferName).text = "Repay"
        add.findViewById<TextView>(R.id.edtHowMuch).text = "20"
        payer.setSelection(names.indexOf("Bob"))
        add.findViewById<Spinner>(R.id.spinnerWhoReceived).setSelection(names.indexOf("Alice"))
        add.findViewById<View>(R.id.btnAddTransfer).performClick()
        TestSupport.waitUntil("saved") { toast() != null }
        assertEquals("Transfer added successfully.", toast())
        val saved = ParseQuery.getQuery<ParseObject>("payments").whereEqualTo("group_id", g.group).first
        assertEquals(20.0, saved.getDouble("amount"), 0.0)
        // pay_by_id should hold Bob, the payer, and get_by_id Alice, the receiver.
        assertEquals(listOf(g.bob, g.alice.objectId), listOf("pay_by_id", "get_by_id").map { saved.getParseObject(it)!!.objectId })
    }
}
