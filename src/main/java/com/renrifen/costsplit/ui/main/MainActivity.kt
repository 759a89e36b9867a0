/*
 * Runs the signed-in home screen. It has a navigation drawer, a floating button that fans out
 * create-group and join-group actions, and a content frame that shows either the group list or the
 * play guide fragment. onCreate sets up the toolbar, animations, default fragment, drawer and
 * click listeners in that order, then asks for a push token. A join goes from the joinGroup dialog
 * to the Parse lookup in joinGroupMethod, then creates or updates the membership, and
 * sendJoinNotification then pushes to the other members. The companion flag isFabOpen holds the
 * fan state that animateFAB flips, and logout clears the stored push token before signing out.
 */
package com.renrifen.costsplit.ui.main

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import co.mobiwise.materialintro.animation.MaterialIntroListener
import co.mobiwise.materialintro.shape.Focus
import co.mobiwise.materialintro.shape.FocusGravity
import co.mobiwise.materialintro.view.MaterialIntroView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.renrifen.costsplit.R
import com.renrifen.costsplit.ui.addgroup.AddGroupActivity
import com.renrifen.costsplit.ui.base.BaseActivity
import com.renrifen.costsplit.ui.howtouse.YoutubeActivity
import com.renrifen.costsplit.ui.login.LoginActivity
import com.renrifen.costsplit.ui.main.groupList.GroupListFragment
import com.renrifen.costsplit.ui.playguide.PlayGuideFragment
import com.renrifen.costsplit.ui.profile.ProfileActivity
import com.renrifen.costsplit.ui.utils.SessionManager
import com.renrifen.costsplit.ui.utils.Utils
import com.renrifen.costsplit.ui.webview.WebViewActivity
import com.parse.FindCallback
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.parse.SaveCallback

import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

class MainActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, MaterialIntroListener {

    /**
     * Set to the GroupListFragment built in loadDefaultFragment; other methods find fragments by
     * the tags "MainFrag" and "PlayGuideFrag" instead of using this field.
     */
    private var activeFrag: Fragment? = null
    /**
     * The four fan animations are lateinit, so loadAnimations must run before animateFAB or the
     * play-guide branch can start them; onCreate loads them before any click listener is attached.
     */
    private lateinit var fabOpen: Animation
    private lateinit var fabClose: Animation
    private lateinit var rotateForward: Animation
    private lateinit var rotateBackward: Animation
    /**
     * The Parse user captured in onCreate; header, join, notification and logout code all
     * dereference it with !!.
     */
    private var loginUser: ParseUser? = null
    private var headerView: View? = null
    private var session: SessionManager? = null
    /**
     * Usage ids handed to the intro builder and matched again in onUserClicked.
     */
    private val INTRO_FOCUS_1 = "intro_focus_1"
    private val INTRO_FOCUS_2 = "intro_focus_2"
    /**
     * Progress dialog from BaseActivity, shown and dismissed around network calls only while the
     * activity is not finishing.
     */
    private var pd: Dialog? = null
    /**
     * Private preferences file "FB"; its "fbhide" flag decides the "FB" extra passed to the login
     * screen on logout.
     */
    private var sharedPreferences: SharedPreferences? = null
    private var savedInst: Bundle? = null
    /**
     * Filled by the getToken callback; stays empty until that call succeeds.
     */
    var refreshedToken: String = ""
    var logoutDialogInstance: Dialog? = null
    private var toggle: ActionBarDrawerToggle? = null
    /**
     * Double-back-to-exit flag: set by the first Back on the group list and cleared again 3000 ms
     * later.
     */
    private var exit: Boolean = false

    /**
     * Companion members are shared by every instance and can be read from other code without a
     * reference to this activity.
     */
    companion object {
        var fabMoreBtn: FloatingActionButton? = null
        /**
         * True while the create/join fan is open; animateFAB flips it, and the play-guide branch
         * clears it after closing the fan by hand.
         */
        var isFabOpen: Boolean = false
    }

