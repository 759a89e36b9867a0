/*
 * Runs on the main thread once LiveUserEventsCallback posts it, and reloads member data for any
 * user event. All five event kinds, and a null event too, take the same path. Each calls
 * getMemberData(false), but only while fragment.isMemberCalled is false, so an event that arrives
 * while that flag is set does nothing.
 */
package com.renrifen.costsplit.ui.groupdetail.groupmember

import android.util.Log

import com.parse.livequery.SubscriptionHandling

class LiveUserEventRunnable(private val callback : LiveUserEventsCallback<*>, private val event : SubscriptionHandling.Event?) : Runnable{
    override fun run() {
        val fragment = callback.fragment
        // A null event is not ignored: the else branch reloads just as the named cases do.
        if(event != null){
            when(event){
                SubscriptionHandling.Event.ENTER -> {
                    if(!fragment.isMemberCalled){
                        fragment.getMemberData(false)
                    }
                }
                SubscriptionHandling.Event.CREATE -> {
                    if(!fragment.isMemberCalled){
                        fragment.getMemberData(false)
                    }
                }
                SubscriptionHandling.Event.DELETE -> {
                    if(!fragment.isMemberCalled){
                        fragment.getMemberData(false)
                    }
                }
                SubscriptionHandling.Event.LEAVE -> {
                    if(!fragment.isMemberCalled){
                        fragment.getMemberData(false)
                    }
                }
                SubscriptionHandling.Event.UPDATE -> {
                    Log.e("user2", "called")
                    if(!fragment.isMemberCalled){
                        fragment.getMemberData(false)
                    }
                }
            }
        }else{
            if(!fragment.isMemberCalled){
                fragment.getMemberData(false)
            }
        }
    }
}
