/*
 * Runs after the camera tap's delay: it requests CAMERA permission if missing, else starts image
 * capture, and closes the option dialog either way.
 */
package com.renrifen.costsplit.ui.groupdetail.groupmember.addmember

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.MediaStore

import androidx.core.app.ActivityCompat

class CameraPermissionRunnable(
    private val listener: CameraClickListener,
) : Runnable {
    override fun run() {
        val activity = listener.activity
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
            !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // The request code matches the one used for the capture intent below.
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.CAMERA),
                activity.myPermissionCodeCamera,
            )
        } else {
            val takePicture = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            activity.startActivityForResult(takePicture, activity.myPermissionCodeCamera)
        }
        // Runs in both branches, so the dialog closes whether or not the camera opened.
        activity.materialDialog!!.dismiss()
    }
}
