/*
 * Applies an edit to an existing member once their user record is fetched. A newly picked image
 * replaces the old icon through an AWS delete and upload, and isRemoveIcon deletes the icon
 * instead. Name, email (also as username) and mobile are then written. The save is queued with
 * saveEventually, and UpdateMemberSaveCallback goes on to the membership weight. A fetch error
 * re-enables the add button and closes the progress dialog.
 */
package com.renrifen.costsplit.ui.groupdetail.groupmember.addmember

import android.util.Log
import android.widget.Button
import com.renrifen.costsplit.R
import com.parse.ParseException
import com.parse.ParseObject

internal class UpdateMemberCallback(
    val outer: AddMemberActivity,
    val name: String,
    val email: String,
    val mobile: String,
    val weight: String
) : com.parse.GetCallback<com.parse.ParseUser>
{
    override fun done(parseObject: com.parse.ParseUser?, e: ParseException?)
    {
        if (e == null)
        {

            if (outer.path != null)
            {
                outer.strPath = outer.getRealPathFromURIPath(outer.path!!, outer)

                if (!outer.strPath.equals(""))
                {
                    val underscoredName = name.replace(" ", "_")

                    // The name is built as in the add flow: outer.md5 of the lowercased,
                    // underscored name plus the time in milliseconds.
                    outer.imgName = outer.md5(underscoredName.toLowerCase() + "_" + System.currentTimeMillis().toString()) + ".png"

                    // Replace the previous icon with the new upload
                    val url = parseObject!!.getString("icon")

                    if (url != null && !url.equals(""))
                    {
                        outer.deleteImageFromAws(url)
                    }

                    outer.uploadImageOnAws(outer.applicationContext, outer.strPath!!, outer
                            .imgName!!, outer.pd, outer, outer
                            .groupId!!)
                }
            }


            // Removal takes precedence over a picked image: the new icon name is written below
            // only when isRemoveIcon is off, even if the upload above has already started.
            if (outer.isRemoveIcon)
            {
                val url = parseObject!!.getString("icon")

                if (url != null && !url.equals(""))
                {
                    outer.deleteImageFromAws(url)
                }

                parseObject.put("icon", "")
            }

            parseObject!!.put("name", name)
            parseObject.put("username", email)
            parseObject.put("email", email)
            parseObject.put("mobile", mobile)

            if (outer.path != null && !outer.isRemoveIcon)
            {
                parseObject.put("icon", outer.imgName.toString())
            }

            parseObject.saveEventually(UpdateMemberSaveCallback(this, parseObject))
        }
        else
        {
            outer.findViewById<Button>(R.id.btnAddPerson).isEnabled = true
            if (!outer.isFinishing) outer.pd!!.dismiss()
            Log.d("resp -->", e.message.toString())
        }
    }

}
