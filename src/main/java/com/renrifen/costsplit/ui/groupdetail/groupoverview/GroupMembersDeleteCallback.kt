/*
 * Runs after the group's queued delete finishes and looks up every group_members row whose
 * group_id is the fragment's groupObject, passing the result to GroupMembersDeleteFindCallback.
 */
package com.renrifen.costsplit.ui.groupdetail.groupoverview

import com.parse.DeleteCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery

class GroupMembersDeleteCallback(val outer: GroupGetCallback): DeleteCallback {
    override fun done(e: ParseException?) {
        // The delete error in e is not read, so the lookup starts either way.
        val query = ParseQuery.getQuery<ParseObject>("group_members")
        query.whereEqualTo("group_id", this@GroupMembersDeleteCallback.outer.outer.fragment.groupObject)
        query.findInBackground(GroupMembersDeleteFindCallback(this@GroupMembersDeleteCallback))
    }

}
