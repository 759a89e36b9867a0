/*
 * Reports taps and long presses on a RecyclerView's rows to a ClickListener, along with the row's
 * adapter position. Every event the RecyclerView offers for interception is fed to one
 * GestureDetector. A tap is reported from onInterceptTouchEvent once the detector says the event
 * ended a tap. A long press is reported from the detector's own callback, which finds the row
 * under the press point.
 */
package com.renrifen.costsplit.ui.utils

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Turns touches on a RecyclerView's rows into row taps and long presses, with the row's adapter
 * position.
 */
class RecyclerTouchListener(context: Context, recyclerView: RecyclerView, private val clickListener: ClickListener?) :
    RecyclerView.OnItemTouchListener {

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            // Returning true makes gestureDetector.onTouchEvent return true for the up event of a
            // tap, and that is what lets onInterceptTouchEvent call onClick.
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            val child = recyclerView.findChildViewUnder(e.x, e.y)
            if (child != null && clickListener != null) {
                clickListener.onLongClick(child, recyclerView.getChildAdapterPosition(child), e)
            }
        }
    })

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        val child = rv.findChildViewUnder(e.x, e.y)
        if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
            clickListener.onClick(child, rv.getChildAdapterPosition(child))
        }
        // Always false, so the RecyclerView and its rows still get every touch and scrolling keeps
        // working.
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}

    interface ClickListener {
        fun onToch(view: View?, motionEvent: MotionEvent)

        fun onClick(view: View, position: Int)

        fun onLongClick(view: View?, position: Int, motionEvent: MotionEvent)
    }
}
