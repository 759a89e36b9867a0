package com.renrifen.costsplit.ui.utils

import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.renrifen.costsplit.R

/**
 * Sets a screen's toolbar as its action bar with the title in the toolbar's own title view.
 */
object ToolbarUtils {

    fun setToolBarNoIcon(toolbar: Toolbar, activity: AppCompatActivity, title: String, showBack: Boolean, titleView: TextView) {
        activity.setSupportActionBar(toolbar)
        activity.supportActionBar?.setDisplayShowTitleEnabled(false)
        titleView.text = title
        if (showBack) {
            toolbar.setNavigationIcon(R.drawable.ic_navigate_back)
            toolbar.setNavigationOnClickListener { activity.onBackPressed() }
        }
    }
}
