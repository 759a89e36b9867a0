/*
 * Receives the payer found by UpdateExpenseObjectCallback, stores it as pay_by_id and saves the
 * expense, passing the result to UpdateExpenseSaveCallback. If the lookup fails, it re-enables the
 * add button, closes the progress dialog if the activity is still open, and shows and logs the
 * error message. Unlike the add path, it has no separate handling for an expired session.
 */
package com.renrifen.costsplit.ui.groupdetail.groupexpense.addexpense

import android.util.Log
import android.widget.Button
import com.renrifen.costsplit.R
import com.renrifen.costsplit.ui.utils.Utils
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseUser

/**
 * Callback for finding the paying user of an updated expense.
 */
internal class UpdateExpenseUserCallback<T : ParseObject>(
    private val activity: AddExpenseActivity,
    private val parseObject: ParseObject
) : GetCallback<ParseUser> {

    override fun done(`object`: ParseUser?, e: ParseException?) {
        if (e == null) {
            parseObject.put("pay_by_id", `object`!!)
            parseObject.saveEventually(
                UpdateExpenseSaveCallback(
                    activity,
                    parseObject
                )
            )
        } else {
            val btnAddExp = activity.findViewById<Button>(R.id.btnAddExp)
            btnAddExp.isEnabled = true
            if (!activity.isFinishing) activity.pd!!.dismiss()
            Utils.showToast(activity, e.message + " ")
            Log.d("resp", e.message + " ")
        }
    }
}
