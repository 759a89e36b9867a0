/*
 * Applies the user's edits to an existing transfer once it has been fetched. It first copies the
 * date, amount, adding user, description and group from the activity into the object and settles
 * the icon. It then fetches the payer by payById, then the receiver by receiverId, and saves with
 * saveInBackground. A successful save dismisses the progress dialog and passes the remove-icon
 * flag to the activity's sendBundleData. Every failure dismisses the dialog while the activity is
 * alive, re-enables the add-transfer button and shows the error text, and nothing after the failed
 * step runs.
 */
package com.renrifen.costsplit.ui.groupdetail.groupexpense.addtransfer

import android.widget.Button
import android.widget.EditText
import com.renrifen.costsplit.R
import com.renrifen.costsplit.ui.utils.Utils
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseUser
import com.parse.SaveCallback
import timber.log.Timber

internal class UpdateTransferCallback(val activity: AddTransferActivity) : GetCallback<ParseObject?> {

    override fun done(parseObject: ParseObject?, error: ParseException?) {
        // A failed fetch returns at once, so the object is never modified.
        if (error != null) {
            if (!activity.isFinishing) {
                activity.pd!!.dismiss()
            }
            activity.findViewById<Button>(R.id.btnAddTransfer).isEnabled = true
            Utils.showToast(activity, error.message + " ")
            return
        }
        parseObject!!.put("date", activity.myCalendar.time)

        parseObject.put("amount", activity.sb.toString().toDouble())

        parseObject.put("added_by", activity.loginUser!!)

        parseObject.put("description", activity.findViewById<EditText>(R.id.edtTransferName).text.toString())

        parseObject.put("group_id", activity.groupObj!!)

        // A set path means a new image was picked in this edit.
        if (activity.path != null) {

            activity.strPath = activity.getRealPathFromURIPath(activity.path!!, activity)
            var tempName = activity.findViewById<EditText>(R.id.edtTransferName).text.toString()
            tempName = tempName.replace(" ", "_")
            tempName = tempName.toLowerCase()

            // For a description of "Taxi Ride", the hashed input is "taxi_ride_" followed by the
            // current milliseconds, so each upload gets a new name even when the description is
            // unchanged.
            tempName = activity.md5(tempName + "_" + System.currentTimeMillis())

            // The old icon is deleted and the new one uploaded only when the path resolved to a
            // non-empty file path.
            if (activity.strPath != "") {
                activity.imgName = "$tempName.png"
                val preImageName = parseObject.getString("icon")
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
            // The icon field takes whatever name imgName holds whenever a path was set, even if
            // the upload above was skipped.
            parseObject.put("icon", activity.imgName.toString())

        }
        // This check runs after the new-image block, so if removal is flagged the icon ends up
        // empty and the stored image is deleted.
        if (activity.isRemoveIcon) {
            val preImageName = parseObject.getString("icon")
            if (preImageName != null && preImageName != "") {
                activity.deleteImageFromAws(preImageName)
            }
            parseObject.put("icon", "")

        }


        // The payer and receiver are looked up one after the other, and the save waits until both
        // pointers are set.
        val userQuery = ParseUser.getQuery()
        userQuery.whereEqualTo("objectId", activity.payById)
        userQuery.getFirstInBackground(object : GetCallback<ParseUser?> {
            override fun done(payer: ParseUser?, error: ParseException?) {

                if (error == null) {
                    parseObject.put("pay_by_id", payer!!)

                    val innerUserQuery = ParseUser.getQuery()
                    innerUserQuery.whereEqualTo("objectId", activity.receiverId)
                    innerUserQuery.getFirstInBackground(object : GetCallback<ParseUser?> {
                        override fun done(receiver: ParseUser?, error: ParseException?) {
                            if (error == null) {
                                parseObject.put("get_by_id", receiver!!)

                                parseObject.saveInBackground(object : SaveCallback {
                                    override fun done(ex: ParseException?) {
                                        // The dialog is dismissed before the result is checked, so
                                        // it closes on both success and failure.
                                        if (!activity.isFinishing) {
                                            activity.pd!!.dismiss()
                                        }
                                        if (ex == null) {
                                            // The flag tells the receiving screen whether the icon
                                            // was removed in this edit.
                                            activity.sendBundleData(activity.isRemoveIcon)
                                        } else {
                                            activity.findViewById<Button>(R.id.btnAddTransfer).isEnabled = true
                                            Utils.showToast(activity, ex.message + " ")
                                            Timber.d("resp --> ${ex.message} ")
                                        }
                                    }
                                })

                            } else {
                                // The receiver lookup failed, so the object is never saved and the
                                // payer already put on it stays unsaved.
                                if (!activity.isFinishing) {
                                    activity.pd!!.dismiss()
                                }
                                activity.findViewById<Button>(R.id.btnAddTransfer).isEnabled = true
                                Utils.showToast(activity, error.message + " ")
                                Timber.e( "error --> ${error.message}")
                            }
                        }
                    })
                } else {
                    // The payer lookup failed, so the receiver is never queried.
                    if (!activity.isFinishing) {
                        activity.pd!!.dismiss()
                    }
                    activity.findViewById<Button>(R.id.btnAddTransfer).isEnabled = true
                    Utils.showToast(activity, error.message + " ")
                    Timber.e("error --> ${error.message}")
                }

            }
        })

    }
}
