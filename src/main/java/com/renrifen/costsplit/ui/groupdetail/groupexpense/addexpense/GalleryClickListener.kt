package com.renrifen.costsplit.ui.groupdetail.groupexpense.addexpense

import android.os.Handler
import android.view.View
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.renrifen.costsplit.R

/**
 * Click listener for the gallery button; opens the gallery after a short delay.
 */
internal class GalleryClickListener(
    private val activity: AddExpenseActivity,
    private val gallery: TextView
) : View.OnClickListener {

    override fun onClick(v: View) {

        /*change background of gallery view*/
        gallery.background = ResourcesCompat.getDrawable(
            activity.resources,
            R.drawable.button_shape,
            null
        )
        // Handler() binds to the current thread's looper. The runnable runs 300 ms later, so the
        // new background stays visible before the dialog closes.
        val handlerGallery = Handler()
        handlerGallery.postDelayed(
            GalleryPermissionRunnable(activity),
            300
        )
    }
}
