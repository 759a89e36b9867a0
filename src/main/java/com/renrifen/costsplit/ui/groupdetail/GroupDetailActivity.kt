/*
 * Shows one group's screen as three tabs (overview, members, expenses) under a bottom navigation
 * bar, keeping one tab visible at a time by hiding and showing fragments rather than replacing
 * them. Group data arrives in the launching intent's extras, which getBundleData stores in bundle
 * and groupId, and that bundle becomes the arguments of each tab fragment. A Parse live query on
 * the "groups" row with that id writes updates into bundle and closes the screen when the row is
 * deleted. onActivityResult folds request code 43 edits into the same bundle and companion fields,
 * and onBackPressed reports isUpdate to the caller.
 */
package com.renrifen.costsplit.ui.groupdetail

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.fragment.app.Fragment

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renrifen.costsplit.R
import com.renrifen.costsplit.ui.base.BaseActivity
import com.renrifen.costsplit.ui.groupdetail.groupexpense.GroupExpenseFragment
import com.renrifen.costsplit.ui.groupdetail.groupmember.GroupMemberFragment
import com.renrifen.costsplit.ui.groupdetail.groupmember.Member
import com.renrifen.costsplit.ui.groupdetail.groupoverview.GroupOverviewFragment
import com.renrifen.costsplit.ui.main.groupList.GroupListModel
import com.renrifen.costsplit.ui.utils.SessionManager
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.livequery.ParseLiveQueryClient
import com.parse.livequery.SubscriptionHandling

import java.net.URI
import java.net.URISyntaxException

class GroupDetailActivity : BaseActivity() {

    /**
     * The fragment currently shown; every tab switch hides it before showing the target, so it
     * must be set before the listener first runs, which onCreate does through goToFragment.
     */
    private var activeFragment: Fragment? = null
    /**
     * The three tab fragments are created on the first visit to their tab and then reused, so a
     * revisit only toggles visibility.
     */
    private var fragGroupExpenses: Fragment? = null
    private var fragGroupOverView: Fragment? = null
    private var fragGroupMember: Fragment? = null
    private var session: SessionManager? = null
    /**
     * Filled by getBundleData from the "group_id" extra; initGroupQuery filters on it, so it must
     * be read first.
     */
    private var groupId: String = ""
    private var parseLiveQueryClient: ParseLiveQueryClient? = null
    /**
     * Holds the intent extras after getBundleData; live updates and activity results write into
     * this object, and each tab's arguments point at it.
     */
    var bundle: Bundle? = null
    var group_object: ParseObject? = null

