/*
 * Receives the result of the group lookup. On success it stores the group on the fragment and
 * checks that the logged-in user is still a visible member of it. It passes itself to
 * GroupMemberLookupCallback so that callback can reach the fragment and the root view. If the
 * lookup fails, it hides the progress dialog and sends the user back to MainActivity.
 */
package com.renrifen.costsplit.ui.groupdetail.groupmember

import android.view.View
import com.renrifen.costsplit.ui.main.MainActivity
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery

internal class GroupLookupCallback(val fragment: GroupMemberFragment, val rootView: View) :
    GetCallback<ParseObject> {
    override fun done(
        `object`: ParseObject?,
        e: ParseException?
    ) {
        if (e == null) {
            // Set before the membership query, because the later delete query filters rows by
            // group_object.
            fragment.group_object = `object`!!
            val queryGroup: ParseQuery<ParseObject> = ParseQuery.getQuery("group_members")
            queryGroup.whereEqualTo("group_id", `object`)
            queryGroup.whereEqualTo("user_id", fragment.loginUser!!)
            // A row with is_user_visible false counts as no membership and leads to the removed
            // branch of the next callback.
            queryGroup.whereEqualTo("is_user_visible", true)
            queryGroup.getFirstInBackground(GroupMemberLookupCallback(this))
        } else {
            if (fragment.isVisible) fragment.pd!!.dismiss()
            fragment.fragActivity!!
                .redirectToActivity(fragment.fragActivity!!, MainActivity::class.java, true, null)
        }
    }
}
