/*
 * Last step of the screen's startup chain. When the membership check returns, it hides the
 * progress dialog. If the user is a member, it copies the group details from the fragment's
 * extras, builds the toolbar and the list, and loads the member data. Any error, including the one
 * Parse reports when no row matches, is treated as removal: it shows a toast and redirects to
 * MainActivity.
 */
package com.renrifen.costsplit.ui.groupdetail.groupmember

import android.util.Log
import com.renrifen.costsplit.ui.main.MainActivity
import com.renrifen.costsplit.ui.utils.Utils
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseObject

internal class GroupMemberLookupCallback(private val owner: GroupLookupCallback) : GetCallback<ParseObject> {
    override fun done(object1: ParseObject?, e: ParseException?) {
        if (owner.fragment.isVisible) owner.fragment.pd!!.dismiss()
        if (e == null) {
            owner.fragment.groupName = owner.fragment.extras!!.getString("group_name")
            // The currency_id extra must be present; if it is missing, !! throws.
            owner.fragment.groupCurrency = owner.fragment.extras!!.getString("currency_id")!!
            owner.fragment.groupIsShare = owner.fragment.extras!!.getString("is_share")
            owner.fragment.groupShareCode = owner.fragment.extras!!.getInt("share_code")

            // The toolbar and RecyclerView must exist before getMemberData(true) fills the
            // adapter.
            owner.fragment.setupToolbar()
            owner.fragment.setUpRecyclerView(owner.rootView)
            owner.fragment.getMemberData(true)
        } else {
            Log.d("resp", e.message.toString())
            Utils.showToast(owner.fragment.fragActivity!!, "You are removed from this group")
            owner.fragment.fragActivity!!.redirectToActivity(
                owner.fragment.fragActivity!!, MainActivity::class.java, true,
                null
            )
        }
    }
}
