/*
 * Handles the result of a query for a group's membership rows when the current user deletes a
 * group from the list. It rebuilds groupIdList from the rows that have a user, and it stores the
 * index of the logged-in user's row in the shared position reference. If only one such row exists,
 * the group, its group_members rows and its payments are deleted through a chain of nested
 * background callbacks. Otherwise only that user's row is marked invisible. Each success path ends
 * the same way: it dismisses the progress dialog when the fragment is visible, removes entry pos
 * from the adapter list, refreshes the adapter and hides the list once it is empty.
 */
package com.renrifen.costsplit.ui.main.groupList

import android.util.Log
import com.renrifen.costsplit.ui.utils.Utils
import com.parse.FindCallback
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import kotlin.jvm.internal.Ref

/**
 * position is shared with the caller and is written only when a row belongs to the logged-in user,
 * so otherwise it keeps the value it came in with. pos is the adapter index removed on success.
 * delObject supplies the id fetched from groups and is also the value matched against group_id.
 */
class GroupListFragmentDeleteGroupCallback(
    private val fragment: GroupListFragment,
    private val groupIdList: ArrayList<String>,
    private val position: Ref.IntRef,
    private val delObject: GroupListModel,
    private val pos: Int
) : FindCallback<ParseObject>
{
    override fun done(
        list: MutableList<ParseObject>?,
        e: ParseException?
    )
    {
        if (e == null)
        {
            // The list is cleared first so that its size below counts only the rows of this query
            // result.
            groupIdList.clear()
            // list is asserted non-null, so a null list that arrives without an error throws here.
            for (i in 0 until list!!.size)
            {
                val group =
                    list[i].getParseObject("group_id")!!
                val objectId = group.objectId
                val user =
                    list[i].getParseObject("user_id")
                // Rows without a user are skipped and count neither toward groupIdList nor as the
                // user's position. i still indexes list itself, which is why position can be used
                // directly on list further down.
                if (user != null)
                {
                    if (user.objectId == fragment.loginUser!!.objectId)
                    {
                        position.element = i
                    }

                    // Ids are added once per row and not deduplicated, so the size counts member
                    // rows. For example, rows for the user and one other member give a size of 2,
                    // which takes the hide path.
                    groupIdList.add(objectId!!)
                }
            }

            Log.i("groupIdList", "$groupIdList")

            // Only one member left: delete the group with its members and payments,
            // otherwise just hide the group for the current user.
            if (groupIdList.size == 1)
            {
                // The group row is fetched by delObject.id and deleted first. The member and
                // payment deletions start only from inside its delete callback.
                ParseQuery.getQuery<ParseObject>("groups")
                    .getInBackground(delObject.id, GetCallback { obj: ParseObject?, ex: ParseException? ->

                        if (ex == null)
                        {
                            // e1 is not checked, so the steps below run from this callback whether
                            // the delete reported an error or not.
                            obj!!.deleteEventually { e1: ParseException? ->
                                if (fragment.adapter!!.list.size != pos) ParseQuery.getQuery<ParseObject>(
                                    "group_members"
                                ).apply {
                                    // Passing the object rather than its id string matches
                                    // group_id as a pointer to this group.
                                    whereEqualTo(
                                        "group_id",
                                        delObject
                                    )
                                    findInBackground { members: MutableList<ParseObject>?, e2: ParseException? ->
                                        if (e2 == null)
                                        {
                                            for (member in members!!) {
                                                // The payments query is issued from each member's
                                                // delete callback, so it runs once for every member
                                                // row found.
                                                member.deleteEventually { e3: ParseException? ->
                                                    ParseQuery.getQuery<ParseObject>(
                                                        "payments"
                                                    ).apply {
                                                        whereEqualTo(
                                                            "group_id",
                                                            delObject
                                                        )
                                                        findInBackground { payments: MutableList<ParseObject>?, e4: ParseException? ->
                                                            if (e4 == null)
                                                            {
                                                                if (payments != null)
                                                                {
                                                                    if (payments.isEmpty())
                                                                    {
                                                                        // With no payments to delete, the cleanup runs at
                                                                        // once. The dialog is dismissed only while the
                                                                        // fragment is visible.
                                                                        if (fragment.isVisible) fragment.pd!!.dismiss()
                                                                        // Removal is skipped when pos equals the list size,
                                                                        // because that index lies just past the end.
                                                                        if (fragment.adapter!!.list.size != pos) fragment.adapter!!.list.removeAt(
                                                                            pos
                                                                        )
                                                                        fragment.adapter!!.notifyDataSetChanged()
                                                                        if (fragment.adapter!!.list.size == 0) fragment.hideGroupList()
                                                                        Utils.showToast(
                                                                            fragment.fragActivity!!,
                                                                            "Group deleted successfully."
                                                                        )
                                                                    }
                                                                    else
                                                                    {
                                                                        // Every payment is deleted. The toast and UI cleanup
                                                                        // run once, in the last payment's delete callback.
                                                                        for (payment in payments) payment.deleteEventually { e5: ParseException? ->
                                                                            if (payment !== payments.last()) return@deleteEventually
                                                                            Utils.showToast(
                                                                                fragment.fragActivity!!,
                                                                                "Group deleted successfully."
                                                                            )
                                                                            if (fragment.isVisible) fragment.pd!!.dismiss()
                                                                            if (fragment.adapter!!.list.size != pos) fragment.adapter!!.list.removeAt(
                                                                                pos
                                                                            )
                                                                            fragment.adapter!!.notifyDataSetChanged()
                                                                            if (fragment.adapter!!.list.size == 0) fragment.hideGroupList()
                                                                        }
                                                                    }
                                                                }
                                                                else
                                                                {
                                                                    // A null payments result without an error ends in a
                                                                    // NullPointerException thrown from this callback,
                                                                    // and the dialog is not dismissed.
                                                                    throw NullPointerException()
                                                                }
                                                            }
                                                            else
                                                            {
                                                                // When the payments query fails, nothing is removed
                                                                // from the adapter and only the dialog is closed.
                                                                if (fragment.isVisible) fragment.pd!!.dismiss()
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        else
                                        {
                                            if (fragment.isVisible) fragment.pd!!.dismiss()
                                        }
                                    }
                                }
                                else
                                {
                                    // When pos already equals the adapter size, the members are
                                    // never queried and only a showing dialog is closed. Here pd
                                    // is checked for null instead of being asserted.
                                    if (fragment.pd != null)
                                    {
                                        if (fragment.pd!!.isShowing) fragment.pd!!.dismiss()
                                    }
                                }
                            }
                        }
                        else
                        {
                            if (fragment.isVisible) fragment.pd!!.dismiss()
                            Log.e("error occured", ex.message!!)
                        }
                    })
            }
            else
            {
                // position.element indexes list, so this changes only the logged-in user's own
                // membership row and leaves the group and the other members in place.
                list[position.element].put("is_user_visible", false)

                // The change is queued with saveEventually. Its callback ignores e1 and runs the
                // same UI cleanup as the delete path.
                list[position.element].saveEventually { e1: ParseException? ->
                    Utils.showToast(fragment.fragActivity!!, "Group deleted successfully.")
                    if (fragment.isVisible) fragment.pd!!.dismiss()
                    if (fragment.adapter!!.list.size != pos)
                        fragment.adapter!!.list.removeAt(pos)
                    fragment.adapter!!.notifyDataSetChanged()
                    if (fragment.adapter!!.list.size == 0) fragment.hideGroupList()
                }
            }
        }
        else
        {
            if (fragment.isVisible) fragment.pd!!.dismiss()
            Log.e("error occured", e.message)
        }
    }
}
