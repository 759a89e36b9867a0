/*
 * Queues the deletion of each group_members row of the group. On a failed lookup it only closes
 * the progress dialog while the fragment is visible.
 */
package com.renrifen.costsplit.ui.groupdetail.groupoverview

import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseObject

class GroupMembersDeleteFindCallback(val outer: GroupMembersDeleteCallback): FindCallback<ParseObject> {
    override fun done(objects: MutableList<ParseObject>?, e: ParseException?) {
        if (e == null) {
            for (groupMember in objects!!) {
                // Each row gets its own PaymentsDeleteCallback, so with two member rows the
                // payments lookup and the steps after it run twice.
                groupMember.deleteEventually(PaymentsDeleteCallback(this@GroupMembersDeleteFindCallback))
            }
        } else {
            if (this@GroupMembersDeleteFindCallback.outer.outer.outer.fragment.isVisible) {
                this@GroupMembersDeleteFindCallback.outer.outer.outer.fragment.pd!!.dismiss()
            }
        }
    }

}
