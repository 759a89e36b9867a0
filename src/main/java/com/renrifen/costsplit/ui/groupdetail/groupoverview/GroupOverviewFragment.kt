/*
 * Shows a group's summary screen: name, icon, share code, sharing and notification switches,
 * number of transactions, total spent, and the member with the lowest balance, suggested to pay
 * next. Loading runs as a chain of Parse callbacks: getBundleData picks the group from the
 * fragment arguments, getMemberData fills memberList, then getGroupData fills the header while
 * getTransferHistoryData and getExpHistoryData rebuild transactionList and expMemberList before
 * setTotalAmount computes balances. Two live-query subscriptions, on the group's payments and on
 * the group row, rerun the whole chain on any event. The menu edits the group or deletes it
 * together with its memberships and related payments.
 */
package com.renrifen.costsplit.ui.groupdetail.groupoverview

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.renrifen.costsplit.R
import com.renrifen.costsplit.retrofit.appUpdate.AppResponse
import com.renrifen.costsplit.ui.addgroup.AddGroupActivity
import com.renrifen.costsplit.ui.base.BaseActivity
import com.renrifen.costsplit.ui.groupdetail.GroupDetailActivity
import com.renrifen.costsplit.ui.groupdetail.groupexpense.TransactionDetail
import com.renrifen.costsplit.ui.groupdetail.groupexpense.addexpense.AddExpenseActivity
import com.renrifen.costsplit.ui.groupdetail.groupmember.Member
import com.renrifen.costsplit.ui.login.LoginActivity
import com.renrifen.costsplit.ui.main.groupList.GroupListModel
import com.renrifen.costsplit.ui.utils.SessionManager
import com.renrifen.costsplit.ui.utils.Utils
import com.parse.FindCallback
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseFile
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.parse.livequery.ParseLiveQueryClient

import java.math.RoundingMode
import java.net.URI
import java.net.URISyntaxException
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

import kotlinx.android.synthetic.main.fragment_group_overview.view.*

import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

/**
 * Needs a BaseActivity host, stored in onAttach, because nearly every step dereferences
 * fragActivity; all of its own view clicks go through the single onClick.
 */
@Suppress("SENSELESS_COMPARISON")
class GroupOverviewFragment : Fragment(),View.OnClickListener {

    companion object {
        /**
         * Creates an empty fragment; the group arrives through arguments, which getBundleData
         * reads with a non-null assertion, so arguments must be set before the view is created.
         */
        fun newInstance() = GroupOverviewFragment()
    }

    /**
     * Members of the group as loaded by getMemberData; their ids are user objectIds and key both
     * the paid and the owed tallies.
     */
    private val memberList=ArrayList<Member>()
    /**
     * One entry per member share of an expense, built from each expense's weight array: id is the
     * user id, weight the share count, payment_id the expense's objectId.
     */
    private val expMemberList=ArrayList<Member>()
    /**
     * Holds both kinds of payments rows: transfers, which carry get_by_id, and shared expenses,
     * which carry a weight array and leave get_by_id null.
     */
    private val transactionList=ArrayList<TransactionDetail>()
    /**
     * objectId of the group, read from the arguments key group_id in getBundleData; used for the
     * groups lookups and the group live query.
     */
    var groupId: String= ""

    /**
     * The group row; queries on group_members and payments match it as a pointer, so it must be
     * set before getMemberData runs.
     */
    var groupObject: ParseObject?=null

    /**
     * Label put before every amount shown; with a value of USD the total reads "USD 12.35".
     */
    var currency: String?=null

    var loginUser: ParseUser?=null
    var pd: Dialog?=null
    var itemView: View?=null
    var fragActivity: BaseActivity?=null
    private var session: SessionManager?=null
    private var info: AppResponse ?=null
    /**
     * paidHashMap maps member id to the sum that member paid across transactionList and is rebuilt
     * by setTotalPaid on each pass; paidHashMapList only wraps it for logging.
     */
    private var paidHashMapList: ArrayList<HashMap<String,Double>>?=null
    private var paidHashMap: HashMap<String,Double>?=null

    var notification: String?=null
    /**
     * Id of the member whose balance came out lowest in setTotalAmount, empty when none was found;
     * getMember passes it on as whoPaidNext.
     */
    private var minKey:String?=null
    private var groupName:String?=null
    private var BannerId: String?=null
    private var AppId: String?=null
    /**
     * Opened in onCreateView from the host's live-query URL; stays null if that URL does not
     * parse, and the later subscribe calls then throw into onCreateView's catch.
     */
    private var parseLiveQueryClient: ParseLiveQueryClient?=null
    private var deleteDialogInstance: Dialog?=null
    /**
     * Sum of every amount in transactionList, reset and rebuilt each time getExpHistoryData
     * finishes.
     */
    private var totalAmount:Double=0.0

    /**
     * memberObject is scratch for the user row of the membership being read; memberLoginUserObj
     * keeps the signed-in user's own group_members row, whose is_notification getGroupData reads.
     */
    private var memberObject: ParseObject?=null
    private var memberLoginUserObj:ParseObject?=null

    /**
     * Builds the view and starts loading: progress dialog, current user, session and info come
     * from the host first, then toolbar, arguments and click wiring, and only when online the
     * progress dialog and the two live subscriptions. Any exception is printed and the view is
     * still returned.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        try {
            // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this
            // fragment.
            setHasOptionsMenu(true)
            itemView = inflater.inflate(R.layout.fragment_group_overview, container, false)
            pd=fragActivity!!.getProgressDialog(fragActivity!!)
            loginUser= ParseUser.getCurrentUser()
            session = SessionManager(fragActivity!!)
            info = fragActivity!!.getUserInfo(fragActivity!!)
            // A malformed live-query URL is printed and leaves the client null.
            try {
                parseLiveQueryClient = ParseLiveQueryClient.Factory.getClient(URI(fragActivity!!.getLiveQueryUrl()))
            } catch (e: URISyntaxException) {
                e.printStackTrace()
            }
            BaseActivity().loadAd(itemView!!.adView, fragActivity!!)
            setupToolbar()
            // Runs before the subscriptions so groupId and, on the argument path, groupObject are
            // already set when the live queries are built.
            getBundleData()
            setOnClick()
            // Offline the view is shown without live updates; txtRetry later calls getBundleData
            // once but does not subscribe.
            if(fragActivity!!.checkInternet(fragActivity!!)) {
                pd!!.show()
                initLiveExpQuery()
                initGroupQuery()

            }
        }catch (e:Exception){
            e.printStackTrace()
        }
        return itemView
    }

    /**
     * Subscribes to the payments rows of this group; every event, whatever its type, reloads
     * everything through getBundleData instead of patching the lists, and the event payload is
     * ignored. The ordering and includes only shape the subscription query.
     */
    private fun initLiveExpQuery(){
        val expQuery: ParseQuery<ParseObject> = ParseQuery.getQuery("payments")
        expQuery.whereEqualTo("group_id",groupObject)
        expQuery.addDescendingOrder("date")
        expQuery.include("pay_by_id")
        expQuery.include("get_by_id")

        val subscriptionHandling = parseLiveQueryClient!!.subscribe(expQuery)

        subscriptionHandling.handleEvents { parseQuery, event, `object` ->

            getBundleData()

        }

    }

