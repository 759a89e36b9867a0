/*
 * Reloads the member data without the flag set, unless the activity is already destroyed.
 */
package com.renrifen.costsplit.ui.groupdetail.groupoverview

class LiveExpRunnable(private val outer: LiveExpEventsCallback): Runnable {
    override fun run() {
        if (!this@LiveExpRunnable.outer.fragment.fragActivity!!.isDestroyed) {
            this@LiveExpRunnable.outer.fragment.getMemberData(false)

        }    }

}
