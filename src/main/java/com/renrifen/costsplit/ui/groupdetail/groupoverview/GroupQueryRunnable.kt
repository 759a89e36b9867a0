/*
 * Applies one LiveQuery event for the group on the UI thread. An update stores the new group
 * object and currency, rewrites the displayed amounts under the new currency, and reloads the
 * group data. A delete closes the activity. Any other event only reloads.
 */
package com.renrifen.costsplit.ui.groupdetail.groupoverview

import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.renrifen.costsplit.R
import com.parse.ParseObject
import com.parse.livequery.SubscriptionHandling

class GroupQueryRunnable(private val outer: GroupQueryEventsCallback, private val event: SubscriptionHandling.Event?, private val groupObject: ParseObject?): Runnable {
    override fun run() {
        when(event){
            SubscriptionHandling.Event.UPDATE ->{
                this@GroupQueryRunnable.outer.fragment.groupObject = groupObject!!
                this@GroupQueryRunnable.outer.fragment.currency = groupObject.getString("currency")
                // The amount text is split on spaces and only its second part is kept. For
                // example, "USD 12.50" with the new currency "EUR" becomes "EUR 12.50".
                val sum = this@GroupQueryRunnable.outer.fragment.itemView!!.findViewById<TextView>(R.id.txtTotalAmountTrans)!!.text.split(" ")
                this@GroupQueryRunnable.outer.fragment.itemView!!.findViewById<TextView>(R.id.txtTotalAmountTrans)!!.text = this@GroupQueryRunnable.outer.fragment.currency + " "+sum[1]
                // The member amount is rewritten only while the pay-next card is shown.
                if (this@GroupQueryRunnable.outer.fragment.itemView!!.findViewById<CardView>(R.id.cardPayNext)!!.visibility == View.VISIBLE){
                    val memberSum = this@GroupQueryRunnable.outer.fragment.itemView!!.findViewById<TextView>(R.id.txtMemberAmount)!!.text.split(" ")
                    this@GroupQueryRunnable.outer.fragment.itemView!!.findViewById<TextView>(R.id.txtMemberAmount).text = this@GroupQueryRunnable.outer.fragment.currency + " "+memberSum[1]
                }
                // The reload is skipped once the activity is destroyed.
                if (!this@GroupQueryRunnable.outer.fragment.fragActivity!!.isDestroyed) {
                  this@GroupQueryRunnable.outer.fragment.getGroupData(true)
                }
            }
            SubscriptionHandling.Event.DELETE ->{
                this@GroupQueryRunnable.outer.fragment.fragActivity!!.finish()
            }
            else ->{
                if (!this@GroupQueryRunnable.outer.fragment.fragActivity!!.isDestroyed) {
                    this@GroupQueryRunnable.outer.fragment.getGroupData(true)
                }
            }
        }

    }

}
