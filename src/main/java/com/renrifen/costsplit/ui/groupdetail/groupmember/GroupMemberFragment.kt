/*
 * Shows a group's members with each member's balance, and lets the user open, add or remove a
 * member or open the payment view. A load starts in getMemberData, which refills the member lists
 * from the group_members rows. getTransferHistoryData then reads the payments that have a
 * receiver, and getExpHistoryData reads those without one and sums their weights. setTotalAmount
 * and setTotalPaid turn both into a paid-minus-owed figure for each member. memberList,
 * transactionList and expMemberList are shared by these steps, and setUpRecyclerView must create
 * them and the adapter before any load's callback runs, just as getBundleData must create the live
 * query client before onCreateView subscribes.
 */
package com.renrifen.costsplit.ui.groupdetail.groupmember

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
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

import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat
import androidx.fragment.app.Fragment

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renrifen.costsplit.R
import com.renrifen.costsplit.retrofit.appUpdate.AppResponse
import com.renrifen.costsplit.ui.base.BaseActivity
import com.renrifen.costsplit.ui.groupdetail.GroupDetailActivity
import com.renrifen.costsplit.ui.groupdetail.groupexpense.TransactionDetail
import com.renrifen.costsplit.ui.groupdetail.groupmember.addmember.AddMemberActivity
import com.renrifen.costsplit.ui.groupdetail.groupmember.memberdetail.MemberDetailActivity
import com.renrifen.costsplit.ui.groupdetail.groupmember.showpayment.ShowPaymentActivity
import com.renrifen.costsplit.ui.login.LoginActivity
import com.renrifen.costsplit.ui.utils.RecyclerTouchListener
import com.renrifen.costsplit.ui.utils.SessionManager
import com.renrifen.costsplit.ui.utils.Utils
import com.renrifen.costsplit.ui.utils.onUpdateGroup
import com.parse.DeleteCallback
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseFile
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.parse.livequery.ParseLiveQueryClient

import java.math.RoundingMode
import java.net.URI
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols

import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

/**
 * Also receives clicks for the add button, bill icon and retry text wired in setOnClick;
 * getUpdatedData from onUpdateGroup is left empty.
 */
class GroupMemberFragment : Fragment(), View.OnClickListener, onUpdateGroup {

    /**
     * Reset to 0.0 at the start of every setTotalAmount run; the per-member balance there is held
     * in a local variable of the same name.
     */
    private var bal: Double = 0.toDouble()
    /**
     * Maps a payer id to the total amount that payer has paid. setTotalPaid rebuilds it on every
     * setTotalAmount run, and members who paid nothing map to 0.0.
     */
    private var paidHashMap: HashMap<String, Double>? = null
    /**
     * Holds only the single paidHashMap from the latest calculation.
     */
    private var paidHashMapList: ArrayList<HashMap<String, Double>>? = null
    private var dialogInstance: Dialog? = null
    private var mLayoutManager: androidx.recyclerview.widget.LinearLayoutManager? = null
    var searchView: androidx.appcompat.widget.SearchView? = null
    private var info: AppResponse? = null
    var extras: Bundle? = null
    var groupCurrency: String? = null
    var groupName: String? = null
    var groupIsShare: String? = null
    var groupShareCode: Int? = null
    var rootView: View? = null
    /**
     * Ids of loaded members, appended by getMemberData and livequeryData.
     */
    private val memberIdList = ArrayList<String>()
    /**
     * Created in setUpRecyclerView and null until then, so every load dereferences it with !! and
     * needs that call to have run first.
     */
    private var memberList: ArrayList<Member>? = null
    /**
     * One entry for each member's share of an expense, with member id, weight and the payment_id
     * it belongs to; getExpHistoryData fills it.
     */
    private var expMemberList: ArrayList<Member> = ArrayList()
    /**
     * Transfers and expenses of the group in one list; an entry whose get_by_id is null is an
     * expense.
     */
    private var transactionList: ArrayList<TransactionDetail> = ArrayList()
    var memberListAdapter: GroupMemberAdapter? = null
    private var groupID: String? = null
    /**
     * Request code passed when AddMemberActivity is opened.
     */
    private val addMemberCode = 1000
    var fragActivity: BaseActivity? = null
    private var session: SessionManager? = null
    /**
     * Set from the "notification" argument. Only the string "true" makes getBundleData fetch the
     * group by id instead of reading it from the arguments.
     */
    private var notification = "false"
    private var parseLiveQueryClient: ParseLiveQueryClient? = null
    /**
     * Request code passed when MemberDetailActivity is opened from a row tap.
     */
    private val deleteMemberCode = 300
    /**
     * sendDeleteMemberNotification uses this name when pos no longer indexes the adapter's
     * itemsList.
     */
    var deletedMemName = ""
    /**
     * After a removal this is compared with the logged-in user's id to decide whether the activity
     * finishes.
     */
    var deletedMemId = ""
    var deleteDialogInstance: Dialog? = null
    /**
     * True while getMemberData's query is outstanding; livequeryData does nothing while it is set.
     */
    var isMemberCalled = false
    /**
     * Checked before a member load starts getTransferHistoryData.
     */
    private var isTransferCalled = false


    /**
     * These live in the companion, so one copy is shared by every instance and outlives the
     * fragment's view.
     */
    companion object {
        /**
         * Member count after the last successful load.
         */
        var memberListSize: Int? = null
        /**
         * One {id, weight} object per loaded member, rebuilt on every load.
         */
        var defaultJsonArray = JSONArray()
        fun newInstance(): GroupMemberFragment {
            return GroupMemberFragment()
        }

        /**
         * The same Member objects as memberList. The bill button serializes this list for
         * ShowPaymentActivity.
         */
        var memberListForShowPayment: ArrayList<Member> = ArrayList()
    }

    /**
     * The group's ParseObject; every group_members and payments query here filters group_id by it.
     */
    var group_object: ParseObject? = null
    var loginUser: ParseUser? = null
    /**
     * Progress dialog created by getProgressDialog in getBundleData.
     */
    var pd: Dialog? = null
    private var searchview: androidx.appcompat.widget.SearchView? = null


