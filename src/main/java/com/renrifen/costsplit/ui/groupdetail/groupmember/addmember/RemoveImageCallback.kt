/*
 * Receives the fetched user in the remove-image path. On error it re-enables the add button,
 * closes the progress dialog and shows the message. Otherwise it blanks the user's icon and saves,
 * and RemoveImageSaveCallback reads memberObject and weight back through this object.
 */
package com.renrifen.costsplit.ui.groupdetail.groupmember.addmember

import com.renrifen.costsplit.R
import com.renrifen.costsplit.ui.utils.Utils
import com.parse.ParseException
import com.parse.ParseObject

internal class RemoveImageCallback(
    val outer: AddMemberActivity,
    val memberObject: ParseObject,
    val weight: String
) : com.parse.GetCallback<com.parse.ParseUser>
{
    override fun done(parseObject: com.parse.ParseUser?, e: ParseException?)
    {
        if (e != null)
        {
            outer.findViewById<android.widget.Button>(R.id.btnAddPerson).isEnabled = true
            if (!outer.isFinishing) outer.pd!!.dismiss()
            Utils.showToast(outer, e.message.toString())
            return
        }
        parseObject!!.put("icon", "")
        parseObject.saveInBackground(RemoveImageSaveCallback(this,parseObject))
    }
}
