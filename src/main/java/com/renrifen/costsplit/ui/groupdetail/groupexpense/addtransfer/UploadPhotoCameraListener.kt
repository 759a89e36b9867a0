/*
 * Handles the camera choice in the photo dialog. It restyles the tapped option and, after 300 ms,
 * asks for the CAMERA permission if it is missing, or else starts the image-capture intent. Both
 * calls use myPermissionCodeCamera, so the activity's permission and result handlers can tell the
 * camera path apart from the gallery.
 */
package com.renrifen.costsplit.ui.groupdetail.groupexpense.addtransfer

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.res.ResourcesCompat
import com.renrifen.costsplit.R

internal class UploadPhotoCameraListener(
    private val activity: AddTransferActivity,
    private val camera: TextView
) : View.OnClickListener {
    override fun onClick(v: View) {
        camera.background =
            ResourcesCompat.getDrawable(activity.resources, R.drawable.button_shape, null)
        // Waiting 300 ms leaves the restyled option on screen briefly before the dialog closes.
        Handler().postDelayed(object : Runnable {
            override fun run() {

                if (ActivityCompat.checkSelfPermission(
                        activity,
                        Manifest.permission.CAMERA
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.CAMERA),
                        activity.myPermissionCodeCamera
                    )
                } else {

                    val intent =
                        Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    activity.startActivityForResult(intent, activity.myPermissionCodeCamera)
                }


                // Choosing a new photo cancels any earlier remove choice, and the dialog closes
                // whether or not permission still has to be granted.
                activity.isRemoveIcon = false
                activity.materialDialog!!.dismiss()
            }
        }, 300)
    }
}
