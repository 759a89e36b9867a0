/*
 * Handles the remove-photo choice. After the same 300 ms delay as the other options, it hides the
 * progress bar, shows the placeholder image and drops the held bitmap. It sets isRemoveIcon and
 * clears isUploadIcon, so that UpdateTransferCallback deletes the stored icon and saves an empty
 * icon name.
 */
package com.renrifen.costsplit.ui.groupdetail.groupexpense.addtransfer

import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.renrifen.costsplit.R

internal class UploadPhotoRemoveListener(private val activity: AddTransferActivity, private val txtRemove: TextView) :
    View.OnClickListener {
    override fun onClick(v: View) {
        txtRemove.background =
            ResourcesCompat.getDrawable(activity.resources, R.drawable.button_shape, null)
        Handler().postDelayed(object : Runnable {
            override fun run() {
                activity.findViewById<ProgressBar>(R.id.progressBarTransfer).visibility =
                    View.GONE
                activity.findViewById<ImageView>(R.id.imgTransfer)
                    .setImageResource(R.drawable.ic_expense_placeholder)

                // Dropping the bitmap makes sure the removed image is not uploaded later.
                activity.bitmap = null

                activity.isRemoveIcon = true
                activity.isUploadIcon = false
                activity.materialDialog!!.dismiss()

            }
        }, 300)
    }
}
