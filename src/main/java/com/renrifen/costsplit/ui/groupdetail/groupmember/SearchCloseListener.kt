/*
 * Undoes the search layout when the SearchView closes: the member list comes back, the instruction
 * text hides, and the bill action reappears if it is found.
 */
package com.renrifen.costsplit.ui.groupdetail.groupmember

import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView

import com.renrifen.costsplit.R

class SearchCloseListener(private val listener : SearchQueryListener) : SearchView.OnCloseListener {

    override fun onClose(): Boolean {
        val recyclerViewPersonList =
            listener.fragment.rootView!!.findViewById<RecyclerView>(R.id.recyclerViewPersonList)
        recyclerViewPersonList.visibility = View.VISIBLE
        val searchInstruction =
            listener.fragment.rootView!!.findViewById<TextView>(R.id.txtMemberSearchInstructions)
        searchInstruction.visibility = View.GONE
        val billMenu =
            listener.fragment.rootView!!.findViewById<AppCompatImageView>(R.id.action_bill)
        // The safe call skips the bill action when findViewById returns null.
        billMenu?.visibility = View.VISIBLE
        // Returning false lets SearchView go on with its default close, which clears the query and
        // collapses it.
        return false
    }
}
