/*
 * Starts an expense update once the stored expense has been fetched. It swaps or clears the bill
 * image, then copies the date, amount, adder, description and group from the activity onto the
 * object. Finally it looks up the payer by payById and passes the object to
 * UpdateExpenseUserCallback. The chain continues through UpdateExpenseSaveCallback and
 * UpdateExpenseFinalSaveCallback, so this step saves nothing to Parse itself.
 */
package com.renrifen.costsplit.ui.groupdetail.groupexpense.addexpense

import android.widget.Button
import android.widget.EditText
import com.renrifen.costsplit.R
import com.renrifen.costsplit.ui.utils.Utils
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser

/**
 * Callback for updating an existing expense object.
 */
internal class UpdateExpenseObjectCallback<T : ParseObject>(
    private val activity: AddExpenseActivity
) : GetCallback<ParseObject> {

    /**
     * A failed fetch stops the update and restores the button for a retry.
     */
    override fun done(paymentObj: ParseObject?, e: ParseException?) {
        if (e != null) {
            activity.findViewById<Button>(R.id.btnAddExp).isEnabled = true
            if (!activity.isFinishing) activity.pd!!.dismiss()
            Utils.showToast(activity, e.message + " ")
            return
        }
        val selected = activity.myCalendar.time

        /*if photo changed*/
        var randomText: String
        // A non-null path means a new photo was picked. The upload name is an md5 of the purpose
        // text, lowercased with spaces turned to underscores, plus "_" and the current
        // milliseconds, with ".png" added after hashing. For example, "Team Dinner" hashes
        // "team_dinner_" followed by the time.
        if (activity.path != null) {
            val filePartName: String
            activity.strPath = activity.getRealPathFromURIPath(activity.path!!, activity)
            randomText = activity.findViewById<EditText>(R.id.edtExpensePurpose).text.toString()
            filePartName = activity.md5(randomText.replace(" ", "_").toLowerCase() + "_" + System.currentTimeMillis())

            // An empty resolved path skips both the delete of the old image and the upload.
            if (activity.strPath != "") {
                activity.imgName = filePartName + ".png"
                val preImageName = paymentObj!!.getString("icon")
                if (preImageName != null && preImageName != "") {
                    activity.deleteImageFromAws(preImageName)
                }
                activity.uploadImageOnAws(
                    activity.applicationContext,
                    activity.strPath!!,
                    activity.imgName!!,
                    activity.pd,
                    activity,
                    activity.groupObj!!.objectId!!
                )
            }
            paymentObj!!.put("icon", activity.imgName.toString())
        }

        // This runs after the photo branch, so if both apply, the blank icon written here replaces
        // the name set above.
        if (activity.isRemoveIcon) {
            val preImageName = paymentObj!!.getString("icon")
            if (preImageName != null && preImageName != "") {
                activity.deleteImageFromAws(preImageName)
            }
            paymentObj.put("icon", "")
        }

        paymentObj!!.put("date", selected)
        paymentObj.put("amount", activity.sb.toString().toDouble())
        paymentObj.put("added_by", activity.loginUser!!)
        paymentObj.put("description", activity.findViewById<EditText>(R.id.edtExpensePurpose).text.toString())
        paymentObj.put("group_id", activity.groupObj!!)

        val pay_by_query: ParseQuery<ParseUser> = ParseUser.getQuery()
        pay_by_query.whereEqualTo("objectId", activity.payById)
        pay_by_query.getFirstInBackground(UpdateExpenseUserCallback<ParseObject>(activity, paymentObj))
    }
}
