package com.renrifen.costsplit.ui.playguide

import android.os.Bundle
import android.view.WindowManager.LayoutParams
import androidx.fragment.app.Fragment
import com.renrifen.costsplit.R
import com.renrifen.costsplit.ui.base.BaseActivity

class PlayGuideActivity : BaseActivity() {
    /**
     * onCreate() method switches the window to full screen, sets the layout
     * and loads the play guide fragment
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hides the status bar for the whole guide. The flag is set on the window before the
        // layout is inflated.
        window.setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_play_guide)
        try {
            // This runs on every onCreate, so a recreated activity also gets a new
            // PlayGuideFragment in place of any restored one.
            goToFragment(PlayGuideFragment())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * goToFragment() method is used to show the given fragment in the frame layout
     * @param fragment is used to load Fragment
     */
    private fun goToFragment(fragment: Fragment) {
        // replace() first removes any fragment already in playGuideFramLayout.
        supportFragmentManager.beginTransaction().replace(R.id.playGuideFramLayout, fragment).commit()
    }
}
