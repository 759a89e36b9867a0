/*
 * Applies one live-query event about group membership to the fragment's group list when run.
 * CREATE and DELETE rerun parseQuery with group_id included and rebuild groupList from the
 * referenced group objects. UPDATE swaps in the changed object by id. Any other event, including
 * null, falls back to refreshGroup(false), and the other three branches notify the adapter after
 * changing groupList.
 */
package com.renrifen.costsplit.ui.main.groupList

import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.livequery.SubscriptionHandling.Event

/**
 * parseQuery is needed for CREATE and DELETE, and parseObject for UPDATE. Each is asserted
 * non-null only in the branch that uses it.
 */
class GroupListFragmentLiveMemberQueryRunnable(
    private val fragment: GroupListFragment,
    private val event: Event?,
    private val parseQuery: ParseQuery<ParseObject>?,
    private val parseObject: ParseObject?
) : Runnable {
    override fun run() {
        when (event) {
            Event.CREATE ->
            {
                parseQuery!!.include("group_id")
                parseQuery.findInBackground { list: MutableList<ParseObject>?, e: ParseException? ->
                    val groups = ArrayList<GroupListModel>()
                    if (list != null)
                    {
                        for (i in 0 until list.size)
                        {
                            // Rows whose group_id is missing are skipped. Each group that is
                            // present is cast to GroupListModel, which throws if the object is not
                            // of that type.
                            val parseObject = list[i].getParseObject(
                                "group_id"
                            )
                            if (parseObject != null)
                            {
                                groups.add(parseObject as GroupListModel)
                            }
                        }
                    }

                    // The list is replaced only when at least one group came back, so an empty or
                    // failed result keeps the previous entries.
                    if (groups.size > 0)
                    {
                        fragment.groupList!!.clear()
                        fragment.groupList!!.addAll(groups)
                    }

                    // hideGroupList is called whether or not any groups were found.
                    fragment.hideGroupList()
                    fragment.adapter!!.notifyDataSetChanged()
                }
            }
            Event.UPDATE ->
            {
                for (i in 0 until fragment.groupList!!.size)
                {
                    // Matching by objectId replaces every entry that has this id, and an id not in
                    // the list changes nothing.
                    if (parseObject!!.objectId == fragment.groupList!![i].id)
                    {
                        fragment.groupList!![i] = parseObject as GroupListModel
                    }
                }

                fragment.adapter!!.notifyDataSetChanged()
            }
            Event.DELETE ->
            {
                parseQuery!!.include("group_id")
                parseQuery.findInBackground { list: MutableList<ParseObject>?, e: ParseException? ->
                    // A failed find leaves the current list unchanged, as for CREATE.
                    if (e != null) return@findInBackground
                    val groups = ArrayList<GroupListModel>()

                    for (i in 0 until list!!.size)
                    {
                        val parseObject = list[i].getParseObject(
                            "group_id"
                        )
                        if (parseObject != null)
                        {
                            groups.add(parseObject as GroupListModel)
                        }
                    }

                    // This condition holds for any size, so unlike CREATE the list is replaced
                    // even by zero groups, for example after the last group has been removed.
                    if (groups.size >= 0)
                    {
                        fragment.groupList!!.clear()
                        fragment.groupList!!.addAll(groups)
                    }

                    fragment.hideGroupList()
                    fragment.adapter!!.notifyDataSetChanged()
                }
            }
            else -> fragment.refreshGroup(false)
        }
    }
}
