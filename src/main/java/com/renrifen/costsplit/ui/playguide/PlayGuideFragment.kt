/*
 * Shows a seven-page swipeable intro guide with a dot indicator, a caption and Skip/Next buttons.
 * onCreateView inflates the layout, and initUI wires the ViewPager to the inner adapter and to a
 * page-change listener, so every page change rebuilds the dots and caption. Skip, or Next pressed
 * on the last page, either ends a first launch by storing a preference and opening the login
 * screen, or re-enables MainActivity.fabMoreBtn and goes back. fragActivity must be set in
 * onAttach before the view is created, since nearly every step dereferences it with !!.
 */
package com.renrifen.costsplit.ui.playguide

import android.content.Context
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.renrifen.costsplit.R
import com.renrifen.costsplit.ui.base.BaseActivity
import com.renrifen.costsplit.ui.login.LoginActivity
import com.renrifen.costsplit.ui.main.MainActivity

class PlayGuideFragment : Fragment(), View.OnClickListener {

    private var fragActivity: BaseActivity? = null

    private var pContext: Context? = null

    private var viewPager: ViewPager? = null
    private var dotsLayout: LinearLayout? = null
    private var txtIntroDown: TextView? = null
    private var txtIntroUp: TextView? = null
    private var txtSkip: TextView? = null
    private var txtNext: TextView? = null

