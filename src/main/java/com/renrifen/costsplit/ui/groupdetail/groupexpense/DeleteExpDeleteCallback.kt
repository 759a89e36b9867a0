/*
 * After the eventual delete finishes, asks the fragment to send the delete notification for that
 * same row.
 */
package com.renrifen.costsplit.ui.groupdetail.groupexpense

import com.parse.DeleteCallback
import com.parse.ParseException

class DeleteExpDeleteCallback(private val outer: DeleteExpGetCallback) : DeleteCallback {
    override fun done(ex: ParseException?) {
        outer.fragment.sendDeleteNotification(outer.pos)
    }
}
