/*
 * Handles a tap on the remove-photo text by switching its background to the button drawable, then
 * runs RemovePhotoRunnable with the activity after 300 ms.
 */
package com.renrifen.costsplit.ui.groupdetail.groupexpense.addexpense

import android.os.Handler
import android.view.View
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.renrifen.costsplit.R

class RemovePhotoClickListener(private var activity: AddExpenseActivity, private var txtRemove: TextView) : View.OnClickListener {

    override fun onClick(v: View?) {
        txtRemove.background = ResourcesCompat.getDrawable(activity.resources, R.drawable.button_shape, null)
        val handler = Handler()
        handler.postDelayed(RemovePhotoRunnable(activity), 300)
    }


}
