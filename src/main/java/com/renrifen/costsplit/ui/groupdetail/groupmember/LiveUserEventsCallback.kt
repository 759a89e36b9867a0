/*
 * Logs each LiveQuery event about a ParseUser and posts a LiveUserEventRunnable to the main
 * looper, so the fragment's member reload runs on the UI thread.
 */
package com.renrifen.costsplit.ui.groupdetail.groupmember

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.parse.livequery.SubscriptionHandling

class LiveUserEventsCallback<T: ParseObject> internal constructor(internal val fragment : GroupMemberFragment) : SubscriptionHandling.HandleEventsCallback<ParseUser>{

    override fun onEvents(
        query: ParseQuery<ParseUser>?,
        event: SubscriptionHandling.Event?,
        `object`: ParseUser?
    ) {
        Log.e("user1", "called")
        // Passing this lets the runnable reach the fragment through the internal field.
        Handler(Looper.getMainLooper()).post(LiveUserEventRunnable(this, event))
    }
}
