/*
 * Lists group members with their balance, colored by sign, and narrows the list by name through a
 * Filter. mItemsList holds every member, while itemsList is what the rows show. Both start as the
 * same list, and publishResults swaps itemsList for the filter's result before asking the
 * RecyclerView to redraw. Each bind reads the member's balance, snaps values within 0.1 of zero to
 * 0.0 on the Member itself, and loads a round avatar.
 */
package com.renrifen.costsplit.ui.groupdetail.groupmember

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.renrifen.costsplit.R
import com.renrifen.costsplit.ui.base.BaseActivity
import kotlinx.android.synthetic.main.row_member_list.view.*

class GroupMemberAdapter(var activity: BaseActivity, var mItemsList: ArrayList<Member>, var groupCurrency: String?) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {
    // Must be non-null when rows bind, because onBindViewHolder unwraps it with !!.
    var currency: String? = groupCurrency
    // Starts as the same ArrayList instance as mItemsList. Only publishResults reassigns it, and
    // getItemCount and onBindViewHolder read it, so adapter positions always index the currently
    // filtered list.
    var itemsList: ArrayList<Member> = mItemsList

    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): RecyclerView.ViewHolder {

        return ViewHolder(activity, LayoutInflater.from(viewGroup.context).inflate(R.layout.row_member_list, viewGroup, false))
    }

    override fun getItemCount(): Int {
        return itemsList.size
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as ViewHolder).bindViews(viewHolder, itemsList[position], currency!!)
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Case-insensitive substring match on the name. Throws if any member's name is null.
             * Runs on the filter's worker thread, so it only builds the list; publishResults shows
             * it on the main thread.
             */
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                val charString = charSequence.toString()
                val filteredList: ArrayList<Member>
                if (charString.isEmpty()) {
                    // An empty query hands back the full list instance itself, so clearing the
                    // search shows every member again without making a copy.
                    filteredList = this@GroupMemberAdapter.mItemsList
                } else {
                    filteredList = ArrayList<Member>()

                    // Always searches mItemsList, not the current itemsList, so each change to the
                    // query filters afresh from all members.
                    for (member in mItemsList) {

                        if (member.name!!.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(member)
                        }
                    }
                }

                val filterResults = Filter.FilterResults()
                filterResults.values = filteredList
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: Filter.FilterResults) {
                // Replaces the shown list and rebinds all rows. The cast holds because
                // performFiltering only ever stores an ArrayList<Member>.
                itemsList = filterResults.values as ArrayList<Member>
                notifyDataSetChanged()
            }
        }
    }

    class ViewHolder(var activity: BaseActivity, itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindViews(viewHolder: ViewHolder, memberInfo: Member, currency: String) {
            viewHolder.itemView.txtPersonName.text = memberInfo.name
            if (memberInfo.member_amount != null) {
                // Logs the raw balance on every bind, before any snapping to zero.
                Log.i("member_amount_adapter", memberInfo.member_amount.toString())
                when {
                    // Amounts within 0.1 of zero are treated as settled
                    memberInfo.member_amount!! == 0.0 || memberInfo.member_amount!! > 0 && memberInfo.member_amount!! <= 0.1 || memberInfo.member_amount!! < 0.0 && memberInfo.member_amount!! >= -0.1 -> {
                        // Writes 0.0 back into the Member, so a balance of 0.08 or -0.1 reads as
                        // 0.0 here and anywhere else that holds the same object afterwards.
                        memberInfo.member_amount = 0.0
                        viewHolder.itemView.txtPersonExpense.setTextColor(ContextCompat.getColor(activity, R.color.colorBlack))
                    }
                    // Red marks a balance below -0.1; for example, -3.5 shows as the currency
                    // followed by -3.5.
                    memberInfo.member_amount!! < 0.0 -> viewHolder.itemView.txtPersonExpense.setTextColor(ContextCompat.getColor(activity, R.color.colorRed))
                    // Green marks a balance above 0.1.
                    memberInfo.member_amount!! > 0.0 -> viewHolder.itemView.txtPersonExpense.setTextColor(ContextCompat.getColor(activity, R.color.colorGreen))
                }
                // Prints the Double with its default string form, so 12.5 shows as 12.5 and 3.0 as
                // 3.0, with no fixed number of decimals or rounding, and values of ten million or
                // more appear in exponent form.
                val memberExpense = "$currency " + memberInfo.member_amount
                viewHolder.itemView.txtPersonExpense.text = memberExpense
            } else {
                // A missing balance is shown as zero in black, the same as a settled one.
                val memberExpense = "$currency 0.0"
                viewHolder.itemView.txtPersonExpense.text = memberExpense
                viewHolder.itemView.txtPersonExpense.setTextColor(ContextCompat.getColor(activity, R.color.colorBlack))
            }

            val icon = memberInfo.icon

            // The same drawable is used while loading and when the load fails, and the image is
            // circle-cropped.
            val options = RequestOptions()
            options.placeholder(R.drawable.ic_user_placeholder_)
            options.error(R.drawable.ic_user_placeholder_)
            options.apply(RequestOptions.circleCropTransform())

            // Loads a thumbnail at 10% of full size first, and skips both the disk cache and the
            // memory cache, so the avatar is fetched again on every bind.
            Glide.with(activity)
                    .setDefaultRequestOptions(options)
                    .load(icon)
                    .thumbnail(0.1f)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(viewHolder.itemView.imgMember)
        }
    }
}
