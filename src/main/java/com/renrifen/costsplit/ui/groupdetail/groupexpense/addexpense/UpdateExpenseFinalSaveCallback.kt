/*
 * Ends the update chain after the second save, the one that wrote the weight list. Success passes
 * the saved object and the isRemoveIcon flag to updateSuccess. Failure re-enables the add button,
 * closes the progress dialog if the activity is still open, and shows and logs the error.
 */
package com.renrifen.costsplit.ui.groupdetail.groupexpense.addexpense

import android.widget.Button
import com.renrifen.costsplit.R
import com.renrifen.costsplit.ui.utils.Utils
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.SaveCallback
import timber.log.Timber

/**
 * Callback for final saving of an updated expense.
 */
internal class UpdateExpenseFinalSaveCallback(
    private val activity: AddExpenseActivity,
    private val parseObject: ParseObject
) : SaveCallback {

    override fun done(e: ParseException?) {
        if (e == null) {
            activity.updateSuccess(parseObject, activity.isRemoveIcon)
        } else {
            val btnAddExp = activity.findViewById<Button>(R.id.btnAddExp)
            btnAddExp.isEnabled = true
            if (!activity.isFinishing) activity.pd!!.dismiss()
            Utils.showToast(activity, e.message + " ")
            Timber.e("resp --> " + e.message)
        }
    }
}
