/*
 * Ends the delete chain by queuing the deletion of every payment found for the group, then showing
 * the success message. After that, it either finishes the activity or redirects to MainActivity,
 * depending on the fragment's notification value. With no payments, the message and exit happen at
 * once. On a failed lookup, only the progress dialog is closed and the activity stays open.
 */
package com.renrifen.costsplit.ui.groupdetail.groupoverview

import com.renrifen.costsplit.ui.main.MainActivity
import com.renrifen.costsplit.ui.utils.Utils
import com.parse.DeleteCallback
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseObject

class PaymentsFindCallback(private val outer: PaymentsDeleteCallback): FindCallback<ParseObject> {
    override fun done(objects: MutableList<ParseObject>?, e: ParseException?) {
        if (e == null) {

            if (objects!!.isNotEmpty()) {
                // The counter is captured by every delete callback below. Example: three payments
                // start it at 3, the callbacks bring it to 2, 1 and 0, and only the one that
                // reaches 0 goes on.
                var pending = objects.size
                for (payment in objects) {
                    // The delete error is not checked. The toast and exit run once, in the callback
                    // of the last delete to finish.
                    payment.deleteEventually(object: DeleteCallback {
                        override fun done(e: ParseException?) {
                            if (--pending > 0) return
                            val activity = this@PaymentsFindCallback.outer.outer.outer.outer.outer.fragment.fragActivity!!
                            Utils.showToast(
                                activity,
                                "Group deleted successfully.")
                            if (this@PaymentsFindCallback.outer.outer.outer.outer.outer.fragment.notification == "false"){
                                this@PaymentsFindCallback.outer.outer.outer.outer.outer.fragment.fragActivity!!.finish()
                            } else {
                                this@PaymentsFindCallback.outer.outer.outer.outer.outer.fragment.fragActivity!!.redirectToActivity(this@PaymentsFindCallback.outer.outer.outer.outer.outer.fragment.fragActivity!!, MainActivity::class.java, true, null)
                            }
                        }

                    })
                }
                // The dialog is closed as soon as the deletes are queued, before any of them has
                // finished.
                if (this@PaymentsFindCallback.outer.outer.outer.outer.outer.fragment.isVisible) {
                    this@PaymentsFindCallback.outer.outer.outer.outer.outer.fragment.pd!!.dismiss()
                }
            } else{
                // An empty list means there is nothing to wait for, so the exit runs right away.
                val activity = this@PaymentsFindCallback.outer.outer.outer.outer.outer.fragment.fragActivity!!
                Utils.showToast(
                    activity,
                    "Group deleted successfully.")
                if (this@PaymentsFindCallback.outer.outer.outer.outer.outer.fragment.notification == "false"){
                    this@PaymentsFindCallback.outer.outer.outer.outer.outer.fragment.fragActivity!!.finish()
                } else {
                    this@PaymentsFindCallback.outer.outer.outer.outer.outer.fragment.fragActivity!!.redirectToActivity(this@PaymentsFindCallback.outer.outer.outer.outer.outer.fragment.fragActivity!!, MainActivity::class.java, true, null)
                }
            }
        } else {
            // A failed lookup shows no message and does not leave the screen.
            if (this@PaymentsFindCallback.outer.outer.outer.outer.outer.fragment.isVisible) {
                this@PaymentsFindCallback.outer.outer.outer.outer.outer.fragment.pd!!.dismiss()
            }
        }
    }

}
