/*
 * Live-query handler for member rows. It posts each event, the changed object and the subscription
 * query to the main looper, where LiveMemberEventRunnable updates the fragment.
 */
package com.renrifen.costsplit.ui.groupdetail.groupmember

import android.os.Handler
import android.os.Looper
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.livequery.SubscriptionHandling.Event
import com.parse.livequery.SubscriptionHandling.HandleEventsCallback

internal class LiveMemberQueryCallback(val fragment: GroupMemberFragment) : HandleEventsCallback<ParseObject> {
    override fun onEvents(subscriptionQuery: ParseQuery<ParseObject>, event: Event?, `object`: ParseObject?) {
        Handler(Looper.getMainLooper())
            .post(LiveMemberEventRunnable(this, event, `object`, subscriptionQuery))
    }
}
