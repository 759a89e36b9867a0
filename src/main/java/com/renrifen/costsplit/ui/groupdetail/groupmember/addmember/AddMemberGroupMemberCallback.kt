/*
 * Handles an existing user once their membership in this group has been checked. A found
 * group_members row (no error) means they are already a member, so the progress dialog closes, the
 * add button is re-enabled and showDialog is shown. An error, which Parse also reports when no row
 * matches, leads to a new unsaved membership row.
 */
package com.renrifen.costsplit.ui.groupdetail.groupmember.addmember

import com.renrifen.costsplit.R
import com.parse.ParseException
import com.parse.ParseObject

internal class AddMemberGroupMemberCallback(
    private val lookup: AddMemberUserLookupCallback,
    private val user: ParseObject?
) : com.parse.GetCallback<com.parse.ParseObject>
{
    override fun done(parseObject: ParseObject?, e: ParseException?)
    {
        if (e == null)
        {
            // The user is already a member of this group

            if (!lookup.outer.isFinishing) lookup.outer.pd!!.dismiss()
            lookup.outer.findViewById<android.widget.Button>(R.id.btnAddPerson).isEnabled = true

            lookup.outer.showDialog()
        }
        else
        {

            val groupMember = ParseObject("group_members")
            groupMember.put("user_id", user!!)
            groupMember.put("weight", Integer.parseInt(lookup.weight))
            groupMember.put("group_id", lookup.outer.groupObj!!)
            groupMember.put("is_notification", true)
            groupMember.put("is_user_visible", true)

            // The row is saved and the activity closed only when the typed name or email matches
            // the stored user; otherwise displayDialog gets both names, the stored email and the
            // unsaved row.
            if (lookup.name.equals(user.getString("name")) || lookup.email.equals(user.getString("email")))
            {
                lookup.outer.saveMember(groupMember)
                lookup.outer.finish()
            }
            else
            {
                lookup.outer.displayDialog(lookup.name, user.getString("name"), user.getString("email"), groupMember)
            }
        }
    }
}
