/*
 * Continues a group deletion once the group row has been fetched: on success it queues that row's
 * deletion and hands on to GroupMembersDeleteCallback. On failure it closes the fragment's
 * progress dialog, if the fragment is visible, and logs the message.
 */
package com.renrifen.costsplit.ui.groupdetail.groupoverview

import android.util.Log
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseObject

class GroupGetCallback(val outer: GroupMembersFindCallback): GetCallback<ParseObject> {
    override fun done(group: ParseObject?, e: ParseException?) {
        if (e == null) {
            group!!.deleteEventually(GroupMembersDeleteCallback(this@GroupGetCallback))
        } else {
            if (this@GroupGetCallback.outer.fragment.isVisible) {
                this@GroupGetCallback.outer.fragment.pd!!.dismiss()
            }
            // Something went wrong.
            Log.e("error occured", e.message!!)
        }
    }

}
