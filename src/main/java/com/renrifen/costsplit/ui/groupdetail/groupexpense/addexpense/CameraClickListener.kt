package com.renrifen.costsplit.ui.groupdetail.groupexpense.addexpense

import android.os.Handler
import android.view.View
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.renrifen.costsplit.R

/**
 * Click listener for the camera button; opens the camera after a short delay.
 */
internal class CameraClickListener(
    private val activity: AddExpenseActivity,
    private val camera: TextView
) : View.OnClickListener {

    override fun onClick(v: View) {

        /*change background of camera view*/
        camera.background = ResourcesCompat.getDrawable(
            activity.resources,
            R.drawable.button_shape,
            null
        )
        // This uses the same 300 ms delay as the gallery button, so the changed background shows
        // before the dialog is dismissed.
        val handlerCamera = Handler()
        handlerCamera.postDelayed(
            CameraPermissionRunnable(activity),
            300
        )
    }
}
