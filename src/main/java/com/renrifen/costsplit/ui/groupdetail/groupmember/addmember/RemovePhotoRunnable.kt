/*
 * Clears the member photo after the remove tap's delay: hides the spinner, shows the placeholder
 * image, drops the stored bitmap and flags the removal, then closes the dialog.
 */
package com.renrifen.costsplit.ui.groupdetail.groupmember.addmember

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import com.renrifen.costsplit.R

class RemovePhotoRunnable(
    private val listener: RemoveClickListener,
) : Runnable {
    override fun run() {
        val activity = listener.activity
        val progressBar = activity.findViewById<ProgressBar>(R.id.progressBarPerson)
        progressBar.visibility = View.GONE
        activity.findViewById<ImageView>(R.id.imgAddPerson).setImageResource(R.drawable.ic_user_placeholder_)
        activity.bitmap = null
        activity.isRemoveIcon = true
        activity.materialDialog!!.dismiss()
    }
}
