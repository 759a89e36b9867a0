/*
 * Takes the edited user's group_members row in this group and sets the new weight with
 * saveEventually. If the row cannot be fetched, the weight change is skipped and success is still
 * reported through updateSuccess with the saved user.
 */
package com.renrifen.costsplit.ui.groupdetail.groupmember.addmember

import com.parse.ParseException
import com.parse.ParseObject
import timber.log.Timber

internal class UpdateMemberQueryCallback(
    public val saveCb: UpdateMemberSaveCallback
) : com.parse.GetCallback<com.parse.ParseObject>
{
    override fun done(parseObject: ParseObject?, e: ParseException?)
    {
        if (e == null)
        {
            parseObject!!.put("weight", Integer.parseInt(saveCb.lookup.weight))

            parseObject.saveEventually(UpdateMemberSaveEventuallyCallback(this))
        }
        else
        {
            Timber.d("resp--> " + e.message)

            saveCb.lookup.outer.updateSuccess(saveCb.user, saveCb.lookup.weight)
        }
    }
}