    /**
     * Subscribes to the groups row with this groupId, so a rename, a sharing change or a new icon
     * also triggers a full reload through getBundleData.
     */
    private fun initGroupQuery(){
        val groupQuery: ParseQuery<ParseObject> = ParseQuery.getQuery("groups")
        groupQuery.whereEqualTo("objectId",groupId)

        val subscriptionHandling = parseLiveQueryClient!!.subscribe(groupQuery)

        subscriptionHandling.handleEvents { parseQuery, event, `object` ->

            getBundleData()
        }

    }

    /**
     * Wires the tappable views to onClick; views not listed here never reach it.
     */
    private fun setOnClick(){
        itemView!!.imgGroupIcon.setOnClickListener(this)
        itemView!!.txtLabelSendCodeMsg.setOnClickListener(this)
        itemView!!.imgSendMsgNav.setOnClickListener(this)
        itemView!!.switchIsSharing.setOnClickListener(this)
        itemView!!.switchNotification.setOnClickListener(this)
        itemView!!.txtLabelMemberName.setOnClickListener(this)
        itemView!!.txtMemberAmount.setOnClickListener(this)
         itemView!!.txtRetry.setOnClickListener(this)
    }
    /**
     * Routes clicks by view id; each branch catches its own exceptions so one failing action does
     * not end the screen.
     */
    override fun onClick(v: View?) {
        when(v!!.id){
            // Both the send icon and its label share the invitation code as text.
            R.id.imgSendMsgNav -> try {
                sendShareCodeByMsg()
            }catch (e:Exception){
                e.printStackTrace()
            }
            R.id.txtLabelSendCodeMsg -> try {
                sendShareCodeByMsg()
            }catch (e:Exception){
                e.printStackTrace()
            }
            R.id.imgGroupIcon -> try {
                // imageUrl stays null until getGroupData or getData builds it and is empty when
                // the group has no icon, so only a real URL opens the zoom dialog.
                if (imageUrl != null && imageUrl != "") {
                    zoomingImage()
                } else Utils.showToast(fragActivity!!, "No profile available.")
            }catch (e:Exception){
                e.printStackTrace()
            }
            // Member name and amount both open a new expense prefilled with the suggested payer.
            R.id.txtLabelMemberName -> try {
                getMember()
            }catch (e:Exception){
                e.printStackTrace()
            }
             R.id.txtMemberAmount -> try {
                 getMember()
             }catch (e:Exception){
                 e.printStackTrace()
             }

             // Writes the switch's new checked state to the group's is_sharing flag. The share
             // code rows change at once, while the server write waits until the current group row
             // is fetched; the GroupDetailActivity statics let the host see the change.
             R.id.switchIsSharing -> try {
                if(fragActivity!!.checkInternet(fragActivity!!)) {
                    showOfflinePlaceholder()
                    hideShareCode()
                    val query: ParseQuery<ParseObject> = ParseQuery.getQuery("groups")
                    query.whereEqualTo("objectId", groupId)
                    query.getFirstInBackground(object : GetCallback<ParseObject> {
                        override fun done(`object`: ParseObject?, e: ParseException?) {
                            if (e == null) {
                            GroupDetailActivity.isShare = itemView!!.switchIsSharing.isChecked
                            GroupDetailActivity.isUpdate = true
                            GroupDetailActivity.groupobject = groupObject!! as GroupListModel
                            `object`!!.put("is_sharing", itemView!!.switchIsSharing.isChecked)
                            // saveEventually keeps the change queued if the device drops offline
                            // before it is sent.
                            `object`.saveEventually()
                        } else {
                            Log.e("error", e.message!!)
                        }

                }
            })
        }else{
        // Offline the offline layout replaces the content and no save is attempted.
        showOfflinePlaceholder()
    }

        }catch (e:Exception){
                    e.printStackTrace()
                }

            // Stores the notification switch on the signed-in user's group_members row for this
            // group, matched by user and group pointer.
            R.id.switchNotification -> try {
                    if(fragActivity!!.checkInternet(fragActivity!!)){
                        showOfflinePlaceholder()

                        val query: ParseQuery<ParseObject> = ParseQuery.getQuery<ParseObject>("group_members")
                        query.whereEqualTo("user_id", loginUser!!)
                        query.whereEqualTo("group_id", groupObject)
                        query.getFirstInBackground(object : GetCallback<ParseObject> {
                            override fun done(`object`: ParseObject?, e: ParseException?) {
                                if(e==null){
                                    val isChecked=itemView!!.switchNotification.isChecked
                                    `object`!!.put("is_notification",isChecked)
                                    `object`.saveInBackground()
                                }else{
                                    Log.e("error",e.message!!)
                                }

                            }
                        })
                    }else{
                        showOfflinePlaceholder()
                    }

                }catch (e:Exception){
                    e.printStackTrace()
                }

            // Reloads through getBundleData when online; on both branches showOfflinePlaceholder
            // picks the layout from current connectivity.
            R.id.txtRetry -> {
                if (fragActivity!!.checkInternet(fragActivity!!)) {
                    showOfflinePlaceholder()
                    getBundleData()

                } else {
                    showOfflinePlaceholder()
                }

            }
        }
    }



