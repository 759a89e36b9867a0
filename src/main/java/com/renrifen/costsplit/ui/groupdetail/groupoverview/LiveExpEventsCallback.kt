/*
 * Reacts to LiveQuery events on expenses. Whatever the event type or object, it posts a
 * LiveExpRunnable to the main looper so the member data reloads on the UI thread.
 */
package com.renrifen.costsplit.ui.groupdetail.groupoverview

import android.os.Handler
import android.os.Looper
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.livequery.SubscriptionHandling

class LiveExpEventsCallback(val fragment: GroupOverviewFragment) : SubscriptionHandling.HandleEventsCallback<ParseObject?> {
    override fun onEvents(query: ParseQuery<ParseObject?>?, event: SubscriptionHandling.Event?, expenseObject: ParseObject?) {
        Handler(Looper.getMainLooper()).post(LiveExpRunnable(this@LiveExpEventsCallback))
    }

}
