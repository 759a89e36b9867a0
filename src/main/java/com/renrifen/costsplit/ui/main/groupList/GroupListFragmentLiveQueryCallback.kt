/*
 * Takes live query group events and posts a GroupListFragmentLiveQueryRunnable to the main looper;
 * that runnable reaches the fragment through this callback's fragment field.
 */
package com.renrifen.costsplit.ui.main.groupList

import android.os.Handler
import android.os.Looper

import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.livequery.SubscriptionHandling

class GroupListFragmentLiveQueryCallback<T : ParseObject>
(val fragment: GroupListFragment) : SubscriptionHandling.HandleEventsCallback<ParseObject> {

    override fun onEvents(
        query: ParseQuery<ParseObject>?,
        event: SubscriptionHandling.Event?,
        parseObject: ParseObject?
    ) {
        // Posting moves the work onto the UI thread, whatever thread delivered the event.
        val mainHandler = Handler(Looper.getMainLooper());

        mainHandler.post(GroupListFragmentLiveQueryRunnable(this, event,query,parseObject))
    }
}
