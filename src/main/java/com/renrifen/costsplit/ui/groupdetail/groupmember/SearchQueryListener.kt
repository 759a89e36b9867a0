package com.renrifen.costsplit.ui.groupdetail.groupmember

import android.text.TextUtils
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView

import com.renrifen.costsplit.R

/**
 * While a query is active the bill action stays hidden, and SearchCloseListener shows it again.
 * While the search is expanded in the toolbar, the toolbar keeps its other views (the bill action
 * among them) detached, so findViewById gives null there and they come back on collapse.
 */
class SearchQueryListener(internal val fragment: GroupMemberFragment) : SearchView.OnQueryTextListener {

    override fun onQueryTextSubmit(s: String): Boolean {
        val billMenu =
            fragment.rootView!!.findViewById<AppCompatImageView>(R.id.action_bill)
        billMenu?.visibility = View.GONE
        // An empty result swaps the list for the txtMemberSearchInstructions text; otherwise the
        // list shows. The filter runs in the background, so the count is read once it is done.
        fragment.memberListAdapter!!.filter.filter(s) {
            if (fragment.rootView!!.findViewById<RecyclerView>(R.id.recyclerViewPersonList).adapter!!.itemCount == 0) {
                fragment.rootView!!.findViewById<RecyclerView>(R.id.recyclerViewPersonList).visibility =
                    View.GONE
                fragment.rootView!!.findViewById<TextView>(R.id.txtMemberSearchInstructions).visibility =
                    View.VISIBLE
            } else {
                fragment.rootView!!.findViewById<RecyclerView>(R.id.recyclerViewPersonList).visibility =
                    View.VISIBLE
                fragment.rootView!!.findViewById<TextView>(R.id.txtMemberSearchInstructions).visibility =
                    View.GONE
            }
        }
        // Returning false lets SearchView run its default submit action.
        return false
    }

    override fun onQueryTextChange(s: String): Boolean {
        val billMenu =
            fragment.rootView!!.findViewById<AppCompatImageView>(R.id.action_bill)
        billMenu?.visibility = View.GONE
        // Empty text clears the filter with "" and always shows the list, without checking the
        // item count.
        if (TextUtils.isEmpty(s)) {
            fragment.memberListAdapter!!.filter.filter("")
            fragment.rootView!!.findViewById<RecyclerView>(R.id.recyclerViewPersonList).visibility =
                View.VISIBLE
            fragment.rootView!!.findViewById<TextView>(R.id.txtMemberSearchInstructions).visibility =
                View.GONE
        } else {
            // The count is read once the background filter is done, as in onQueryTextSubmit.
            fragment.memberListAdapter!!.filter.filter(s) {
                if (fragment.rootView!!.findViewById<RecyclerView>(R.id.recyclerViewPersonList).adapter!!.itemCount == 0) {
                    fragment.rootView!!.findViewById<RecyclerView>(R.id.recyclerViewPersonList).visibility =
                        View.GONE
                    fragment.rootView!!.findViewById<TextView>(R.id.txtMemberSearchInstructions).visibility =
                        View.VISIBLE
                } else {
                    fragment.rootView!!.findViewById<RecyclerView>(R.id.recyclerViewPersonList).visibility =
                        View.VISIBLE
                    fragment.rootView!!.findViewById<TextView>(R.id.txtMemberSearchInstructions).visibility =
                        View.GONE
                }
            }
        }
        // Registered again on every text change. The close listener reaches the fragment through
        // this listener.
        fragment.searchView!!.setOnCloseListener(SearchCloseListener(this))
        // Returning false lets SearchView run its default handling, such as showing suggestions.
        return false
    }

}
