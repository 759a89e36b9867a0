/*
 * Backs a RecyclerView of group transactions: each row shows the description, the payer label, the
 * amount with the group currency and a circular icon, plus a date header. The date header is
 * hidden when the row falls on the same day as the row above it. The adapter keeps two lists:
 * mItemsList is the full source that filtering always searches, and itemsList is what is
 * displayed. The filter builds a subset off the main thread and publishResults swaps it into
 * itemsList. activity, the lists and currency are force-unwrapped during binding, so they must be
 * set before the RecyclerView lays out.
 */
package com.renrifen.costsplit.ui.groupdetail.groupexpense

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.renrifen.costsplit.R
import com.renrifen.costsplit.ui.base.BaseActivity
import com.renrifen.costsplit.ui.utils.Utility

import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class GroupExpenseAdapter(var activity: BaseActivity? = null, var mItemsList: ArrayList<TransactionDetail>? = null, var groupCurrency: String? = null) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    /**
     * Starts as the very same list object as mItemsList; only publishResults replaces it.
     */
    var itemsList: ArrayList<TransactionDetail>? = mItemsList
    var currency: String? = groupCurrency

    class ViewHolder(var activity: BaseActivity, itemView: View?) : RecyclerView.ViewHolder(itemView!!) {

        fun bindViews(viewHolder: ViewHolder, transactionInfo: TransactionDetail, currency: String) {

            val itemView = viewHolder.itemView

            itemView.findViewById<TextView>(R.id.txtExpenseName).text = transactionInfo.description

            val receiverId = transactionInfo.get_by_id
            val name = transactionInfo.pay_by_name
            // An empty get_by_id picks the "Paid by" label; any other value, null included, picks
            // the transfer label.
            if (receiverId == "") {
                viewHolder.itemView.findViewById<TextView>(R.id.txtExpMember).text = "Paid by : " + name
            } else {
                viewHolder.itemView.findViewById<TextView>(R.id.txtExpMember).text = "Transferd by : " + name
            }

            if (transactionInfo.amount!!.toString().contains(",")) {
                transactionInfo.amount = transactionInfo.amount!!.toString().replace(",", ".").toDouble()
            }

            val df = DecimalFormat("0.00")
            // CEILING rounds toward positive infinity, so 12.341 shows as 12.35 and -12.349 as
            // -12.34.
            df.roundingMode = RoundingMode.CEILING
            var balance = df.format(transactionInfo.amount!!)
            // DecimalFormat uses the default locale's decimal separator, so a locale giving
            // "12,35" is turned back into "12.35".
            if (balance.contains(","))
                balance = balance.replace(",", ".")
            val amountText = "$currency $balance"
            viewHolder.itemView.findViewById<TextView>(R.id.txtExpense).text = amountText

            // The same placeholder covers both loading and failure, and every icon is cropped to a
            // circle.
            val requestOptions: RequestOptions = RequestOptions().placeholder(R.drawable.ic_expense_placeholder).error(R.drawable.ic_expense_placeholder).apply(RequestOptions.circleCropTransform())
            // Both the disk and memory caches are skipped, so the icon is fetched again on every
            // bind; a thumbnail at a tenth of the size appears first.
            Glide.with(activity)
                    .setDefaultRequestOptions(requestOptions)
                    .load(transactionInfo.icon)
                    .thumbnail(0.1f)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(viewHolder.itemView.findViewById<ImageView>(R.id.imgGrpExpense))

        }

    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RecyclerView.ViewHolder {
        var itemView: View = LayoutInflater.from(viewGroup.context).inflate(R.layout.history_item, viewGroup, false)
        // A null activity throws here, at the first row creation.
        return ViewHolder(activity!!,itemView)
    }

    override fun getItemCount(): Int {
        return itemsList!!.size
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int) {
        (viewHolder as ViewHolder).bindViews(viewHolder, itemsList!![i], currency!!)

        var calendar: Calendar = Calendar.getInstance()
        // This calendar feeds only the header text set at the end of the method.
        calendar.time = itemsList!![i].date!!

        // The date header is shown only on the first item of each day
        if (i > 0) {
            // Days are compared as formatted strings, so only neighbouring rows share a header;
            // same-day rows split by another day each get their own header.
            val date = SimpleDateFormat("dd MMM yyyy", Locale.US).format(itemsList!![i].date!!)
            val previousDate = SimpleDateFormat("dd MMM yyyy", Locale.US).format(itemsList!![i - 1].date!!)
            if (date == previousDate)
                viewHolder.itemView.findViewById<TextView>(R.id.headerSeparator).visibility = View.GONE
            else
                viewHolder.itemView.findViewById<TextView>(R.id.headerSeparator).visibility = View.VISIBLE
        } else {
            viewHolder.itemView.findViewById<TextView>(R.id.headerSeparator).visibility = View.VISIBLE
        }
        val date = Utility.getAppropriateDateFormat(calendar)
        // The text is set even when the header is hidden, so a recycled view never keeps another
        // row's date.
        viewHolder.itemView.findViewById<TextView>(R.id.headerSeparator).text = date
    }

    override fun getFilter(): Filter {

        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence): Filter.FilterResults {

                val filterResults: Filter.FilterResults
                // Built here on the filter's worker thread; only publishResults, on the main
                // thread, hands it to the adapter.
                val filteredList: ArrayList<TransactionDetail>?

                val searchStr = charSequence.toString().toLowerCase()
                // An empty query hands back mItemsList itself, restoring the full list rather than
                // a copy.
                if (searchStr.isEmpty()) {
                    filteredList = mItemsList
                } else {
                    val mFilteredList = ArrayList<TransactionDetail>()
                    for (transactionDetail in mItemsList!!) {
                        // This is a case-insensitive substring match on description or payer name,
                        // so "DIN" matches "Dinner"; a null in either field throws.
                        if (transactionDetail.description!!.toLowerCase().contains(searchStr) || transactionDetail.pay_by_name!!.toLowerCase().contains(searchStr)) {
                            mFilteredList.add(transactionDetail)
                        }
                    }

                    filteredList = mFilteredList
                }
                filterResults = Filter.FilterResults()
                filterResults.values = filteredList
                filterResults.count = filteredList!!.size
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: Filter.FilterResults) {
                // This replaces the displayed list and redraws every row; mItemsList is untouched,
                // so the next query still searches everything.
                itemsList = filterResults.values as ArrayList<TransactionDetail>
                notifyDataSetChanged()

            }
        }
    }

}
