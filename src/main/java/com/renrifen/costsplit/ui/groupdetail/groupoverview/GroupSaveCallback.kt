/*
 * Ends the path where the group is hidden for the user rather than deleted. It shows the same
 * message as the full delete path and then leaves the screen.
 */
package com.renrifen.costsplit.ui.groupdetail.groupoverview

import com.renrifen.costsplit.ui.main.MainActivity
import com.renrifen.costsplit.ui.utils.Utils
import com.parse.ParseException
import com.parse.SaveCallback

class GroupSaveCallback(private val outer: GroupMembersFindCallback): SaveCallback {
    override fun done(e: ParseException?) {
        val activity = this@GroupSaveCallback.outer.fragment.fragActivity!!
        Utils.showToast(
            activity,
            "Group deleted successfully.")
        // A notification of exactly "false" finishes the activity. Any other value, including
        // null, redirects to MainActivity.
        if (this@GroupSaveCallback.outer.fragment.notification == "false"){
            this@GroupSaveCallback.outer.fragment.fragActivity!!.finish()
        } else {
            this@GroupSaveCallback.outer.fragment.fragActivity!!.redirectToActivity(this@GroupSaveCallback.outer.fragment.fragActivity!!, MainActivity::class.java, true, null)
        }
    }

}
