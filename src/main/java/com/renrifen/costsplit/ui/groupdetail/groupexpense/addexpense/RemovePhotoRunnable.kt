package com.renrifen.costsplit.ui.groupdetail.groupexpense.addexpense

import android.widget.ImageView
import com.renrifen.costsplit.R

/**
 * Runnable for removing the selected photo from the bill image view.
 */
internal class RemovePhotoRunnable(
    private val activity: AddExpenseActivity
) : Runnable {

    /**
     * Setting isRemoveIcon makes a later update clear the icon and delete the stored image.
     * isUploadIcon is cleared too.
     */
    override fun run() {

        /*put default image on imagview*/
        val imgExpense = activity.findViewById<ImageView>(R.id.imgExpense)
        imgExpense.setImageResource(R.drawable.ic_expense_placeholder)

        /**clear the selected bitmap*/
        activity.bitmap = null

        /**remove icon*/
        activity.isRemoveIcon = true

        /**no icon to upload*/
        activity.isUploadIcon = false

        activity.materialDialog!!.dismiss()
    }
}
