/*
 * Checks the balance rules on the group's member list and the payments that settle-up proposes.
 * The first test stores a group and its payments through MembersFixture, opens the group screen
 * and polls its row texts until they match. The second test skips the backend data and passes
 * balances straight to ShowPaymentActivity as JSON extras. It then replays the proposed payments
 * to confirm they clear every balance.
 */
package com.renrifen.costsplit.members

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.renrifen.costsplit.R
import com.renrifen.costsplit.TestSupport
import com.renrifen.costsplit.members.MembersFixture.Companion.rows
import com.renrifen.costsplit.members.MembersFixture.Companion.waitFor
import com.renrifen.costsplit.ui.groupdetail.groupmember.showpayment.ShowPaymentActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class BalanceAndSettleRulesTest {

    @After
    fun tearDown() = TestSupport.tearDown()

    /** Shares follow the weights, members left out of an expense owe nothing, a transfer counts
     *  for both sides, and a balance within 0.10 of zero shows as a black 0.0. */
    @Test
    fun balancesFollowWeightsAndTransfersWithinTheSettledBand() {
        val f = MembersFixture(listOf("Ann", "Bob", "Cid"))
        // Ann pays 90 with weights 1, 2 and 0, so Cid is left out of the weight array. Ann's share
        // is 30 and Bob's is 60, which gives Ann +60, Bob -60 and Cid 0.
        f.payment(0, 90.0, 1, 2, 0)
        val act = f.openGroup()
        val list = act.findViewById<RecyclerView>(R.id.recyclerViewPersonList)
        waitFor("weighted shares") { rows(list).toSet() == setOf("Ann|INR 60.0", "Bob|INR -60.0", "Cid|INR 0.0") }
        // Bob sends Ann 59.95 through REST, so the open list learns of it only by LiveQuery. That
        // leaves Ann at +0.05 and Bob at -0.05, both inside the band, so they show as 0.0.
        f.payment(1, 59.95, to = 0, otherDevice = true)
        waitFor("transfer counted") { rows(list).toSet() == setOf("Ann|INR 0.0", "Bob|INR 0.0", "Cid|INR 0.0") }
        val black = ContextCompat.getColor(act, R.color.colorBlack)
        // Values inside the band must not take a creditor's or debtor's colour.
        assertTrue((0 until list.childCount).all { list.getChildAt(it).findViewById<TextView>(R.id.txtPersonExpense).currentTextColor == black })
    }

    /** The largest debtor pays the largest creditor until one side is clear; the payments bring
     *  every balance to zero in at most n-1 steps, and nothing is proposed when all are settled. */
    @Test
    fun settleUpPairsLargestDebtorWithLargestCreditorUntilAllAreClear() {
        TestSupport.setUpConfig()
        // Each member becomes an {id, name, member_amount} object in the memberList extra.
        val settle = { balances: Map<String, Double> ->
            val json = JSONArray()
            balances.forEach { (n, b) -> json.put(JSONObject().put("id", n).put("name", n).put("member_amount", b)) }
            val intent = Intent(RuntimeEnvironment.getApplication(), ShowPaymentActivity::class.java)
                .putExtra("memberList", json.toString()).putExtra("group_currency", "INR").putExtra("group_name", "G")
            Robolectric.buildActivity(ShowPaymentActivity::class.java, intent).setup().get()
        }
        // Dan (-50) first pays Gus (+35) 35, then pays Fay 15, and Eli pays Fay's last 10. That is
        // three payments for four members.
        val balances = mapOf("Dan" to -50.0, "Eli" to -10.0, "Fay" to 25.0, "Gus" to 35.0)
        val proposed = rows(settle(balances).findViewById(R.id.recylerPaymentList))
        assertEquals(listOf("Dan|pays|Gus|INR 35.00", "Dan|pays|Fay|INR 15.00", "Eli|pays|Fay|INR 10.00"), proposed)
        val left = balances.toMutableMap()
        // Each replayed payment raises the payer's balance and lowers the receiver's by the amount
        // after "INR ".
        proposed.map { it.split('|') }.forEach { (from, _, to, amt) ->
            val a = amt.substringAfter(' ').toDouble(); left[from] = left[from]!! + a; left[to] = left[to]!! - a
        }
        // The limit of 0.005 allows only rounding from the two-decimal amounts.
        assertTrue("left $left", left.values.all { abs(it) < 0.005 })

        // When every balance is zero, there are no rows and the settled text is shown instead.
        val none = settle(mapOf("Dan" to 0.0, "Eli" to 0.0, "Fay" to 0.0))
        assertEquals(0, rows(none.findViewById(R.id.recylerPaymentList)).size)
        assertEquals(View.VISIBLE, none.findViewById<View>(R.id.txtSettled).visibility)
    }
}