    /**
     * Runs the setup in order: user info, the ad, getBundleData (which creates the session, pd and
     * live query client and may start the first load), scroll handling, the offline placeholder,
     * live subscriptions when online, then click listeners. Any exception is printed and the
     * partly built view is still returned.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        try {

            setHasOptionsMenu(true)
            rootView = inflater.inflate(R.layout.fragment_group_member, container, false)
            info = fragActivity!!.getUserInfo(fragActivity!!)
            BaseActivity().loadAd(rootView!!.findViewById(R.id.adView), fragActivity!!)
            getBundleData(rootView!!)
            hideFab()
            showOfflinePlaceholder()
            // Subscriptions are made only here, so a view created while offline has none.
            if (fragActivity!!.checkInternet(fragActivity!!)) {
                initLiveMemberQuery()
                initLiveTransferQuery()
                initGroupQuery()
            }
            setOnClick()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return rootView
    }

    /**
     * Picks the offline or main layout from the current connection alone; it starts no load.
     */
    private fun showOfflinePlaceholder() {
        if (fragActivity!!.checkInternet(fragActivity!!)) {
            rootView!!.findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.offlineLayout).visibility = View.GONE
            rootView!!.findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.mainLayout).visibility = View.VISIBLE
        } else {
            rootView!!.findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.offlineLayout).visibility = View.VISIBLE
            rootView!!.findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.mainLayout).visibility = View.GONE
        }
    }

    /**
     * Reloads the group's members from group_members, with each linked user row included, and
     * refills memberList, GroupDetailActivity.mainMemberList and memberListForShowPayment. It then
     * starts the payment queries that produce the balances. isShow decides whether pd is shown and
     * dismissed around the query. When offline, no query runs; the offline layout and a toast
     * appear instead.
     */
    fun getMemberData(isShow: Boolean) {
        // Emptied before the query, so after a failed load it stays empty.
        defaultJsonArray = JSONArray()
        // Set before the asynchronous query so livequeryData skips refreshes that arrive
        // meanwhile. The success, error and offline branches each reset it.
        isMemberCalled = true
        Log.e("isMemberCalled","true")
        if (fragActivity!!.checkInternet(fragActivity!!)) {
            rootView!!.findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.offlineLayout).visibility = View.GONE
            rootView!!.findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.mainLayout).visibility = View.VISIBLE
            if (isShow) {
                pd!!.show()
            }

            val query = ParseQuery.getQuery<ParseObject>("group_members")
            query.whereEqualTo("group_id", group_object)
            query.include("user_id")
            query.findInBackground(object : FindCallback<ParseObject> {
                override fun done(listParseObject: List<ParseObject>?, e: ParseException?) {
                    if (e == null) {
                        // The lists are cleared only on success, so a failed query leaves the
                        // previous rows on screen.
                        memberList!!.clear()
                        GroupDetailActivity.mainMemberList.clear()
                        memberListForShowPayment.clear()

                        for (i in listParseObject!!.indices) {

                            // A group_members row whose user row is missing produces no Member, so
                            // memberList can be shorter than the query result.
                            val `object` = listParseObject[i].getParseObject("user_id")
                            if (`object` != null) {
                                val member = Member()
                                val memberForPayment = MemberPayment()
                                member.email = `object`.getString("username")
                                member.name = `object`.getString("name")
                                member.mobile = `object`.getString("mobile")
                                member.id = `object`.objectId
                                // A member stays editable only while the linked user has not
                                // verified an email.
                                member.is_editable = !`object`.getBoolean("emailVerified")
                                // The weight is read from the group_members row, not from the user
                                // row, so it belongs to this group.
                                member.weight = listParseObject[i].getInt("weight")
                                member.memberObject = `object`

                                memberForPayment.email = `object`.getString("username")
                                memberForPayment.name = `object`.getString("name")
                                memberForPayment.mobile = `object`.getString("mobile")
                                memberForPayment.id = `object`.objectId
                                memberForPayment.is_editable =
                                    !`object`.getBoolean("emailVerified")
                                memberForPayment.weight = listParseObject[i].getInt("weight")
                                memberForPayment.memberObject = `object`
                                // The icon path is the base URL, then "profiles/", then the stored
                                // name. A null or empty icon gives an empty string.
                                if (`object`.getString("icon") != null && `object`.getString("icon") != "") {
                                    val userImageName = `object`.getString("icon")!!
                                    val path =
                                        fragActivity!!.getAwsUrl() + "profiles/" + userImageName
                                    member.icon = path
                                    memberForPayment.icon = path
                                } else {
                                    member.icon = ""
                                    memberForPayment.icon = ""
                                }

                                val json = JSONObject()
                                json.put("id", member.id)
                                json.put("weight", member.weight!!)
                                defaultJsonArray.put(json)
                                Log.e("defaultJsonArray", defaultJsonArray.toString())
                                // The same Member object goes into all three lists, so a later
                                // change such as member_amount shows in each of them.
                                memberList!!.add(member)
                                GroupDetailActivity.mainMemberList.add(member)
                                memberIdList.add(`object`.objectId)
                                memberListForShowPayment.add(member)
                            }
                        }
                        hideMemberList()
                        memberListAdapter!!.notifyDataSetChanged()
                        if (isShow) {
                            pd!!.dismiss()
                        }
                        // Re-enables the swipe gesture that the refresh listener disabled.
                        rootView!!.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeMemberList).isEnabled = true

                        memberListSize = memberList!!.size
                        try {
                            // Balances are computed only through this chain: transfers, then
                            // expenses, then setTotalAmount.
                            if (!isTransferCalled)
                            getTransferHistoryData()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            pd!!.dismiss()
                        }
                        isMemberCalled = false

                    } else {
                        if (pd != null)
                            pd!!.dismiss()
                        isMemberCalled = false
                        rootView!!.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeMemberList).isEnabled = true
                        // An expired session logs the user out, clears the stored session and
                        // opens the login screen; any other error is only logged.
                        if (e.code == ParseException.INVALID_SESSION_TOKEN) {
                            Toast.makeText(context, getString(R.string.strSessionExpired), Toast.LENGTH_LONG).show()
                            ParseUser.logOut()
                            session!!.clearPreference()
                            fragActivity!!.redirectToActivity(fragActivity!!,
                                LoginActivity::class.java, true, null)
                        }
                       Log.e("error",e.code.toString())
                    }
                }
            })

        } else {
            // No query runs here, so the flag, the swipe gesture and the layouts are reset
            // directly.
            pd!!.dismiss()
            isMemberCalled = false
            rootView!!.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeMemberList).isEnabled = true
            rootView!!.findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.offlineLayout).visibility = View.VISIBLE
            rootView!!.findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.mainLayout).visibility = View.GONE
            Toast.makeText(fragActivity!!, resources.getString(R.string.errInternet), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * An empty member list shows the instruction text in place of the RecyclerView.
     */
    private fun hideMemberList() {
        if (memberList!!.size>0) {
            rootView!!.findViewById<TextView>(R.id.txtMemberInstructions).visibility = View.GONE
            rootView!!.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerViewPersonList).visibility = View.VISIBLE
        } else {
            rootView!!.findViewById<TextView>(R.id.txtMemberInstructions).visibility = View.VISIBLE
            rootView!!.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerViewPersonList).visibility = View.GONE
        }
    }

    /**
     * Creates fresh memberList, transactionList and expMemberList, builds the adapter on
     * memberList, and wires row taps, long presses and swipe-to-refresh. It must run before
     * getMemberData, whose callback dereferences memberList and memberListAdapter.
     */
    fun setUpRecyclerView(rootView: View) {
        memberList = ArrayList()
        transactionList = ArrayList()
        expMemberList = ArrayList()

        mLayoutManager = androidx.recyclerview.widget.LinearLayoutManager(activity)
        rootView.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerViewPersonList).layoutManager = mLayoutManager
        rootView.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerViewPersonList).addItemDecoration(
            androidx.recyclerview.widget.DividerItemDecoration(context, androidx.recyclerview.widget.DividerItemDecoration.VERTICAL))
        memberListAdapter = GroupMemberAdapter(fragActivity!!, memberList!!,
            groupCurrency)
        rootView.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerViewPersonList).adapter = memberListAdapter

        rootView.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerViewPersonList).addOnItemTouchListener(
            RecyclerTouchListener(context!!,
                rootView.findViewById(R.id.recyclerViewPersonList),
                object : RecyclerTouchListener.ClickListener {
                    override fun onClick(view: View, position: Int) {
                        try {
                            val bundle = Bundle()
                            // position indexes the adapter's itemsList, which setTotalAmount
                            // assigns, rather than memberList itself.
                            val memberModel = memberListAdapter!!.itemsList[position]
                            // The member's fields, the group id and both ParseObjects go to
                            // MemberDetailActivity, opened with deleteMemberCode.
                            bundle.putString("mId", memberModel.id)
                            bundle.putInt("mWeight", memberModel.weight!!)
                            bundle.putString("mEmail", memberModel.email)
                            bundle.putString("mMobile", memberModel.mobile)
                            bundle.putString("mName", memberModel.name)
                            bundle.putString("mGroupID", groupID)
                            bundle.putString("mIcon", memberModel.icon)
                            bundle.putBoolean("isEditable", memberModel.is_editable)
                            bundle.putParcelable("member", memberModel.memberObject)
                            bundle.putParcelable("group", group_object)

                            fragActivity!!.redirectToActivityForResult(fragActivity!!, MemberDetailActivity::class.java,
                                deleteMemberCode, bundle)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    // A long press offers removal, and only while online and for a valid adapter
                    // position.
                    override fun onLongClick(view: View?, position: Int, motionEvent: MotionEvent) {
                        if (fragActivity!!.checkInternet(fragActivity!!)) {
                            if (position != androidx.recyclerview.widget.RecyclerView.NO_POSITION) {
                                deleteMemberProfile(position)
                            }
                        } else {
                            Toast.makeText(fragActivity!!, fragActivity!!.resources.getString(R.string.errInternet), Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun onToch(view: View?, motionEvent: MotionEvent) {

                    }
                }))
        // Stops the spinner at once and disables the gesture until getMemberData's callback or
        // offline branch turns it back on, so a second pull cannot start another load in between.
        rootView.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeMemberList).setOnRefreshListener {
            rootView.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeMemberList).isRefreshing = false
            rootView.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeMemberList).isEnabled = false
            getMemberData(true)
        }
    }


    /**
     * Shows the confirmation dialog for removing the member at pos. The removal itself starts from
     * DeleteMemberProfileClickListener.
     */
    private fun deleteMemberProfile(pos: Int) {
        // A new dialog is built on every long press and kept in deleteDialogInstance, which the No
        // button dismisses.
        deleteDialogInstance = Dialog(fragActivity!!)
        deleteDialogInstance?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        deleteDialogInstance?.setCancelable(true)
        deleteDialogInstance?.setContentView(R.layout.delete_dialog)
        deleteDialogInstance?.window!!.attributes.windowAnimations =
            R.style.DialogAnimation_top_bootom
        deleteDialogInstance?.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        deleteDialogInstance?.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT)
        deleteDialogInstance?.findViewById<TextView>(R.id.txtHeader)?.text = "Remove Member"

        val textView = deleteDialogInstance?.findViewById<TextView>(R.id.txt_dailog)
        // The name is read from itemsList at pos when the long press happens.
        textView?.text = "Are you sure you want to delete " + memberListAdapter!!.itemsList[pos].name + "?"
        val yes = deleteDialogInstance?.findViewById<TextView>(R.id.txt_yes)
        // Yes hands this fragment and pos to DeleteMemberProfileClickListener; No only closes the
        // dialog.
        yes?.setOnClickListener(DeleteMemberProfileClickListener(this, pos))
        val no = deleteDialogInstance?.findViewById<TextView>(R.id.txt_no)
        no?.setOnClickListener { deleteDialogInstance?.dismiss() }
        deleteDialogInstance?.show()

    }

    /**
     * Removes member with deleteEventually. When the callback fires,
     * sendDeleteMemberNotification(pos) runs whether e is null or not, so the success toast and
     * list refresh follow in both cases.
     */
    fun deleteMember(member: ParseObject?, pos: Int) {

        member!!.deleteEventually(object : DeleteCallback {
            override fun done(e: ParseException?) {
                sendDeleteMemberNotification(pos)
            }
        })
    }

    /**
     * Shows a notice with the str_settle_balance text that cannot be cancelled; only its OK button
     * closes it.
     */
    fun warningDialog() {
        dialogInstance = Dialog(fragActivity!!)
        dialogInstance?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogInstance?.setCancelable(false)
        dialogInstance?.setContentView(R.layout.show_logout_instruction_dialog)
        dialogInstance?.window!!.attributes.windowAnimations = R.style.DialogAnimation_top_bootom
        dialogInstance!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogInstance!!.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT)
        dialogInstance!!.findViewById<TextView>(R.id.txtDailog).text = fragActivity!!.resources.getString(R.string.str_settle_balance)
        val txtOk = dialogInstance!!.findViewById<TextView>(R.id.txtOk)
        txtOk?.setOnClickListener { dialogInstance!!.dismiss() }
        dialogInstance!!.show()
    }

    /**
     * Reads the arguments and creates the session, pd and the live query client that
     * onCreateView's subscriptions need next. The group id comes from "group_id" or, failing that,
     * from the parceled "group"'s objectId. Arguments must be set: extras!! throws otherwise, and
     * the catch below then skips the rest of the setup.
     */
    private fun getBundleData(rootView: View) {

        try {
            loginUser = ParseUser.getCurrentUser()
            session = SessionManager(fragActivity!!)
            pd = fragActivity!!.getProgressDialog(fragActivity!!)
            val liveQueryUrl = fragActivity!!.getLiveQueryUrl()
            // The client is built from getLiveQueryUrl. URI throws on a malformed string, and the
            // catch below absorbs that.
            parseLiveQueryClient = ParseLiveQueryClient.Factory.getClient(URI(liveQueryUrl))
            rootView.findViewById<androidx.appcompat.widget.AppCompatImageView>(R.id.action_bill).visibility = View.VISIBLE
            extras = arguments
            if (extras!!.containsKey("group_id")) {
                groupID = extras!!.getString("group_id")
            } else {
                if (extras!!.containsKey("group")) {
                    val group = extras!!.getParcelable<ParseObject>("group")!!
                    groupID = group.objectId
                }
            }

            if (extras!!.containsKey("notification")) {
                notification = extras!!.getString("notification")!!
            }
            // When opened from a push, the group is fetched by id and GroupLookupCallback continues
            // the setup. Otherwise everything comes from the extras.
            if (notification == "true") {
                val query = ParseQuery.getQuery<ParseObject>("groups")
                query.whereEqualTo("objectId", groupID)
                query.getFirstInBackground(GroupLookupCallback(this, rootView))
            } else {
                if (isVisible) {
                    pd!!.dismiss()
                }
                groupName = extras!!.getString("group_name")
                groupCurrency = extras!!.getString("group_currency")
                groupIsShare = extras!!.getString("is_share")
                // getInt returns 0 when share_code is absent.
                groupShareCode = extras!!.getInt("share_code")
                // Without a "group" parcel, group_object stays null, and every query here filters
                // group_id by it.
                if (extras!!.containsKey("group")) {
                    group_object = extras!!.getParcelable<ParseObject>("group")
                }
                // Order matters: setUpRecyclerView creates memberList and the adapter that
                // getMemberData's callback fills.
                setupToolbar()
                setUpRecyclerView(rootView)
                getMemberData(true)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Runs after a removal. It finds the group's visible members and collects the push tokens of
     * those with notifications on, skipping the logged-in user and empty firebase_token values. It
     * sends one push naming who removed whom, then shows the success toast either way and either
     * finishes the activity or redraws the list.
     */
    private fun sendDeleteMemberNotification(pos: Int) {
        try {
            val query = ParseQuery.getQuery<ParseObject>("group_members")
            query.whereEqualTo("group_id", group_object)
            query.whereEqualTo("is_user_visible", true)
            query.include("user_id")
            query.findInBackground(object : FindCallback<ParseObject> {
                override fun done(listParseObject: List<ParseObject>?, e: ParseException?) {

                    // pd is dismissed before the result is checked, and only while the fragment is
                    // visible.
                    if (pd != null && isVisible)
                        pd!!.dismiss()
                    if (e == null) {
                        val firebaseTokenList = JSONArray()
                        for (i in listParseObject!!.indices) {
                            val user = listParseObject[i].getParseUser("user_id")
                            if (listParseObject[i].getBoolean("is_notification")) {
                                if (!(loginUser!!.objectId == user.objectId)) {
                                    if (!TextUtils.isEmpty(user.getString("firebase_token"))) {
                                        firebaseTokenList.put(user.getString("firebase_token"))
                                    }
                                }
                            }
                        }
                        // No push is sent when no member has notifications on with a token.
                        if (firebaseTokenList.length() > 0) {
                            val groupName = group_object!!.getString("name")
                            val nameOfMember: String
                            // The removed member's name comes from itemsList[pos] while pos still
                            // indexes the list, and otherwise from deletedMemName. For example,
                            // with 2 items and pos 2 it is deletedMemName.
                            nameOfMember = if (memberListAdapter!!.itemsList.size != pos) {
                                val `object` = memberListAdapter!!.itemsList[pos].memberObject
                                `object`!!.getString("name")!!
                            } else {
                                deletedMemName
                            }
                            val message =
                                loginUser!!.getString("name") + " " + "deleted" + " " + nameOfMember + " in " + groupName
                            // The payload carries the group id, name, currency, sharing flag and
                            // share code, with notification set to "true", the value getBundleData
                            // tests before fetching the group by id.
                            val jsonObject = JSONObject()
                            jsonObject.put("message", message)
                            jsonObject.put("body", message)
                            jsonObject.put("title", groupName)
                            jsonObject.put("is_group", "0")
                            jsonObject.put("group_id", groupID)
                            jsonObject.put("action", "ui.groupdetail.Detail_Target")
                            jsonObject.put("notification", "true")
                            jsonObject.put("group_name", group_object!!.getString("name"))
                            jsonObject.put("currency_id", group_object!!.getString("currency"))
                            jsonObject.put("is_sharing", group_object!!.getString("is_sharing"))
                            jsonObject.put("share_code", group_object!!.getInt("share_code"))

                            // group_icon is added only when the group has an icon file, using that
                            // file's URL.
                            if (group_object!!.getParseFile("icon") != null) {
                                val profileFile: ParseFile? = group_object!!.getParseFile("icon")
                                jsonObject.put("group_icon", profileFile!!.url)
                            }
                            Utils.sendPushNotification(fragActivity!!, firebaseTokenList, jsonObject)
                        }
                        Utils.showToast(fragActivity!!, "Member deleted successfully.")
                        // When pos still indexes the list and deletedMemId equals the logged-in
                        // user's id, the user removed themself and the activity closes; otherwise
                        // the list is redrawn.
                        if ((memberListAdapter!!.itemsList.size != pos) && deletedMemId == loginUser!!.objectId) {
                            if (!fragActivity!!.isFinishing)
                                fragActivity!!.finish()
                        } else {
                            memberListAdapter!!.notifyDataSetChanged()
                        }
                    } else {
                        // A failed member query skips the push but otherwise ends the same way as
                        // success.
                        Utils.showToast(fragActivity!!, "Member deleted successfully.")
                        if ((memberListAdapter!!.itemsList.size != pos) && deletedMemId == loginUser!!.objectId) {
                            if (!fragActivity!!.isFinishing)
                                fragActivity!!.finish()
                        } else {
                            memberListAdapter!!.notifyDataSetChanged()
                        }
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Routes the add button, the bill icon and the retry text to onClick.
     */
    private fun setOnClick() {
        rootView!!.findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(R.id.fabAddPerson).setOnClickListener(this)
        rootView!!.findViewById<androidx.appcompat.widget.AppCompatImageView>(R.id.action_bill).setOnClickListener(this)
        rootView!!.findViewById<TextView>(R.id.txtRetry).setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            // Adding a member needs a connection; when offline only a toast appears.
            R.id.fabAddPerson ->
                try {
                    if (fragActivity!!.checkInternet(fragActivity!!)) {
                        addPerson()
                    } else {
                        Toast.makeText(fragActivity!!, resources.getString(R.string.errInternet), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            // Opens ShowPaymentActivity with the members as a JSON array string, plus the group's
            // name, id, currency and ParseObject.
            R.id.action_bill ->
                try {
                    val i = Intent(fragActivity, ShowPaymentActivity::class.java)
                    // memberObject is transient, so the ParseObject is left out of the JSON while
                    // the Members held in memberList keep it.
                    val gson = Gson()
                    val json = gson.toJsonTree(memberListForShowPayment, object :
                        TypeToken<List<Member>>() {

                    }.type)
                    i.putExtra("memberList", json.asJsonArray.toString())
                    i.putExtra("group_name", groupName)
                    i.putExtra("group_id", groupID)
                    i.putExtra("group_currency", groupCurrency)
                    i.putExtra("group", group_object)
                    fragActivity!!.startActivity(i)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            // Retry runs a full load with the progress dialog.
            R.id.txtRetry -> getMemberData(true)
        }
    }

    /**
     * Opens AddMemberActivity for a new member of this group, using addMemberCode as the request
     * code.
     */
    private fun addPerson() {
        try {
            val bundle = Bundle()
            bundle.putBoolean("isNewMember", true)
            bundle.putString("group_id", groupID)
            bundle.putParcelable("group", group_object)
            fragActivity!!.redirectToActivityForResult(fragActivity!!, AddMemberActivity::class.java,
                addMemberCode, bundle)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * First step of the balance chain. It clears transactionList and expMemberList, then loads
     * every payment of the group that has a receiver, with payer and receiver included. Its
     * callback always goes on to getExpHistoryData: after the last row, on an empty result, or on
     * an error.
     */
    private fun getTransferHistoryData() {
        // isTransferCalled is true only while the query is being set up; the last line of this
        // method resets it before the callback runs.
        isTransferCalled = true
        Log.e("isTransferCalled","true")
        transactionList.clear()
        expMemberList.clear()
        val query = ParseQuery.getQuery<ParseObject>("payments")
        query.whereEqualTo("group_id", group_object)
        // Every row: without a limit the server answers only its first 100.
        query.setLimit(Int.MAX_VALUE)
        // Transfers only; getExpHistoryData loads the rows whose get_by_id is null.
        query.whereNotEqualTo("get_by_id", null)
        query.include("pay_by_id")
        query.include("get_by_id")
        query.findInBackground(object : FindCallback<ParseObject> {
            override fun done(listParseObject: List<ParseObject>?, e: ParseException?) {
                if (e == null) {
                    if (listParseObject!!.isNotEmpty()) {
                        for (i in 0 until listParseObject.size) {
                            val `object` = listParseObject[i]
                            val payer = `object`.getParseObject("pay_by_id")
                            val transactionDetail = TransactionDetail()
                            // A transfer without a payer row leaves pay_by_id and pay_by_name
                            // unset.
                            if (payer != null) {
                                val fromId = payer.objectId
                                transactionDetail.pay_by_name = payer.getString("name")
                                transactionDetail.pay_by_id = fromId
                            }
                            val receiver = `object`.getParseObject("get_by_id")
                            val toId = receiver!!.objectId
                            transactionDetail.description = `object`.getString("description")
                            transactionDetail.amount = `object`.getDouble("amount")
                            val amount = java.math.BigDecimal.valueOf(`object`.getDouble("amount"))
                            val decimalFormat = DecimalFormat("0.00")
                            decimalFormat.roundingMode =
                                java.math.RoundingMode.CEILING
                            decimalFormat.format(amount)
                            transactionDetail.date = `object`.getDate("date")
                            transactionDetail.get_by_id = toId
                            transactionDetail.id = `object`.objectId
                            // contains relies on TransactionDetail's equality, so a row equal to
                            // one already listed is not added twice.
                            if (!transactionList.contains(transactionDetail)) {
                                transactionList.add(transactionDetail)
                            }
                            // getExpHistoryData starts once, after the last row has been added.
                            if (i == listParseObject.size - 1) {
                                getExpHistoryData()
                            }
                        }
                    } else {
                        getExpHistoryData()
                    }
                } else {
                    getExpHistoryData()
                }
            }
        })
        isTransferCalled =false
    }

    /**
     * Second step. It loads the group's expenses (get_by_id null) with the payer included and
     * appends them to transactionList. It then expands each weight array into expMemberList and
     * sums the weights into total_weight for each expense before calling setTotalAmount. An empty
     * result or an error goes straight to setTotalAmount.
     */
    private fun getExpHistoryData() {
        Log.e("isExpCalled","true")
        val query = ParseQuery.getQuery<ParseObject>("payments")
        query.whereEqualTo("group_id", group_object)
        query.setLimit(Int.MAX_VALUE)
        query.whereEqualTo("get_by_id", null)
        query.include("pay_by_id")
        query.findInBackground(object : FindCallback<ParseObject> {
            override fun done(listParseObject: List<ParseObject>?, e: ParseException?) {
                if (e == null) {
                    if (listParseObject!!.isNotEmpty()) {
                        for (i in 0 until listParseObject.size) {
                            val `object` = listParseObject[i]
                            val payer = `object`.getParseObject("pay_by_id")
                            val transactionDetail = TransactionDetail()
                            transactionDetail.id = `object`.objectId
                            transactionDetail.description = `object`.getString("description")
                            // Every expense needs a payer row; payer!! throws inside the callback
                            // otherwise.
                            transactionDetail.pay_by_name = payer!!.getString("name")
                            transactionDetail.pay_by_id = payer.objectId
                            transactionDetail.amount = `object`.getNumber("amount")!!.toDouble()
                            transactionDetail.date = `object`.getDate("date")
                            // A JSON array of {id, weight} objects, one for each member sharing
                            // the expense; transfers never set it here.
                            transactionDetail.weight = `object`.getJSONArray("weight")
                            // Duplicates are detected by id: an overlapping reload's copy of an
                            // expense already given its total_weight is the same payment.
                            if (transactionList.none { it.id == transactionDetail.id }) {
                                transactionList.add(transactionDetail)
                            }
                            Log.e("transactionList", transactionList.toString())
                            // The aggregation runs once, after the last expense row has been
                            // handled.
                            if (i == listParseObject.size - 1) {
                                // Expands every weighted transaction. For example, payment p with
                                // weight [{id:a, weight:1}, {id:b, weight:2}] adds entries (a, 1,
                                // p) and (b, 2, p) to expMemberList.
                                for (index in 0 until transactionList.size) {
                                    val transaction = transactionList[index]

                                    if (transaction.weight != null) {
                                        val array = transaction.weight
                                        for (j in 0 until array!!.length()) {
                                            val objPayment = array.getJSONObject(j)
                                            val id = objPayment.getString("id")
                                            val weight = objPayment.getInt("weight")
                                            val exp = Member()
                                            exp.id = id
                                            exp.weight = weight
                                            exp.payment_id = transaction.id
                                            expMemberList.add(exp)
                                        }
                                    }
                                }

                                // Sums the weights for each payment; for p above, total_weight
                                // becomes "3". A transaction with no matching entries, such as a
                                // transfer, keeps total_weight unset.
                                for (ind in 0 until transactionList.size) {
                                    val trans = transactionList[ind]

                                    Log.i("expMemberList", expMemberList.toString())
                                    val expList = expMemberList
                                    val tId = trans.id
                                    var weightValue = 0
                                    for (d in 0 until expList.size) {
                                        if (tId == expList[d].payment_id && expList[d].weight!=null) {
                                            weightValue += expList[d].weight!!
                                            trans.total_weight = weightValue.toString()
                                        }
                                        // setTotalAmount runs at the end of each transaction's
                                        // scan, so once per transaction. Each run recomputes from
                                        // scratch and skips expenses whose total_weight is not yet
                                        // set, so only the last run sees every total. When
                                        // expMemberList is empty, none of these calls happen.
                                        if (d == expList.size - 1) {
                                            setTotalAmount()
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        setTotalAmount()
                    }
                } else {
                    Log.d("resp", e.message + " ")
                    setTotalAmount()
                }
            }
        })
    }

    /**
     * Builds paidHashMap: each member's sum of the amounts of every transaction they paid,
     * transfers included, with 0.0 for members who paid none. For example, A pays 30 and 10, B
     * pays 20, and C pays nothing, giving A 40.0, B 20.0 and C 0.0. With no transactions the map
     * stays empty.
     */
    private fun setTotalPaid() {
        paidHashMapList = ArrayList()
        paidHashMap = HashMap()
        val tempMemberIdList = ArrayList<String>()
        if (transactionList.isNotEmpty()) {
            for (k in 0 until transactionList.size) {
                val data = transactionList[k]
                // pay_by_id!! throws for a transaction without a payer. setTotalAmount catches
                // that with paidHashMap still empty, and then no member_amount is updated.
                tempMemberIdList.add(data.pay_by_id!!)
            }
        }
        if (transactionList.isNotEmpty()) {
            for (k in 0 until transactionList.size) {
                val data = transactionList[k]
                val amount = data.amount!!
                val payById = data.pay_by_id
                for (i in memberList!!.indices) {
                    val id = memberList!![i].id!!
                    if (tempMemberIdList.contains(id)) {
                        if (payById == id) {
                            if (paidHashMap!!.containsKey(id)) {
                                val total = paidHashMap!![id]!! + amount
                                paidHashMap!![id] = total
                            } else {
                                paidHashMap!![id] = amount
                            }
                        }
                    } else {
                        paidHashMap!![id] = 0.0
                    }
                }
            }
            paidHashMapList!!.add(paidHashMap!!)
            Timber.i("PaidHashmapListMember : $paidHashMapList")
        }
    }

    /**
     * Final step. It builds memberHashMap from each member's weighted share of expenses plus
     * transfers received, subtracts that from the amount paid, rounds up to two decimals into
     * member_amount, and hands memberList to the adapter. Example: A pays 90 with weights A 1 and
     * B 2, so total_weight is 3 and each unit is 30; A owes 30 and B owes 60, giving A +60 and B
     * -60. If B then transfers 60 to A, B has paid 60 and A has received 60, so both end at 0.00.
     */
    private fun setTotalAmount() {
        try {
            setTotalPaid()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val memberHashMapList = ArrayList<HashMap<String, Double>>()
        val memberHashMap = HashMap<String, Double>()
        bal = 0.0
        if (transactionList.isNotEmpty()) {
            for (k in 0 until transactionList.size) {
                val data = transactionList[k]
                val transactionId = data.id
                val getById = data.get_by_id
                val amount = data.amount!!

                // A null get_by_id marks an expense, whose amount is split by weight among the
                // members it lists.
                if (getById == null) {
                    // Expenses without a computed total_weight are left out of this run.
                    if (data.total_weight != null) {
                        val totalWeight = data.total_weight!!.toInt()

                        for (a in expMemberList.indices) {
                            val memberPayment = expMemberList[a]
                            val paymentId = memberPayment.payment_id
                            val memberId = memberPayment.id!!
                            if (transactionId != null && paymentId != null &&
                                (transactionId == paymentId)) {
                                val memberWeight = memberPayment.weight!!
                                // Amount per weight unit. A total_weight of 0 gives Infinity or
                                // NaN, since dividing a Double by zero does not throw.
                                val value = amount / totalWeight
                                if (memberHashMap.containsKey(memberId)) {
                                    val total = memberHashMap[memberId]!! + memberWeight * value
                                    memberHashMap[memberId] = total
                                } else {
                                    memberHashMap[memberId] = memberWeight * value
                                }
                            }
                        }
                    }
                } else {
                    // A transfer adds its amount to the receiver's total, which offsets what the
                    // receiver has paid.
                    for (i in memberList!!.indices) {
                        val id = memberList!![i].id!!
                        if (id == getById) {
                            if (memberHashMap.containsKey(id)) {
                                val total = memberHashMap[id]!! + amount
                                memberHashMap[id] = total
                            } else {
                                memberHashMap[id] = amount
                            }
                        }
                    }
                }
            }
            memberHashMapList.add(memberHashMap)

            Log.i("memberHashMapListMember", memberHashMapList.toString())
            for (i in memberList!!.indices) {
                val member = memberList!![i]
                val memberId = member.id
                // A member with no share and no receipt counts as owing 0.0.
                if (!memberHashMap.containsKey(memberId!!)) {
                    memberHashMap[memberId] = 0.0
                }

                // Only members found in paidHashMap get a new member_amount; the others keep their
                // earlier value.
                if (paidHashMap!!.containsKey(memberId) && memberHashMap.containsKey(memberId)) {
                    val amountPaid = paidHashMap!![memberId]!!
                    val amountOwed = memberHashMap[memberId]!!
                    val balance = amountPaid - amountOwed
                    try {
                        var roundedBal: String
                        var bal = balance


                        if (bal.toString().contains(",")) {
                            bal = bal.toString().replace(",", ".").toDouble()
                        }
                        val df = DecimalFormat("0.00")
                        val symbols = DecimalFormatSymbols()
                        symbols.decimalSeparator = '.'
                        df.decimalFormatSymbols = symbols
                        // CEILING rounds toward positive infinity: 12.341 becomes "12.35" and
                        // -12.349 becomes "-12.34".
                        df.roundingMode = RoundingMode.CEILING
                        roundedBal = df.format(bal)

                        if (roundedBal.contains(",")) {
                            roundedBal = roundedBal.replace(",", ".")
                        }
                        member.member_amount = roundedBal.toDouble()
                    } catch (e: java.lang.NumberFormatException) {
                        e.printStackTrace()
                    }
                }
            }
        }else{
            // With no transactions at all, every member's amount is 0.0.
            for (i in memberList!!.indices) {
                memberList!![i].member_amount = 0.0
            }
        }
        // The adapter is pointed at memberList after every calculation, and row taps and removals
        // index that list.
        memberListAdapter!!.itemsList = memberList!!
        memberListAdapter!!.notifyDataSetChanged()
    }
    
    /**
     * Hides the add button while the list scrolls down (positive dy) and shows it again when it
     * scrolls up.
     */
    private fun hideFab() {
        rootView!!.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerViewPersonList).addOnScrollListener(object :
            androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: androidx.recyclerview.widget.RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (dy > 0 && rootView!!.findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(R.id.fabAddPerson).visibility == View.VISIBLE) {
                    rootView!!.findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(R.id.fabAddPerson).hide()
                } else if (dy < 0 && rootView!!.findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(R.id.fabAddPerson).visibility != View.VISIBLE) {
                    rootView!!.findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(R.id.fabAddPerson).show()
                }
            }
        })
    }

    /**
     * Shows the member title with the group name in place of the plain title, makes the toolbar
     * the action bar, and makes its back arrow finish the activity.
     */
    fun setupToolbar() {
        rootView!!.findViewById<TextView>(R.id.toolbarTitleMember).visibility = View.VISIBLE
        rootView!!.findViewById<TextView>(R.id.toolbarTitle).visibility = View.GONE
        rootView!!.findViewById<TextView>(R.id.toolbarTitleMember).text = groupName
        rootView!!.findViewById<TextView>(R.id.toolbarTitleMember).isSelected = true
        rootView!!.findViewById<androidx.appcompat.widget.Toolbar>(R.id.common_toolbar).setTitleTextColor(ContextCompat.getColor(activity!!, R.color.colorWhite))
        rootView!!.findViewById<androidx.appcompat.widget.Toolbar>(R.id.common_toolbar).setNavigationIcon(R.drawable.ic_navigate_back)
        fragActivity!!.setSupportActionBar(rootView!!.findViewById(R.id.common_toolbar))
        rootView!!.findViewById<androidx.appcompat.widget.Toolbar>(R.id.common_toolbar).setNavigationOnClickListener { fragActivity!!.finish() }

    }

    /**
     * Left empty: group changes are read in onHiddenChanged instead.
     */
    override fun getUpdatedData(bundle: Bundle) {}

    /**
     * When the fragment is shown again and GroupDetailActivity.isUpdateForMember is set, the flag
     * is cleared and group_object, share code, name, currency and sharing flag are copied from
     * GroupDetailActivity.groupobject. Only the toolbar title is redrawn; the list is not
     * reloaded.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        try {
            if (!hidden) {
                if (GroupDetailActivity.isUpdateForMember) {
                    GroupDetailActivity.isUpdateForMember = false
                    group_object = GroupDetailActivity.groupobject

                    groupShareCode = GroupDetailActivity.groupobject.shareCode
                    groupName = GroupDetailActivity.groupobject.name
                    groupCurrency = GroupDetailActivity.groupobject.currencyID
                    groupIsShare = GroupDetailActivity.groupobject.isShare
                    rootView!!.findViewById<TextView>(R.id.toolbarTitleMember).text = groupName
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Subscribes to this group's group_members rows; LiveMemberQueryCallback receives the events.
     */
    private fun initLiveMemberQuery() {
        try {
            val query = ParseQuery.getQuery<ParseObject>("group_members")
            query.whereEqualTo("group_id", group_object)
            query.include("user_id")
            val subscriptionHandling = parseLiveQueryClient!!.subscribe(query)
            subscriptionHandling.handleEvents(LiveMemberQueryCallback(this))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Re-runs the given query with user_id included and rebuilds the member lists the same way
     * getMemberData does, without the progress dialog, then continues into the balance chain.
     * While isMemberCalled is set it does nothing, so a refresh that arrives during a normal load
     * is dropped instead of overlapping it. A null parseQuery throws at !! and is caught below.
     */
    fun livequeryData(parseQuery: ParseQuery<ParseObject>?) {
        try {
            if (!isMemberCalled) {
                parseQuery!!.include("user_id")
                parseQuery.findInBackground(object : FindCallback<ParseObject> {
                    override fun done(listParseObject: List<ParseObject>?, e: ParseException?) {
                        if (e == null) {
                            memberList!!.clear()
                            GroupDetailActivity.mainMemberList.clear()
                            memberListForShowPayment.clear()

                            // Rebuilt once per refresh so every member's default weight is kept
                            defaultJsonArray = JSONArray()
                            for (i in listParseObject!!.indices) {
                                // Rows whose user_id could not be included are skipped, as in
                                // getMemberData.
                                val `object` = listParseObject[i].getParseObject("user_id") ?: continue
                                val member = Member()
                                val memberForPayment = MemberPayment()
                                member.email = `object`.getString("username")
                                member.name = `object`.getString("name")
                                member.mobile = `object`.getString("mobile")
                                member.id = `object`.objectId
                                member.is_editable = !`object`.getBoolean("emailVerified")
                                member.weight = listParseObject[i].getInt("weight")
                                member.memberObject = `object`

                                memberForPayment.email = `object`.getString("username")
                                memberForPayment.name = `object`.getString("name")
                                memberForPayment.mobile = `object`.getString("mobile")
                                memberForPayment.id = `object`.objectId
                                memberForPayment.is_editable =
                                    !`object`.getBoolean("emailVerified")
                                memberForPayment.weight = listParseObject[i].getInt("weight")
                                memberForPayment.memberObject = `object`
                                val json = JSONObject()
                                // Only null is checked here, so an empty icon name still yields
                                // the base URL followed by "profiles/".
                                if (`object`.getString("icon") != null) {
                                    val userImageName = `object`.getString("icon")!!
                                    val path =
                                        fragActivity!!.getAwsUrl() + "profiles/" + userImageName
                                    member.icon = path
                                    memberForPayment.icon = path
                                } else {
                                    member.icon = ""
                                    memberForPayment.icon = ""
                                }
                                json.put("id", member.id)
                                json.put("weight", member.weight!!)
                                defaultJsonArray.put(json)
                                Log.e("defaultJsonArray", defaultJsonArray.toString())
                                memberList!!.add(member)
                                GroupDetailActivity.mainMemberList.add(member)
                                memberIdList.add(`object`.objectId)
                                memberListForShowPayment.add(member)
                            }
                            hideMemberList()
                            memberListAdapter!!.notifyDataSetChanged()
                            rootView!!.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(
                                R.id.swipeMemberList
                            ).isEnabled = true
                            memberListSize = memberList!!.size
                            try {
                                if (!isTransferCalled)
                                getTransferHistoryData()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            isMemberCalled = false
                        } else {
                            rootView!!.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(
                                R.id.swipeMemberList
                            ).isEnabled = true
                            if (e.code == ParseException.INVALID_SESSION_TOKEN) {
                                Toast.makeText(
                                    context,
                                    getString(R.string.strSessionExpired),
                                    Toast.LENGTH_LONG
                                )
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
                        }
                    }
                })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun initLiveUserQuery() {
        Log.e("user", "called")
        val query = ParseUser.getQuery()
        query.whereContainedIn("objectId", memberIdList)
        val subscriptionHandling = parseLiveQueryClient!!.subscribe(query)
        subscriptionHandling.handleEvents(LiveUserEventsCallback<ParseUser>(this))
    }

    /**
     * Subscribes to every payment of the group; LiveTransferQueryCallback receives the events.
     */
    private fun initLiveTransferQuery() {
        try {
            val query = ParseQuery.getQuery<ParseObject>("payments")
            query.whereEqualTo("group_id", group_object)
            val subscriptionHandling = parseLiveQueryClient!!.subscribe(query)
            subscriptionHandling.handleEvents(LiveTransferQueryCallback(this))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Subscribes to this group's row by groupID; GroupQueryEventsCallback receives the events.
     */
    private fun initGroupQuery() {
        try {
            val query = ParseQuery.getQuery<ParseObject>("groups")
            query.whereEqualTo("objectId", groupID)
            val subscriptionHandling = parseLiveQueryClient!!.subscribe(query)
            subscriptionHandling.handleEvents(GroupQueryEventsCallback(this))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Inflates the search menu and attaches SearchQueryListener; searchView and searchview both
     * refer to the same action view.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        try {
            inflater.inflate(R.menu.search_menu, menu)
            val myActionMenuItem = menu.findItem(R.id.action_search)
            searchView = MenuItemCompat.getActionView(myActionMenuItem) as androidx.appcompat.widget.SearchView
            searchview = myActionMenuItem?.actionView as androidx.appcompat.widget.SearchView
            // clearFocus and isFocusable set to false keep the newly built search field from
            // taking focus.
            searchView!!.clearFocus()
            searchView!!.setOnQueryTextListener(SearchQueryListener(this))
            searchView!!.isFocusable = false
            // The bill icon is hidden while the search field has focus. Losing focus collapses the
            // search and restores the icon. While the search is expanded the toolbar keeps the
            // icon detached (null here) and shows it again on collapse.
            searchView!!.setOnQueryTextFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    rootView!!.findViewById<androidx.appcompat.widget.AppCompatImageView>(R.id.action_bill)?.visibility =
                        View.VISIBLE
                    myActionMenuItem.collapseActionView()
                    searchView!!.isIconified = true
                } else {
                    rootView!!.findViewById<androidx.appcompat.widget.AppCompatImageView>(R.id.action_bill)?.visibility =
                        View.GONE
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Gives every menu item the white search icon and styles the search view's text, hint, close
     * button and search button. The styling is reapplied on each pass of the loop, once per item.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        for (i in 0 until menu.size()) {
            menu.getItem(i).setIcon(R.drawable.ic_search_white)
            val searchItem = menu.findItem(R.id.action_search)
            val searchView = searchItem.actionView as androidx.appcompat.widget.SearchView
            searchView.queryHint = "Search..."
            val txtSearch = searchView.findViewById<EditText>(R.id.search_src_text)
            txtSearch.setTextColor(ContextCompat.getColor(fragActivity!!, android.R.color.white))
            txtSearch.setHintTextColor(ContextCompat.getColor(fragActivity!!, R.color.colorLightWhite))
            val crossImage = searchView.findViewById<ImageView>(R.id.search_close_btn)
            crossImage.setColorFilter(ContextCompat.getColor(fragActivity!!, R.color.colorWhite))
            val searchViewMagIcon = searchView.findViewById<ImageView>(R.id.search_button)
            searchViewMagIcon?.setColorFilter(ContextCompat.getColor(fragActivity!!, android.R.color.white))
        }
    }

    /**
     * The host must be a BaseActivity, since the cast throws ClassCastException otherwise and most
     * methods here use fragActivity!!.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        fragActivity = activity as BaseActivity
    }

    /**
     * Rechecks the connection so the offline or main layout matches it; this does not reload the
     * data.
     */
    override fun onResume() {
        super.onResume()
        showOfflinePlaceholder()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroyView() {
        // The subscriptions made in onCreateView end with the view.
        parseLiveQueryClient?.disconnect()
        super.onDestroyView()
    }
}
