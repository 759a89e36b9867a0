/*
 * Handles the group_members lookup for a deletion: on success it deletes the member only when
 * their balance is settled, otherwise warns; on error it logs.
 */
package com.renrifen.costsplit.ui.groupdetail.groupmember.memberdetail

import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseObject

import timber.log.Timber

class DeleteMemberCallback(
    private val listener: DeleteMemberClickListener,
) : GetCallback<ParseObject> {
    override fun done(`object`: ParseObject?, e: ParseException?) {
        val activity = listener.activity
        if (e == null) {
            // A balance other than zero or a tiny positive remainder blocks the deletion
            if (activity.newBalance!! != 0.0 && !(
                    activity.newBalance!! > 0 &&
                        activity.newBalance!! <= 0.01
                )
            ) {
                if (!activity.isFinishing) activity.pd!!.dismiss()
                activity.warningDialog()
            } else {
                // Reached for newBalance of 0.0 or in (0, 0.01], e.g. 0.005; -0.005 or 0.02 warn
                // instead.
                activity.deleteMember(`object`)
            }
        } else {
            // Closes the spinner; the error is only logged.
            if (!activity.isFinishing) activity.pd!!.dismiss()
            Timber.e("error --> ${e.message!!}")
        }
    }
}
