/*
 * Shows the signed-in user's groups in a searchable list kept in sync with a Parse backend.
 * onCreateView wires the toolbar, live-query client and adapter in a fixed order. When online it
 * opens two live subscriptions and runs a membership query; when offline it reads pinned groups
 * from the local datastore. Two lists are kept, groupList for ordinary groups and groupListOld for
 * groups flagged "is_retrived", and the adapter is repointed at one of them, so the empty-state
 * text and search work on whichever list is current. Taps open the group detail screen for a
 * result, long presses hide a group for this user, and details returned from that screen are
 * copied into matching groupList entries.
 */
package com.renrifen.costsplit.ui.main.groupList

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrifen.costsplit.R
import com.renrifen.costsplit.ui.base.BaseActivity
import com.renrifen.costsplit.ui.groupdetail.GroupDetailActivity
import com.renrifen.costsplit.ui.login.LoginActivity
import com.renrifen.costsplit.ui.utils.RecyclerTouchListener
import com.renrifen.costsplit.ui.utils.SessionManager
import com.parse.FindCallback
import com.parse.ParseAccess
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.parse.livequery.ParseLiveQueryClient
import kotlinx.android.synthetic.main.fragment_group_list.view.*
import java.net.URI
import java.util.Collections
import kotlin.system.exitProcess

/**
 * Acts as the click listener for the retry button. Almost every member dereferences its fields
 * with !!, so methods other than newInstance expect onAttach and onCreateView to have run.
 */
class GroupListFragment : Fragment(), View.OnClickListener {
    companion object {
        /**
         * Sets no argument Bundle, so all state comes from the host activity in onAttach and
         * onCreateView.
         */
        fun newInstance(): GroupListFragment {
            return GroupListFragment()
        }
    }

    /**
     * Set in onAttach by casting the host activity, so the host must be a BaseActivity or the cast
     * throws. Every query, dialog and redirect goes through it.
     */
    internal var fragActivity: BaseActivity? = null
    /**
     * Progress dialog taken from the host in setupToolbar. refreshGroup and the delete flow show
     * it, and their callbacks dismiss it.
     */
    internal var pd: Dialog? = null
    private var searchView: SearchView? = null
    /**
     * Ordinary groups. refreshGroup leaves them newest-created first. Created empty in initData,
     * which must run before any query or live event fills it.
     */
    internal var groupList: ArrayList<GroupListModel>? = null
    /**
     * Groups whose "is_retrived" flag is true. The adapter shows either this list or groupList,
     * and code compares adapter.list against it by identity to tell which one is current.
     */
    private var groupListOld: ArrayList<GroupListModel>? = null
    /**
     * Built over groupList in initData. Its list property is reassigned to groupList or
     * groupListOld, and row positions always index that current list.
     */
    internal var adapter: GroupListAdapter? = null
    /**
     * Request code for GroupDetailActivity. onActivityResult checks it, and returned edits under
     * any other code are ignored.
     */
    private var grpCode: Int = 9999
    /**
     * Inflated layout. Every view lookup outside the options menu goes through synthetic
     * properties on it, so it must be set before initData and hideGroupList run.
     */
    private var rootView: View? = null
    /**
     * The user read once in setupToolbar. Queries, the live filters and deleteApi compare rows
     * against its objectId, so a user must be logged in.
     */
    internal var loginUser: ParseUser? = null
    private var parseLiveQueryClient: ParseLiveQueryClient? = null
    /**
     * Assigned in onCreateView and again in setupToolbar. The later instance is the one
     * refreshGroup reads for the unauthorized message and clears on session expiry.
     */
    private var session: SessionManager? = null
    /**
     * Context for the unauthorized dialog only, captured from activity at the start of
     * onCreateView.
     */
    private var mContext: Context? = null
    /**
     * The order of steps matters. setupToolbar must come before initData, because it sets
     * loginUser, pd and the live client. initData must come before refreshGroup or getLocalData,
     * because they fill groupList and notify the adapter. Any exception is printed, and the partly
     * set up rootView is still returned.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?

    ): View? {
        try {
            mContext = activity
            session = SessionManager(activity)
            // Without this, onCreateOptionsMenu and onPrepareOptionsMenu would not be called, and
            // the search field would never exist.
            setHasOptionsMenu(true)
            rootView = inflater.inflate(R.layout.fragment_group_list, container, false)
            setupToolbar()
            getBundleData()
            BaseActivity().loadAd(rootView!!.adView, fragActivity!!)
            initData(rootView!!)

            // The auto-start prompt is only considered on a fixed set of manufacturers, matched
            // case-insensitively.
            val manufacturer = Build.MANUFACTURER
            if ("vivo".equals(manufacturer, ignoreCase = true)
                || "oppo".equals(manufacturer, ignoreCase = true)
                || "Xiaomi".equals(manufacturer, ignoreCase = true)
                || "oneplus".equals(manufacturer, ignoreCase = true)
                || "huawei".equals(manufacturer, ignoreCase = true)
                || "Letv".equals(manufacturer, ignoreCase = true)
            ) {
                // The preference defaults to true and is set to false once the user taps OK in the
                // prompt, so the prompt returns on each view creation until then.
                if (fragActivity!!.getBooleanPreference(fragActivity!!, "isAutoStartDialog", true)) {
                    showInstructionDialog()
                }
            }
            // Online, both subscriptions are opened before the first full query, so changes made
            // during the query still arrive. Offline, no subscription is made, and the retry
            // button only calls refreshGroup, so live updates stay off until the view is created
            // again.
            if (fragActivity!!.checkInternet(fragActivity!!)) {
                initLiveQuery()
                initLiveMemberQuery()
                refreshGroup(true)
            } else {
                getLocalData()
            }
            // The main layout is made visible in both branches. The offline layout only appears
            // when a later refreshGroup finds no connection.
            showOnlineLayout()
            setOnClick()


        } catch (e: Exception) {
            e.printStackTrace()
        }
        return rootView
    }

    /**
     * Works without a connection by reading pinned "groups" rows and taking each row's "group_id"
     * pointer as a group.
     */
    private fun getLocalData() {
        val query = ParseQuery.getQuery<ParseObject>("groups")
        query.fromLocalDatastore()
        query.findInBackground(object : FindCallback<ParseObject> {
            override fun done(objects: List<ParseObject>?, e: ParseException?) {
                val tempGroupList = ArrayList<GroupListModel>()
                for (i in objects!!.indices) {
                    val groupModel = objects[i].getParseObject("group_id")
                    if (groupModel != null) {
                        // Each pointer is cast to GroupListModel, so the object must come back as
                        // that subclass.
                        tempGroupList.add(groupModel as GroupListModel)
                    }
                }
                // The current list is only replaced when at least one group was found. With zero
                // results groupList keeps its entries, and hideGroupList still decides the empty
                // state from adapter.list.
                if (tempGroupList.size > 0) {
                    groupList!!.clear()
                    groupList!!.addAll(tempGroupList)
                }
                hideGroupList()
                adapter!!.notifyDataSetChanged()
            }

        })
    }

