/*
 * Receives live query events for transactions. It posts each one, with its query and object, to
 * the main thread as a LiveQueryRunnable, which then changes the fragment's list.
 */
package com.renrifen.costsplit.ui.groupdetail.groupexpense

import android.os.Handler
import android.os.Looper
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.livequery.SubscriptionHandling

class LiveQueryCallback(private val fragment: GroupExpenseFragment) : SubscriptionHandling.HandleEventsCallback<ParseObject>{
    override fun onEvents(parseQuery: ParseQuery<ParseObject>?, event: SubscriptionHandling.Event?, parseObject: ParseObject?) {
        Handler(Looper.getMainLooper()).post(LiveQueryRunnable(fragment, event, parseQuery, parseObject))
    }
}
