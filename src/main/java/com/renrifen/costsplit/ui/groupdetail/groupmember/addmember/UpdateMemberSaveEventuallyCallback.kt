/*
 * Ends the edit flow with updateSuccess for the saved user and weight, ignoring any error from the
 * weight save.
 */
package com.renrifen.costsplit.ui.groupdetail.groupmember.addmember

import com.parse.ParseException

internal class UpdateMemberSaveEventuallyCallback(
    private val query: UpdateMemberQueryCallback
) : com.parse.SaveCallback
{
    override fun done(e: ParseException?)
    {
        query.saveCb.lookup.outer.updateSuccess(query.saveCb.user, query.saveCb.lookup.weight)
    }
}
