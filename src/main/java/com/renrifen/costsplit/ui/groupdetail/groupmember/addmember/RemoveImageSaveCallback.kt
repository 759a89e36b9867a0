/*
 * Finishes the remove-image path once the user with the blanked icon is saved. A failure restores
 * the add button, closes the progress dialog and shows the error. On success the member's details
 * go into a Bundle under "result", which is returned with RESULT_OK before the activity closes.
 */
package com.renrifen.costsplit.ui.groupdetail.groupmember.addmember

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.renrifen.costsplit.R
import com.renrifen.costsplit.ui.utils.Utils
import com.parse.ParseException
import com.parse.ParseObject

internal class RemoveImageSaveCallback(
    private val lookup: RemoveImageCallback, private val user: ParseObject
) : com.parse.SaveCallback
{
    override fun done(e: ParseException?)
    {
        if (e != null)
        {
            lookup.outer.findViewById<android.widget.Button>(R.id.btnAddPerson).isEnabled = true
            if (!lookup.outer.isFinishing) lookup.outer.pd!!.dismiss()
            Utils.showToast(lookup.outer, e.message.toString())
            return
        }
        Utils.showToast(lookup.outer, "Member updated successfully.")

        val bundle = Bundle()
        bundle.putString("updatedMember", lookup.memberObject.getString("name"))
        bundle.putString("updatedMobile", lookup.memberObject.getString("mobile"))
        bundle.putString("updatedMemberID", lookup.memberObject.objectId)
        bundle.putString("updatedEmail", lookup.memberObject.getString("email"))
        // isEditable is the inverse of emailVerified, so a member who is unverified, or has no
        // such field, stays editable.
        bundle.putBoolean("isEditable", !lookup.memberObject.getBoolean("emailVerified"))
        bundle.putInt("updatedWeight", Integer.parseInt(lookup.weight))

        // The icon was blanked just before the save, so this normally yields "" on either branch.
        if (user.getString("icon") != null)
        {
            bundle.putString("updatedProfile", user.getString("icon"))
        }
        else
        {
            bundle.putString("updatedProfile", "")
        }

        val returnIntent = Intent()
        returnIntent.putExtra("result", bundle)
        lookup.outer.setResult(Activity.RESULT_OK, returnIntent)
        if (!lookup.outer.isFinishing) lookup.outer.pd!!.dismiss()
        lookup.outer.finish()

    }
}