    /**
     * The size of this list sets the adapter's page count, the number of dots and the bound
     * checked by Next, while setIntroText and onPageSelected handle positions 0 to 6 by literal
     * numbers, so the two agree only while the list holds seven entries.
     */
    private val introImgList = intArrayOf(R.drawable.img_intro_1,
            R.drawable.img_intro_2, R.drawable.img_intro_3, R.drawable.img_intro_4,
            R.drawable.img_intro_5, R.drawable.img_intro_6, R.drawable.img_intro_7)


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the host activity is not a BaseActivity, and every
        // later preference, toolbar and navigation call goes through this reference.
        fragActivity = activity as BaseActivity?
    }


    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {

        val rootView: View = inflater.inflate(R.layout.fragment_play_guide, container, false)
        // Any exception in this block is only printed, so the inflated view is still returned,
        // possibly without its click listeners or first page text.
        try {
            pContext = container!!.context
            setHasOptionsMenu(false)
            initUI(rootView)
            // Both branches show Skip and Next; the stored flag decides only whether the host
            // toolbar gets its title and up arrow.
            if (fragActivity!!.getBooleanPreference(fragActivity!!, "isClickPlayGuide", false)) {
                txtSkip!!.visibility = View.VISIBLE
                txtNext!!.visibility = View.VISIBLE
                setupToolbar()
            } else {
                txtSkip!!.visibility = View.VISIBLE
                txtNext!!.visibility = View.VISIBLE
            }

            setOnClick()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return rootView
    }


    private fun setOnClick() {
        txtNext!!.setOnClickListener(this)
        txtSkip!!.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.txtSkip ->
                try {
                    // The flag defaults to true when it was never stored, so on the first run Skip
                    // leads to the login screen rather than back.
                    if (fragActivity!!.getPreference(fragActivity!!, "isFirstTimeLaunch", true)) {
                        launchHomeScreen()
                    } else {
                        // If fabMoreBtn is null, this throws before onBackPressed. The catch
                        // below then keeps the guide open.
                        MainActivity.fabMoreBtn!!.isEnabled = true
                        fragActivity!!.onBackPressed()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            R.id.txtNext -> {
                // getItem(+1) is the index after the current page: on page 3 it gives 4, which is
                // below 7, so the pager moves on; on page 6 it gives 7, equal to the size, so the
                // guide ends instead.
                val current = getItem(+1)
                try {
                    if (current < introImgList.size) {
                        viewPager!!.currentItem = current
                    } else {
                        if (fragActivity!!.getPreference(fragActivity!!, "isFirstTimeLaunch", true)) {
                            launchHomeScreen()
                        } else {
                            MainActivity.fabMoreBtn!!.isEnabled = true
                            fragActivity?.onBackPressed()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }

    private fun getItem(i: Int): Int {
        return viewPager!!.currentItem + i
    }

    private fun launchHomeScreen() {
        // The flag is stored as false before redirecting, so later Skip or final Next presses take
        // the back path instead of opening login again.
        fragActivity!!.setPreference(fragActivity!!, "isFirstTimeLaunch", false)
        fragActivity!!.redirectToActivity(fragActivity!!, LoginActivity::class.java, true, null)
    }

    /**
     * setupToolbar() method is used to setup toolbar and it's views
     */
    private fun setupToolbar() {
        fragActivity!!.findViewById<TextView>(R.id.toolbarTitle).text = "Play Guide"
        fragActivity!!.setSupportActionBar(fragActivity!!.findViewById<Toolbar>(R.id.common_toolbar))
        fragActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        fragActivity!!.supportActionBar!!.setDisplayShowHomeEnabled(true)
    }

    private fun initUI(rootView: View) {
        dotsLayout = rootView.findViewById<LinearLayout>(R.id.layoutDots)
        txtIntroDown = rootView.findViewById<TextView>(R.id.txtIntroDown)
        txtIntroUp = rootView.findViewById<TextView>(R.id.txtIntroUp)
        txtSkip = rootView.findViewById<TextView>(R.id.txtSkip)
        txtNext = rootView.findViewById<TextView>(R.id.txtNext)
        viewPager = rootView.findViewById<ViewPager>(R.id.view_pager)
        viewPager!!.adapter = MyViewPagerAdapter()
        viewPager!!.addOnPageChangeListener(viewPagerPageChangeListener)
        addBottomDots(0)
        setIntroText(0)
    }

    /**
     * Rebuilds every dot on each call: it removes the old views, adds one light bullet per image
     * and then darkens the one at currentPage, so for currentPage 2 the third dot is dark.
     * currentPage must lie within 0 to size minus 1, and the isNotEmpty check only avoids indexing
     * an empty array.
     */
    private fun addBottomDots(currentPage: Int) {
        val dots = arrayOfNulls<TextView>(introImgList.size)
        dotsLayout!!.removeAllViews()
        for (i in dots.indices) {
            dots[i] = TextView(context!!)
            dots[i]!!.text = Html.fromHtml("&#8226;")
            dots[i]!!.textSize = 35f
            dots[i]!!.setTextColor(ContextCompat.getColor(fragActivity!!, R.color.dot_light_screen));
            dotsLayout!!.addView(dots[i])
        }
        if (dots.isNotEmpty())
            dots[currentPage]!!.setTextColor(ContextCompat.getColor(fragActivity!!, R.color.dot_dark_screen))
    }

    private val viewPagerPageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

        }

        // ViewPager calls this for swipes and also for the currentItem change made by Next, so
        // both routes update the dots, caption and buttons the same way.
        override fun onPageSelected(position: Int) {
            try {
                addBottomDots(position)

                setIntroText(position)
                // 6 is the last index of the seven images; on that page Next shows the start text
                // and Skip is hidden, and moving back to any earlier page restores both.
                if (position == 6) {
                    txtNext!!.text = getString(R.string.start)
                    txtSkip!!.visibility = View.GONE
                } else {
                    txtNext!!.text = getString(R.string.next)
                    txtSkip!!.visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onPageScrollStateChanged(state: Int) {

        }
    }

    /**
     * Both captions are recoloured first, then the page picks which one to fill: page 2 uses the
     * upper view and every other page the lower one, with the unused view set to GONE. A position
     * outside 0 to 6 changes only the colours.
     */
    private fun setIntroText(currentPage: Int) {
        txtIntroDown!!.setTextColor(ContextCompat.getColor(fragActivity!!, R.color.colorPrimary))
        txtIntroUp!!.setTextColor(ContextCompat.getColor(fragActivity!!, R.color.colorPrimary))

        when (currentPage) {
            0 -> {
                txtIntroDown!!.text = getString(R.string.str_intro_0)
                txtIntroUp!!.visibility = View.GONE
                txtIntroDown!!.visibility = View.VISIBLE
            }
            1 -> {
                txtIntroDown!!.text = getString(R.string.str_intro_1)
                txtIntroUp!!.visibility = View.GONE
                txtIntroDown!!.visibility = View.VISIBLE
            }
            2 -> {
                txtIntroUp!!.text = getString(R.string.str_intro_2)
                txtIntroDown!!.visibility = View.GONE
                txtIntroUp!!.visibility = View.VISIBLE
            }
            3 -> {
                txtIntroDown!!.text = getString(R.string.str_intro_3)
                txtIntroUp!!.visibility = View.GONE
                txtIntroDown!!.visibility = View.VISIBLE
            }
            4 -> {
                txtIntroDown!!.text = getString(R.string.str_intro_4)
                txtIntroUp!!.visibility = View.GONE
                txtIntroDown!!.visibility = View.VISIBLE
            }
            5 -> {
                txtIntroDown!!.text = getString(R.string.str_intro_5)
                txtIntroUp!!.visibility = View.GONE
                txtIntroDown!!.visibility = View.VISIBLE
            }
            6 -> {
                txtIntroDown!!.text = getString(R.string.str_intro_6)
                txtIntroUp!!.visibility = View.GONE
                txtIntroDown!!.visibility = View.VISIBLE
            }

        }
    }

    /**
     * Builds one page per image: instantiateItem inflates a row, sets its image, adds it to the
     * container and returns the view itself as the page key, which isViewFromObject compares by
     * equality and destroyItem removes again.
     */
    private inner class MyViewPagerAdapter : PagerAdapter() {

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // context!! throws if the fragment is no longer attached when the pager asks for a
            // page.
            val layoutInflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val layoutViewPagerScreen = layoutInflater.inflate(R.layout.row_pager_adapter, container, false)
            layoutViewPagerScreen.findViewById<ImageView>(R.id.imgIntroSlider).setImageResource(introImgList[position])
            container.addView(layoutViewPagerScreen)
            return layoutViewPagerScreen
        }

        override fun getCount(): Int {
            return introImgList.size
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view == obj
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            val view = obj as View
            container.removeView(view)
        }
    }
}
