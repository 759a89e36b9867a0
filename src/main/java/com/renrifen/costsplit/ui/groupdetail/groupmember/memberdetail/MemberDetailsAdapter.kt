/*
 * Adapter that lists a member's transactions in a RecyclerView, one row_expense_list row per
 * TransactionDetail. onBindViewHolder first has ViewHolder.bindViews fill the row's description,
 * icon and amount, then sets the date header. The header is shown only when an item's day differs
 * from the previous item's day, so the list should be ordered with items of the same day next to
 * each other. The adapter reads itemsList and groupCurrency when binding, and bindViews also
 * writes a normalised amount back into the list item.
 */
package com.renrifen.costsplit.ui.groupdetail.groupmember.memberdetail

import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.renrifen.costsplit.R
import com.renrifen.costsplit.ui.base.BaseActivity
import com.renrifen.costsplit.ui.groupdetail.groupexpense.TransactionDetail
import com.renrifen.costsplit.ui.utils.Utility

import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

class MemberDetailsAdapter
(
    var activity: BaseActivity,
    var itemsList: ArrayList<TransactionDetail>,
    var groupCurrency: String?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(
            activity,
            LayoutInflater.from(parent.context).inflate(
                R.layout.row_expense_list,
                parent, false
            )
        )
    }

    override fun getItemCount(): Int {
        return itemsList.size
    }

    // groupCurrency and every item's date must be non-null here, or the !! operators throw.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bindViews(holder, itemsList.get(position), groupCurrency!!)
        val cal = Calendar.getInstance()
        cal.time = itemsList[position].date!!
        // Show the date header only for the first item of each day
        if (position > 0) {
            // Formatting both dates to day precision makes two different times on the same day
            // produce equal strings, so the header is hidden for the second one.
            val dateformat = SimpleDateFormat("dd MMM yyyy", Locale.US)
            val date1: String? = dateformat.format(itemsList[position].date!!)
            val date2: String? = dateformat.format(itemsList[position - 1].date!!)
            if (date1.equals(date2)) {
                val textView = holder.itemView.findViewById<TextView>(R.id.headerSeparator)
                textView.visibility = View.GONE
            } else {
                val textView = holder.itemView.findViewById<TextView>(R.id.headerSeparator)
                textView.visibility = View.VISIBLE
            }
        } else {
            val textView = holder.itemView.findViewById<TextView>(R.id.headerSeparator)
            textView.visibility = View.VISIBLE
        }
        // The header text is set on every bind, even when it is hidden, so a recycled view always
        // shows its current item's date once it is made visible.
        val myDate: String? = Utility.getAppropriateDateFormat(cal)
        val textView = holder.itemView.findViewById<TextView>(R.id.headerSeparator)
        textView.text = myDate
    }

    class ViewHolder(var activity: BaseActivity, itemView: View?) :
        RecyclerView.ViewHolder(itemView!!) {

        fun bindViews(
            viewHolder: ViewHolder,
            transactionInfo: TransactionDetail,
            currency: String
        ) {
            val getById = transactionInfo.get_by_id
            // Names are HTML-escaped before they are wrapped in bold tags, so a name containing <
            // or & is shown as written rather than parsed by Html.fromHtml; a null name becomes
            // the text "null".
            val whoPaid = TextUtils.htmlEncode(transactionInfo.pay_by_name.toString())
            val whoTaken = TextUtils.htmlEncode(transactionInfo.getByName.toString())
            // A null or empty get_by_id shows the row as a payment with the expense icon; any
            // other value shows it as a transfer with the transfer icon.
            if (getById == null || getById == "") {
                val nameExpenseStr: String =
                    "<b>" + whoPaid + "</b> Paid to <b>" + whoTaken + "</b>"
                val txtExpMember =
                    viewHolder.itemView.findViewById<TextView>(R.id.txtExpMember)
                txtExpMember.text = Html.fromHtml(nameExpenseStr)
                val imgGrpExpense = viewHolder.itemView.findViewById<ImageView>(R.id.imgGrpExpense)
                imgGrpExpense.setImageResource(R.drawable.ic_expense_black)
            } else {
                val nameExpenseStr: String =
                    "<b>" + whoPaid + "</b> Transferred to <b>" + whoTaken + "</b>"
                val txtExpMember =
                    viewHolder.itemView.findViewById<TextView>(R.id.txtExpMember)
                txtExpMember.text = Html.fromHtml(nameExpenseStr)
                val imgGrpExpense = viewHolder.itemView.findViewById<ImageView>(R.id.imgGrpExpense)
                imgGrpExpense.setImageResource(R.drawable.ic_transfer_black)
            }
            var amount = transactionInfo.amount!!

            if (amount.toString().contains(",")) {
                amount = amount.toString().replace(",", ".").toDouble()
                transactionInfo.amount = amount.toString().replace(",", ".").toDouble()
            }

            val df = DecimalFormat("0.00")
            // CEILING rounds toward positive infinity at two decimals: 12.341 becomes 12.35, and
            // -12.349 becomes -12.34.
            df.roundingMode = RoundingMode.CEILING
            var expense = df.format(amount)
            // DecimalFormat uses the default locale's decimal separator, so a comma-decimal locale
            // yields "12,35"; it is turned back into "12.35".
            if (expense.contains(","))
                expense = expense.replace(",", ".")

            // For example, currency "USD" and amount 12.35 give "USD 12.35".
            expense = "$currency $expense"
            val txtExpense = viewHolder.itemView.findViewById<TextView>(R.id.txtExpense)
            txtExpense.text = expense
        }
    }
}
