/*
 * Handles the fetch of the expense object to delete. On success it schedules an eventual delete,
 * whose callback reads this object's fragment and pos. On failure it hides the progress dialog and
 * logs the error.
 */
package com.renrifen.costsplit.ui.groupdetail.groupexpense

import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseObject
import timber.log.Timber

class DeleteExpGetCallback(val fragment: GroupExpenseFragment, val pos: Int) : GetCallback<ParseObject> {
    override fun done(`object`: ParseObject?, parseException: ParseException?) {
        if (parseException == null) {
            `object`!!.deleteEventually(DeleteExpDeleteCallback(this))
        } else {
            if (fragment.isVisiblefr) {
                fragment.pd!!.dismiss()
            }

            Timber.e("error-->" + parseException.message!!)
        }
    }
}
