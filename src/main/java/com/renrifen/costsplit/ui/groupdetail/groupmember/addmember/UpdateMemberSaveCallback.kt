/*
 * Once the user record is saved, it finds that user's group_members row in the activity's group
 * and hands it to UpdateMemberQueryCallback, which reads user and lookup back through this object.
 * A failed save re-enables the add button, closes the progress dialog and logs the error.
 */
package com.renrifen.costsplit.ui.groupdetail.groupmember.addmember

import com.renrifen.costsplit.R
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import timber.log.Timber

internal class UpdateMemberSaveCallback(
    val lookup: UpdateMemberCallback, public val user: ParseObject
) : com.parse.SaveCallback
{
    override fun done(e: ParseException?)
    {
        if (e == null)
        {

            val groupMemberQuery = ParseQuery.getQuery<ParseObject>("group_members")
            groupMemberQuery.whereEqualTo("user_id", user)
            groupMemberQuery.whereEqualTo("group_id", lookup.outer.groupObj)
            groupMemberQuery.getFirstInBackground(UpdateMemberQueryCallback(this))
        }
        else
        {
            lookup.outer.findViewById<android.widget.Button>(R.id.btnAddPerson).isEnabled = true

            if (!lookup.outer.isFinishing) lookup.outer.pd!!.dismiss()
            Timber.d("resp --> " + e.message)
        }
    }
}
