/*
 * Applies one live query event to the fragment's group list and runs on the main thread once a
 * callback posts it. CREATE runs the subscription's query again with group_id included, pins the
 * results and replaces the list with the groups found. DELETE rebuilds the list without the
 * deleted object's id. UPDATE swaps the changed group into both the fragment list and the adapter
 * list. Any other event, including a null one, asks the fragment for a full refresh instead of
 * editing the list.
 */
package com.renrifen.costsplit.ui.main.groupList

import android.util.Log

import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.livequery.SubscriptionHandling

class GroupListFragmentLiveQueryRunnable(

    private val callback: GroupListFragmentLiveQueryCallback<*>,
    private val event: SubscriptionHandling.Event?,
    private val parseQuery: ParseQuery<ParseObject>?,
    private val parseObject: ParseObject?

) : Runnable {

    override fun run() {
        when (event) {

            SubscriptionHandling.Event.CREATE -> {
                // include makes each result carry its group_id object, so getParseObject below
                // returns that group for the cast.
                parseQuery!!.include("group_id")
                parseQuery.findInBackground(object : FindCallback<ParseObject> {
                    override fun done(`object`: MutableList<ParseObject>?, e: ParseException?) {
                        // A failed find leaves the current list unchanged.
                        if (e != null) return
                        // Results are pinned under the "groups" label in the local datastore; the
                        // pin runs in the background and is not awaited.
                        ParseObject.pinAllInBackground("groups", `object`)
                        val gList: MutableList<GroupListModel> = ArrayList()
                        for (i in `object`!!.indices) {
                            val parse = `object`[i].getParseObject("group_id")
                            if (parse != null) {
                                gList.add(parse as GroupListModel)
                            }
                        }
                        // An empty result keeps the old list; for example, if every row's group_id
                        // is null, the fragment list stays as it was.
                        if (gList.size > 0) {
                            callback.fragment.groupList!!.clear()
                            callback.fragment.groupList!!.addAll(gList)
                        }
                        callback.fragment.hideGroupList()
                        callback.fragment.adapter!!.notifyDataSetChanged()
                    }
                })
            }
            SubscriptionHandling.Event.DELETE -> {
                val newList = ArrayList<GroupListModel>()
                for (i in 0 until callback.fragment.groupList!!.size) {
                    // Keeps each entry whose id differs from the deleted object's; 3 groups with
                    // one match give a 2-entry list.
                    if (parseObject!!.getObjectId() != callback.fragment.groupList!![i].id) {
                        newList.add(callback.fragment.groupList!![i])
                    }
                }
                // The list is only replaced when the deleted group was in it, which also clears
                // it when that was the last group.
                if (newList.size != callback.fragment.groupList!!.size) {
                    callback.fragment.groupList!!.clear()
                    callback.fragment.groupList!!.addAll(newList)
                }
                callback.fragment.hideGroupList()
                callback.fragment.adapter!!.notifyDataSetChanged()
            }

            SubscriptionHandling.Event.UPDATE -> {
                Log.e("group_update","called")

                for (i in 0 until callback.fragment.groupList!!.size) {
                    // The loop does not stop at a match, so every entry with a duplicate id is
                    // replaced.
                    if (parseObject!!.getObjectId() == callback.fragment.groupList!![i].id) {
                        // The fragment list is set at index i. The adapter may show another list
                        // (a search result or the old groups), so its entry is found by id.
                        callback.fragment.groupList!!.set(i, parseObject as GroupListModel)
                        val k = callback.fragment.adapter!!.list.indexOfFirst { it.id == parseObject.objectId }
                        if (k >= 0) callback.fragment.adapter!!.list.set(k, parseObject)
                    }
                }
                callback.fragment.adapter!!.notifyDataSetChanged()
            }
            else -> {
                // CREATE, DELETE and UPDATE are handled above; any other event, or a null one,
                // falls back to a full refresh.
                callback.fragment.refreshGroup(true)
            }
        }
    }
}
