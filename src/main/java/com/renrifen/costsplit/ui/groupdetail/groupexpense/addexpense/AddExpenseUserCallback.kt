/*
 * Receives the paying user found for a new expense and stores it on the expense as pay_by_id. It
 * then builds the per-member weight list and saves the expense, passing the result to
 * AddExpenseSaveCallback. The weight list keeps only the checked members of the activity's
 * memberList whose id also appears in defaultWeightArray. If the lookup fails, the add button and
 * progress dialog are restored, and an invalid session logs the user out.
 */
package com.renrifen.costsplit.ui.groupdetail.groupexpense.addexpense

import android.util.Log
import android.widget.Button
import android.widget.Toast
import com.renrifen.costsplit.R
import com.renrifen.costsplit.ui.groupdetail.groupmember.Member
import com.renrifen.costsplit.ui.login.LoginActivity
import com.renrifen.costsplit.ui.utils.Utils
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseUser
import org.json.JSONArray
import org.json.JSONObject

/**
 * Callback for finding the paying user and saving the new expense.
 */
internal class AddExpenseUserCallback<T : ParseObject>(
    private val activity: AddExpenseActivity,
    private val paymentObj: ParseObject
) : GetCallback<ParseUser> {

    override fun done(`object`: ParseUser?, ex: ParseException?) {
        if (ex == null) {
            paymentObj.put("pay_by_id", `object`!!)

            var member: Member
            val groupDetailJsonArray = JSONArray()

            var finalGroupJsonObj: JSONObject

            // iterate over memberlist for getting checked member details
            var i = 0
            val memberListSize = activity.memberList.size
            // Worked case: memberList holds A (checked, weight 2) and B (unchecked), and
            // defaultWeightArray has ids A and B, which gives [{id:A, weight:2}]. The weight comes
            // from the member, not from defaultWeightArray, and an id listed twice in
            // defaultWeightArray is added twice.
            while (i < memberListSize) {
                member = activity.memberList[i]
                var j = 0
                val defaultMemModelSize = activity.defaultWeightArray.length()
                while (j < defaultMemModelSize) {
                    val defaultMemberModel = activity.defaultWeightArray.getJSONObject(j)
                    val id = defaultMemberModel.getString("id")
                    defaultMemberModel.getInt("weight")
                    finalGroupJsonObj = JSONObject()

                    if (member.isChecked) {
                        if (id == member.id) {
                            finalGroupJsonObj.put("id", member.id)
                            finalGroupJsonObj.put("weight", member.weight)
                            groupDetailJsonArray.put(finalGroupJsonObj)
                        }
                    }

                    Log.e("jsonArray", groupDetailJsonArray.toString())
                    j+=1
                }
                // The save runs only once, on the last member, after the array is complete. With
                // an empty memberList the loop never runs and nothing is saved.
                if (i == activity.memberList.size - 1) {
                    paymentObj.put("weight", groupDetailJsonArray)
                    paymentObj.saveEventually(
                        AddExpenseSaveCallback(
                            activity
                        )
                    )
                }
                i+=1
            }

        } else {
            // Re-enabling the button lets the user try again after the payer lookup failed.
            activity.findViewById<Button>(R.id.btnAddExp).isEnabled = true
            if (!activity.isFinishing) activity.pd!!.dismiss()
            // 209 is Parse's invalid session token code: log out, clear stored preferences and
            // send the user to login. Other codes show the error.
            if (ex.code == ParseException.INVALID_SESSION_TOKEN) {
                Toast.makeText(
                    activity.applicationContext,
                    activity.getString(R.string.strSessionExpired),
                    Toast.LENGTH_LONG
                ).show()

                // The Parse session is dropped first, then the stored preferences are cleared, and
                // only then does the user go to the login screen.
                ParseUser.logOut()
                activity.session!!.clearPreference()

                activity.redirectToActivity(
                    activity,
                    LoginActivity::class.java, true, null
                )
            } else {
                Utils.showToast(activity, ex.message + " ")
            }
            Log.e("error", ex.code.toString())
        }
    }
}
