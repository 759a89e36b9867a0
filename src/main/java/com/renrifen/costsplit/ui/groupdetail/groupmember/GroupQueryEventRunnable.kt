/*
 * Runs on the main thread for each live event on the group object. A delete finishes the hosting
 * activity. An update replaces the stored group, refreshes its name and currency, retitles the
 * toolbar and redraws the member list. Every other event does nothing.
 */
package com.renrifen.costsplit.ui.groupdetail.groupmember

import android.widget.TextView
import com.renrifen.costsplit.R
import com.parse.ParseObject
import com.parse.livequery.SubscriptionHandling.Event

internal class GroupQueryEventRunnable(
  private val listener: GroupQueryEventsCallback,
  private val event: Event?,
  private val `object`: ParseObject?
) : Runnable {
  override fun run() {
    val fragment = listener.fragment
    if (event == null) return
    when (event) {
      Event.DELETE -> fragment
        .fragActivity!!
        .finish()
      Event.UPDATE -> {
        // The received object replaces group_object, so later queries that filter by group use the
        // updated row.
        fragment.group_object = `object`!!
        fragment.groupCurrency = `object`.getString("currency")
        fragment.groupName = `object`.getString("name")
        val group_name_tv: TextView = fragment
          .rootView!!
          .findViewById(R.id.toolbarTitleMember)
        group_name_tv.text = fragment.groupName
        // A null currency leaves the adapter's previous currency in place; the list is still
        // redrawn.
        if (fragment.groupCurrency != null) fragment.memberListAdapter!!.currency = fragment.groupCurrency
        fragment.memberListAdapter!!.notifyDataSetChanged()
      }
      else -> {
      }
    }
  }
}
