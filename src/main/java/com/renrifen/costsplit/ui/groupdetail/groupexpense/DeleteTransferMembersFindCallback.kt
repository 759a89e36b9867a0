/*
 * Runs the membership check for a transfer, where memberIdList holds only the payer and the
 * receiver. Each group member row removes its user objectId from that list. After the final row,
 * an empty list lets deleteExp run for the position. A leftover id hides the progress dialog and
 * shows the error dialog with the entry's description.
 */
package com.renrifen.costsplit.ui.groupdetail.groupexpense

import android.util.Log
import com.renrifen.costsplit.ui.utils.Utils
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseObject

class DeleteTransferMembersFindCallback(private val listener: DeleteExpenseClickListener) : FindCallback<ParseObject> {

    override fun done(mutableList: MutableList<ParseObject>?, e: ParseException?) {
        Log.e("mutableList", mutableList.toString())
        if (e != null) {
            if (listener.fragment.isVisiblefr) {
                listener.fragment.pd!!.dismiss()
            }
            Utils.showToast(listener.fragment.fragActivity!!, e.message + " ")
            return
        }
        if (mutableList!!.isNotEmpty()) {
            for (i in mutableList.indices) {
                val user_id = mutableList[i].getParseObject("user_id")!!
                val userId = user_id.objectId
                if (listener.fragment.memberIdList.contains(userId)) {
                    listener.fragment.memberIdList.remove(userId)
                }
                // For example, payer P and receiver R with members P and R empty the list, so the
                // entry is deleted. If R has left the group, R remains and the delete is refused.
                if (i == mutableList.size - 1) {
                    if (listener.fragment.memberIdList.isEmpty()) {
                        listener.fragment.deleteExp(listener.pos)
                    } else {
                        if (listener.fragment.isVisiblefr) {
                            listener.fragment.pd!!.dismiss()
                        }
                        Log.e("error", "you cant delete this transaction.")
                        listener.fragment.showErrorDialog(listener.fragment.groupExpenseAdapter!!.itemsList?.get(listener.pos)?.description)
                    }

                }
            }
        }
    }
}