    /**
     * The order matters: the toolbar must be the support action bar before setDrawer builds the
     * toggle on it, and the animations must load before any click can reach animateFAB.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        savedInst = savedInstanceState
        sharedPreferences = getSharedPreferences("FB", Context.MODE_PRIVATE)
        session = SessionManager(this)
        pd = getProgressDialog(this)
        loginUser = ParseUser.getCurrentUser()
        // With no Parse user the session is logged out and finish() is called; finish() does not
        // return from onCreate, so the setup calls below still run.
        if (loginUser == null) {
            session!!.logoutUser(false)
            finish()
        }
        setupToolbar()
        loadAnimations()
        loadDefaultFragment(savedInstanceState)
        setDrawer()
        setOnClick()
        getToken()
    }

    /**
     * Requests the Firebase Instance ID token asynchronously; on failure it logs the exception and
     * leaves refreshedToken unchanged.
     */
    private fun getToken() {
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(object : OnCompleteListener<InstanceIdResult> {
            override fun onComplete(task: Task<InstanceIdResult>) {
                if (!task.isSuccessful) {
                    Log.w("resp", "getInstanceId failed", task.exception)
                    return
                }
                // On a successful task the result is non-null, so the !! only guards that case.
                refreshedToken = task.result!!.token
                Log.w("resp", "Token:- $refreshedToken")
            }
        })
    }

    /**
     * The home icon opens the drawer from the start edge; every other item is passed to super and
     * still reported as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(Gravity.START)
                return true
            }
        }
        super.onOptionsItemSelected(item)
        return true
    }

    /**
     * Builds a fresh GroupListFragment on every call but adds it only on a first start. After
     * recreation the fragment manager restores the earlier one under the "MainFrag" tag.
     */
    private fun loadDefaultFragment(savedInstanceState: Bundle?) {
        findViewById<FloatingActionButton>(R.id.fabMoreBtn).show()
        activeFrag = GroupListFragment.newInstance()

        // Shows a spotlight intro over the floating button each time the activity is created.
        showIntro(findViewById<FloatingActionButton>(R.id.fabMoreBtn), INTRO_FOCUS_1, "Create or join group from here.", FocusGravity.CENTER)
        if (savedInstanceState == null) {
            val navigationView = findViewById<NavigationView>(R.id.nav_view)
            // Position 0 is treated as the group entry here and in drawerItemChecked.
            navigationView.menu.getItem(0).isChecked = true
            activeFrag!!.arguments = intent.extras
            // commitNow attaches the fragment synchronously, so later lookups by "MainFrag" find
            // it right away.
            supportFragmentManager.beginTransaction().add(R.id.content_frame, activeFrag as GroupListFragment, "MainFrag").commitNow()
        }
    }

