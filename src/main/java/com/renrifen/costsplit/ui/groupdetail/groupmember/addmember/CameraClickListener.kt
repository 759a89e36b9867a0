/*
 * Restyles the tapped camera option with the button shape, then runs CameraPermissionRunnable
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
class CameraClickListener(
    val activity: AddMemberActivity,
    private val camera: TextView,
) : View.OnClickListener {
    override fun onClick(v: View) {
        camera.background = ResourcesCompat.getDrawable(activity.resources, R.drawable.button_shape, null)
        Handler().postDelayed(CameraPermissionRunnable(this), 300L)
    }
}
