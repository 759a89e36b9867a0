/*
 * Shows currencies in a RecyclerView, one row per currency with its name, its symbol in
 * parentheses and its code, and hands the tapped currency to the listener. Rows come from
 * mFilteredList, which starts as currencyList itself. The Filter from getFilter builds a narrowed
 * list off the UI thread, swaps it into mFilteredList and redraws. An empty query restores the
 * full list.
 */
package com.renrifen.costsplit.ui.selectcurrency

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.renrifen.costsplit.R
import com.renrifen.costsplit.interfaces.CurrencyTouchListner
import com.renrifen.costsplit.ui.base.BaseActivity

class CurrencyAdapter(
    val activity: BaseActivity,
    var currencyList: ArrayList<Currency>,
    private val listner: CurrencyTouchListner
) :
    RecyclerView.Adapter<CurrencyAdapter.ViewHolder>() {

    /**
     * Holds the list being shown, which is the same object as currencyList until a filter result
     * replaces it.
     */
    var mFilteredList: ArrayList<Currency>? = currencyList

    override fun onCreateViewHolder(parent: ViewGroup, position: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.row_currency, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mFilteredList!!.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val data = mFilteredList!![position]
        viewHolder.txtName.setText(data.name)
        // A symbol of "$" appears as "($)", and a null symbol is formatted as "(null)".
        viewHolder.txtSymbol.setText(String.format("(%s)", data.symbol))
        viewHolder.txtCode.setText(data.code)
        // Hands the tapped row's Currency, taken from the shown list, to the listener.
        viewHolder.itemView.setOnClickListener {
            listner.onItemClick(mFilteredList!![position])
        }

    }

    class ViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView) {
        val txtName = convertView.findViewById<TextView>(R.id.txt_name)
        val txtSymbol = convertView.findViewById<TextView>(R.id.txt_symbol)
        val txtCode = convertView.findViewById<TextView>(R.id.txt_code)

    }

    fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                // Match case-insensitively against lowercased name and code
                val charString = charSequence.toString().toLowerCase()
                // Runs on a worker thread: the result is built here and the shown list is
                // replaced only in publishResults, on the UI thread.
                val result: ArrayList<Currency>
                // An empty query yields currencyList itself rather than a copy, so the full list
                // is shown again.
                if (charString.isEmpty()) {
                    result = currencyList
                } else {
                    val filteredList = ArrayList<Currency>()
                    for (data in currencyList) {
                        // Every currency needs a non-null name and code, or this throws. For
                        // example, the query "US" becomes "us" and keeps "USD" by its code and
                        // "Australian Dollar" by its name.
                        if (data.name!!.toLowerCase().contains(charString)
                            || data.code!!.toLowerCase().contains(charString)
                        ) {
                            filteredList.add(data)
                        }
                    }
                    result = filteredList
                }
                val filterResults = FilterResults()
                filterResults.values = result
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                mFilteredList = filterResults.values as ArrayList<Currency>
                // The shown list is replaced wholesale, so every row is redrawn rather than single
                // items.
                notifyDataSetChanged()
            }
        }
    }

}
