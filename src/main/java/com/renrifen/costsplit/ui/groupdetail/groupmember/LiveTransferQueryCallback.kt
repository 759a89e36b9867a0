/*
 * Live-query handler for transfers. It posts only the event type to the main looper; the changed
 * object and the query are dropped, because every event just triggers a reload.
 */
package com.renrifen.costsplit.ui.groupdetail.groupmember

import android.os.Handler
import android.os.Looper
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.livequery.SubscriptionHandling.Event
import com.parse.livequery.SubscriptionHandling.HandleEventsCallback

internal class LiveTransferQueryCallback(val fragment: GroupMemberFragment) : HandleEventsCallback<ParseObject> {
    override fun onEvents(subscriptionQuery: ParseQuery<ParseObject>, event: Event?, `object`: ParseObject?) {
        Handler(Looper.getMainLooper())
            .post(LiveTransferEventRunnable(this, event))
    }
}
