/*
 * Lists each group member with a checkbox and weight buttons, and shows every checked member's
 * share of the expense amount in proportion to their weight. onBindViewHolder wires the clicks and
 * calls ViewHolder.bindViews. bindViews recomputes the total weight of all checked members from
 * the shared itemsList on every bind. Toggling a checkbox changes the Member itself and refreshes
 * all rows. Weight taps only set isAdd and pass the member on to the OnClick listener.
 */
package com.renrifen.costsplit.ui.groupdetail.groupexpense.addexpense

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox

import androidx.recyclerview.widget.RecyclerView

import com.renrifen.costsplit.R
import com.renrifen.costsplit.ui.base.BaseActivity
import com.renrifen.costsplit.ui.groupdetail.groupmember.Member

import kotlinx.android.synthetic.main.row_forwhom_layout.view.*

import java.math.RoundingMode
import java.text.DecimalFormat

class AddExpenseAdapter(var activity: BaseActivity, var itemsList: ArrayList<Member>, var listner: OnClick,var amount:Double,var currencyId:String?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(viewGroup.context)
        return ViewHolder(activity, inflater.inflate(R.layout.row_forwhom_layout, viewGroup, false))
    }

    override fun getItemCount(): Int {
        return itemsList.size
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int) {
        val holder = viewHolder as ViewHolder
        // Listeners capture the index i from bind time. The toggle is written to the Member first,
        // and notifyDataSetChanged then rebinds every row, because one change alters every checked
        // member's share.
        holder.itemView.findViewById<CheckBox>(R.id.checkBoxMemName).setOnClickListener {
            itemsList[i].isChecked = !itemsList[i].isChecked
            holder.itemView.checkBoxMemName.isChecked = itemsList[i].isChecked
            holder.bindViews(holder, itemsList[i],amount,itemsList,currencyId)
            notifyDataSetChanged()
            var count: Int = 0
            for (i in 0 until itemsList.size) {

                if (itemsList[i].isChecked) {
                    count = count + 1
                }
            }
            // Select-all is checked only when every member is checked; the !! throws if the
            // activity's static checkbox has not been set.
            AddExpenseActivity.selectAllCheckBox!!.isChecked = itemsList.size == count
        }

        // isAdd records the direction before the row view, member and index are handed to the
        // listener.
        holder.itemView.imgMinusWeight.setOnClickListener {
            itemsList[i].isAdd = false
            listner.setOnClickAddExpWeight(holder.itemView, itemsList[i], i)
        }
        holder.itemView.imgAddWeight.setOnClickListener {
            itemsList[i].isAdd = true
            listner.setOnClickAddExpWeight(holder.itemView, itemsList[i], i)
        }
        holder.itemView.checkBoxMemName.isChecked = itemsList[i].isChecked
        holder.bindViews(holder, itemsList[i],amount,itemsList,currencyId)
    }

    class ViewHolder(var activity: BaseActivity, itemView: View?) : RecyclerView.ViewHolder(itemView!!) {
        private val memberList= ArrayList<Member>()
        fun bindViews(viewHolder: ViewHolder, memberInfo: Member,amount: Double,itemsList: ArrayList<Member>,currencyId:String?) {
            viewHolder.itemView.checkBoxMemName.text = memberInfo.name
            viewHolder.itemView.txtWeight.text = memberInfo.weight.toString()

            // memberList is rebuilt from scratch on each bind, so it holds exactly the members
            // that are currently checked.
            memberList.clear()
            for (item in 0 until itemsList.size) {
                if (itemsList[item].isChecked == true) {
                    memberList.add(itemsList[item])
                }
            }
            var totalWeight: Int = 0
            if (memberList.isNotEmpty()) {
                for (item in 0 until memberList.size) {
                    totalWeight += memberList[item].weight!!
                }
            }

            // Share of this member = amount split over the total weight of checked members, times own weight
            var memberShare :Double=(amount)/(totalWeight.toDouble())
            // For example, an amount of 100 with checked weights 1 and 3 gives 100 / 4 * 3 = 75
            // for the weight-3 member. A checked member keeps totalWeight above zero unless the
            // weights are zero.
            memberShare *= (memberInfo.weight!!).toDouble()

            if (memberInfo.isChecked) {
                if (memberShare.toString().contains(",")) {
                    memberShare = memberShare.toString().replace(",", ".").toDouble()
                }

                val df = DecimalFormat("0.00")
                // CEILING rounds up, so 10 split over three weight-1 members shows 3.34 each.
                df.roundingMode = RoundingMode.CEILING
                var amountExpense = df.format(memberShare)

                // DecimalFormat uses the default locale's decimal separator, so a comma is swapped
                // for a dot before the currency prefix is added.
                var expenseWithCurrencyNew: CharSequence="$currencyId " + if(amountExpense.contains(",")){
                    amountExpense.replace(",",".")
                }else{
                    amountExpense

                }


                viewHolder.itemView.txtMemExpense.text = expenseWithCurrencyNew
                itemsList[position].totalWeight = totalWeight.toString()
            } else {

                // Unchecked members show a fixed zero amount instead of a computed share.
                val expenseWithCurrency: CharSequence = "$currencyId 00.00"
                viewHolder.itemView.txtMemExpense.text = expenseWithCurrency
            }
        }
    }



    /**
     * Implemented by the host to react to weight button taps; position is the adapter index of the
     * tapped row.
     */
    interface OnClick {
        fun setOnClickAddExpWeight(view: View, any: Any, position: Int)
    }
}