    /**
     * Builds a full-focus spotlight on the target view after a 100 ms delay, dismissed by a touch,
     * with clicks reported to onUserClicked. Any exception is printed and swallowed, so a failed
     * intro cannot abort onCreate.
     */
    private fun showIntro(v: View, usageId: String, info: String, focusGravity : FocusGravity) {
        try {
            MaterialIntroView.Builder(this)
                    .dismissOnTouch(true)
                    .enableDotAnimation(false)
                    .setFocusGravity(focusGravity)
                    .setFocusType(Focus.ALL)
                    .setDelayMillis(100)
                    .enableFadeAnimation(true)
                    .setListener(this)
                    .performClick(false)
                    .setInfoText(info)
                    .setTarget(v)
                    .setUsageId(usageId)
                    .show()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    override fun onUserClicked(materialIntroViewId: String) {
        when (materialIntroViewId) {
            INTRO_FOCUS_1 -> {

            }
            INTRO_FOCUS_2 -> {

            }
        }
    }

    /**
     * Also stores the button in the companion so it can be reached without this activity.
     */
    private fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.common_toolbar))
        fabMoreBtn = findViewById<FloatingActionButton>(R.id.fabMoreBtn)
    }

    /**
     * Loaded with the application context; the same Animation objects are reused on every toggle.
     */
    private fun loadAnimations() {
        fabOpen = AnimationUtils.loadAnimation(applicationContext, R.anim.fab_open)
        fabClose = AnimationUtils.loadAnimation(applicationContext, R.anim.fab_close)
        rotateForward = AnimationUtils.loadAnimation(applicationContext, R.anim.rotate_forward)
        rotateBackward = AnimationUtils.loadAnimation(applicationContext, R.anim.rotate_backward)
    }

    /**
     * Ties the drawer to the toolbar. The toggle must be added as a drawer listener to receive
     * open and close events, and syncState sets the indicator to match the drawer's current state.
     */
    private fun setDrawer() {
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)
        // Replaces the default up arrow with the drawer icon.
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_humberger)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toggle = object : ActionBarDrawerToggle(this, findViewById<DrawerLayout>(R.id.drawer_layout), findViewById<Toolbar>(R.id.common_toolbar), R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            // Rebuilding the options menu on each open and close lets menu contents follow the
            // drawer state.
            override fun onDrawerClosed(drawerView: View) {
                invalidateOptionsMenu()
            }

            override fun onDrawerOpened(drawerView: View) {
                invalidateOptionsMenu()
            }
        }
        (toggle as ActionBarDrawerToggle).syncState()
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle as ActionBarDrawerToggle)
    }

    /**
     * Each branch has its own try/catch, so a failure is printed and the drawer still closes
     * below. Returning true keeps the chosen item shown as selected.
     */
    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.navGroup -> {
                try {
                    findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
                    findViewById<FloatingActionButton>(R.id.fabMoreBtn).show()
                    // A new list fragment replaces the content under "MainFrag", so the back
                    // handling and drawerItemChecked recognise it.
                    goToFragment(GroupListFragment(), "MainFrag")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            R.id.navHowtoUse -> {
                try {
                    findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
                    startActivity(Intent(this, YoutubeActivity::class.java))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            R.id.navShare -> {
                try {
                    shareApp()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // If the fan is open it is closed by hand with the same closing animations, and the
            // flag is cleared before the button is hidden.
            R.id.navPlayGuide -> {
                try {
                    findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
                    if (isFabOpen) {
                        findViewById<FloatingActionButton>(R.id.fabMoreBtn).startAnimation(rotateBackward)
                        findViewById<FloatingActionButton>(R.id.fabCreateGroup).startAnimation(fabClose)
                        findViewById<FloatingActionButton>(R.id.fabJoinGroup).startAnimation(fabClose)
                        findViewById<CardView>(R.id.cardJoinGroup).startAnimation(fabClose)
                        findViewById<CardView>(R.id.cardCreateGroup).startAnimation(fabClose)
                        findViewById<FloatingActionButton>(R.id.fabCreateGroup).isClickable = false
                        findViewById<FloatingActionButton>(R.id.fabJoinGroup).isClickable = false
                        findViewById<TextView>(R.id.txtCreateGroup).isClickable = false
                        findViewById<TextView>(R.id.txtJoinGroup).isClickable = false
                        findViewById<FrameLayout>(R.id.frame_layout).setBackgroundColor(Color.TRANSPARENT)
                        findViewById<FrameLayout>(R.id.frame_layout).alpha = 1f
                        findViewById<FrameLayout>(R.id.frame_layout).isClickable = true
                        isFabOpen = false
                    }
                    // The button stays hidden while the play guide shows; the group entry and Back
                    // show it again.
                    findViewById<FloatingActionButton>(R.id.fabMoreBtn).hide()
                    // Records through the BaseActivity helper that the play guide was opened.
                    setBooleanPreference(this, "isClickPlayGuide", true)
                    goToFragment(PlayGuideFragment(), "PlayGuideFrag")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            R.id.navRateUs -> {
                try {
                    rateApp()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            R.id.navAboutUs -> {
                try {
                    findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
                    startActivity(Intent(this, WebViewActivity::class.java))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            R.id.navLogout -> {
                try {
                    findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
                    // Defaults to false when the flag was never written, which sends the
                    // non-Facebook value.
                    val isFacebookUser: Boolean = sharedPreferences!!.getBoolean("fbhide", false)
                    Log.e("boolean", isFacebookUser.toString())
                    val bundle = Bundle()
                    if (isFacebookUser) {
                        bundle.putBoolean("FB", true)
                    } else {
                        bundle.putBoolean("FB", false)
                    }
                    // The bundle is kept by the dialog and handed on to LoginActivity after
                    // logout.
                    logOutDialog(bundle)
                    // Re-checks the entry of the visible fragment so the Logout item does not stay
                    // marked while the dialog is up.
                    drawerItemChecked()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // Runs after every branch, including item ids that match none of the cases.
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
        return true
    }

    /**
     * replace removes whatever fragment is in the frame. No back-stack entry is added, so Back is
     * handled entirely by onBackPressed.
     */
    private fun goToFragment(fragment: Fragment, fragmentId: String) {
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
        supportFragmentManager.beginTransaction().replace(R.id.content_frame, fragment, fragmentId).commitNow()
    }

    /**
     * Tries the store app through the market scheme first. If no activity handles it, the
     * ActivityNotFoundException falls back to the store web page in a browser. A failure there
     * propagates to the caller's try/catch.
     */
    private fun rateApp() {
        val appPackageName = packageName
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
        } catch (anfe: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
        }
    }

    private fun shareApp() {
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
        initiateSharing()
    }

    /**
     * Sends plain text through a chooser. The body is the sharingMsg from BaseActivity's
     * getUserInfo; if that returns null, the !! throws and the navShare branch catches it.
     */
    private fun initiateSharing() {
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"
        val shareSubject = "Splitcost"
        val appConfig = getUserInfo(this@MainActivity)
        val shareBody = appConfig!!.sharingMsg
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject)
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
        startActivity(Intent.createChooser(sharingIntent, "choose one"))
    }

    /**
     * Flips the fan. Opening rotates the main button, fades in both mini buttons and their cards,
     * makes them clickable, and dims frame_layout to black at 0.25 alpha with it disabled. It also
     * freezes the group list so it stops scrolling. Closing reverses every step. recyclerGroupList
     * is looked up from the activity, so it must be in the current view tree.
     */
    private fun animateFAB() {
        if (isFabOpen) {
            findViewById<FloatingActionButton>(R.id.fabMoreBtn).startAnimation(rotateBackward)
            findViewById<FloatingActionButton>(R.id.fabCreateGroup).startAnimation(fabClose)
            findViewById<FloatingActionButton>(R.id.fabJoinGroup).startAnimation(fabClose)
            findViewById<CardView>(R.id.cardJoinGroup).startAnimation(fabClose)
            findViewById<CardView>(R.id.cardCreateGroup).startAnimation(fabClose)
            findViewById<FloatingActionButton>(R.id.fabCreateGroup).isClickable = false
            findViewById<FloatingActionButton>(R.id.fabJoinGroup).isClickable = false
            findViewById<TextView>(R.id.txtCreateGroup).isClickable = false
            findViewById<TextView>(R.id.txtJoinGroup).isClickable = false
            findViewById<FrameLayout>(R.id.frame_layout).setBackgroundColor(Color.TRANSPARENT)
            findViewById<FrameLayout>(R.id.frame_layout).alpha = 1f
            findViewById<FrameLayout>(R.id.frame_layout).isClickable = true
            findViewById<FrameLayout>(R.id.frame_layout).isEnabled = true
            findViewById<RecyclerView>(R.id.recyclerGroupList).isLayoutFrozen = false
            // Each branch ends by writing the new state, so two calls in a row leave the fan as it
            // started.
            isFabOpen = false
        } else {
            findViewById<FloatingActionButton>(R.id.fabMoreBtn).startAnimation(rotateForward)
            findViewById<FloatingActionButton>(R.id.fabCreateGroup).startAnimation(fabOpen)
            findViewById<FloatingActionButton>(R.id.fabJoinGroup).startAnimation(fabOpen)
            findViewById<CardView>(R.id.cardJoinGroup).startAnimation(fabOpen)
            findViewById<CardView>(R.id.cardCreateGroup).startAnimation(fabOpen)
            findViewById<FloatingActionButton>(R.id.fabCreateGroup).isClickable = true
            findViewById<FloatingActionButton>(R.id.fabJoinGroup).isClickable = true
            findViewById<TextView>(R.id.txtCreateGroup).isClickable = true
            findViewById<TextView>(R.id.txtJoinGroup).isClickable = true
            findViewById<FrameLayout>(R.id.frame_layout).setBackgroundColor(Color.parseColor("#000000"))
            findViewById<FrameLayout>(R.id.frame_layout).alpha = 0.25f
            findViewById<FrameLayout>(R.id.frame_layout).isEnabled = false
            findViewById<RecyclerView>(R.id.recyclerGroupList).isLayoutFrozen = true
            isFabOpen = true
        }
    }

    /**
     * Fills the drawer header with the user's name and email. A set "icon" is loaded from
     * getAwsUrl() + "profiles/" + icon, circle-cropped, with a 10% thumbnail first. Disk and
     * memory caching are off, so a changed photo shows on the next onResume. The placeholder
     * covers both loading and errors.
     */
    private fun setHeader() {
        headerView = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        headerView!!.findViewById<TextView>(R.id.txtFullName).text = loginUser!!.getString("name")
        headerView!!.findViewById<TextView>(R.id.txtEmail).text = loginUser!!.email
        val requestOptions = RequestOptions()
        requestOptions.placeholder(R.drawable.ic_user_placeholder_)
        requestOptions.error(R.drawable.ic_user_placeholder_)
        requestOptions.apply(RequestOptions.circleCropTransform())

        // With no "icon" value the placeholder is set directly and Glide is not used.
        if (loginUser!!.getString("icon") != null) {
            val icon = loginUser!!.getString("icon")
            val profile = getAwsUrl() + "profiles/" + icon
            Glide.with(this).setDefaultRequestOptions(requestOptions)
                    .load(profile)
                    .thumbnail(0.1f)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(headerView?.findViewById<ImageView>(R.id.imgProfile)!!)
        } else {
            headerView?.findViewById<ImageView>(R.id.imgProfile)!!.setImageResource(R.drawable.ic_user_placeholder_)
        }

    }

    /**
     * Sends all header and fan clicks to this activity's onClick, which dispatches on the view id;
     * the header view is stored for setHeader to reuse.
     */
    private fun setOnClick() {
        headerView = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        headerView!!.findViewById<ImageView>(R.id.imgProfile).setOnClickListener(this)
        headerView!!.findViewById<TextView>(R.id.txtEmail).setOnClickListener(this)
        headerView!!.findViewById<TextView>(R.id.txtFullName).setOnClickListener(this)
        findViewById<FloatingActionButton>(R.id.fabMoreBtn).setOnClickListener(this)
        findViewById<FloatingActionButton>(R.id.fabCreateGroup).setOnClickListener(this)
        findViewById<FloatingActionButton>(R.id.fabJoinGroup).setOnClickListener(this)
        findViewById<TextView>(R.id.txtCreateGroup).setOnClickListener(this)
        findViewById<TextView>(R.id.txtJoinGroup).setOnClickListener(this)
    }

    /**
     * The button and its text label share a case, so either opens the same flow; each case prints
     * and swallows its own exceptions.
     */
    override fun onClick(onClickView: View) {
        when (onClickView.id) {

            R.id.fabMoreBtn -> {
                try {
                    animateFAB()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            R.id.imgProfile, R.id.txtEmail, R.id.txtFullName -> {
                try {
                    openProfile()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            R.id.txtCreateGroup, R.id.fabCreateGroup -> {
                try {
                    createGroup()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            R.id.txtJoinGroup, R.id.fabJoinGroup -> {
                try {
                    joinGroup()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

    }

    /**
     * Passes isEditUserWeight as false to the profile screen, then closes the drawer.
     */
    private fun openProfile() {
        val bundle = Bundle()
        bundle.putBoolean("isEditUserWeight", false)
        redirectToActivity(this@MainActivity, ProfileActivity::class.java, false, bundle)
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
    }

    /**
     * With a connection it opens AddGroupActivity with isNewGroup true; without one it shows the
     * network error. Both paths then toggle the fan.
     */
    private fun createGroup() {
        Timber.i("Redirect to : " + AddGroupActivity::class.java.simpleName)
        if (checkInternet(this@MainActivity)) {
            val bundle = Bundle()
            bundle.putBoolean("isNewGroup", true)
            redirectToActivity(this@MainActivity, AddGroupActivity::class.java, false, bundle)
            animateFAB()
        } else {
            Toast.makeText(applicationContext, resources.getString(R.string.errInternet), Toast.LENGTH_SHORT).show()
            animateFAB()
        }
    }

    /**
     * A new dialog is built on every call, and each validation failure calls joinGroup again, so
     * the user gets a fresh empty dialog each time. For example, "12a" gives null from
     * toIntOrNull, shows "Invalid group code." and opens a new dialog, while the old one is
     * dismissed by the code after the check.
     */
    internal fun joinGroup() {
        if (checkInternet(this@MainActivity)) {
            val joinGroupDialog = Dialog(this@MainActivity)
            hideSoftKeyboard()
            joinGroupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            joinGroupDialog.setCancelable(true)
            joinGroupDialog.setContentView(R.layout.dialog_group_join)
            joinGroupDialog.findViewById<EditText>(R.id.edtCode).isFocusableInTouchMode = true
            joinGroupDialog.findViewById<EditText>(R.id.edtCode).requestFocus()
            joinGroupDialog.window!!.attributes.windowAnimations = R.style.DialogAnimation_top_bootom
            joinGroupDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            joinGroupDialog.window!!.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            )
            val imm = applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Forces the soft keyboard up together with the dialog so the code can be typed at
            // once.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
            imm.showSoftInput(joinGroupDialog.findViewById<EditText>(R.id.edtCode), InputMethodManager.SHOW_IMPLICIT)
            joinGroupDialog.findViewById<TextView>(R.id.txtJoin).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (checkInternet(this@MainActivity)) {
                        try {
                            // Only a field with no characters counts as empty; a space passes this
                            // check and is then rejected by the Int check below.
                            if (joinGroupDialog.findViewById<EditText>(R.id.edtCode).text.toString() == "" || joinGroupDialog.findViewById<EditText>(R.id.edtCode).text.toString().length == 0) {
                                Toast.makeText(this@MainActivity, "Enter Group Code", Toast.LENGTH_SHORT).show()
                                joinGroup()
                            } else {
                                val code = joinGroupDialog.findViewById<EditText>(R.id.edtCode).text
                                // A code that is not a whole Int (a ".", letters, too many
                                // digits) is rejected before the lookup, which parses the text as
                                // an Int.
                                if (code.contains(".") || code.toString().toIntOrNull() == null)
                                {
                                    Toast.makeText(this@MainActivity, "Invalid group code.", Toast.LENGTH_SHORT).show()
                                    joinGroup()
                                }
                                else
                                {
                                    hideSoftKeyboard()
                                    hideSoftKeyboard()
                                    // joinGroupMethod reads and parses the field synchronously
                                    // before starting its background query, so dismissing the
                                    // dialog just after does not lose the code.
                                    joinGroupMethod(joinGroupDialog)
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        // Runs after every outcome of the click, including a started lookup; the
                        // fan is toggled only if it is still open.
                        joinGroupDialog.dismiss()
                        hideSoftKeyboard()
                        if (isFabOpen) {
                            animateFAB()
                        }
                    } else {
                        Toast.makeText(applicationContext, resources.getString(R.string.errInternet), Toast.LENGTH_SHORT).show()
                        joinGroupDialog.dismiss()
                        hideSoftKeyboard()
                        if (isFabOpen) {
                            animateFAB()
                        }
                    }


                }
            })

            // Cancel dismisses the dialog, hides the keyboard and toggles the fan.
            joinGroupDialog.findViewById<TextView>(R.id.txt_cancel).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    joinGroupDialog.dismiss()
                    hideSoftKeyboard()
                    animateFAB()
                }
            })

            joinGroupDialog.show()

        } else {
            // Without a connection no dialog is shown; the network error toast appears and the fan
            // is toggled.
            Toast.makeText(applicationContext, resources.getString(R.string.errInternet), Toast.LENGTH_SHORT).show()
            animateFAB()
        }
    }

    /**
     * Acts only on request code 9999 with RESULT_OK. The "grpData" bundle is passed to the list
     * fragment's refreshData, but only if that fragment is the visible "MainFrag". A missing
     * intent or bundle throws and is printed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.e("called", "true")
        if (requestCode == 9999 && resultCode == Activity.RESULT_OK) {
            try {
                val activeFrag = supportFragmentManager.findFragmentByTag("MainFrag")
                data!!.getBooleanExtra("deleteResult", false)
                if (activeFrag is GroupListFragment && activeFrag.isVisible) {
                    val bundle = data.getBundleExtra("grpData")
                    activeFrag.refreshData(bundle!!)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Looks up the group by share code. A lookup error, which Parse also returns when nothing
     * matches, gives "Invalid group code." and reopens the dialog. A group with is_sharing false
     * gives "not shareable" and reopens it. For a sharing group the user's membership row is
     * fetched and then revealed or created. The progress dialog is dismissed in the branch that
     * ends each path.
     */
    private fun joinGroupMethod(joinGroupDialog: Dialog) {
        if (!isFinishing) {
            pd!!.show()
        }
        val query = ParseQuery.getQuery<ParseObject>("groups")
        // The code is parsed with toInt() and matched against share_code as a number. The Join
        // click handler lets only text that is a valid Int reach this.
        query.whereEqualTo("share_code", joinGroupDialog.findViewById<EditText>(R.id.edtCode).text.toString().toInt())
        query.getFirstInBackground(object : GetCallback<ParseObject> {
            override fun done(obj: ParseObject?, e: ParseException?) {

                if (e == null) {
                    val groupId = obj!!.objectId
                    val groupName = obj.getString("name")
                    val groupCurrency = obj.getString("currency")
                    Log.i("groupId...", groupId)
                    val isSharing: Boolean = obj.getBoolean("is_sharing")
                    if (isSharing) {
                        val parseQuery = ParseQuery.getQuery<ParseObject>("group_members")
                        // Matches the row by both the user pointer and the group object, so one
                        // user has at most one row looked at per group.
                        parseQuery.whereEqualTo("user_id", loginUser!!)
                        parseQuery.whereEqualTo("group_id", obj)
                        parseQuery.getFirstInBackground(object : GetCallback<ParseObject> {
                            override fun done(members: ParseObject?, e: ParseException?) {
                                if (!isFinishing) {
                                    pd!!.dismiss()
                                }
                                if (e == null) {
                                    // A visible row means the user is already a member; only the
                                    // toast is shown and nothing is saved.
                                    if (members!!.getBoolean("is_user_visible")) {
                                        Utils.showToast(this@MainActivity, "You already added in this group.")
                                    } else {
                                        // A hidden row is made visible again instead of adding a
                                        // second row; the notification follows once the queued
                                        // save calls back.
                                        members.put("is_user_visible", true)
                                        members.saveEventually(object : SaveCallback {
                                            override fun done(e: ParseException?) {
                                                // The callback does not check e, so the notification
                                                // is attempted whether the save succeeded or not.
                                                sendJoinNotification(obj, groupName!!, groupCurrency)
                                            }
                                        })
                                    }
                                } else {
                                    // Any error from the membership lookup, not only "no match",
                                    // leads here and creates a new row. It starts with weight 1,
                                    // notifications on and visible.
                                    val member = ParseObject("group_members")
                                    member.put("user_id", loginUser!!)
                                    member.put("weight", 1)
                                    member.put("group_id", obj)
                                    member.put("is_notification", true)
                                    member.put("is_user_visible", true)
                                    member.saveEventually(object : SaveCallback {
                                        override fun done(e: ParseException?) {
                                            sendJoinNotification(obj, groupName!!, groupCurrency)
                                        }

                                    })
                                }
                            }
                        })
                    } else {
                        if (!isFinishing) {
                            pd!!.dismiss()
                        }
                        Utils.showToast(this@MainActivity, "This Group is not shareable.")
                        this@MainActivity.joinGroup()
                    }


                } else {
                    if (!isFinishing) {
                        pd!!.dismiss()
                    }
                    Utils.showToast(this@MainActivity, "Invalid group code.")
                    this@MainActivity.joinGroup()
                }

            }
        })
    }


    /**
     * Fetches the group's visible member rows and collects the Firebase token of each member with
     * is_notification set, skipping the joining user and empty tokens. Those tokens get one push
     * whose message and body read "<name> join <group>". For example, 3 visible rows where one is
     * the joiner and one has notifications off leave 1 token. The success toast appears whether or
     * not the query succeeded.
     */
    internal fun sendJoinNotification(grpObject: ParseObject, groupName: String, groupCurrency: String?) {
        //Send Notification
        val queryGroupMembers = ParseQuery.getQuery<ParseObject>("group_members")
        queryGroupMembers.whereEqualTo("group_id", grpObject)
        queryGroupMembers.whereEqualTo("is_user_visible", true)
        // include loads the user object along with each row, so getParseUser can read
        // firebase_token without another query.
        queryGroupMembers.include("user_id")
        queryGroupMembers.findInBackground(object : FindCallback<ParseObject> {
            override fun done(objList: List<ParseObject>?, e: ParseException?) {
                if (e == null) {

                    val fireBaseTokens = JSONArray()
                    var i = 0
                    val size = objList!!.size
                    while (i < size) {
                        val u = objList[i].getParseUser("user_id")
                        if (objList[i].getBoolean("is_notification")) {
                            // Comparing objectIds keeps the joining user from notifying
                            // themselves.
                            if (loginUser!!.objectId != u!!.objectId && !TextUtils.isEmpty(u.getString("firebase_token"))) {
                                fireBaseTokens.put(u.getString("firebase_token"))
                            }
                        }
                        ++i
                    }

                    // With no remaining tokens no push request is made, though the success toast
                    // still shows.
                    if (fireBaseTokens.length() > 0) {
                        val json = JSONObject()
                        json.put("message", loginUser!!.getString("name") + " join " + groupName)
                        json.put("body", loginUser!!.getString("name") + " join " + groupName)
                        json.put("title", groupName)
                        // is_group is sent as the string "1" and currency_id may be null, since
                        // the group currency was read as a nullable String.
                        json.put("is_group", "1")
                        json.put("currency_id", groupCurrency)

                        Utils.sendPushNotification(this@MainActivity, fireBaseTokens, json)
                    }

                    Utils.showToast(this@MainActivity, "Group joined successfully.")
                } else {
                    Utils.showToast(this@MainActivity, "Group joined successfully.")
                }
            }
        })
    }

    /**
     * Runs before super.onResume. It closes a fan left open, for example after coming back from
     * AddGroupActivity, and refreshes the header so profile edits appear. It also re-checks the
     * drawer entry; any failure is printed and resume goes on.
     */
    override fun onResume() {
        try {
            if (isFabOpen) {
                animateFAB()
            }

            setHeader()
            drawerItemChecked()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onResume()
    }

    /**
     * Checks position 0 when the visible fragment is the group list and position 5 when it is the
     * play guide, so reordering the drawer menu changes which items these calls mark.
     */
    private fun drawerItemChecked() {
        val activeFrag = supportFragmentManager.findFragmentByTag("MainFrag")
        if (activeFrag != null && activeFrag is GroupListFragment && activeFrag.isVisible) {
            findViewById<NavigationView>(R.id.nav_view).menu.getItem(0).isChecked = true
        }
        val activePlayFrag = supportFragmentManager.findFragmentByTag("PlayGuideFrag")
        if (activePlayFrag != null && activePlayFrag is PlayGuideFragment && activePlayFrag.isVisible) {
            findViewById<NavigationView>(R.id.nav_view).menu.getItem(5).isChecked = true
        }
    }

    /**
     * Never calls super, so Back never pops fragments. On the group list, a first press shows a
     * toast and arms exit for 3000 ms. A second press within that window closes an open drawer, or
     * otherwise sends the user to the home screen, finishes and ends the process. For example,
     * presses at 0 s and 2 s exit, while a press at 4 s only shows the toast again. On any other
     * fragment Back returns to a new group list.
     */
    override fun onBackPressed() {
        try {
            val activeFrag = supportFragmentManager.findFragmentByTag("MainFrag")
            if (activeFrag != null && activeFrag.isVisible) {
                if (exit) {
                    if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(Gravity.START)) {
                        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
                    } else {
                        val startMain = Intent(Intent.ACTION_MAIN)
                        startMain.addCategory(Intent.CATEGORY_HOME)
                        startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(startMain)
                        finish()
                        // System.exit ends the whole process after the home intent is started, not
                        // just this activity.
                        System.exit(1)
                    }
                } else {
                    Toast.makeText(this, "Press Back again to exit.", Toast.LENGTH_SHORT).show()
                    exit = true
                    // Posted on the main thread, so the reset cannot race with the click handling
                    // that reads exit.
                    Handler().postDelayed({ exit = false }, 3000)
                }
            } else {
                // Leaving the play guide disarms any pending exit, so the next Back on the list
                // starts the two-press sequence again.
                exit = false
                val navigationView = findViewById<NavigationView>(R.id.nav_view)
                val groupItem = navigationView.menu.getItem(0).setChecked(true)
                // re-applies the checked state of the group item
                groupItem.isChecked = groupItem.isChecked
                // The play guide hides the button, so it is shown again before the list comes
                // back.
                findViewById<FloatingActionButton>(R.id.fabMoreBtn).show()
                goToFragment(GroupListFragment(), "MainFrag")
                findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows a confirmation dialog that cannot be cancelled with Back, so the user must choose Yes
     * or No. Listeners are attached only if those buttons exist in the layout. No dismisses it and
     * re-checks the drawer entry, while Yes runs the logout below.
     */
    fun logOutDialog(bundle: Bundle) {
        logoutDialogInstance = Dialog(this@MainActivity)
        logoutDialogInstance!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        logoutDialogInstance!!.setCancelable(false)
        logoutDialogInstance!!.setContentView(R.layout.logout_dialog)
        logoutDialogInstance!!.window!!.attributes.windowAnimations = R.style.DialogAnimation_top_bootom
        logoutDialogInstance!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        logoutDialogInstance!!.window!!.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // The warning text comes from a string resource and overrides whatever the layout shows.
        logoutDialogInstance!!.findViewById<TextView>(R.id.txt_dailog).setText(resources.getString(R.string.logoutWarning))
        if (logoutDialogInstance!!.findViewById<TextView>(R.id.txt_yes) != null) {
            logoutDialogInstance!!.findViewById<TextView>(R.id.txt_yes).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    logoutDialogInstance?.dismiss()
                    try {
                        if (!isFinishing) {
                            pd!!.show()
                        }
                        // The token is removed and saved while the user is still logged in.
                        // ParseUser.logOut() runs only inside the save callback. A save error
                        // (e.g. no network) is logged, the save is queued to run once online, and
                        // logout still goes ahead.
                        loginUser!!.remove("firebase_token")
                        loginUser!!.saveInBackground(object : SaveCallback {
                            override fun done(e: ParseException?) {
                                if (e != null) {
                                    Log.d("resp", e.message + " ")
                                    loginUser!!.saveEventually()
                                }
                                if (!isFinishing) {
                                    pd!!.dismiss()
                                }
                                // After Parse logout the session preferences are cleared and the
                                // login screen is opened with the bundle carrying the "FB" flag.
                                ParseUser.logOut()
                                session!!.clearPreference()
                                redirectToActivity(this@MainActivity, LoginActivity::class.java, true, bundle)
                            }
                        })

                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }

                }
            })
        }
        if (logoutDialogInstance!!.findViewById<TextView>(R.id.txt_no) != null) {
            logoutDialogInstance!!.findViewById<TextView>(R.id.txt_no).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    logoutDialogInstance?.dismiss()
                    drawerItemChecked()
                }
            })
        }

        // The dialog object is kept in logoutDialogInstance so both button handlers can dismiss
        // it.
        logoutDialogInstance!!.show()

    }

}
