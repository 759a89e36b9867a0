/*
 * Confirms a member deletion: it closes the confirm dialog, and when online shows a spinner and
 * fetches in the background the first group_members row linking memberObj to groupObj, handing it
 * to DeleteMemberCallback.
 */
package com.renrifen.costsplit.ui.groupdetail.groupmember.memberdetail

import android.view.View
import android.widget.Toast

import com.renrifen.costsplit.R
import com.parse.ParseObject
import com.parse.ParseQuery

class DeleteMemberClickListener(
    val activity: MemberDetailActivity,
) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.deleteDialogInstance?.dismiss()
        try {
            if (activity.checkInternet(activity)) {
                // isFinishing guards keep dialog calls off an activity that is closing.
                if (!activity.isFinishing) activity.pd!!.show()
                val deleteQuery = ParseQuery.getQuery<ParseObject>("group_members")
                deleteQuery.whereEqualTo("user_id", activity.memberObj)
                deleteQuery.whereEqualTo("group_id", activity.groupObj)
                deleteQuery.getFirstInBackground(DeleteMemberCallback(this))
            } else {
                if (!activity.isFinishing) activity.pd!!.dismiss()
                Toast.makeText(activity, activity.resources.getString(R.string.errInternet), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            // Exceptions here are only printed.
            e.printStackTrace()
        }
    }
}