    /**
     * Loads every group_members row of the group with its user included and rebuilds memberList
     * from them. Only after the last row are the header (getGroupData) and the payment chain
     * (getTransferHistoryData) started, so both see a complete memberList; with zero rows neither
     * starts. An invalid session token signs the user out, clears the session and opens the login
     * screen.
     */
    internal fun getMemberData(isShow:Boolean){
        try {
            val query=ParseQuery.getQuery<ParseObject>("group_members")
            query.whereEqualTo("group_id",groupObject)
            query.include("user_id")
            query.findInBackground(object : FindCallback<ParseObject> {
                override fun done(`object`: MutableList<ParseObject>?, e: ParseException?) {
                    if(e==null){
                        memberList.clear()
                        for(i in `object`!!.indices) {
                            // The user_id pointer is included by the query, so its fields are
                            // readable without another fetch.
                            memberObject = `object`[i].getParseObject("user_id")

                            // The signed-in user's own row must be found before getGroupData runs,
                            // since that method reads is_notification from it.
                            if(memberObject!!.objectId==loginUser!!.objectId){
                                memberLoginUserObj=`object`[i]
                                Log.e("memberLoginUserObj",memberLoginUserObj!!.getBoolean("is_notification").toString())
                            }

                            val memberBean=Member()
                            memberBean.email=memberObject!!.getString("username")
                            memberBean.name=memberObject!!.getString("name")
                            memberBean.mobile=memberObject!!.getString("mobile")
                            memberBean.id=memberObject!!.objectId
                            // Parse getBoolean yields false for a missing field, so any member
                            // without a verified email is marked editable.
                            memberBean.is_editable = memberObject!!.getBoolean("emailVerified")==false

                            // The share count comes from the membership row, not from the user.
                            memberBean.weight=`object`[i].getInt("weight")
                            memberBean.memberObject=memberObject

                            // Icon is optional; members without one keep a null icon URL.
                            if(memberObject!!.getParseFile("icon")!=null){

                                val icon:ParseFile=memberObject!!.getParseFile("icon")!!
                                memberBean.icon= icon.url

                            }



                            memberList.add(memberBean)

                            // Last row reached: memberList is complete here.
                            if(i==`object`.size-1) {

                                // Skipped when the host activity is already destroyed, since
                                // getGroupData writes into views.
                                if (!fragActivity!!.isDestroyed) getGroupData(false)

                                getTransferHistoryData()

                            }
                        }

                    }else if(e.code==ParseException.INVALID_SESSION_TOKEN){
                        Toast.makeText(fragActivity!!,this@GroupOverviewFragment.getString(R.string.strSessionExpired), Toast.LENGTH_LONG).show()
                        ParseUser.logOut()
                        session!!.clearPreference()
                        fragActivity!!.redirectToActivity(fragActivity!!,LoginActivity::class.java,true,null)
                    }
                }
            })

        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Loads the group's transfers, payments rows with a get_by_id pointer, into transactionList,
     * then hands over to getExpHistoryData in every case: failed query, no rows, or rows.
     */
    private fun getTransferHistoryData(){
        try {
            val query=ParseQuery.getQuery<ParseObject>("payments")
            query.whereEqualTo("group_id",groupObject)
            // Every row: without a limit the server answers only its first 100.
            query.setLimit(Int.MAX_VALUE)
            // A non-null get_by_id marks a direct transfer from pay_by_id to get_by_id rather than
            // a shared expense.
            query.whereNotEqualTo("get_by_id",null)
            query.include("pay_by_id")
            query.include("get_by_id")
            query.findInBackground(object : FindCallback<ParseObject> {
                override fun done(`object`: MutableList<ParseObject>?, e: ParseException?) {
                    // Both lists are cleared here, when the transfers arrive, and getExpHistoryData
                    // drops expenses left by a load started just before (two live events).
                    transactionList.clear()
                    expMemberList.clear()
                    if(e==null){
                        if(`object`!!.isNotEmpty()) {
                            for (i in `object`.indices) {
                                val transDetail = `object`[i]

                                val payUserDetail: ParseObject? = transDetail.getParseObject("pay_by_id")
                                // Both pointers are included by the query; these ids link the row
                                // to memberList entries in setTotalPaid and setTotalAmount.
                                val payById=payUserDetail!!.objectId

                                val getUserDetail:ParseObject?=transDetail.getParseObject("get_by_id")
                                val getId=getUserDetail!!.objectId

                                val transDetailBean=TransactionDetail()
                                transDetailBean.description=transDetail.getString("description")
                                transDetailBean.pay_by_name=payUserDetail.getString("name")
                                transDetailBean.pay_by_id=payById
                                transDetailBean.amount = transDetail.getNumber("amount")!!.toDouble()
                                transDetailBean.date=transDetail.getDate("date")
                                transDetailBean.get_by_id=getId
                                transDetailBean.id=transDetail.objectId

                                transactionList.add(transDetailBean)

                            }
                            getExpHistoryData()
                        }else{
                            getExpHistoryData()
                        }
                    }else{
                        getExpHistoryData()
                    }
                }
            })

        }catch (e:Exception){
            e.printStackTrace()
        }

    }

    /**
     * Loads the group's shared expenses, payments rows with no get_by_id, appends them to
     * transactionList, expands each expense's weight array into expMemberList and sums the weights
     * per expense into total_weight. It then runs setTotalAmount for balances and writes the
     * transaction count and the total spent into the view.
     */
    private fun getExpHistoryData(){
        try {


            val query=ParseQuery.getQuery<ParseObject>("payments")
            query.whereEqualTo("group_id",groupObject)
            query.setLimit(Int.MAX_VALUE)
            query.whereEqualTo("get_by_id",null)
            query.include("pay_by_id")
            query.findInBackground(object : FindCallback<ParseObject> {
                override fun done(`object`: MutableList<ParseObject>?, e: ParseException?) {
                    // Rows without get_by_id are the expenses; removing only them keeps the
                    // transfers just loaded and stops an expense from being counted twice when two
                    // loads overlap.
                    transactionList.removeAll { it.get_by_id == null }
                    expMemberList.clear()
                    if (e==null){
                        if(`object`!!.isNotEmpty()) {
                            for (i in `object`.indices) {
                                val transDetail = `object`[i]
                                val payUserDetail: ParseObject? = transDetail.getParseObject("pay_by_id")

                                val transDetailBean = TransactionDetail()
                                transDetailBean.id = transDetail.objectId
                                transDetailBean.description = transDetail.getString("description")
                                transDetailBean.pay_by_name = payUserDetail!!.getString("name")
                                transDetailBean.pay_by_id = payUserDetail.objectId
                                transDetailBean.amount = transDetail.getNumber("amount")!!.toDouble()
                                transDetailBean.date = transDetail.getDate("date")
                                // A JSON array of objects, each with a member id and that member's
                                // share count, e.g. entries A with weight 1 and B with weight 2.
                                transDetailBean.weight = transDetail.getJSONArray("weight")

                                transactionList.add(transDetailBean)

                                // After the last expense is added, expMemberList is built from
                                // every transaction in the list; transfers have no weight array
                                // and add nothing.
                                if (i == `object`.size - 1) {

                                    val transactionListSize = transactionList.size

                                    for (j in 0 until transactionListSize) {

                                        val transObject = transactionList[j]

                                        if(transObject.weight!=null) {

                                            val weight: JSONArray = transObject.weight!!
                                            val weightLength = weight.length()
                                            for (k in 0 until weightLength) {
                                                val obj: JSONObject = weight.getJSONObject(k)
                                                val id = obj.getString("id")
                                                val weightCnt = obj.getInt("weight")

                                                val expBean = Member()

                                                expBean.id = id
                                                expBean.weight = weightCnt
                                                expBean.payment_id = transObject.id

                                                expMemberList.add(expBean)

                                            }

                                        }

                                    }

                                    // Sums the share counts of each expense: entries A 1 and B 2
                                    // for one expense give total_weight "3", kept as text and
                                    // parsed back in setTotalAmount. Transfers match no entry and
                                    // keep a null total_weight.
                                    for (p in 0 until transactionList.size) {
                                        val transBean = transactionList[p]

                                        val id = transBean.id

                                        Log.i("expMemberList", expMemberList.toString())

                                        var total = 0

                                        for (o in 0 until expMemberList.size) {

                                            if (id == expMemberList[o].payment_id) {
                                                if (expMemberList[o].weight != null) {
                                                    total += expMemberList[o].weight!!
                                                    transBean.total_weight = total.toString()
                                                }
                                            }

                                            // Reached at the end of each pass over expMemberList,
                                            // so setTotalAmount runs once per transaction and the
                                            // last run sees every total_weight set; with an empty
                                            // expMemberList it is not reached here.
                                            if (o == expMemberList.size - 1) {
                                                setTotalAmount()
                                            }
                                        }
                                    }
                                }
                            }
                        }else{
                            // No expenses: balances are still computed from the transfers alone.
                            if(isVisible)pd!!.dismiss()
                            setTotalAmount()
                        }

                        // Count and total cover transfers and expenses together.
                        if(transactionList.isNotEmpty()){
                            val transactionSize = transactionList.size
                            itemView!!.txtNoOfTras.text = transactionSize.toString()

                            if(transactionSize==0){
                                itemView!!.txtLabelWhoShouldPay.visibility=View.GONE
                                itemView!!.cardPayNext.visibility=View.GONE
                                itemView!!.txtNoticeInfo.visibility=View.GONE
                            }


                            // Reset before summing, since this code runs again on every reload.
                            totalAmount = 0.0
                            for (j in 0 until transactionList.size){
                                val transBean=transactionList[j]
                                val tranAmnt = transBean.amount!!
                                totalAmount += tranAmnt
                            }

                            if(totalAmount.toString().contains(",")){
                                totalAmount = totalAmount.toString().replace(",", ".").toDouble()
                            }

                            // CEILING rounds up at the second decimal: 12.341 becomes 12.35 and
                            // -3.456 becomes -3.45.
                            val df = DecimalFormat("0.00")
                            df.roundingMode = RoundingMode.CEILING
                            var newTotalAmntString = df.format(totalAmount)
                            // Locales with a comma decimal separator format 12.35 as "12,35"; the
                            // replace shows it with a dot.
                            if(newTotalAmntString.contains(",")){
                                newTotalAmntString = newTotalAmntString.replace(",", ".")
                            }
                            val totalAmntFinalString = "$currency $newTotalAmntString"
                            itemView!!.txtTotalAmountTrans.text = totalAmntFinalString
                        }else{
                            // No transactions at all: zero count and total, and the who-should-pay
                            // card is hidden.
                            itemView!!.txtNoOfTras.text="0"
                            val totalAmntFinalString = "$currency 0.0"
                            itemView!!.txtTotalAmountTrans.text = totalAmntFinalString
                            itemView!!.txtLabelWhoShouldPay.visibility=View.GONE
                            itemView!!.cardPayNext.visibility=View.GONE
                            itemView!!.txtNoticeInfo.visibility=View.GONE
                        }



                    }else{
                        // On a failed query balances are still recomputed from whatever
                        // transactionList already holds.
                        Log.d("resp",e.message+" ")
                        setTotalAmount()
                    }

                }
            })

        }catch (e:Exception){
            e.printStackTrace()
        }
    }


    /**
     * Builds paidHashMap: for every member, the total of the amounts in transactionList where that
     * member is pay_by_id; members who never paid get 0.0, and an empty transactionList leaves the
     * map empty. Example: A paid 30 and B paid 10, so A maps to 30.0, B to 10.0 and a member C who
     * paid nothing to 0.0.
     */
    private fun setTotalPaid(){

        paidHashMapList= ArrayList<HashMap<String, Double>>()
        paidHashMap=HashMap<String,Double>()
        // Ids of everyone who paid at least once; a member missing from it is set to 0.0 instead
        // of accumulating.
        val payIdList = java.util.ArrayList<String>()

        if(transactionList.isNotEmpty()) {

            for (i in 0 until transactionList.size) {
                val transObject = transactionList[i]
                val id = transObject.pay_by_id!!
                payIdList.add(id)

            }

        }

        if (transactionList.isNotEmpty()) {

            for (j in 0 until transactionList.size) {

                val transObject = transactionList[j]
                var tranAmnt = transObject.amount!!
                val payById = transObject.pay_by_id

                if(memberList.isNotEmpty()) {

                    for (k in 0 until memberList.size) {

                        val memObj = memberList[k]

                        val memberId = memObj.id!!

                        // The member loop runs once per transaction, so each payer gains that
                        // transaction's amount exactly once, on the member whose id equals
                        // pay_by_id.
                        if (payIdList.contains(memberId)) {
                            if(payById==memberId) {
                                if (paidHashMap!!.containsKey(memberId)) {
                                    val preValPaid = paidHashMap!![memberId]!!
                                    paidHashMap!![memberId] = preValPaid + tranAmnt
                                } else {
                                    paidHashMap!![memberId] = tranAmnt
                                }
                            }
                        }else{
                            paidHashMap!![memberId] = 0.0
                        }

                    }
                }

            }

            paidHashMapList!!.add(paidHashMap!!)
            Timber.i("PaidHashmapListExpense : $paidHashMapList")
        }

    }

    /**
     * Computes each member's balance as paid minus owed and shows the member with the lowest one
     * as the next payer. A transfer adds its full amount to the receiver's owed total; an expense
     * splits its amount by share counts among the members in its weight array. Example: A pays a
     * 30 expense weighted A 1, B 2, and B transfers 10 to A; paid is A 30, B 10, owed is A
     * 10+10=20, B 20, so balances are A 10 and B -10, and B is shown with -10.0.
     */
    private fun setTotalAmount(){
        try {
            // paidHashMap must be built first; the balance loop below reads it.
            setTotalPaid()
        }catch (e:Exception){
            e.printStackTrace()
        }


        if(transactionList.isNotEmpty()) {
            val owedHashMapList = java.util.ArrayList<HashMap<String, Double>>()
            val owedHashMap = HashMap<String, Double>()
            val balanceHashMap = HashMap<String, Double>()

            val balanceHashMapList = ArrayList<HashMap<String, Double>>()

            for (j in 0 until transactionList.size) {

                var getById: String?=""

                val transObject = transactionList[j]
                val tId=transObject.id
                getById = transObject.get_by_id

                var tranAmnt = transObject.amount!!

                // A transfer: the receiver's owed total rises by the full amount, cancelling that
                // much of what the receiver had paid out.
                if (getById!=null && getById!="") {
                    for (k in 0 until memberList.size) {
                        val memObj = memberList[k]

                        val memberId = memObj.id!!

                        if (memberId == getById) {
                            if (owedHashMap.containsKey(memberId)) {
                                val preVal = owedHashMap[memberId]!!
                                owedHashMap[memberId] =preVal+tranAmnt

                            } else {
                                owedHashMap[memberId] = tranAmnt
                            }
                        }

                    }

                }else{

                    // An expense without total_weight has no share entries and adds nothing to
                    // owed.
                    if(transObject.total_weight!=null){

                        val totalWeight=transObject.total_weight
                        val totalWeightCnt = Integer.parseInt(totalWeight!!)

                        for(l in 0 until expMemberList.size){

                            val expMem =expMemberList[l]

                            val pId=expMem.payment_id
                            val eId=expMem.id!!

                            if(tId!=null && pId!=null){
                                if(tId==pId){
                                    val memberWeight=expMem.weight!!
                                    // Per-share amount times the member's share count: 30 over a
                                    // total weight of 3 gives 10 per share, so a member with
                                    // weight 2 owes 20.
                                    val weightTran=tranAmnt/totalWeightCnt

                                    if(owedHashMap.containsKey(eId)){

                                        val preVal=owedHashMap[eId]!!

                                        owedHashMap[eId]=preVal+weightTran* memberWeight

                                    }else{

                                        owedHashMap[eId]=weightTran* memberWeight
                                    }
                                }
                            }
                        }


                    }

                }
            }


            owedHashMapList.add(owedHashMap)

            Log.i("memberHashMapListO", owedHashMapList.toString())

            // Members who owe nothing get 0.0, so each member with a paid entry also gets a
            // balance.
            for (k in 0 until memberList.size) {
                val memObj = memberList[k]

                val memberId = memObj.id!!

                if(!owedHashMap.containsKey(memberId)){
                    owedHashMap[memberId] = 0.0
                }

                if (paidHashMap!!.containsKey(memberId)) {
                    if (owedHashMap.containsKey(memberId)) {
                        // Balance is paid minus owed: positive means others owe the member,
                        // negative means the member owes.
                        balanceHashMap[memberId] = paidHashMap!![memberId]!! -  owedHashMap[memberId]!!
                        balanceHashMapList.add(balanceHashMap)

                    }
                }

                // Find the member with the lowest balance, rounded up to two decimals
                minKey=""
                // Starts at the largest double so the first balance always becomes the minimum;
                // min stays 0.0 when balanceHashMap is empty, which hides the card.
                var minValue = Double.MAX_VALUE
                var min=0.0
                // The search reruns after each member is added, so the view is updated on every
                // pass and the final pass over the full map decides what stays shown.
                for (obj in balanceHashMap) {
                    val key=obj.key
                    val value = obj.value
                    if (value < minValue) {
                        minValue = value
                        minKey=key

                        try{
                            if(minValue.toString().contains(",")){
                                minValue = minValue.toString().replace(",", ".").toDouble()
                            }
                            val df = DecimalFormat("0.00")
                            df.roundingMode = RoundingMode.CEILING
                            val symbols = DecimalFormatSymbols()
                            symbols.decimalSeparator = '.'
                            df.decimalFormatSymbols = symbols

                            var newAmntString = df.format(minValue)
                            if(newAmntString.contains(",")){
                                newAmntString = newAmntString.replace(",", ".")
                            }
                            min = newAmntString.toDouble()
                            // Rounding leftovers count as settled: a balance of 0.01 or -0.01
                            // after rounding up, e.g. -0.014 becoming -0.01, hides the card like
                            // an exact zero.
                            if (min == -0.0 || min == 0.01 || min == -0.01) {
                                min = 0.0
                            }
                        }catch (e: NumberFormatException){
                            e.printStackTrace()
                        }
                    }
                }

                Timber.i("minKey : $minKey")
                Timber.i("minValue : $minValue")

                // A non-zero minimum shows the next payer and that member's rounded balance, e.g.
                // "USD -10.0".
                if(min!=0.0){
                    itemView!!.txtLabelWhoShouldPay.visibility=View.VISIBLE
                    itemView!!.cardPayNext.visibility=View.VISIBLE
                    itemView!!.txtNoticeInfo.visibility=View.VISIBLE
                    val minAmountString="$currency $min"
                    itemView!!.txtMemberAmount.text=minAmountString
                }else{
                    itemView!!.txtLabelWhoShouldPay.visibility=View.GONE
                    itemView!!.cardPayNext.visibility=View.GONE
                    itemView!!.txtNoticeInfo.visibility=View.GONE
                }

                // The name label is set whenever the member being visited holds the lowest balance
                // found so far.
                if(memberId==minKey){
                    itemView!!.txtLabelMemberName.text=memObj.name
                }
            }
        }

        // Closes the progress dialog that onCreateView or getBundleData showed; while the fragment
        // is not visible the dialog is left alone.
        if(isVisible) pd!!.dismiss()
    }

    /**
     * Opens AddExpenseActivity for a new expense, passing the suggested payer's shown name and id,
     * the group, its id and currency; minKey is empty until setTotalAmount has found a lowest
     * balance.
     */
    private fun getMember(){

        val groupBundle=Bundle()
        groupBundle.putString("groupOverviewMember",itemView!!.txtLabelMemberName.text.toString())
        groupBundle.putString("group_id",groupId)
        groupBundle.putBoolean("isNewExpense",true)
        groupBundle.putString("whoPaidNext",minKey)
        groupBundle.putString("group_currency", currency!!)
        groupBundle.putParcelable("group", groupObject)
        fragActivity!!.redirectToActivity(fragActivity!!,AddExpenseActivity::class.java,false,groupBundle)
    }

    /**
     * Shows the share code, its send action and the divider lines only while sharing is on; called
     * after each toggle and after getGroupData sets the switch.
     */
    private fun hideShareCode(){

        if(!itemView!!.switchIsSharing.isChecked){
            itemView!!.txtLabelShareCode.visibility=View.GONE
            itemView!!.txtShareCode.visibility=View.GONE
            itemView!!.txtLabelSendCodeMsg.visibility=View.GONE
            itemView!!.imgSendMsgNav.visibility=View.GONE

            itemView!!.viewLineShare2.visibility=View.GONE
            itemView!!.viewLineShare3.visibility=View.GONE

        }else{
            itemView!!.txtLabelShareCode.visibility=View.VISIBLE
            itemView!!.txtShareCode.visibility=View.VISIBLE
            itemView!!.txtLabelSendCodeMsg.visibility=View.VISIBLE
            itemView!!.imgSendMsgNav.visibility=View.VISIBLE

            itemView!!.viewLineShare2.visibility=View.VISIBLE
            itemView!!.viewLineShare3.visibility=View.VISIBLE

        }
    }

    /**
     * Hands a plain-text invitation with the signed-in user's name, the group name from the
     * arguments and the share code as displayed to any app accepting ACTION_SEND text; a missing
     * handler throws into the catch in onClick.
     */
    private fun sendShareCodeByMsg(){

        val name = loginUser!!.getString("name")
        val code=itemView!!.txtShareCode.text.toString()
        val packageName =context!!.packageName

        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(Intent.EXTRA_TEXT, " CostSplit \n Invitation sent by: "+name+" \n Group Name : "+groupName+" \n Code:  "+code+" \n Download : https://download.example/store.html")
        sendIntent.type = "text/plain"
        startActivity(sendIntent)
    }

    /**
     * Installs the layout's toolbar as the host's action bar, which the options menu attaches to,
     * with a back arrow forwarding to the host's onBackPressed.
     */
    private fun setupToolbar() {
        itemView!!.toolbarTitle.text= getString(R.string.strGroupDetail)
        itemView!!.common_toolbar.setTitleTextColor(ContextCompat.getColor(activity!!, R.color.colorWhite))
        itemView!!.common_toolbar.setNavigationIcon(R.drawable.ic_navigate_back)
        fragActivity!!.setSupportActionBar(itemView!!.common_toolbar)
        itemView!!.common_toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                fragActivity!!.onBackPressed()
            }
        })
    }

    /**
     * The cast throws for a host that is not a BaseActivity; every later step relies on
     * fragActivity being set here.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        fragActivity = activity as BaseActivity
    }

    override fun onDestroyView() {
        // The subscriptions made in onCreateView end with the view.
        parseLiveQueryClient?.disconnect()
        super.onDestroyView()
    }

    /**
     * Fills the header from groupObject: name, share code, sharing switch, creation date and icon.
     * memberLoginUserObj must already be set, which getMemberData ensures by calling this only
     * after its last row. With isGroupQuery false the notification switch and its stored session
     * flag are refreshed from the user's membership row too.
     */
    internal fun getGroupData(isGroupQuery:Boolean) {

        itemView!!.txtGroupName.text=groupObject!!.getString("name")
        // share_code is read as a number; a missing code shows as the text null.
        itemView!!.txtShareCode.text=groupObject!!.getNumber("share_code").toString()
        itemView!!.switchIsSharing.isChecked=groupObject!!.getBoolean("is_sharing")
        GroupDetailActivity.isShare = itemView!!.switchIsSharing.isChecked
        GroupDetailActivity.isUpdate = true

        Log.e("notification",memberLoginUserObj!!.getBoolean("is_notification").toString())

        if(!isGroupQuery) {
            itemView!!.switchNotification.isChecked = memberLoginUserObj!!.getBoolean("is_notification")
            session!!.setBoolSession("switchNotification", memberLoginUserObj!!.getBoolean("is_notification"))
        }

        // Locale.US keeps the month abbreviation in English whatever the device language.
        val outputFormat= SimpleDateFormat("dd MMM yyyy", Locale.US)

        val createDate=outputFormat.format(groupObject!!.createdAt)
        val updateDate=outputFormat.format(groupObject!!.updatedAt)
        itemView!!.txtDate_.text=createDate

        // The icon field holds a file name; the full URL is the host's storage base plus
        // groups/<objectId>/<name>.
        if (groupObject!!.getString("icon") != null) {
            val profileUrl = groupObject!!.getString("icon")
            if(profileUrl!=""){
                val url=fragActivity!!.getAwsUrl()
                imageUrl="${url}groups/${groupObject!!.objectId}/$profileUrl"
                val options = RequestOptions()
                options.placeholder(R.drawable.ic_group_place)
                options.error(R.drawable.ic_group_place)
                options.apply(RequestOptions.circleCropTransform())
                // Disk and memory caching are off, so an icon replaced under the same name is
                // fetched fresh; the 0.1 thumbnail shows a tenth-size version first.
                Glide.with(fragActivity!!)
                        .setDefaultRequestOptions(options)
                        .load(imageUrl).thumbnail(0.1F)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true).into((itemView!!.imgGroupIcon))
            }
            else {
                // Empty icon name: imageUrl is cleared so a tap on the icon shows the no-profile
                // toast.
                imageUrl = ""
                itemView!!.imgGroupIcon.setImageResource(R.drawable.ic_group_place)
            }
        } else {
            itemView!!.imgGroupIcon.setImageResource(R.drawable.ic_group_place)
        }

        hideShareCode()
    }



    /**
     * URL of the group icon built by getGroupData or getData; null or empty means no icon and
     * disables the zoom.
     */
    private var imageUrl: String?=null
    /**
     * Shows the icon full size in a transparent AlertDialog, without the circle crop but with the
     * same uncached loading as the header.
     */
    private fun zoomingImage() {
        val dialog: AlertDialog
        val imageView: ImageView
        val alertLayout = View.inflate(fragActivity, R.layout.zoom_image, null)
        alertLayout.background = null
        imageView = alertLayout.findViewById<ImageView>(R.id.imageView)
        dialog = AlertDialog.Builder(fragActivity!!).create()
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        val options = RequestOptions()
        options.placeholder(R.drawable.ic_group_place)
        options.error(R.drawable.ic_group_place)
        Glide.with(this)
                .setDefaultRequestOptions(options)
                .load(imageUrl).thumbnail(0.1F)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(imageView)
        dialog.setView(alertLayout)
        dialog.show()
    }

    /**
     * Takes a group from outside, stores it as groupObject and loads its icon into the header the
     * way getGroupData does; a null or empty icon name sets the placeholder and leaves imageUrl as
     * it was.
     */
    fun getData(groupobject: GroupListModel) {
        groupObject= groupobject
        if(groupObject!!.getString("icon") !=null) {
            val imgUrl=groupObject!!.getString("icon")
            if(imgUrl!=null && imgUrl!=""){
                val url=fragActivity!!.getAwsUrl()
                imageUrl="${url}groups/${groupObject!!.objectId}/$imgUrl"
                val options = RequestOptions()
                options.placeholder(R.drawable.ic_group_place)
                options.error(R.drawable.ic_group_place)
                options.apply(RequestOptions.circleCropTransform())
                Glide.with(fragActivity!!)
                        .setDefaultRequestOptions(options)
                        .load(imageUrl).thumbnail(0.1F)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true).into((itemView!!.imgGroupIcon))
            } else {
                itemView!!.imgGroupIcon.setImageResource(R.drawable.ic_group_place)
            }
        } else {
            itemView!!.imgGroupIcon.setImageResource(R.drawable.ic_group_place)
        }
    }

    /**
     * Arguments of this fragment, kept in a field so the asynchronous callbacks below can read
     * them.
     */
    private var bundle: Bundle?=null
    /**
     * Starting point of every reload, called from onCreateView, txtRetry and both live
     * subscriptions. When the notification argument is "true" the group row is fetched by id first
     * and currency comes from currency_id; otherwise group, name and currency come straight from
     * the arguments. Both paths continue in getMemberData; offline only the offline layout is
     * shown.
     */
    fun getBundleData() {
        try {
            bundle=arguments
            if(fragActivity!!.checkInternet(fragActivity!!)){

                showOfflinePlaceholder()

                // group_id is required; a missing key throws into the catch below and nothing
                // loads.
                groupId=bundle!!.getString("group_id")!!
                notification="false"
                // An absent key means a normal open; any value other than "true" also takes the
                // argument path.
                if(bundle!!.containsKey("notification")){
                    notification=bundle!!.getString("notification")!!
                }

                if(notification=="true") {
                    if(isVisible) pd!!.show()

                    val query = ParseQuery.getQuery<ParseObject>("groups")
                    query.whereEqualTo("objectId", groupId)
                    query.getFirstInBackground(object : GetCallback<ParseObject> {
                        override fun done(`object`: ParseObject?, e: ParseException?) {
                            // Dismissed before the result is checked, so a failed fetch ends the
                            // progress but loads nothing.
                            if(isVisible) pd!!.dismiss()

                            if(e==null) {
                                groupObject = `object`!!
                                groupName=bundle!!.getString("group_name")
                                currency=bundle!!.getString("currency_id")!!

                                getMemberData(true)
                            }

                        }
                    })
                }else {
                    groupName=bundle!!.getString("group_name")
                    // Without a group argument groupObject keeps its previous value, which may be
                    // null.
                    if(bundle!!.containsKey("group"))groupObject = bundle!!.getParcelable("group")
                    currency=bundle!!.getString("group_currency")

                    getMemberData(true)
                }

            }else{
                showOfflinePlaceholder()
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Chooses between the offline layout and the main scroll view from connectivity at the moment
     * of the call, so callers invoke it on both branches of their own connectivity checks.
     */
    private fun showOfflinePlaceholder() {
        if (fragActivity!!.checkInternet(fragActivity!!)) {
            itemView!!.offlineLayout.visibility=View.GONE
            itemView!!.scrollMain.visibility=View.VISIBLE

        } else {
            itemView!!.offlineLayout.visibility=View.VISIBLE
            itemView!!.scrollMain.visibility=View.GONE
        }
    }

    /**
     * Starts from the extras the host was opened with, adds edit flags, the sharing state, the
     * group and its id, and opens AddGroupActivity for a result with request code 43, which the
     * host receives.
     */
    private fun editGroup() {

        val groupBundle=fragActivity!!.intent.extras
        groupBundle!!.putBoolean("isNewGroup",false)
        groupBundle.putBoolean("isGroupShare", itemView!!.switchIsSharing.isChecked)

        groupBundle.putParcelable("group", groupObject)
        groupBundle.putString("group_id", groupId)
        fragActivity!!.redirectToActivityForResult(fragActivity!!, AddGroupActivity::class.java,43,groupBundle)

    }

    /**
     * Delete asks for confirmation only when online, otherwise a toast reports the missing
     * connection; edit opens the group editor.
     */
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when(menuItem.itemId){
            R.id.action_delete -> {
                try {
                    if(fragActivity!!.checkInternet(fragActivity!!)) deleteDialog()
                    else Toast.makeText(fragActivity!!, resources.getString(R.string.errInternet), Toast.LENGTH_SHORT).show()
                }catch (e:Exception){
                    e.printStackTrace()
                }

            }
            R.id.action_edit -> {
                try{
                    editGroup()
                }catch (e:Exception){
                    e.printStackTrace()
                }

            }

        }
        return super.onOptionsItemSelected(menuItem)
    }

    /**
     * Builds a full-width custom dialog with no title and a transparent background, naming the
     * group from the header. Yes dismisses it and, if still online, shows progress and runs
     * deleteApi; No only dismisses.
     */
    private fun deleteDialog() {
        deleteDialogInstance = context?.let { Dialog(it) }
        deleteDialogInstance!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        deleteDialogInstance!!.setCancelable(true)
        deleteDialogInstance!!.setContentView(R.layout.delete_dialog)
        deleteDialogInstance!!.window!!.attributes.windowAnimations = R.style.DialogAnimation_top_bootom
        deleteDialogInstance!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        deleteDialogInstance!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        deleteDialogInstance!!.findViewById<TextView>(R.id.txtHeader)?.text = "Remove Group"
        deleteDialogInstance!!.findViewById<TextView>(R.id.txt_dailog)?.apply {
            this.text = "Are you sure you want to delete " + itemView!!.txtGroupName.text + "?"
        }
        deleteDialogInstance!!.findViewById<TextView>(R.id.txt_yes)?.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                deleteDialogInstance!!.dismiss()
                try {
                    if(fragActivity!!.checkInternet(fragActivity!!)) {
                        if (isVisible) pd!!.show()
                        deleteApi()
                    }
                    else {
                        if(isVisible)pd!!.dismiss()
                        Toast.makeText(fragActivity!!, resources.getString(R.string.errInternet), Toast.LENGTH_SHORT).show()
                    }
                }catch (e:Exception){
                    e.printStackTrace()
                }
            }

        })
        deleteDialogInstance!!.findViewById<TextView>(R.id.txt_no)?.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                deleteDialogInstance!!.dismiss()

            }

        })
        deleteDialogInstance!!.show()
    }

    /**
     * Deletes the group in stages: every group_members row, then for each former member every
     * payments row they paid, received or shared, and finally the groups row, after which the host
     * finishes. All deletes use deleteEventually, so they stay queued if the device goes offline.
     * An invalid session token signs out and opens the login screen instead.
     */
    private fun deleteApi() {

        // Local list, separate from the field of the same name, holding the users of the
        // memberships being deleted.
        val memberList=ArrayList<Member>()
        // Stays -1 when there are no memberships; otherwise ends at the last member index.
        var count=-1

        val query=ParseQuery.getQuery<ParseObject>("group_members")
        query.whereEqualTo("group_id",groupObject)
        query.include("group_id")
        query.include("user_id")
        query.findInBackground(object : FindCallback<ParseObject> {
            override fun done(`object`: MutableList<ParseObject>?, e: ParseException?) {

                if(e==null){
                    if(`object`!!.isNotEmpty()  ){

                        for (i in `object`.indices) {
                            val groupMember = `object`[i]
                            val userDetail=groupMember.getParseObject("user_id")
                            val member = Member()

                            // User data is copied into memberList first, because the membership
                            // rows are queued for deletion right after.
                            member.name = userDetail!!.getString("name")
                            member.id = userDetail.objectId
                            member.memberObject = userDetail

                            memberList.add(member)
                        }

                        for (j in `object`.indices){

                            val groupMember=`object`[j]

                            groupMember.deleteEventually()
                        }

                        for(k in memberList.indices){
                            val deleteUser=memberList[k]

                            val user=deleteUser.memberObject
                            Log.e("user",user.toString())

                            // One payments query per member; each fetches all rows of the group
                            // and its callback deletes the rows tied to that member, so a row
                            // shared by several members can be queued for deletion by each of
                            // them.
                            val transQuery=ParseQuery.getQuery<ParseObject>("payments")
                            transQuery.whereEqualTo("group_id",groupObject)
                            transQuery.setLimit(Int.MAX_VALUE)
                            transQuery.findInBackground(object : FindCallback<ParseObject> {
                                override fun done(trans: MutableList<ParseObject>?, e: ParseException?) {
                                    if(e==null){
                                        if(trans!!.isNotEmpty()){

                                            for (j in trans.indices){

                                                val transaction=trans[j]

                                                val payById=transaction.getParseObject("pay_by_id")?.objectId
                                                val getId=transaction.getParseObject("get_by_id")?.objectId

                                                if(payById==user!!.objectId){

                                                    transaction.deleteEventually()

                                                }else if(getId==user.objectId){

                                                    transaction.deleteEventually()

                                                }else if(transaction.getJSONArray("weight")!=null){

                                                    val weight: JSONArray = transaction.getJSONArray("weight")!!
                                                    val weightLength = weight.length()
                                                    for (w in 0 until weightLength) {
                                                        val obj: JSONObject = weight.getJSONObject(w)
                                                        val entryId = obj.getString("id")

                                                        if(entryId==user.objectId){
                                                            transaction.deleteEventually()
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                            })

                            // After the loop count equals the last index: three memberships leave
                            // count at 2, which equals size - 1.
                            count=k
                        }
                    }

                    // The group lookup starts right after the payment queries are issued, without
                    // waiting for their callbacks; an empty membership list goes straight to group
                    // deletion.
                    if(count==`object`.size-1 || `object`.size==0){

                        val deleteGroupQuery = ParseQuery.getQuery<ParseObject>("groups")
                        deleteGroupQuery.whereEqualTo("objectId", groupObject!!.objectId)
                        deleteGroupQuery.getFirstInBackground(object : GetCallback<ParseObject> {
                            override fun done(`object`: ParseObject?, e: ParseException?) {
                                if(isVisible)pd!!.dismiss()
                                if (e == null) {
                                    `object`!!.deleteEventually()

                                    // Closing the host leaves the screens of the deleted group.
                                    fragActivity!!.finish()

                                } else {
                                    Log.e("error", e.message!!)
                                }
                            }
                        })
                    }

                }else if(e.code==ParseException.INVALID_SESSION_TOKEN){
                    Toast.makeText(fragActivity!!,this@GroupOverviewFragment.getString(R.string.strSessionExpired), Toast.LENGTH_LONG).show()
                    ParseUser.logOut()
                    session!!.clearPreference()
                    fragActivity!!.redirectToActivity(fragActivity!!,LoginActivity::class.java,true,null)

                }

            }

        })
    }

    /**
     * Adds the group's delete, edit and refresh items to the action bar set up by setupToolbar.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.tool_dlt_edit_refresh_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Delete and edit are forced visible each time the menu is prepared, whatever the menu
     * resource sets.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        menu.findItem(R.id.action_delete).isVisible = true
        menu.findItem(R.id.action_edit).isVisible = true
        super.onPrepareOptionsMenu(menu)
    }
}
