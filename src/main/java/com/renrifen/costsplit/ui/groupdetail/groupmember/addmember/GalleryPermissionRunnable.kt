/*
 * Runs after the gallery tap's delay: it requests storage permission if reading is not granted,
 * else opens the image picker, and closes the option dialog either way.
 */
package com.renrifen.costsplit.ui.groupdetail.groupmember.addmember

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.MediaStore

import androidx.core.app.ActivityCompat

class GalleryPermissionRunnable(
    private val listener: GalleryClickListener,
) : Runnable {
    override fun run() {
        val activity = listener.activity
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
            !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // Only READ is checked above, but READ and WRITE are both requested, under the same
            // code the picker uses below.
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                ),
                activity.myPermissionCode,
            )
        } else {
            val pickPhoto = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            activity.startActivityForResult(pickPhoto, activity.myPermissionCode)
        }
        // Closes the dialog on both branches.
        activity.materialDialog!!.dismiss()
    }
}
