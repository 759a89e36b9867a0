/*
 * On click, starts deleting the expense at one list position. It hides the confirmation dialog,
 * checks connectivity, and then collects the payer and every other party to the entry into the
 * fragment's shared memberIdList. It then queries the group's current members, and the find
 * callback removes each member it finds from that list. The delete goes ahead only when the list
 * ends up empty. Entries without a receiverId are treated as expenses split by weight, and the
 * others as transfers to one receiver.
 */
package com.renrifen.costsplit.ui.groupdetail.groupexpense

import android.util.Log
import android.view.View
import android.widget.Toast
import com.renrifen.costsplit.R
import com.parse.ParseObject
import com.parse.ParseQuery

class DeleteExpenseClickListener(val fragment: GroupExpenseFragment, val pos: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (fragment.deleteDialogInstance != null) {
            fragment.deleteDialogInstance?.dismiss()
        }
        try {
            fragment.showOfflinePlaceholder()
            if (fragment.fragActivity!!.checkInternet(fragment.fragActivity!!)) {

                if (fragment.isVisiblefr) {
                    fragment.pd!!.show()
                }
                // A null or empty receiverId selects the expense path, where the weight array
                // supplies the other participants by id.
                if (fragment.receiverId == null || fragment.receiverId == "") {
                    fragment.memberIdList.clear()
                    fragment.memberIdList.add(fragment.groupExpenseAdapter!!.itemsList!![pos].pay_by_id!!)
                    val weight = fragment.groupExpenseAdapter!!.itemsList!![pos].weight
                    for (i in 0 until weight!!.length()) {
                        val id = weight.getJSONObject(i).getString("id")
                        if (!fragment.memberIdList.contains(id)) {
                            fragment.memberIdList.add(id)
                        }
                        // The query starts only on the last weight entry, so it runs once, after
                        // every id has been gathered. With an empty weight array, no query is
                        // sent.
                        if (i == weight.length() - 1) {

                            val query = ParseQuery.getQuery<ParseObject>("group_members")
                            query.whereEqualTo("group_id", fragment.groupObj)
                            query.include("user_id")
                            query.findInBackground(DeleteExpenseMembersFindCallback(this))
                        }
                    }

                } else {
                    fragment.memberIdList.clear()
                    fragment.memberIdList.add(fragment.groupExpenseAdapter!!.itemsList!![pos].pay_by_id!!)

                    // Skips adding the receiver when it is also the payer, so each id appears in
                    // the list only once.
                    if (!fragment.memberIdList.contains(fragment.receiverId!!)) {
                        fragment.memberIdList.add(fragment.receiverId!!)
                    }
                    Log.e("list", fragment.memberIdList.toString())
                    val query = ParseQuery.getQuery<ParseObject>("group_members")
                    query.whereEqualTo("group_id", fragment.groupObj)
                    query.include("user_id")
                    query.findInBackground(DeleteTransferMembersFindCallback(this))
                }

            } else {
                if (fragment.isVisiblefr) {
                    fragment.pd!!.dismiss()
                }
                Toast.makeText(fragment.fragActivity!!, fragment.fragActivity!!.resources.getString(R.string.errInternet), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
