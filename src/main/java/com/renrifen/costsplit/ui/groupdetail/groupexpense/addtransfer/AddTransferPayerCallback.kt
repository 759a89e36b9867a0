/*
 * Finishes adding a transfer after the payer user has been fetched, in three chained steps: store
 * the payer, fetch and store the receiver named by the activity's receiverId, then queue the save.
 * A step runs only if the step before it succeeded. A successful save asks the activity to send an
 * "added" notification. Each failure dismisses the activity's progress dialog if the activity is
 * not finishing, re-enables the add-transfer button so the user can retry, and shows the error
 * text. A failed payer lookup with an expired session also logs the user out and returns them to
 * login.
 */
package com.renrifen.costsplit.ui.groupdetail.groupexpense.addtransfer

import android.util.Log
import android.widget.Button
import android.widget.Toast
import com.renrifen.costsplit.R
import com.renrifen.costsplit.ui.login.LoginActivity
import com.renrifen.costsplit.ui.utils.Utils
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseUser
import com.parse.SaveCallback
import timber.log.Timber

/**
 * The transfer object is filled in place across the nested callbacks, and the activity supplies
 * the receiver id, the progress dialog, the session and the button.
 */
internal class AddTransferPayerCallback(val activity: AddTransferActivity, val transferObj: ParseObject) :
    GetCallback<ParseUser?> {

    override fun done(user: ParseUser?, error: ParseException?) {
        if (error == null) {
            // The payer pointer is set before the receiver query starts, so both pointers are on
            // the object by the time it is saved.
            transferObj.put("pay_by_id", user!!)

            val innerUserQuery = ParseUser.getQuery()
            innerUserQuery.whereEqualTo("objectId", activity.receiverId)
            innerUserQuery.getFirstInBackground(object : GetCallback<ParseUser?> {
                override fun done(receiver: ParseUser?, error: ParseException?) {
                    if (error == null) {
                        transferObj.put("get_by_id", receiver!!)

                        // saveEventually keeps the save and retries it when the network is
                        // available, so this callback may arrive well after the user taps the
                        // button.
                        transferObj.saveEventually(object : SaveCallback {
                            override fun done(ex: ParseException?) {
                                if (ex == null) {
                                    activity.sendExpenseNotification("added")
                                } else {
                                    // The dialog is touched only while the activity is alive,
                                    // because it may be closing by the time the save fails.
                                    if (!activity.isFinishing) {
                                        activity.pd!!.dismiss()
                                    }
                                    activity.findViewById<Button>(R.id.btnAddTransfer).isEnabled = true
                                    // Appending a space means a null message shows as the text
                                    // "null " rather than failing.
                                    Utils.showToast(activity, ex.message + " ")
                                    Timber.d("resp --> ${ex.message}")
                                }
                            }
                        })

                    } else {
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
            // The payer lookup failed, so no receiver query or save is attempted.
            activity.findViewById<Button>(R.id.btnAddTransfer).isEnabled = true
            Timber.e("error--> ${error.message}")
            if (!activity.isFinishing) {
                activity.pd!!.dismiss()
            }

            // 209: invalid session token, so the user has to log in again
            if (error.code == ParseException.INVALID_SESSION_TOKEN) {
                Toast.makeText(
                    activity.applicationContext,
                    activity.getString(R.string.strSessionExpired),
                    Toast.LENGTH_LONG
                ).show()
                // Logout comes first, then the stored preferences are cleared, so no stale session
                // survives the jump to login.
                ParseUser.logOut()
                activity.session!!.clearPreference()
                activity.redirectToActivity(
                    activity,

                    LoginActivity::class.java, true, null
                )
            } else {
                // Any other error only shows its message, and the user stays on this screen.
                Utils.showToast(activity, error.message + " ")
            }

            // The code is logged for every payer-lookup failure, including the expired-session
            // case.
            Log.e("error", error.code.toString())
        }
    }
}
