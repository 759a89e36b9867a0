/*
 * Main-thread reaction to live events on group member rows. Creates, updates and any other event
 * reload the member data unless a load is already running, as isMemberCalled shows. A delete
 * closes the screen when the removed row belongs to the logged-in user, and otherwise passes the
 * subscription query to livequeryData.
 */
package com.renrifen.costsplit.ui.groupdetail.groupmember

import android.app.Activity
import android.content.Intent
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.livequery.SubscriptionHandling.Event

internal class LiveMemberEventRunnable(
    private val listener: LiveMemberQueryCallback,
    private val event: Event?,
    private val `object`: ParseObject?,
    private val subscriptionQuery: ParseQuery<ParseObject>
) : Runnable {
    override fun run() {
        val fragment = listener.fragment
        when (event) {
            Event.CREATE -> {
                if (!fragment.isMemberCalled) fragment.getMemberData(false)
            }

            // The deleted row's user_id is compared by objectId with the logged-in user; both !!
            // throw if the event carries no object or no user.
            Event.DELETE -> if (`object`!!.getParseObject("user_id")!!.objectId == fragment.loginUser!!.objectId) {
                // The dialog is dismissed only if it exists and is showing; the field is then set
                // to null.
                if (fragment.pd != null && fragment.pd!!.isShowing) {
                    fragment.pd!!.dismiss()
                    fragment.pd = null
                }
                // The activity finishes with RESULT_OK and deleteResult set to true, which marks
                // this exit as a removal.
                val i = Intent()
                i.putExtra("deleteResult", true)
                fragment.fragActivity!!.setResult(Activity.RESULT_OK, i)
                fragment.fragActivity!!.finish()
            } else {
                fragment.livequeryData(subscriptionQuery)
            }

            Event.UPDATE -> if (!fragment.isMemberCalled) fragment.getMemberData(false)
            else -> {
                if (!fragment.isMemberCalled) fragment.getMemberData(false)
                return
            }
        }
    }
}