    /**
     * Each branch follows one pattern: build and add the fragment on the first visit or just hide
     * and show it later, record it as activeFragment, and return true so the item shows as
     * selected. A caught exception falls through to false, which leaves the selection unchanged.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.nav_home -> {
                try {
                    if (fragGroupOverView == null) {
                        fragGroupOverView = GroupOverviewFragment.newInstance()
                        val group_name = intent.extras!!.getString("group_name")
                        val currency = intent.extras!!.getString("group_currency")
                        val extrasBundle = Bundle()
                        extrasBundle.putString("group_id", groupId)
                        extrasBundle.putString("group_name", group_name)
                        extrasBundle.putParcelable("group", group_object)
                        extrasBundle.putString("group_currency", currency)

                        // The fragment gets the activity's bundle, not extrasBundle
                        fragGroupOverView!!.arguments = bundle

                        // Tag "1" is what onActivityResult later uses to find the overview
                        // fragment.
                        supportFragmentManager
                                .beginTransaction()
                                .add(R.id.container, fragGroupOverView!!, "1")
                                .hide(activeFragment!!)
                                .show(fragGroupOverView!!)
                                .commit()
                    } else {

                        // The arguments are reassigned on every revisit, so the fragment keeps
                        // pointing at the activity's current bundle.
                        fragGroupOverView!!.arguments = bundle
                        supportFragmentManager
                                .beginTransaction()
                                .hide(activeFragment!!)
                                .show(fragGroupOverView!!)
                                .commit()
                    }


                    activeFragment = fragGroupOverView
                    return@OnNavigationItemSelectedListener true
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            R.id.nav_persons -> {
                try {
                    if (fragGroupMember == null) {
                        fragGroupMember = GroupMemberFragment.newInstance()
                        fragGroupMember!!.arguments = bundle

                        // Uses tag "2", the same tag as the members fragment that onCreate places
                        // with goToFragment.
                        supportFragmentManager
                                .beginTransaction()
                                .add(R.id.container, fragGroupMember!!, "2")
                                .hide(activeFragment!!)
                                .show(fragGroupMember!!)
                                .commit()
                    } else {

                        fragGroupMember!!.arguments = bundle
                        supportFragmentManager
                                .beginTransaction()
                                .hide(activeFragment!!)
                                .show(fragGroupMember!!)
                                .commit()
                    }


                    activeFragment = fragGroupMember
                    return@OnNavigationItemSelectedListener true
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            R.id.nav_expenses -> {
                try {
                    if (fragGroupExpenses == null) {
                        fragGroupExpenses = GroupExpenseFragment.newExpFragInstance()
                        val group_name = intent.extras!!.getString("group_name")
                        val group_id = intent.extras!!.getString("group_id")
                        val currency = intent.extras!!.getString("group_currency")
                        val isShare = intent.extras!!.getString("is_share")
                        // getInt yields 0 when "share_code" is absent.
                        val share_code = intent.extras!!.getInt("share_code")
                        val group_icon = intent.extras!!.getString("group_icon")
                        val extrasBundle = Bundle()
                        extrasBundle.putString("group_id", group_id)
                        extrasBundle.putString("group_name", group_name)
                        extrasBundle.putString("group_currency", currency)
                        extrasBundle.putString("is_share", isShare)
                        extrasBundle.putInt("share_code", share_code)
                        extrasBundle.putString("group_icon", group_icon)
                        extrasBundle.putParcelable("group", group_object)
                        // The fragment gets the activity's bundle, not extrasBundle
                        fragGroupExpenses!!.arguments = bundle

                        supportFragmentManager
                                .beginTransaction()
                                .add(R.id.container, fragGroupExpenses!!, "3")
                                .hide(activeFragment!!)
                                .show(fragGroupExpenses!!)
                                .commit()
                    } else {

                        fragGroupExpenses!!.arguments = bundle
                        supportFragmentManager
                                .beginTransaction()
                                .hide(activeFragment!!)
                                .show(fragGroupExpenses!!)
                                .commit()
                    }


                    activeFragment = fragGroupExpenses
                    return@OnNavigationItemSelectedListener true
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // Reached for unknown menu items or after a caught exception, so the tap is not marked as
        // selected.
        false
    }

    public override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_group_detail)

        session = SessionManager(this)


        // The members tab is shown first, and checking menu item index 1 on the next lines keeps
        // the bar in step with it.
        goToFragment(GroupMemberFragment(), "2")
        val navView: BottomNavigationView = findViewById(R.id.navigation)
        navView.menu.getItem(1).isChecked = true
        // Must run before initGroupQuery, because the subscription filters on the groupId read
        // here.
        getBundleData()
        findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        initGroupQuery()

    }

    private fun initGroupQuery() {
        try {
            val host = getLiveQueryUrl()
            // A malformed host throws URISyntaxException, which is caught below and leaves the
            // screen with no subscription.
            parseLiveQueryClient = ParseLiveQueryClient.Factory.getClient(URI(host))

            val parseQuery: ParseQuery<ParseObject> = ParseQuery.getQuery("groups")
            parseQuery.whereEqualTo("objectId", groupId)
            val subscriptionHandling: SubscriptionHandling<ParseObject> = parseLiveQueryClient!!.subscribe(parseQuery)
            subscriptionHandling.handleEvents(object : SubscriptionHandling.HandleEventsCallback<ParseObject> {
                override fun onEvents(query: ParseQuery<ParseObject>, event: SubscriptionHandling.Event?, parseObject: ParseObject) {

                    // Events are posted to the main looper so that field writes and finish() run
                    // on the UI thread.
                    Handler(Looper.getMainLooper()).post {
                        when (event) {
                            SubscriptionHandling.Event.UPDATE -> {
                                group_object = parseObject
                                // Also refreshes the shared companion groupobject, so other
                                // readers of it see the update.
                                groupobject = parseObject as GroupListModel
                                // Keys written here match those the tab fragments receive from the
                                // intent, so later reads of their arguments get the new name and
                                // currency.
                                bundle!!.putParcelable("group", parseObject)
                                bundle!!.putString("currency_id", parseObject.getString("currency"))
                                bundle!!.putString("group_currency", parseObject.getString("currency"))
                                bundle!!.putString("group_name", parseObject.getString("name"))
                            }
                            SubscriptionHandling.Event.DELETE -> {
                                // The group row was deleted, so the screen closes.
                                finish()
                            }
                            else -> {}
                        }
                    }
                }

            })
        } catch (e: URISyntaxException) {
            e.printStackTrace()
        }
    }


    private fun getBundleData() {
        try {
            // Until this runs, bundle is null, and the listener and the update paths dereference
            // it with !!.
            bundle = intent.extras
            if (bundle != null) {
                if (bundle!!.containsKey("group_id")){
                    // A "group_id" key that is present but holds null throws here; the catch below
                    // leaves groupId unchanged.
                    groupId = bundle!!.getString("group_id")!!
                }

                if (bundle!!.containsKey("group")) {
                    group_object = bundle!!.getParcelable("group")
                }

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for request code 43 is handled; any other result goes no
        // further than super.
        if (resultCode == RESULT_OK && requestCode == 43) {
            try {
                val updatedVal = data!!.getBundleExtra("updatedVal")
                if (updatedVal != null) {
                    // A "updatedVal" bundle without a "group" entry throws at this !!, and the
                    // catch below skips the remaining updates.
                    groupobject = updatedVal.getParcelable<GroupListModel>("group")!!
                    if (updatedVal.containsKey("isGroupUpdate")) {

                        // One "isGroupUpdate" value sets all three flags, so the member, expense
                        // and back-press paths all see the same change.
                        isUpdateForMember = updatedVal.getBoolean("isGroupUpdate")
                        isUpdateForExpense = updatedVal.getBoolean("isGroupUpdate")
                        isUpdate = updatedVal.getBoolean("isGroupUpdate")
                    }
                    bundle!!.putParcelable("group", groupobject)
                    bundle!!.putString("currency_id", groupobject.currencyID)
                    bundle!!.putString("group_currency", groupobject.currencyID)
                    bundle!!.putString("group_name", groupobject.name)
                    // Only a visible overview is refreshed right away.
                    val fragmentInstance = supportFragmentManager.findFragmentByTag("1")
                    if (fragmentInstance is GroupOverviewFragment && fragmentInstance.isVisible) {
                        fragmentInstance.getData(groupobject)
                    }

                }
                // The result is also passed on to the active fragment, even when no "updatedVal"
                // bundle came back.
                activeFragment!!.onActivityResult(requestCode, resultCode, data)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    /**
     * Unlike the tab listener, this replaces the container and gives the fragment a fresh copy of
     * the intent extras rather than the shared bundle.
     */
    private fun goToFragment(fragment: Fragment, Tag: String) {
        try {
            fragment.arguments = intent.extras
            supportFragmentManager.beginTransaction()
                    .replace(R.id.container, fragment, Tag)
                    .addToBackStack(supportFragmentManager.javaClass.simpleName)
                    .commit()
            activeFragment = fragment
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    override fun onBackPressed() {
        try {
            // isUpdate is set by onActivityResult; when it is false no result is set, so the
            // caller gets the default canceled result.
            if (isUpdate) {
                val bundle = Bundle()
                bundle.putBoolean("isUpdate", isUpdate)
                val intent = Intent()
                intent.putExtra("grpData", bundle)
                setResult(RESULT_OK, intent)
            }
            // finish() is called directly, so the back stack entry that goToFragment added is
            // never popped.
            finish()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        // The group's subscription and its connection end with the screen.
        parseLiveQueryClient?.disconnect()
        super.onDestroy()
    }

    /**
     * These fields are static for the process, shared with other screens, and outlive this
     * activity; groupobject throws if it is read before a live update or an activity result
     * assigns it.
     */
    companion object {
        var mainMemberList= ArrayList<Member>()
        var isUpdate = false
        var isUpdateForExpense = false
        var isUpdateForMember = false
        lateinit var groupobject: GroupListModel
        var isShare = false
        var group_name = ""
    }
}
