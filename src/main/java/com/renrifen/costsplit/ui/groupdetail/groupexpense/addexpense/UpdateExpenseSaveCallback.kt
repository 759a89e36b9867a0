/*
 * Handles the first save of an updated expense, the one carrying pay_by_id. On success it builds
 * the weight list from every checked member of memberList and publishes it in
 * TransferDetailsActivity.editJsonArray. It then saves the expense again with
 * UpdateExpenseFinalSaveCallback. On failure it only re-enables the add button and closes the
 * progress dialog.
 */
package com.renrifen.costsplit.ui.groupdetail.groupexpense.addexpense

import android.widget.Button
import com.renrifen.costsplit.R
import com.renrifen.costsplit.ui.groupdetail.groupexpense.transferdetails.TransferDetailsActivity
import com.renrifen.costsplit.ui.groupdetail.groupmember.Member
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.SaveCallback
import org.json.JSONArray
import org.json.JSONObject

/**
 * Callback for saving an updated expense.
 */
internal class UpdateExpenseSaveCallback(
    private val activity: AddExpenseActivity,
    private val parseObject: ParseObject
) : SaveCallback {

    override fun done(e: ParseException?) {
        if (e == null) {
            val groupJsonArray = JSONArray()
            var member: Member
            var weight: Int?
            var id: String?
            var finalGroupJsonObj: JSONObject

            //iterating over the member list
            var i = 0
            val membersListSize = activity.memberList.size
            while (i < membersListSize) {
                finalGroupJsonObj = JSONObject()
                member = activity.memberList[i]
                id = member.id
                weight = member.weight
                // Unlike the add path, no match in defaultWeightArray is needed. Members A
                // (checked, weight 3) and B (unchecked) give [{id:A, weight:3}].
                if (member.isChecked) {
                    finalGroupJsonObj.put("id", id)
                    finalGroupJsonObj.put("weight", weight)
                    groupJsonArray.put(finalGroupJsonObj)
                }

                // The second save starts only once, on the last member. An empty memberList means
                // no second save and no call to updateSuccess.
                if (i == activity.memberList.size - 1) {
                    TransferDetailsActivity.editJsonArray = groupJsonArray

                    parseObject.put("weight", groupJsonArray) // group member model
                    parseObject.saveEventually(
                        UpdateExpenseFinalSaveCallback(
                            activity,
                            parseObject
                        )
                    )
                }
                i++
            }
        } else {
            val btnAddExp = activity.findViewById<Button>(R.id.btnAddExp)
            btnAddExp.isEnabled = true

            if (!activity.isFinishing) activity.pd!!.dismiss()
        }
    }
}
