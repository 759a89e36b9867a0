/*
 * Handles the gallery choice in the photo dialog. It restyles the tapped option and, after 300 ms,
 * asks for storage permission if reading is not yet granted, or else opens the external image
 * picker. Both calls use myPermissionCode, which keeps this path apart from the camera's request
 * code.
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

internal class UploadPhotoGalleryListener(private val activity: AddTransferActivity, private val gallery: TextView) :
    View.OnClickListener {
    override fun onClick(v: View) {
        gallery.background =
            ResourcesCompat.getDrawable(activity.resources, R.drawable.button_shape, null)
        Handler().postDelayed(object : Runnable {
            override fun run() {
                // Only read access is checked, but the request asks for both read and write in one
                // prompt.
                if (ActivityCompat.checkSelfPermission(
                        activity,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ), activity.myPermissionCode
                    )
                } else {
                    // ACTION_PICK on the external images collection returns a content URI that the
                    // activity later resolves to a file path.
                    val intent = Intent(
                        Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    )
                    activity.startActivityForResult(intent, activity.myPermissionCode)
                }

                // Picking from the gallery clears a pending remove, so the update step uses the
                // new image instead of blanking the icon.
                activity.isRemoveIcon = false
                activity.materialDialog!!.dismiss()
            }
        }, 300)
    }
}
