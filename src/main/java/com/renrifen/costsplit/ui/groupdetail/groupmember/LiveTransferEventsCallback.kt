/*
 * Moves each LiveQuery event onto the main thread, where a LiveTransferEventRunnable handles it
 * with a new LiveTransferQueryCallback around the same fragment.
 */
package com.renrifen.costsplit.ui.groupdetail.groupmember

import android.os.Handler
import android.os.Looper

import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.livequery.SubscriptionHandling

class LiveTransferEventsCallback<T: ParseObject> internal constructor(internal val fragment : GroupMemberFragment) : SubscriptionHandling.HandleEventsCallback<ParseObject>{

    /**
     * Only the event reaches the runnable; the query and the object are dropped.
     */
    override fun onEvents(
        query: ParseQuery<ParseObject>?,
        event: SubscriptionHandling.Event?,
        `object`: ParseObject?
    ) {
        // Post something to handler to run it on UI
        Handler(Looper.getMainLooper()).post(LiveTransferEventRunnable(LiveTransferQueryCallback(fragment), event))
    }
}
