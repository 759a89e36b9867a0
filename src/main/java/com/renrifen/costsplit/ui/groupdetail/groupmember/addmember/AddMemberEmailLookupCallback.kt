/*
 * Finishes adding a newly signed-up member once the inviting user is logged back in: it takes the
 * user found by email, links them to the activity's group in a new group_members row, and hands
 * that row to saveMember.
 */
package com.renrifen.costsplit.ui.groupdetail.groupmember.addmember

import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseUser
import timber.log.Timber

internal class AddMemberEmailLookupCallback(
    private val login: AddMemberLogInCallback
) : com.parse.GetCallback<ParseUser>
{
    override fun done(parseObject: ParseUser?, e: ParseException?)
    {
        if (e == null)
        {
            val groupMember = ParseObject("group_members")
            groupMember.put("user_id", parseObject!!)
            // The weight arrives as text; Integer.parseInt throws NumberFormatException on
            // anything but a whole number, such as "2.5".
            groupMember.put("weight", Integer.parseInt(login.signUp.lookup.weight))
            groupMember.put("group_id", login.signUp.lookup.outer.groupObj!!)
            groupMember.put("is_notification", true)
            groupMember.put("is_user_visible", true)

            login.signUp.lookup.outer.saveMember(groupMember)
        }
        else
        {
            if (!login.signUp.lookup.outer.isFinishing) login.signUp.lookup.outer.pd!!.dismiss()
            Timber.e("resp --> " + e.message)
        }
    }
}
