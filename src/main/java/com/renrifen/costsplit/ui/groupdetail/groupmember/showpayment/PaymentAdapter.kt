/*
 * Shows a list of payments as rows with payer, receiver and a positive amount with a currency, and
 * passes settle-button taps to a listener. Each bind also counts the checked payments in the whole
 * list and sets the select-all checkbox held statically on ShowPaymentActivity. That checkbox and
 * the currency must be non-null before any row binds.
 */
package com.renrifen.costsplit.ui.groupdetail.groupmember.showpayment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.renrifen.costsplit.R
import com.renrifen.costsplit.ui.base.BaseActivity

import java.math.RoundingMode
import java.text.DecimalFormat

class PaymentAdapter(
    var activity: BaseActivity,
    var paymentList: ArrayList<Payment>,
    var currency: String?,
    var listener: SetOnClick,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Gets the tapped row's view, its payment and the adapter position it was bound at.
     */
    interface SetOnClick {
        fun setOnClickSettle(view: View, payment: Payment, position: Int)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): RecyclerView.ViewHolder {
        val v =
            LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.row_payment_list, viewGroup, false)
        return ViewHolder(activity, v)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = viewHolder as ViewHolder
        val information = paymentList[position]
        holder.bindViews(holder, information, currency!!)

        // The click lambda keeps the position from this bind and reads the list entry only when
        // tapped.
        holder.itemView.findViewById<ImageView>(R.id.btnSettle).setOnClickListener {
            listener.setOnClickSettle(holder.itemView, paymentList[position], position)
        }

        // The row's box shows its own payment's state.
        holder.checkBox.isChecked = information.isCheck
        var checkedCount = 0
        // checkedCount counts checked payments across the whole list, not just this row.
        for (i in paymentList.indices) {
            val payment = paymentList[i]
            if (payment.isCheck) {
                checkedCount++
            }
        }

        // Select-all is checked only when every payment is checked; an empty list never binds a
        // row, so this line is not reached then.
        if (paymentList.size == checkedCount) {
            ShowPaymentActivity.checkSelectAll!!.isChecked = true
        } else {
            ShowPaymentActivity.checkSelectAll!!.isChecked = false
        }
    }

    override fun getItemCount(): Int {
        return paymentList.size
    }

    class ViewHolder(var activity: BaseActivity, itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var whoPaid: TextView
        var whoReceived: TextView
        var amount: TextView
        var checkBox: CheckBox

        init {
            whoPaid = itemView.findViewById(R.id.whoPaid)
            whoReceived = itemView.findViewById(R.id.whoReceived)
            amount = itemView.findViewById(R.id.amount)
            checkBox = itemView.findViewById(R.id.checkbox)
        }

        fun bindViews(viewHolder: ViewHolder, info: Payment, currency: String) {
            // Only nonzero amounts fill the row's texts.
            if (info.amount != 0.0) {
                viewHolder.whoPaid.text = info.whoPaid
                viewHolder.whoReceived.text = info.whoReceived
                var amnt = info.amount!!
                // Only the size of the amount is shown, so -12.5 appears as 12.50.
                if (amnt < 0) {
                    amnt = -amnt
                }
                if (amnt.toString().contains(",")) {
                    amnt = amnt.toString().replace(",", ".").toDouble()
                }

                val df = DecimalFormat("0.00")

                // CEILING rounds the positive value upward at the second decimal, so 12.341
                // becomes "12.35" and 12.34 stays "12.34".
                df.roundingMode = RoundingMode.CEILING
                var temp = df.format(amnt)
                // Locales with a decimal comma still show a dot
                if (temp.contains(","))
                    temp = temp.replace(",", ".")

                viewHolder.amount.text =
                    currency + " " + temp
            }
        }
    }
}
