/*
 * Handles the member rows loaded for a group and chooses how to remove the group for the logged-in
 * user. If only one row exists, the group is fetched and the full delete chain starts
 * (GroupGetCallback, then members, then payments). Otherwise only the user's own row is hidden and
 * saved, and GroupSaveCallback finishes the screen.
 */
package com.renrifen.costsplit.ui.groupdetail.groupoverview

import android.util.Log
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import kotlin.jvm.internal.Ref

/**
 * groupIdList and position belong to the caller and are filled here. If no row matches the user,
 * position keeps whatever value it already held.
 */
class GroupMembersFindCallback(val fragment: GroupOverviewFragment, private val groupIdList: ArrayList<String>, private val position: Ref.IntRef): FindCallback<ParseObject> {
    override fun done(groupsMemberList: MutableList<ParseObject>?, e: ParseException?) {
        if (fragment.isVisible) {
            fragment.pd!!.dismiss()
        }
        if (e == null) {
            groupIdList.clear()
            for (i in groupsMemberList!!.indices) {
                val groupId = groupsMemberList[i].getParseObject("group_id")!!.objectId

                val userId = groupsMemberList[i].getParseObject("user_id")!!.objectId
                // When several rows match the user, the last matching index wins.
                if(userId == fragment.loginUser!!.objectId){
                    position.element = i
                }
                groupIdList.add(groupId!!)
            }
            Log.i("groupIdList", groupIdList.toString())
            // Example: three rows with the user at index 1 gives size 3 and position 1, so row 1
            // gets is_user_visible false. One row leads to a full delete.
            if(groupIdList.size == 1) {
                val query =
                    ParseQuery.getQuery<ParseObject>("groups")
                query.getInBackground(
                    fragment.groupId,
                    GroupGetCallback(this@GroupMembersFindCallback)
                )
            } else{
                groupsMemberList[position.element].put("is_user_visible",false)
                groupsMemberList[position.element].saveEventually(GroupSaveCallback(this@GroupMembersFindCallback))
            }

        } else {
            // Something went wrong.
            if (fragment.isVisible) {
                fragment.pd!!.dismiss()
            }
            Log.e("error occured", e.message)
        }
    }

}
