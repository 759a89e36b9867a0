/*
 * Restyles the tapped gallery option with the button shape, then runs GalleryPermissionRunnable
 * after 300 ms on this thread's Handler.
 */
package com.renrifen.costsplit.ui.groupdetail.groupmember.addmember

import android.os.Handler
import android.view.View
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.renrifen.costsplit.R

/**
 * activity stays public because the runnable reads it through this listener.
 */
class GalleryClickListener(
    val activity: AddMemberActivity,
    private val gallery: TextView,
) : View.OnClickListener {
    override fun onClick(v: View) {
        gallery.background = ResourcesCompat.getDrawable(activity.resources, R.drawable.button_shape, null)
        Handler().postDelayed(GalleryPermissionRunnable(this), 300L)
    }
}
