/*
 * Applies one group live query event on the main thread. An update copies the object's currency
 * and name into the fragment, redraws the toolbar and refreshes the adapter's currency. Any other
 * event, or a null one, reloads the transaction list.
 */
package com.renrifen.costsplit.ui.groupdetail.groupexpense

import com.parse.ParseObject
import com.parse.livequery.SubscriptionHandling

class GroupLiveQueryRunnable(private val fragment: GroupExpenseFragment, private val event: SubscriptionHandling.Event?, private val `object`: ParseObject?) : Runnable {

    override fun run() {
        if (event != null) {
            when (event) {

                SubscriptionHandling.Event.UPDATE -> {
                    // Replacing groupObj makes later group_members queries filter by the updated
                    // object.
                    fragment.groupObj = `object`
                    fragment.groupCurrency = `object`!!.getString("currency")
                    fragment.groupName = `object`.getString("name")
                    fragment.setupToolbar()
                    fragment.groupExpenseAdapter!!.currency = fragment.groupCurrency
                    fragment.groupExpenseAdapter!!.notifyDataSetChanged()
                }
                else -> {
                    fragment.getTransactionList()
                }
            }
        }
        else
        {
            fragment.getTransactionList()
        }
    }
}
