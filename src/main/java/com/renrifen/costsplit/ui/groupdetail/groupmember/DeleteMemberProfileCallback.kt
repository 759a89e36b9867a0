/*
 * Handles the reply to the lookup of the group_members row that the delete click starts. On
 * success it refuses to delete a member whose balance is still open and shows the fragment's
 * warning dialog instead; otherwise it records the member's name and id and passes the row to
 * deleteMember. On a failed lookup it hides the progress dialog and logs the error.
 */
package com.renrifen.costsplit.ui.groupdetail.groupmember

import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseObject
import timber.log.Timber

internal class DeleteMemberProfileCallback(private val listener: DeleteMemberProfileClickListener) :
    GetCallback<ParseObject> {
    override fun done(
        `object`: ParseObject?,
        e: ParseException?
    ) {
        val fragment = listener.fragment
        if (e == null) {
            // A balance of exactly 0.0 skips the check and goes straight to deletion; 0.005 passes
            // the inner test too, while 5.0 or -0.005 stops at the warning.
            if (fragment.memberListAdapter!!.itemsList[listener.pos].member_amount != 0.0) {
                // Only a small positive remainder (up to 0.01) counts as settled; a balance not
                // computed yet (null) opens the warning, as on the member detail screen.
                if (!((fragment.memberListAdapter!!.itemsList[listener.pos].member_amount ?: 0.0) > 0 && fragment.memberListAdapter!!.itemsList[listener.pos].member_amount!! <= 0.01)) {
                    if (fragment.isVisible) fragment.pd!!.dismiss()
                    fragment.warningDialog()
                    return
                }
            }
            // Both values are read from itemsList[listener.pos] before deleteMember runs, so pos
            // must still point at this member's row.
            fragment.deletedMemName = fragment.memberListAdapter!!.itemsList[listener.pos].name!!
            fragment.deletedMemId = fragment.memberListAdapter!!.itemsList[listener.pos].id!!
            fragment.deleteMember(`object`, listener.pos)
        } else {
            if (fragment.isVisible) fragment.pd!!.dismiss()
            Timber.e("error --> " + e.message!!)
        }
    }
}
