/*
 * Receives live query events for the group object. It posts each event, with its object, to the
 * main thread as a GroupLiveQueryRunnable, so the fragment's views are updated on that thread.
 */
package com.renrifen.costsplit.ui.groupdetail.groupexpense

import android.os.Handler
import android.os.Looper
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.livequery.SubscriptionHandling

 class GroupLiveQueryCallback( private val fragment: GroupExpenseFragment): SubscriptionHandling.HandleEventsCallback<ParseObject>{
    override fun onEvents(query: ParseQuery<ParseObject>?, event: SubscriptionHandling.Event?, `object`: ParseObject?) {
        Handler(Looper.getMainLooper()).post(GroupLiveQueryRunnable(fragment, event, `object`))
    }

}