    /**
     * Kept as a field so the OK listener can dismiss the same dialog it belongs to.
     */
    private var dialogInstance: Dialog? = null
    /**
     * Not cancelable, so only OK closes it. OK dismisses the dialog, tries to open the auto-start
     * settings, and then turns the preference off. checkAutoStart catches its own exceptions, so
     * the preference is cleared even when no settings screen opens.
     */
    fun showInstructionDialog() {
        try {
            dialogInstance = Dialog(fragActivity!!)
            dialogInstance?.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialogInstance?.setCancelable(false)
            dialogInstance?.setContentView(R.layout.instruction_dialog)
            dialogInstance?.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialogInstance?.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            dialogInstance?.findViewById<TextView>(R.id.txtDailog)!!.text = getString(R.string.strAutoStart)
            dialogInstance?.findViewById<TextView>(R.id.txtOk)?.setOnClickListener {
                dialogInstance?.dismiss()
                try {

                    checkAutoStart()
                    fragActivity!!.setBooleanPreference(fragActivity!!, "isAutoStartDialog", false)

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            dialogInstance?.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds an explicit intent to a manufacturer-specific settings screen chosen by
     * Build.MANUFACTURER. When no branch matches, the intent has no component.
     */
    private fun checkAutoStart() {
        try {
            val intent = Intent()
            val manufacturer = Build.MANUFACTURER
            if ("Xiaomi".equals(manufacturer, ignoreCase = true)) {
                intent.component = ComponentName(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"
                )
            } else if ("oppo".equals(manufacturer, ignoreCase = true)) {
                intent.component = ComponentName(
                    "com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity"
                )
            } else if ("vivo".equals(manufacturer, ignoreCase = true)) {
                intent.component = ComponentName(
                    "com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
                )
            } else if ("oneplus".equals(manufacturer, ignoreCase = true)) {
                intent.component = ComponentName(
                    "com.oneplus.security",
                    "com.oneplus.security.chainlaunch.view.ChainLaunchAppListAct\u200c\u200bivity"
                )
            } else if ("huawei".equals(manufacturer, ignoreCase = true)) {
                intent.component = ComponentName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity"
                )
            } else if ("Letv".equals(manufacturer, ignoreCase = true)) {
                intent.component = ComponentName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process."
                )
            }
            // The resolve check comes before startActivity. A screen that is not installed gives
            // an empty list, and nothing is started, instead of an ActivityNotFoundException.
            // NEW_TASK is set only once a match is known.
            val list = fragActivity!!.packageManager
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            if (list.size > 0) {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setOnClick() {
        rootView!!.txtRetry.setOnClickListener(this)
    }

    /**
     * Only the retry button is handled. It reruns the full query with the progress dialog.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.txtRetry -> {
                refreshGroup(true)
            }

        }
    }


    /**
     * Hides the offline layout and shows the main one; refreshGroup's online branch does the same
     * with its own lines.
     */
    private fun showOnlineLayout() {
        rootView!!.offlineLayout.visibility = View.GONE
        rootView!!.grouplistFragMain.visibility = View.VISIBLE
    }

    /**
     * Creates both lists empty and binds the adapter to groupList, then attaches the row touch
     * handling and pull-to-refresh.
     */
    private fun initData(view: View) {
        groupList = ArrayList()
        groupListOld = ArrayList()
        var layoutManager = LinearLayoutManager(fragActivity)
        view.recyclerGroupList.layoutManager = layoutManager
        view.recyclerGroupList.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        // With no item animator, the whole-list notifyDataSetChanged calls used throughout redraw
        // rows without change animations.
        view.recyclerGroupList.itemAnimator = null

        adapter = GroupListAdapter(fragActivity!!, groupList!!)
        view.recyclerGroupList.adapter = adapter


        rootView!!.recyclerGroupList
            .addOnItemTouchListener(
                RecyclerTouchListener(
                    fragActivity!!,
                    rootView!!.recyclerGroupList,
                    object : RecyclerTouchListener.ClickListener {
                        override fun onToch(view: View?, motionEvent: MotionEvent) {
                            TODO("not implemented")
                        }

                        // position indexes adapter.list, which may be groupListOld or a search
                        // result. The id, name, icon and currency go in as strings, and the whole
                        // model as a Parcelable. currencyID must be set or the !! throws. The
                        // detail screen is started under grpCode, which onActivityResult checks.
                        override fun onClick(view: View, position: Int) {
                            val bundle = Bundle()
                            bundle.putString("group_id", adapter!!.list[position].id)
                            bundle.putString("group_name", adapter!!.list[position].name)
                            bundle.putString("group_icon", adapter!!.list[position].groupIcon)
                            bundle.putString("group_currency", adapter!!.list[position].currencyID!!)
                            bundle.putParcelable("group", adapter!!.list[position])

                            fragActivity!!.redirectToActivityForResult(
                                fragActivity!!,
                                GroupDetailActivity::class.java,
                                grpCode,
                                bundle
                            )

                        }

                        // The connection is checked here, before the confirmation dialog, and
                        // again when the user confirms. A lost connection in between still only
                        // shows the toast.
                        override fun onLongClick(view: View?, position: Int, motionEvent: MotionEvent) {
                            try {

                                if (fragActivity!!.checkInternet(fragActivity!!)) {
                                    deleteDialog(position)
                                } else {
                                    Toast.makeText(
                                        fragActivity!!,
                                        fragActivity!!.resources.getString(R.string.errInternet),
                                        Toast.LENGTH_SHORT
                                    )
                                        .show()
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        }
                    })
        )

        // The swipe spinner is stopped at once. refreshGroup(true) shows the progress dialog in
        // its place until the query returns.
        rootView!!.swipeGroupList.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                rootView!!.swipeGroupList.isRefreshing = false
                try {

                    refreshGroup(true)

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }


        })
    }


    private var deleteDialogInstance: Dialog? = null
    /**
     * position is captured when the dialog is built and used both for the prompt text and by
     * deleteApi, so the adapter's list should not change while the dialog is open.
     */
    private fun deleteDialog(position: Int) {
        deleteDialogInstance = Dialog(context!!)
        deleteDialogInstance?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        deleteDialogInstance?.setCancelable(true)
        deleteDialogInstance?.setContentView(R.layout.delete_dialog)
        // Uses the same top-bottom animation style as the unauthorized dialog.
        deleteDialogInstance?.window!!.attributes.windowAnimations = R.style.DialogAnimation_top_bootom
        deleteDialogInstance?.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        deleteDialogInstance?.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        deleteDialogInstance?.findViewById<TextView>(R.id.txtHeader)?.text = "Remove Group"
        deleteDialogInstance?.findViewById<TextView>(R.id.txt_dailog)?.text =
            "Are you sure you want to delete " + adapter!!.list[position].name + '?'
        deleteDialogInstance?.findViewById<TextView>(R.id.txt_yes)?.setOnClickListener {
            deleteDialogInstance?.dismiss()
            try {
                if (fragActivity!!.checkInternet(fragActivity!!)) {
                    // pd is only shown while the fragment is visible, and deleteApi's callbacks
                    // use the same check before dismissing it.
                    if (this@GroupListFragment.isVisible) {
                        pd!!.show()
                    }
                    deleteApi(position)
                } else {
                    if (this@GroupListFragment.isVisible) {
                        pd!!.dismiss()
                    }
                    Toast.makeText(fragActivity!!, resources.getString(R.string.errInternet), Toast.LENGTH_SHORT)
                        .show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        deleteDialogInstance?.findViewById<TextView>(R.id.txt_no)?.setOnClickListener {
            deleteDialogInstance?.dismiss()
        }
        deleteDialogInstance?.show()

    }

    /**
     * Hides the group for this user and does not delete it on the server. Every membership row of
     * the group is loaded with its user. Rows of the logged-in user get is_user_visible set to
     * false and are saved together. The local pinned copy is unpinned only when nobody else is a
     * member.
     */
    private fun deleteApi(pos: Int) {
        try {
            val model = adapter!!.list[pos]
            val newList = ArrayList<ParseObject>()
            // Stays -1 when every membership row belongs to the logged-in user and becomes -2 as
            // soon as any other row is seen. Example: rows for this user and one other member give
            // -2, so only this user's row is saved and the group stays pinned. A row for this user
            // alone leaves -1, and the group is unpinned after the save.
            var group_member_count = -1

            //get all group members for changes in users
            var groupMemberQuery = ParseQuery.getQuery<ParseObject>("group_members")
            groupMemberQuery.whereEqualTo("group_id", model)
            groupMemberQuery.include("group_id")
            groupMemberQuery.include("user_id")
            groupMemberQuery.findInBackground(object : FindCallback<ParseObject> {
                override fun done(gmObject: MutableList<ParseObject>?, e: ParseException?) {
                    // On a query error nothing is hidden: the dialog closes and the error is shown.
                    if (e != null) {
                        if (isVisible) {
                            pd!!.dismiss()
                        }
                        Toast.makeText(fragActivity!!, e.message, Toast.LENGTH_SHORT).show()
                        return
                    }
                    if (gmObject != null) {
                        for (i in gmObject.indices) {
                            val deleteGroupMember = gmObject[i]
                            // A membership whose user pointer is missing also counts as another
                            // member, because it falls into the else branch.
                            val user = deleteGroupMember.getParseObject("user_id") as ParseUser?
                            if (user != null && user.objectId == loginUser!!.objectId) {
                                // hide the group for the logged in user
                                deleteGroupMember.put("is_user_visible", false)
                                newList.add(deleteGroupMember)
                            } else {
                                // other members still belong to the group
                                group_member_count = -2
                            }
                        }
                    }
                    // The visible list is only changed after the save has succeeded. A save error
                    // shows its message and leaves both lists untouched.
                    ParseObject.saveAllInBackground(newList) { saveError ->
                        if (isVisible) {
                            pd!!.dismiss()
                        }
                        if (saveError == null) {
                            if (group_member_count == -1) {
                                // The unpin is started and not waited for, so the list is updated
                                // even before the local datastore changes.
                                model.unpinInBackground()
                            }
                            // pos indexes the list the adapter shows (a search result or the
                            // old groups), so the group is removed by id from groupList and from
                            // that list.
                            groupList!!.removeAll { it.id == model.id }
                            adapter!!.list.removeAll { it.id == model.id }
                            hideGroupList()
                            adapter!!.notifyDataSetChanged()
                        } else {
                            Toast.makeText(fragActivity!!, saveError.message, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            })

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Subscribes to every change on "groups" and mirrors it into the two lists by objectId. Events
     * on groups this user neither created nor lists are left out.
     */
    private fun initLiveQuery() {
        val parseQuery = ParseQuery.getQuery<ParseObject>("groups")
        val subscription = parseLiveQueryClient!!.subscribe(parseQuery)
        // Events arrive on the socket thread. Each one is applied on the UI thread, since the
        // lists are shared with the adapter and Android views may only be touched there.
        subscription.handleEvents { _, event, `object` -> activity?.runOnUiThread {
            // Example: a CREATE for a group made by another user that is in neither list returns
            // here, so nothing changes and nothing is redrawn.
            if (`object`.getParseObject("user_id")?.objectId != loginUser!!.objectId
                && (groupList!! + groupListOld!!).none { it.id == `object`.objectId }) return@runOnUiThread
            // Events are matched by their names. Any other event name matches no branch, and the
            // list is only redrawn.
            val operation = event.toString()
            when (operation) {
                "CREATE" -> {
                    // Duplicates are checked by id against groupList only. The contains checks
                    // below also guard each target list. Every user's new groups arrive here; only
                    // the ones this user created are theirs (joined groups come through the
                    // membership subscription).
                    var isContain = false
                    for (i in groupList!!.indices) {
                        if (groupList!![i].id == `object`.objectId) {
                            isContain = true
                            break
                        }
                    }
                    if (!isContain && `object`.getParseObject("user_id")?.objectId == loginUser!!.objectId) {
                        // The group's "is_retrived" flag picks the target list. New groups go in
                        // at index 0, so the newest creation is shown first without sorting.
                        if (`object`.getBoolean("is_retrived")) {
                            if (!groupListOld!!.contains(`object` as GroupListModel)) {
                                groupListOld!!.add(0, `object`)
                            }

                        } else {
                            if (!groupList!!.contains(`object` as GroupListModel)) {
                                groupList!!.add(0, `object`)
                            }

                        }
                    }
                }
                "UPDATE" -> {
                    // The incoming object's flag picks the one list that is searched. If the id is
                    // not in that list, nothing is replaced. The object takes the matching slot,
                    // so the row's position stays the same.
                    if (`object`.getBoolean("is_retrived")) {
                        val size = groupListOld!!.size
                        var k = 0
                        // size is read once. This works because the loop only replaces entries and
                        // stops at the first match.
                        while (k < size) {
                            if (groupListOld!![k].id == `object`.objectId) {
                                groupListOld!![k] = `object` as GroupListModel
                                break
                            }
                            k++
                        }

                    } else {
                        val size = groupList!!.size
                        var k = 0
                        while (k < size) {
                            if (groupList!![k].id == `object`.objectId) {
                                groupList!![k] = `object` as GroupListModel
                                break
                            }
                            k++
                        }

                    }
                }
                "DELETE" -> {
                    // Removes the group from both lists, first match only. The break is needed
                    // because removeAt shifts the later entries while the loop bound stays the
                    // cached size.
                    run {
                        val size = groupList!!.size
                        var k = 0
                        while (k < size) {
                            if (groupList!![k].id == `object`.objectId) {
                                groupList!!.removeAt(k)
                                break
                            }
                            k++
                        }
                    }

                    run {
                        val size = groupListOld!!.size
                        var k = 0
                        while (k < size) {
                            if (groupListOld!![k].id == `object`.objectId) {
                                groupListOld!!.removeAt(k)
                                break
                            }
                            k++
                        }
                    }
                }

            }
            // Skipped when the fragment is detached, because activity is null then. After the
            // callback, the adapter shows groupList, unless it showed groupListOld and the event
            // is on a retrieved group (which stays listed there).
            activity?.runOnUiThread {
                if (adapter!!.list !== groupListOld || !`object`.getBoolean("is_retrived")) adapter!!.list = groupList!!
                if (activity != null)
                    adapter!!.notifyDataSetChanged()
                hideGroupList()
            }

        } }


    }

    /**
     * The empty-state text follows the list the adapter currently shows (groupList or
     * groupListOld).
     */
    internal fun hideGroupList() {

        if (adapter!!.list.size == 0) {
            rootView!!.recyclerGroupList.visibility = View.GONE
            rootView!!.txtInstructions.visibility = View.VISIBLE
        } else {
            rootView!!.recyclerGroupList.visibility = View.VISIBLE
            rootView!!.txtInstructions.visibility = View.GONE
        }
    }

    /**
     * Subscribes to the same memberships refreshGroup loads: rows for this user that are still
     * visible, with the group and user included. This covers groups the user joined, which the
     * "groups" subscription filters out unless already listed.
     */
    private fun initLiveMemberQuery() {
        val query = ParseQuery.getQuery<ParseObject>("group_members")
        query.whereEqualTo("user_id", loginUser!!)
        query.whereEqualTo("is_user_visible", true)
        query.orderByDescending("updatedAt")
        query.include("group_id")
        query.include("user_id")

        val subscription = parseLiveQueryClient!!.subscribe(query)
        // Only CREATE, UPDATE and DELETE are handled. Other event types match no branch and only
        // trigger the redraw at the end. Events arrive on the socket thread and are applied on the
        // UI thread, where the adapter reads the same lists.
        subscription.handleEvents { _, event, `object` -> activity?.runOnUiThread {
            val operation = event.toString()
            // The safe cast gives null when the pointer is missing or not a GroupListModel. That
            // event then changes no list and only triggers the redraw.
            val group = `object`.get("group_id") as? GroupListModel
            if (group != null) {
                when (operation) {
                    "CREATE" -> {
                        // Duplicates are checked by id against groupList only. The contains checks
                        // then guard the list that actually receives the group.
                        var isContain = false
                        for (i in groupList!!.indices) {
                            if (groupList!![i].id == group.id) {
                                isContain = true
                                break
                            }
                        }
                        if (!isContain) {
                            if (group.getBoolean("is_retrived")) {
                                if (activity != null) {
                                    if (!groupListOld!!.contains(group)) {
                                        groupListOld!!.add(group)
                                    }
                                    val oldGroups = groupListOld!!
                                    // A list of 0 or 1 items is left unsorted. Larger lists are
                                    // sorted by createdAt ascending and then reversed. Example:
                                    // creation times 1, 3, 2 become 1, 2, 3 and then 3, 2, 1.
                                    // createdAt must be set on every entry or the !! throws.
                                    if (oldGroups.size > 1) {
                                        Collections.sort(
                                            oldGroups,
                                            object : Comparator<GroupListModel> {
                                                override fun compare(o1: GroupListModel, o2: GroupListModel): Int {
                                                    return o1.createdAt!!.compareTo(o2.createdAt!!)
                                                }
                                            })
                                    }
                                    oldGroups.reverse()

                                    // The adapter switches to the list that received the group, so
                                    // adding a retrieved group also moves the view to
                                    // groupListOld.
                                    adapter!!.list = groupListOld!!

                                }
                            } else {
                                if (activity != null) {
                                    if (!groupList!!.contains(group)) {
                                        groupList!!.add(group)
                                    }
                                    val groups = groupList!!
                                    if (groups.size > 1) {
                                        Collections.sort(
                                            groups,
                                            object : Comparator<GroupListModel> {
                                                override fun compare(o1: GroupListModel, o2: GroupListModel): Int {
                                                    return o1.createdAt!!.compareTo(o2.createdAt!!)
                                                }
                                            })
                                    }
                                    groups.reverse()

                                    adapter!!.list = groupList!!

                                }


                            }
                        }
                    }
                    "UPDATE" -> {
                        // A retrieved group is looked up in groupListOld first, after sorting it
                        // newest first. If the last index passes with no match, groupList is
                        // sorted the same way, the group is replaced there, and the adapter
                        // switches to groupList. With an empty groupListOld the loop never runs,
                        // so nothing is replaced.
                        if (group.getBoolean("is_retrived")) {
                            if (groupListOld!!.size > 1) {
                                Collections.sort(
                                    groupListOld!!,
                                    object : Comparator<GroupListModel> {
                                        override fun compare(o1: GroupListModel, o2: GroupListModel): Int {
                                            return o1.createdAt!!.compareTo(o2.createdAt!!)
                                        }
                                    })
                            }
                            groupListOld!!.reverse()
                            val size = groupListOld!!.size
                            // Example: with three entries and no match, k reaches 2, which equals
                            // size - 1, and the fallback to groupList runs exactly once.
                            for (k in groupListOld!!.indices) {
                                if (groupListOld!![k].id == group.id) {
                                    groupListOld!![k] = group
                                    adapter!!.list = groupListOld!!
                                    break
                                } else {
                                    if (k == size - 1) {
                                        if (groupList!!.size > 1) {
                                            Collections.sort(groupList!!,
                                                object : Comparator<GroupListModel> {
                                                    override fun compare(o1: GroupListModel, o2: GroupListModel): Int {
                                                        return o1.createdAt!!.compareTo(o2.createdAt!!)
                                                    }
                                                })
                                        }
                                        groupList!!.reverse()
                                        for (i in groupList!!.indices) {
                                            if (groupList!![i].id == group.id) {
                                                groupList!![i] = group
                                                break
                                            }
                                        }
                                        adapter!!.list = groupList!!

                                    }
                                }
                            }


                        } else {
                            // The mirror case starts with groupList and falls back to
                            // groupListOld, but the adapter stays on groupList either way. An
                            // empty groupList means the loop never runs, so a match in
                            // groupListOld is not updated.
                            val size = groupList!!.size
                            for (k in groupList!!.indices) {
                                if (groupList!![k].id == group.id) {
                                    groupList!![k] = group
                                    adapter!!.list = groupList!!
                                    break
                                } else {
                                    if (k == size - 1) {
                                        if (groupListOld!!.size > 1) {
                                            Collections.sort(
                                                groupListOld!!,
                                                object : Comparator<GroupListModel> {
                                                    override fun compare(o1: GroupListModel, o2: GroupListModel): Int {
                                                        return o1.createdAt!!.compareTo(o2.createdAt!!)
                                                    }
                                                })
                                        }
                                        groupListOld!!.reverse()
                                        val tempOld = groupListOld!!.size
                                        for (i in 0..tempOld - 1) {
                                            if (groupListOld!![i].id == group.id) {
                                                groupListOld!![i] = group
                                                break
                                            }
                                        }

                                        adapter!!.list = groupList!!

                                    }
                                }
                            }
                        }

                    }
                    "DELETE" -> {
                        // The group is removed from each list where it is found, and the adapter
                        // is pointed at the list it left. If both lists held it, the adapter ends
                        // on groupListOld.
                        run {
                            for (k in groupList!!.indices) {
                                if (groupList!![k].id == group.id) {
                                    groupList!!.removeAt(k)
                                    adapter!!.list = groupList!!

                                    break
                                }
                            }
                        }
                        run {
                            for (k in groupListOld!!.indices) {
                                if (groupListOld!![k].id == group.id) {
                                    groupListOld!!.removeAt(k)
                                    adapter!!.list = groupListOld!!
                                    break
                                }
                            }
                        }

                    }

                }

            }
            // The redraw and empty-state check run after every event, including ones that changed
            // nothing.
            activity?.runOnUiThread { if (activity != null) adapter!!.notifyDataSetChanged()
                hideGroupList() }

        } }
    }

    /**
     * isShow controls only the progress dialog. Online, it swaps to the main layout and loads this
     * user's visible memberships, most recently updated first, with each group included. Offline,
     * it swaps to the offline layout and shows a toast.
     */
    internal fun refreshGroup(isShow: Boolean) {

        try {
            if (isShow) {
                pd!!.show()
            }
            if (fragActivity!!.checkInternet(fragActivity!!)) {

                rootView!!.offlineLayout.visibility = View.GONE
                rootView!!.grouplistFragMain.visibility = View.VISIBLE

                val query = ParseQuery.getQuery<ParseObject>("group_members")
                query.whereEqualTo("user_id", loginUser!!)
                query.whereEqualTo("is_user_visible", true)
                query.include("group_id")
                query.orderByDescending("updatedAt")
                query.findInBackground(object : FindCallback<ParseObject> {
                    override fun done(objects: List<ParseObject>?, e: ParseException?) {
                        if (e == null) {
                            if (isShow) {
                                pd!!.dismiss()
                            }
                            // Both lists are cleared only on success, so a failed query keeps the
                            // old rows on screen.
                            groupListOld!!.clear()
                            groupList!!.clear()
                            // A null or empty result leaves both lists empty. adapter.list keeps
                            // pointing at whichever list it had, so the empty-state text appears.
                            if (objects != null && !objects.isEmpty()) {
                                val size = objects.size
                                for (i in 0..size - 1) {
                                    val groupModel = objects[i].getParseObject("group_id")
                                    if (groupModel != null) {

                                        // A retrieved group goes into groupListOld only when the
                                        // user has a "v2_id". Otherwise it is treated as an
                                        // ordinary group. adapter.list is reassigned for every
                                        // membership, so the list shown at the end is decided by
                                        // the last one, which is the least recently updated.
                                        if (loginUser!!.get("v2_id") != null && groupModel.getBoolean("is_retrived")) {
                                            if (!groupListOld!!.contains(groupModel)) {
                                                groupListOld!!.add(groupModel as GroupListModel)
                                            }
                                            adapter!!.list = groupListOld!!

                                        } else {
                                            if (!groupList!!.contains(groupModel)) {
                                                groupList!!.add(groupModel as GroupListModel)
                                            }
                                            adapter!!.list = groupList!!

                                        }
                                    }

                                }

                            }

                            //sort the list
                            groupList!!.sortBy { it.createdAt }
                            // sortBy puts entries with a null createdAt first, so after reversing
                            // they end up last. Only groupList is reordered. groupListOld keeps
                            // the query order, by membership updatedAt, newest first.
                            groupList!!.reverse()

                            adapter!!.notifyDataSetChanged()
                            hideGroupList()

                        } else {
                            if (isShow) {
                                pd!!.dismiss()
                            }
                            val message = e.message
                            // The checks run in this order. A message containing "unauthorized"
                            // stops the SDK and shows the exit dialog, and returns without
                            // logging. An invalid session token logs out, clears the preferences
                            // and redirects to login. Every other error is only logged by its
                            // code. The message is assumed non-null.
                            if (message!!.contains("unauthorized")) {
                                ParseAccess.destroy()
                                showUnAuthDialog(session!!.getStringSession("costsplit_parse_invalid_key_message"))
                                return
                            } else if (e.code == ParseException.INVALID_SESSION_TOKEN) { //session expired
                                Toast.makeText(context, getString(R.string.strSessionExpired), Toast.LENGTH_LONG)
                                    .show()
                                ParseUser.logOut()
                                session!!.clearPreference()
                                fragActivity!!.redirectToActivity(
                                    fragActivity!!,
                                    LoginActivity::class.java,
                                    true,
                                    null
                                )
                            }
                            Log.e("error", e.code.toString())
                        }

                    }
                })

            } else {

                // Only the visibility and a toast change here. The current lists and the adapter
                // stay as they were.
                rootView!!.offlineLayout.visibility = View.VISIBLE
                rootView!!.grouplistFragMain.visibility = View.GONE

                if (isShow) {
                    pd!!.dismiss()
                }
                Toast.makeText(fragActivity!!, resources.getString(R.string.errInternet), Toast.LENGTH_SHORT).show()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private var verificationDialog: Dialog? = null
    /**
     * Blocking dialog shown after ParseAccess.destroy(). Since the SDK can no longer be used, its only
     * action leaves the app.
     */
    private fun showUnAuthDialog(message: String) {
        try {

            // The dialog cannot be cancelled, and its OK button sends the user home, finishes the
            // host activity and ends the process with status 1.
            verificationDialog = Dialog(mContext!!)
            verificationDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
            verificationDialog?.setCancelable(false)
            verificationDialog?.setContentView(R.layout.show_logout_instruction_dialog)
            verificationDialog?.window!!.attributes.windowAnimations = R.style.DialogAnimation_top_bootom
            verificationDialog?.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            verificationDialog?.window!!.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
            )
            verificationDialog?.findViewById<TextView>(R.id.txtDailog)!!.gravity = Gravity.CENTER_HORIZONTAL

            verificationDialog?.findViewById<TextView>(R.id.txtDailog)!!.text = message
            verificationDialog?.findViewById<TextView>(R.id.txtOk)?.text = "Ok"
            verificationDialog?.findViewById<TextView>(R.id.txtOk)?.setOnClickListener {
                verificationDialog?.dismiss()
                val startMain = Intent(Intent.ACTION_MAIN)
                startMain.addCategory(Intent.CATEGORY_HOME)
                startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(startMain)
                fragActivity!!.finish()
                exitProcess(1)
            }
            verificationDialog?.show()

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Acts only on grpCode with RESULT_OK. The result must hold a "grpData" bundle, and only an
     * "isUpdate" value of exactly "true" applies changes. The fields are copied from the static
     * GroupDetailActivity.groupobject into every groupList entry with the same id, and each copied
     * field must be non-null. groupListOld is not searched.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == grpCode && resultCode == Activity.RESULT_OK) {
            val result = data!!.getBundleExtra("grpData")

            val isUpdateVal = result!!.getString("isUpdate")
            if (isUpdateVal == "true") {
                val group = GroupDetailActivity.groupobject
                val size = groupList!!.size
                for (i in 0..size - 1) {
                    val groupModel = groupList!![i]
                    if (group.objectId == groupModel.id) {
                        groupModel.name = group.name!!
                        groupModel.currencyID = group.currencyID!!
                        groupModel.isShare = group.isShare!!
                        groupModel.shareCode = group.shareCode!!
                    }
                }
                adapter!!.notifyDataSetChanged()
            }

        }

    }

    /**
     * The detail screen's static isUpdate flag gates this, and it is reset first so a second call
     * makes no change. Compared with onActivityResult, this also copies the icon when one is
     * present, and sets isSharing from the static isShare instead of copying isShare.
     */
    fun refreshData(result: Bundle) {
        if (GroupDetailActivity.isUpdate) {
            GroupDetailActivity.isUpdate = false
            val group = GroupDetailActivity.groupobject
            val size = groupList!!.size
            for (i in 0..size - 1) {
                val groupModel = groupList!![i]
                if (group.objectId == groupModel.id) {
                    groupModel.name = group.name!!
                    groupModel.currencyID = group.currencyID!!
                    groupModel.shareCode = group.shareCode!!
                    if (group.groupIcon != null) {
                        groupModel.groupIcon = group.groupIcon!!
                    }
                    groupModel.isSharing = GroupDetailActivity.isShare
                }
            }
            adapter!!.notifyDataSetChanged()
        }

    }

    /**
     * Runs before onCreateView, so fragActivity is set before any setup step dereferences it.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        fragActivity = activity as BaseActivity?
    }

    private fun getBundleData() {

    }

    private fun setupToolbar() {
        // The live-query client is built from the activity's getLiveQueryUrl(). Both subscriptions
        // share it.
        parseLiveQueryClient = ParseLiveQueryClient.Factory.getClient(URI(fragActivity!!.getLiveQueryUrl()))
        loginUser = ParseUser.getCurrentUser()
        session = SessionManager(fragActivity!!)
        // The single progress dialog that refreshGroup and the delete flow both show and dismiss.
        pd = fragActivity!!.getProgressDialog(fragActivity!!)
        fragActivity!!.findViewById<TextView>(R.id.toolbarTitle)!!.text =
            fragActivity?.resources?.getString(R.string.group_list)!!
        fragActivity!!.findViewById<Toolbar>(R.id.common_toolbar)!!
            .setTitleTextColor(ContextCompat.getColor(fragActivity!!, R.color.colorWhite))
        // Makes the shared toolbar the action bar, so the menu this fragment inflates appears on
        // it.
        fragActivity!!.setSupportActionBar(fragActivity!!.findViewById<Toolbar>(R.id.common_toolbar))
    }


    /**
     * The search field filters through the adapter's filter. Both submit and text change filter,
     * and an empty query resets the filter. The search no-result text is txtGrpInstructions,
     * separate from the txtInstructions that hideGroupList toggles. Every listener returns false,
     * so the search view's own handling still runs.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        try {
            inflater.inflate(R.menu.search_menu, menu)
            // Get the menu item.
            val searchItem = menu.findItem(R.id.action_search)
            // Get the search view
            searchView = MenuItemCompat.getActionView(searchItem) as SearchView
            searchView!!.clearFocus()
            searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(newText: String): Boolean {
                    // this is your adapter that will be filtered; the count is read once the
                    // filter has finished
                    adapter!!.filter.filter(newText) {
                        // itemCount is read in the filter's completion callback, because filtering
                        // finishes asynchronously and a count read earlier would still be the old
                        // one.
                        if (view!!.findViewById<RecyclerView>(R.id.recyclerGroupList).adapter!!.itemCount == 0) {
                            view!!.findViewById<RecyclerView>(R.id.recyclerGroupList).visibility = View.GONE
                            view!!.findViewById<TextView>(R.id.txtGrpInstructions).visibility = View.VISIBLE
                        } else {
                            view!!.findViewById<RecyclerView>(R.id.recyclerGroupList).visibility = View.VISIBLE
                            view!!.findViewById<TextView>(R.id.txtGrpInstructions).visibility = View.GONE
                        }
                    }
                    return false
                }

                override fun onQueryTextChange(newText: String): Boolean {
                    if (TextUtils.isEmpty(newText)) {
                        // Clearing the query shows the list right away, without waiting for the
                        // filter to finish.
                        adapter!!.filter.filter("")
                        view!!.findViewById<RecyclerView>(R.id.recyclerGroupList).visibility = View.VISIBLE
                        view!!.findViewById<TextView>(R.id.txtGrpInstructions).visibility = View.GONE
                    } else {
                        // The count is read once the filter has finished.
                        adapter!!.filter.filter(newText) {
                            if (view!!.findViewById<RecyclerView>(R.id.recyclerGroupList).adapter!!.itemCount == 0) {
                                view!!.findViewById<RecyclerView>(R.id.recyclerGroupList).visibility = View.GONE
                                view!!.findViewById<TextView>(R.id.txtGrpInstructions).visibility = View.VISIBLE
                            } else {
                                view!!.findViewById<RecyclerView>(R.id.recyclerGroupList).visibility = View.VISIBLE
                                view!!.findViewById<TextView>(R.id.txtGrpInstructions).visibility = View.GONE
                            }
                        }
                    }
                    return false
                }
            })
            searchView!!.isFocusable = false
            searchView!!.setOnCloseListener(object : SearchView.OnCloseListener {
                override fun onClose(): Boolean {
                    // Closing the search restores the list and hides the search no-result text. It
                    // does not change the filter itself.
                    view!!.findViewById<RecyclerView>(R.id.recyclerGroupList).visibility = View.VISIBLE
                    view!!.findViewById<TextView>(R.id.txtGrpInstructions).visibility = View.GONE
                    return false
                }
            })
            searchView!!.setOnQueryTextFocusChangeListener(object : View.OnFocusChangeListener {
                override fun onFocusChange(p0: View?, hasFocus: Boolean) {
                    // When the field loses focus, the action view collapses and goes back to its
                    // icon, so the search closes on its own.
                    if (hasFocus == false) {
                        searchItem!!.collapseActionView()
                        searchView!!.isIconified = true
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * For each menu item, the loop sets the white search icon and restyles the action_search
     * view's hint, text colours and buttons. With one menu item, the styling runs once. With more,
     * the same search view is styled again on each pass.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        //changing icon programmatically
        var size = menu.size()
        for (i in 0..size - 1) {
            val item = menu.getItem(i)
            item.setIcon(R.drawable.ic_search_white)
            val search = menu.findItem(R.id.action_search)
            val searchView = search.actionView as SearchView
            searchView.queryHint = "Search..."
            searchView.findViewById<EditText>(R.id.search_src_text).setTextColor(
                ContextCompat.getColor(
                    fragActivity!!,
                    android.R.color.white
                )
            )
            searchView.findViewById<EditText>(R.id.search_src_text).setHintTextColor(
                ContextCompat.getColor(
                    fragActivity!!,
                    R.color.colorLightWhite
                )
            )
            searchView.findViewById<ImageView>(R.id.search_close_btn)
                .setColorFilter(ContextCompat.getColor(fragActivity!!, R.color.colorWhite))
            // The search button is looked up with a safe call, so a layout without it skips the
            // tint.
            val search_button = searchView.findViewById<ImageView>(R.id.search_button)
            search_button?.setColorFilter(ContextCompat.getColor(fragActivity!!, android.R.color.white))
        }

    }
}
