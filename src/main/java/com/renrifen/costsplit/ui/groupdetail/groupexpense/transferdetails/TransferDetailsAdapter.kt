/*
 * Renders one row per member for a transfer, showing the member's name, their weighted share of a
 * single amount, and a round avatar. Each bind sums the weights over the whole list, so a row's
 * share is amount × own weight ÷ sum of all weights, whether or not the other members are checked.
 * Unchecked members show a fixed zero amount instead of their share.
 */
package com.renrifen.costsplit.ui.groupdetail.groupexpense.transferdetails

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.renrifen.costsplit.R
import com.renrifen.costsplit.ui.base.BaseActivity
import com.renrifen.costsplit.ui.groupdetail.groupmember.Member
import kotlinx.android.synthetic.main.row_member_list.view.*

import java.math.RoundingMode
import java.text.DecimalFormat

 class TransferDetailsAdapter(var activity: BaseActivity, var itemsList: ArrayList<Member>, var groupCurrency: String?, var amount: String?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Must be non-null by the time rows bind, because onBindViewHolder unwraps it with !!.
     */
    var currency: String? = groupCurrency

     override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): RecyclerView.ViewHolder {

        return ViewHolder(activity, LayoutInflater.from(viewGroup.context).inflate(R.layout.row_member_list, viewGroup, false))
    }

     override fun getItemCount(): Int {
        return itemsList.size
    }

     /**
      * Passes the full list and the raw amount to every row, so each row can work out its own
      * share.
      */
     override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as ViewHolder).bindViews(viewHolder, itemsList[position], currency!!,itemsList,amount)
    }


     class ViewHolder(var activity: BaseActivity, itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindViews(viewHolder: ViewHolder, memberInfo: Member, currency: String, itemsList: ArrayList<Member>,amount: String?) {
            viewHolder.itemView.txtPersonName.text = memberInfo.name
            // Sums the weights of every member in the list, checked or not; a null weight on any
            // member throws here.
            var weight=0
            for (i in 0 until itemsList.size){
                weight=weight.plus(itemsList[i].weight!!)

            }

            // Share of the amount in proportion to this member's weight
            var memberAmount=(amount!!.toDouble()/weight.toDouble())*memberInfo.weight!!.toDouble()

            if (memberInfo.isChecked) {
                var amounts=memberAmount
                if(memberAmount.toString().contains(",")) {
                     amounts = memberAmount.toString().replace(",", ".").toDouble()
                }
                // With CEILING, the share is rounded up at the second decimal: 100 split over
                // weights 1, 1 and 1 gives 33.333… per row, shown as 33.34, so the three rows add
                // up to 100.02.
                val decim  = DecimalFormat("0.00")
                decim.roundingMode = RoundingMode.CEILING
                var formattedShare = decim.format(amounts)
                // Locale-specific decimal separators are shown as a dot
                if(formattedShare.contains(",")){
                    formattedShare = formattedShare.replace(",",".")
                }
                var memberExpense = "$currency $formattedShare"
                viewHolder.itemView.txtPersonExpense.text=memberExpense
            }else{
                // Unchecked members get this constant string rather than a formatted share.
                var memberExpense = "$currency 00.00"
                viewHolder.itemView.txtPersonExpense.text=memberExpense
            }

            val icon = memberInfo.icon

            // The same drawable is used while loading and when the load fails, and the image is
            // circle-cropped.
            val options = RequestOptions()
            options.placeholder(R.drawable.ic_user_placeholder_)
            options.error(R.drawable.ic_user_placeholder_)
            options.apply(RequestOptions.circleCropTransform())

            // Loads a thumbnail at 10% of full size first, and bypasses both the disk cache and
            // the memory cache, so the icon is fetched again on each bind.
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
