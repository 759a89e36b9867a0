/*
 * Receives LiveQuery events for the group and posts each event, with its object, to the main
 * looper as a GroupQueryRunnable. Android requires the view changes that runnable makes to happen
 * on the UI thread.
 */
package com.renrifen.costsplit.ui.groupdetail.groupoverview

import android.os.Handler
import android.os.Looper
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.livequery.SubscriptionHandling

class GroupQueryEventsCallback(val fragment: GroupOverviewFragment) : SubscriptionHandling.HandleEventsCallback<ParseObject?> {
    override fun onEvents(query: ParseQuery<ParseObject?>?, event: SubscriptionHandling.Event?, groupObject: ParseObject?) {
        Handler(Looper.getMainLooper()).post(GroupQueryRunnable(this@GroupQueryEventsCallback, event, groupObject))
    }

}
