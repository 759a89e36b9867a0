/*
 * Runs after the camera button's delay. Without camera permission it asks for it; otherwise it
 * starts an image capture. In both cases it then dismisses the picker dialog.
 * myPermissionCodeCamera is the request code for both the permission request and the capture
 * result.
 */
package com.renrifen.costsplit.ui.groupdetail.groupexpense.addexpense

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.MediaStore
import androidx.core.app.ActivityCompat

/**
 * Runnable for handling camera permission and opening camera intent.
 */
internal class CameraPermissionRunnable(
    private val activity: AddExpenseActivity
) : Runnable {

    override fun run() {
        if (ActivityCompat.checkSelfPermission(
                activity, Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.CAMERA),
                activity.myPermissionCodeCamera
            )
        } else {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            activity.startActivityForResult(intent, activity.myPermissionCodeCamera)
        }
        activity.materialDialog!!.dismiss()
    }
}
