/*
 * Live-query handler for the group object. It posts each event to the main looper because
 * GroupQueryEventRunnable touches views and fragment state; the subscription query is not passed
 * on.
 */
package com.renrifen.costsplit.ui.groupdetail.groupmember

import android.os.Handler
import android.os.Looper
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.livequery.SubscriptionHandling.Event
import com.parse.livequery.SubscriptionHandling.HandleEventsCallback

internal class GroupQueryEventsCallback(val fragment: GroupMemberFragment) :
    HandleEventsCallback<ParseObject> {
    override fun onEvents(subscriptionQuery: ParseQuery<ParseObject>, event: Event?, `object`: ParseObject?) {
        Handler(
            Looper.getMainLooper()
        ).post(GroupQueryEventRunnable(this, event, `object`))
    }
}
