/*
 * Applies one transaction live query event to the fragment on the main thread. A create or an
 * update reloads through getLiveList with the subscribed query. A delete removes the matching
 * entry locally, and any other or null event reloads the whole transaction list.
 */
package com.renrifen.costsplit.ui.groupdetail.groupexpense

import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.livequery.SubscriptionHandling

class LiveQueryRunnable(private val fragment: GroupExpenseFragment, private val event: SubscriptionHandling.Event?, private val parseQuery: ParseQuery<ParseObject>?, private val parseObject: ParseObject?) : Runnable {

    override fun run() {
        if (event != null) {
            when (event) {
                SubscriptionHandling.Event.CREATE -> {
                    fragment.getLiveList(parseQuery)
                }
                SubscriptionHandling.Event.UPDATE -> {
                    fragment.getLiveList(parseQuery)
                }
                SubscriptionHandling.Event.DELETE -> {
                    // Builds a copy without the rows whose id equals the deleted objectId. It then
                    // refills grpExpenseList in place rather than replacing the reference, and
                    // notifies the adapter.
                    val tempList = ArrayList<TransactionDetail>()
                    for (i in 0 until fragment.grpExpenseList.size) {
                        val detail = fragment.grpExpenseList[i]
                        if (detail.id != parseObject!!.objectId) {
                            tempList.add(detail)
                        }
                    }
                    fragment.grpExpenseList.clear()
                    fragment.grpExpenseList.addAll(tempList)
                    fragment.groupExpenseAdapter!!.notifyDataSetChanged()
                    fragment.hideList()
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
