/*
 * Ends the add-expense save chain. A successful save sends the "added" notification. A failure
 * re-enables the add button, closes the progress dialog if the activity is still open, and shows
 * and logs the Parse error message.
 */
package com.renrifen.costsplit.ui.groupdetail.groupexpense.addexpense

import android.widget.Button
import com.renrifen.costsplit.R
import com.renrifen.costsplit.ui.utils.Utils
import com.parse.ParseException
import com.parse.SaveCallback
import timber.log.Timber

/**
 * Callback for saving an expense.
 */
internal class AddExpenseSaveCallback(
    private val activity: AddExpenseActivity
) : SaveCallback {

    override fun done(e: ParseException?) {
        if (e == null) {
            activity.sendExpenseNotification("added")
        } else {
            val btnAddExp = activity.findViewById<Button>(R.id.btnAddExp)
            btnAddExp.isEnabled = true

            if (!activity.isFinishing) activity.pd!!.dismiss()
            Utils.showToast(activity, e.message + " ")
            Timber.e("resp --> " + e.message)
        }
    }
}
