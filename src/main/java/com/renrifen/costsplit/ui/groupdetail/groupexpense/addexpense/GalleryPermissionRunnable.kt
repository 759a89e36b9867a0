/*
 * Runs after the gallery button's delay. Without read access to external storage it asks for both
 * read and write storage permissions; otherwise it opens a picker over the external image store.
 * In both cases it then dismisses the picker dialog. myPermissionCode is the request code for both
 * the permission request and the pick result.
 */
package com.renrifen.costsplit.ui.groupdetail.groupexpense.addexpense

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.MediaStore
import androidx.core.app.ActivityCompat

/**
 * Runnable to handle gallery permission check and open gallery intent.
 */
internal class GalleryPermissionRunnable(
    private val activity: AddExpenseActivity
) : Runnable {

    override fun run() {
        if (ActivityCompat.checkSelfPermission(
                activity, Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                activity, arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ), activity.myPermissionCode
            )
        } else {
            val imagePicker = Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            )
            activity.startActivityForResult(imagePicker, activity.myPermissionCode)
        }
        activity.materialDialog!!.dismiss()
    }
}
