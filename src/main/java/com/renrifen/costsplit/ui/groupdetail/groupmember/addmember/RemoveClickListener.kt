/*
 * Restyles the tapped remove option with the button shape, then runs RemovePhotoRunnable after 300
 * ms on this thread's Handler.
 */
package com.renrifen.costsplit.ui.groupdetail.groupmember.addmember

import android.os.Handler
import android.view.View
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.renrifen.costsplit.R

/**
 * activity stays public so the runnable can read it.
 */
class RemoveClickListener(
    val activity: AddMemberActivity,
    private val txtRemove: TextView,
) : View.OnClickListener {
    override fun onClick(v: View) {
        txtRemove.background = ResourcesCompat.getDrawable(activity.resources, R.drawable.button_shape, null)
        Handler().postDelayed(RemovePhotoRunnable(this), 300L)
    }
}
