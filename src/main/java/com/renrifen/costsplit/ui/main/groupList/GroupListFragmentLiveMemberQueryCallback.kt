/*
 * Takes live query member events and hands each one, with its query and object, to a runnable
 * posted on the main looper, so the fragment is updated on the UI thread.
 */
package com.renrifen.costsplit.ui.main.groupList

import android.os.Handler
import android.os.Looper

import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.livequery.SubscriptionHandling

class GroupListFragmentLiveMemberQueryCallback<T : ParseObject>
(val fragment: GroupListFragment) : SubscriptionHandling.HandleEventsCallback<ParseObject> {

    override fun onEvents(
        query: ParseQuery<ParseObject>?,
        event: SubscriptionHandling.Event?,
        parseObject: ParseObject?
    ) {
        val mainHandler = Handler(Looper.getMainLooper());

        mainHandler.post(GroupListFragmentLiveMemberQueryRunnable(fragment, event,query,parseObject))
    }
}
