package com.renrifen.costsplit.ui.groupdetail.groupmember.addmember

import com.parse.ParseException
import com.parse.ParseObject

internal class RemoveImageCallback(
    val outer: AddMemberActivity,
    val memberObject: ParseObject,
    val weight: String
) : com.parse.GetCallback<com.parse.ParseObject>
{
    override fun done(parseObject: ParseObject?, e: ParseException?)
    {
        parseObject!!.put("icon", "")
        parseObject.saveInBackground(RemoveImageSaveCallback(this,parseObject))
    }
}
