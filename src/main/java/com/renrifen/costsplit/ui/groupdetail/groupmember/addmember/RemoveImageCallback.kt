package com.renrifen.costsplit.ui.groupdetail.groupmember.addmember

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
        parseObject!!.put("icon", "")
        parseObject.saveInBackground(RemoveImageSaveCallback(this,parseObject))
    }
}
