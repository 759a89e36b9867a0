/*
 * Click handler for confirming a member's removal. It closes the confirmation dialog first. When
 * the device is online it shows the progress dialog and fetches the group_members row that links
 * the member at pos to the current group, then hands the result to DeleteMemberProfileCallback.
 * When offline it shows the internet error toast.
 */
package com.renrifen.costsplit.ui.groupdetail.groupmember

import android.view.View
import android.widget.Toast
import com.renrifen.costsplit.R
import com.parse.ParseObject
import com.parse.ParseQuery

internal class DeleteMemberProfileClickListener(
    val fragment: GroupMemberFragment,
    val pos: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.deleteDialogInstance?.dismiss()
        try {
            if (fragment.fragActivity!!.checkInternet(fragment.fragActivity!!)) {
                if (fragment.isVisible) fragment.pd!!.show()
                val deleteQuery: ParseQuery<ParseObject> = ParseQuery.getQuery("group_members")
                // The member is read from the adapter when the click happens, so pos must still
                // index the same row, and group_object must already be set by GroupLookupCallback.
                deleteQuery.whereEqualTo("user_id", fragment.memberListAdapter!!.itemsList[pos].memberObject)
                deleteQuery.whereEqualTo("group_id", fragment.group_object)
                deleteQuery.getFirstInBackground(DeleteMemberProfileCallback(this))
            } else {
                if (fragment.isVisible) fragment.pd!!.dismiss()
                Toast.makeText(
                    fragment.fragActivity!!,
                    fragment.fragActivity!!.resources.getString(R.string.errInternet),
                    Toast.LENGTH_SHORT
                ).show()
            }
        } catch (e: Exception) {
            // Any exception here, such as from a null fragment field, is only printed, so the
            // click does nothing visible.
            e.printStackTrace()
        }
    }
}
