/*
 * Runs after one member row's queued delete and looks up the group's payment rows. It passes them
 * to PaymentsFindCallback, the last step of the delete chain.
 */
package com.renrifen.costsplit.ui.groupdetail.groupoverview

import com.parse.DeleteCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery

class PaymentsDeleteCallback(val outer: GroupMembersDeleteFindCallback): DeleteCallback {
    override fun done(e: ParseException?) {
        val query = ParseQuery.getQuery<ParseObject>("payments")
        // The member delete error is not read. The match is on the fragment's current groupObject.
        query.whereEqualTo("group_id", this@PaymentsDeleteCallback.outer.outer.outer.outer.fragment.groupObject)
        // Every row: without a limit the server answers only its first 100.
        query.setLimit(Int.MAX_VALUE)
        query.findInBackground(PaymentsFindCallback(this@PaymentsDeleteCallback))
    }

}
