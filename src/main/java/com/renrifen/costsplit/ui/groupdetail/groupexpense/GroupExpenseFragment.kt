/*
 * Shows one group's payments (expenses and transfers) in a searchable list, loaded from the Parse
 * "payments" class and kept current through live query subscriptions. onAttach stores the host
 * activity, then onCreateView runs getData, which resolves the group from the fragment arguments
 * (fetching it first when opened from a notification), sets up the toolbar and adapter, and calls
 * getTransactionList to fill grpExpenseList. Live events rerun the payments query through
 * getLiveList, which refills the same list. A long press runs deleteExpense, then deleteExp, then
 * sendDeleteNotification, passing state through fields. The progress dialog pd is shown or
 * dismissed only while isVisiblefr is true.
 */
package com.renrifen.costsplit.ui.groupdetail.groupexpense

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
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
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renrifen.costsplit.R
import com.renrifen.costsplit.retrofit.appUpdate.AppResponse
import com.renrifen.costsplit.ui.base.BaseActivity
import com.renrifen.costsplit.ui.groupdetail.GroupDetailActivity
import com.renrifen.costsplit.ui.groupdetail.groupexpense.addexpense.AddExpenseActivity
import com.renrifen.costsplit.ui.groupdetail.groupexpense.addtransfer.AddTransferActivity
import com.renrifen.costsplit.ui.groupdetail.groupexpense.transferdetails.TransferDetailsActivity
import com.renrifen.costsplit.ui.groupdetail.groupmember.GroupMemberFragment
import com.renrifen.costsplit.ui.groupdetail.groupmember.Member
import com.renrifen.costsplit.ui.groupdetail.groupmember.showpayment.ShowPaymentActivity
import com.renrifen.costsplit.ui.login.LoginActivity
import com.renrifen.costsplit.ui.utils.RecyclerTouchListener
import com.renrifen.costsplit.ui.utils.SessionManager
import com.renrifen.costsplit.ui.utils.Utils
import com.parse.FindCallback
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.parse.livequery.ParseLiveQueryClient

import java.net.URI
import java.net.URISyntaxException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

import kotlinx.android.synthetic.main.fragment_group_expense.view.*

import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

/**
 * Implements View.OnClickListener so that the single onClick below handles the FAB menu, its text
 * labels, the retry link and the bill button by switching on the view id.
 */
class GroupExpenseFragment : Fragment(), View.OnClickListener {

    /**
     * Progress dialog made in getData. Every show and dismiss is guarded by isVisiblefr, and
     * onPause and onDestroy dismiss it if it is still showing.
     */
    internal var pd: Dialog? = null
    /**
     * get_by_id of the long-pressed row, or an empty string when the payment has no receiver.
     * sendDeleteNotification uses it to word the success toast as a transfer or an expense.
     */
    internal var receiverId: String? = null
    /**
     * Description of the long-pressed row, used in the failure dialog and in the push message
     * after a delete.
     */
    private var selectedDescription: String? = null
    /**
     * The id of the long-pressed payment; the delete looks it up by this id, since a live reload
     * may move rows while the confirm dialog is open.
     */
    private var deleteId: String? = null
    /**
     * Holds whichever dialog was built last: the delete confirmation or the delete-failure
     * message. Each builder replaces it, and the button handlers dismiss the current instance.
     */
    internal var deleteDialogInstance: Dialog? = null
    /**
     * True while the FAB menu is expanded; only animateFAB and onHiddenChanged change it.
     */
    private var isFabOpen: Boolean = false
    /**
     * The four animations are loaded once in loadAnimations, during onCreateView, before any FAB
     * click can reach animateFAB.
     */
    private var fabOpen: Animation? = null
    private var fabClose: Animation? = null
    private var rotateForward: Animation? = null
    private var rotateBackward: Animation? = null
    private var session: SessionManager? = null
    /**
     * Set by getData and later by the group live subscription and onHiddenChanged. It is shown in
     * the toolbar and passed to child screens.
     */
    internal var groupName: String? = null
    /**
     * Read from the "group_id" argument in getData. Both live queries filter on it.
     */
    private var groupId: String? = null
    /**
     * The group row. On the normal path it comes from the arguments, on the notification path from
     * a fetch by groupId, and it is replaced by live group events and onHiddenChanged.
     */
    internal var groupObj: ParseObject? = null
    /**
     * The fragment arguments captured in getData, read again inside the async group fetch.
     */
    private var extras: Bundle? = null
    private var rootView: View? = null
    /**
     * Currency code handed to the adapter when it is built and put into the bundles for the add
     * and detail screens.
     */
    internal var groupCurrency: String? = null
    /**
     * The one list instance given to the adapter. Both loaders clear and refill it in place and
     * then call notifyDataSetChanged, so the adapter sees every reload without being replaced.
     */
    internal val grpExpenseList: ArrayList<TransactionDetail> = ArrayList()
    /**
     * The host activity cast in onAttach. Nearly every method dereferences it with !!, so it must
     * be set before onCreateView runs.
     */
    internal var fragActivity: BaseActivity? = null
    private var mLayoutManager: LinearLayoutManager? = null
    /**
     * Built in setUpRecyclerView. The loaders use it with !!, which is why getData always calls
     * setUpRecyclerView before getTransactionList.
     */
    internal var groupExpenseAdapter: GroupExpenseAdapter? = null
    /**
     * Mirrors setUserVisibleHint, so the progress dialog only appears while this page is the one
     * on screen.
     */
    internal var isVisiblefr: Boolean = false
    private var searchView: SearchView? = null
    internal val memberIdList: ArrayList<String> = ArrayList()
    private var info: AppResponse? = null
    /**
     * One client carries both the payments and the group subscriptions. onDestroy disconnects it.
     */
    private var parseLiveQueryClient: ParseLiveQueryClient? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without this call the framework would not call onCreateOptionsMenu for this fragment,
        // and the search item would not appear.
        setHasOptionsMenu(true)
        // Kept in a field because most methods and async callbacks reach views through rootView.
        rootView =
            inflater.inflate(R.layout.fragment_group_expense, container, false)
        try {
            // Everything in this block runs inside one try, so an exception in any step skips the
            // remaining steps and leaves the view partly set up.
            info = fragActivity!!.getUserInfo(fragActivity!!)
            // Loads an ad into the layout's adView, using the host activity as the context.
            BaseActivity().loadAd(rootView!!.findViewById(R.id.adView), fragActivity!!)
            // getData has to run first: it sets groupId, the adapter and the toolbar, which the
            // later steps and subscriptions rely on.
            getData(rootView!!)
            // Runs after rootView is inflated, because it attaches listeners to views inside it.
            setOnClick()
            loadAnimations()
            // Registers the scroll listener that hides and shows the main FAB. It does not hide
            // anything by itself.
            hideFab()
            // Sets the offline or main layout again, after getData, so the screen matches the
            // current connectivity.
            showOfflinePlaceholder()
            if(fragActivity!!.checkInternet(fragActivity!!)){
                // getData has already run, so groupId is set; groupObj is set here only on the
                // non-notification path, where it comes straight from the arguments, so the
                // payments subscription filters on a pointer built from groupId.
                initLiveQuery()
                // Called after initLiveQuery, so the client that initLiveQuery just created is
                // reused rather than a second one opened.
                initGroupLiveQuery()
            }

            //Click on one list item
            recyclerClick(rootView!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return rootView
    }

    private fun initGroupLiveQuery() {
        // The ?: keeps an existing client. A new one is only created from the live query URL when
        // initLiveQuery did not leave one.
        try {
            // The client made by initLiveQuery carries this subscription too, so onDestroy
            // releases both with one disconnect.
            parseLiveQueryClient = parseLiveQueryClient ?:
                ParseLiveQueryClient.Factory.getClient(URI(fragActivity!!.getLiveQueryUrl()))
        } catch (e: URISyntaxException) {
            // A malformed URL is only logged. If no client exists at this point, the !! below
            // throws and onCreateView's catch absorbs it.
            e.printStackTrace()
        }
        // Subscribes to the single groups row whose objectId is groupId.
        val query = ParseQuery.getQuery<ParseObject>("groups")
        query.whereEqualTo("objectId",groupId)
        val subscriptionHandling = parseLiveQueryClient!!.subscribe(query)
        // Live changes of the group are shown in the toolbar
        subscriptionHandling.handleEvents { _, _, groupObject ->
            fragActivity?.runOnUiThread {
                // The view is touched, so the update is posted to the UI thread. If fragActivity
                // is null, the safe call drops the event.
                groupObj = groupObject
                groupName = groupObject.getString("name")
                rootView!!.toolbarTitle.text = groupName
            }
        }
    }

    /**
     * Shows the offline layout and hides the main one when there is no connection, and the reverse
     * when there is. getData and getTransactionList call it as well, so every reload checks
     * connectivity again.
     */
    internal fun showOfflinePlaceholder() {
        if(fragActivity!!.checkInternet(fragActivity!!)){
            // Connected: the list area is shown and the offline placeholder hidden.
            rootView!!.offlineLayout.visibility = View.GONE
            rootView!!.layMain.visibility = View.VISIBLE
        }else{
            rootView!!.offlineLayout.visibility = View.VISIBLE
            rootView!!.layMain.visibility = View.GONE
        }
    }

    private fun initLiveQuery() {
        try {
            // Always creates a fresh client. initGroupLiveQuery then reuses it.
            parseLiveQueryClient =
                ParseLiveQueryClient.Factory.getClient(URI(fragActivity!!.getLiveQueryUrl()))
        } catch (e: URISyntaxException) {
            e.printStackTrace()
        }
        val query = ParseQuery.getQuery<ParseObject>("payments")
        // On the notification path groupObj is still null here because the group fetch is async,
        // so a pointer is built from groupId. For example, groupId "g1" yields a groups pointer
        // with objectId "g1" and no other fields.
        query.whereEqualTo("group_id", groupObj ?: ParseObject.createWithoutData("groups", groupId))
        // The subscribed query is the one handed back to the event handler, so this ordering and
        // these includes also shape the list that getLiveList rebuilds.
        query.addDescendingOrder("date")
        query.include("pay_by_id")
        query.include("get_by_id")
        val subscriptionHandling = parseLiveQueryClient!!.subscribe(query)
        // Any change of a payment reloads the list
        subscriptionHandling.handleEvents { parseQuery, _, _ ->
            getLiveList(parseQuery)
        }
    }

    /**
     * Reruns the subscribed query and rebuilds the whole list, rather than patching the single
     * changed row. The includes are added again so that pay_by_id and get_by_id come back as full
     * objects and their names can be read.
     */
    internal fun getLiveList(parseQuery: ParseQuery<ParseObject>?) {
        parseQuery!!.include("pay_by_id")
        parseQuery.include("get_by_id")
        parseQuery.findInBackground(object : FindCallback<ParseObject> {
            override fun done(objects: MutableList<ParseObject>?, e: ParseException?) {
                // On an error nothing is touched, so the list keeps showing the previous result.
                if (e == null) {
                    grpExpenseList.clear()
                    // A successful result is assumed to be non-null.
                    for (i in 0 until objects!!.size) {
                        val id = objects[i].objectId
                        val date = objects[i].getDate("date")
                        val amount = objects[i].getNumber("amount")
                        val desciption = objects[i].getString("description")
                        val icon = objects[i].getString("icon")
                        // Every payment must point to a payer. A missing pay_by_id throws on the
                        // !!.
                        val pay_by_id = objects[i].getParseObject("pay_by_id")!!
                        val pay_by_name = pay_by_id.getString("name")
                        val pay_id = pay_by_id.objectId
                        val weight = objects[i].getJSONArray("weight")
                        // get_by_id is optional. Without it, getId and getName stay empty strings,
                        // and an empty get_by_id is what marks a row as an expense rather than a
                        // transfer elsewhere in this fragment.
                        val get_by_id = objects[i].getParseObject("get_by_id")
                        var getId = ""
                        var getName = ""
                        if (get_by_id != null) {
                            getId = get_by_id.objectId
                            getName = get_by_id.getString("name")!!
                        }
                        val transactionDetail = TransactionDetail()
                        // If the number's text contains a comma, the comma is replaced with a dot
                        // before parsing. For example, "12,5" becomes 12.5. Otherwise the Number
                        // is converted directly.
                        if (amount.toString().contains(",")) {
                            val amountText = amount.toString().replace(",", ".")
                            transactionDetail.amount = amountText.toDouble()
                        } else {
                            transactionDetail.amount = amount!!.toDouble()
                        }
                        transactionDetail.date = date
                        transactionDetail.description = desciption
                        // A non-empty icon name becomes a full URL of the form base + "groups/" +
                        // group objectId + "/" + icon. A null or empty name stores "".
                        if (icon != null && icon != "") {
                            transactionDetail.icon =
                                fragActivity!!.getAwsUrl() + "groups/" + groupObj!!.objectId + "/" + icon
                        } else {
                            transactionDetail.icon = ""
                        }
                        transactionDetail.id = id
                        transactionDetail.pay_by_name = pay_by_name
                        transactionDetail.pay_by_id = pay_id
                        transactionDetail.transactionObj = objects[i]
                        transactionDetail.get_by_id = getId
                        transactionDetail.weight = weight
                        transactionDetail.getByName = getName
                        grpExpenseList.add(transactionDetail)
                    }
                    // The empty-state text is toggled before the adapter is told that the list
                    // changed.
                    hideList()
                    groupExpenseAdapter!!.notifyDataSetChanged()
                }
            }
        })
    }

    /**
     * RecyclerTouchListener reports taps and long presses with the adapter position of the touched
     * row.
     */
    private fun recyclerClick(rootView: View) {
        rootView.recyclerViewExpenseList.addOnItemTouchListener(
            RecyclerTouchListener(
                fragActivity!!,
                rootView.recyclerViewExpenseList, object : RecyclerTouchListener.ClickListener {
                    override fun onToch(view: View?, motionEvent: MotionEvent) {
                        TODO("not implemented")
                    }

                    // The row is read from the adapter's itemsList, not from grpExpenseList, and
                    // its fields are packed into a bundle for TransferDetailsActivity.
                    override fun onClick(view: View, position: Int) {
                        try {
                            val bundleData: Bundle = Bundle()
                            // The adapter's itemsList is used because the position comes from the
                            // adapter.
                            val transactionDetail: TransactionDetail =
                                groupExpenseAdapter!!.itemsList!![position]
                            bundleData.putString("group_id", transactionDetail.group_id)
                            val sdf = SimpleDateFormat("dd MMM yyyy",
                                Locale.US)
                            val strDate: String = sdf.format(transactionDetail.date!!)
                            // The date is passed as epoch milliseconds. A payment without a date
                            // throws on the !!, and the catch below swallows it, so nothing opens.
                            bundleData.putLong("eDate",
                                transactionDetail.date!!.time)
                            bundleData.putString("eDescription", transactionDetail.description)
                            bundleData.putString("group_name", groupName)
                            // groupCurrency must be set. A null value throws here and the tap does
                            // nothing.
                            bundleData.putString("group_currency", groupCurrency!!)
                            bundleData.putString("eIcon", transactionDetail.icon)
                            bundleData.putDouble("eamount", transactionDetail.amount!!)
                            bundleData.putString("pay_by_id", transactionDetail.pay_by_id)
                            bundleData.putString("pay_by_name", transactionDetail.pay_by_name)
                            bundleData.putString("payment_id", transactionDetail.id)
                            bundleData.putString("receiver_id", transactionDetail.get_by_id)
                            bundleData.putParcelable("transaction", transactionDetail.transactionObj)
                            bundleData.putParcelable("group", groupObj)
                            // The weight JSON array is passed as its string form. A null weight
                            // becomes the text "null".
                            bundleData.putString("array", "" + transactionDetail.weight)
                            Log.e("array", "" + transactionDetail.weight)
                            fragActivity!!.redirectToActivity(
                                fragActivity!!,
                                TransferDetailsActivity::class.java, false,
                                bundleData
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }

                    // Description, receiver id and payment id go into fields because the delete
                    // finishes in later callbacks, and showErrorDialog, deleteExp and
                    // sendDeleteNotification read them from there.
                    override fun onLongClick(view: View?, position: Int, motionEvent: MotionEvent) {
                        // The row fields are captured only when online. Offline, a toast is shown
                        // and no dialog opens.
                        if (fragActivity!!.checkInternet(fragActivity!!)) {
                            selectedDescription = groupExpenseAdapter!!.itemsList!![position].description
                            receiverId = groupExpenseAdapter!!.itemsList!![position].get_by_id
                            deleteId = groupExpenseAdapter!!.itemsList!![position].id
                            // The position is only used to build the dialog text. The delete
                            // itself finds the row by deleteId.
                            deleteExpense(position)
                        } else Toast.makeText(
                            fragActivity!!,
                            fragActivity!!.resources.getString(R.string.errInternet),
                            Toast.LENGTH_SHORT
                        ).show()

                    }
                })
        )
    }

    /**
     * Shows a full-width, untitled confirmation dialog. Yes dismisses it, shows the progress
     * dialog if this page is visible, and calls deleteExp. No only dismisses. Because the dialog
     * is cancelable, back or an outside tap also closes it without deleting.
     */
    private fun deleteExpense(pos: Int) {
        try {
            deleteDialogInstance = Dialog(fragActivity!!)
            deleteDialogInstance!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            deleteDialogInstance!!.setCancelable(true)
            deleteDialogInstance!!.setContentView(R.layout.delete_dialog)
            // The custom animation style and the transparent background let the layout's own shape
            // show at the window's width.
            deleteDialogInstance!!.window!!.attributes.windowAnimations =
                R.style.DialogAnimation_top_bootom
            val backgroundColor = ColorDrawable(Color.TRANSPARENT)
            deleteDialogInstance!!.window!!.setBackgroundDrawable(backgroundColor)
            deleteDialogInstance!!.window!!.setLayout(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            val textHeader = deleteDialogInstance!!.findViewById<TextView>(R.id.txtHeader)
            textHeader?.text = "Remove Transaction"
            val textQuestion = deleteDialogInstance!!.findViewById<TextView>(R.id.txt_dailog)
            // The description is read from the row at pos at the moment the dialog opens.
            textQuestion?.text =
                "Are you sure you want to delete " + groupExpenseAdapter!!.itemsList!![pos].description + "? and deleted amount restore on same path."
            val textYes = deleteDialogInstance!!.findViewById<TextView>(R.id.txt_yes)
            textYes?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    deleteDialogInstance?.dismiss()
                    // The progress dialog stays up until deleteExp or sendDeleteNotification
                    // dismisses it.
                    if (isVisiblefr) pd!!.show()
                    deleteExp(pos)
                }
            })
            val textNo = deleteDialogInstance!!.findViewById<TextView>(R.id.txt_no)
            textNo?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    deleteDialogInstance?.dismiss()
                }
            })
            // Any exception while building the dialog is only logged, and no dialog appears.
            deleteDialogInstance!!.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shown when the server delete of a found payment fails. The message always blames a removed
     * member, whatever the actual error was, and uses the description captured on long press.
     */
    internal fun showErrorDialog(description: String?){
        deleteDialogInstance = Dialog(fragActivity!!)
        deleteDialogInstance!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        deleteDialogInstance!!.setCancelable(true)
        deleteDialogInstance!!.setContentView(R.layout.show_logout_instruction_dialog)
        deleteDialogInstance!!.window!!.attributes.windowAnimations =
            R.style.DialogAnimation_top_bootom
        val backgroundColor = ColorDrawable(Color.TRANSPARENT)
        deleteDialogInstance!!.window!!.setBackgroundDrawable(backgroundColor)
        deleteDialogInstance!!.window!!.setLayout(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        // The message text view is looked up twice, once to centre it and once to set its text.
        // The safe calls skip both if the layout has no such view.
        deleteDialogInstance!!.findViewById<TextView>(R.id.txtDailog)?.gravity = Gravity.CENTER_HORIZONTAL
        deleteDialogInstance!!.findViewById<TextView>(R.id.txtDailog)?.text = "Unable to delete $description. Because member from this $description is removed from group."
        val textYes = deleteDialogInstance!!.findViewById<TextView>(R.id.txtOk)
        textYes?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                deleteDialogInstance?.dismiss()
            }
        })
        deleteDialogInstance!!.show()
    }

    /**
     * Looks the payment up by deleteId and deletes it. pos is only forwarded to
     * sendDeleteNotification.
     */
    internal fun deleteExp(pos: Int) {
        val query = ParseQuery.getQuery<ParseObject>("payments")
        query.whereEqualTo("objectId", deleteId)
        query.getFirstInBackground(object : GetCallback<ParseObject> {
            override fun done(payment: ParseObject?, e: ParseException?) {
                // Only a found payment is deleted.
                if (e == null && payment != null) {
                    payment.deleteInBackground { deleteError ->
                        if (deleteError == null) {
                            // The delete has succeeded, so the remaining work is notifying the
                            // other members and confirming to the user.
                            sendDeleteNotification(pos)
                        } else {
                            if (isVisiblefr) pd!!.dismiss()
                            // selectedDescription falls back to an empty string so that the
                            // message never shows null.
                            showErrorDialog(selectedDescription ?: "")
                        }
                    }
                } else {
                    // If the lookup fails or finds nothing, the progress dialog closes and no
                    // message is shown.
                    if (isVisiblefr) pd!!.dismiss()
                }
            }
        })
    }

    /**
     * Collects the push tokens of group members who are visible, have notifications enabled and
     * are not the current user, then sends one push describing the delete. Every branch ends with
     * a success toast, because the payment is already deleted when this runs.
     */
    internal fun sendDeleteNotification(pos: Int) {
        // Queries membership rows of this group, with the user pointer included so that each
        // user's token can be read.
        val parseQuery = ParseQuery.getQuery<ParseObject>("group_members")
        parseQuery.whereEqualTo("group_id", groupObj)
        parseQuery.whereEqualTo("is_user_visible", true)
        parseQuery.include("user_id")
        parseQuery.findInBackground(object : FindCallback<ParseObject> {
            override fun done(objects: MutableList<ParseObject>?, e: ParseException?) {
                if (e == null) {
                    val jsonArray = JSONArray()
                    for (i in 0 until objects!!.size) {
                        var userObj = objects[i].getParseUser("user_id")
                        // Each membership must carry a user, and a user must be logged in. Either
                        // missing throws on the !!.
                        if (objects[i].getBoolean("is_notification") && ParseUser.getCurrentUser()!!.objectId != userObj!!.objectId) {
                            // Empty or missing tokens are skipped.
                            if (!TextUtils.isEmpty(userObj.getString("firebase_token"))) {
                                jsonArray.put(userObj.getString("firebase_token"))
                            }
                        }
                    }
                    // The push is sent only if at least one token was collected.
                    if (jsonArray.length() > 0) {
                        val title = groupObj!!.getString("name")
                        // The message reads "<current user's name> deleted <description> in <group
                        // name>".
                        val message =
                            ParseUser.getCurrentUser()!!.getString("name") + " deleted " + selectedDescription + " in " + title
                        val jObject = JSONObject()
                        jObject.put("message", message)
                        jObject.put("body", message)
                        jObject.put("title", title)
                        jObject.put("is_group", "0")
                        jObject.put("group_id", groupObj!!.objectId)
                        jObject.put(
                            "action",
                            "ui.groupdetail.Detail_Target"
                        )
                        jObject.put("notification", "true")
                        jObject.put("group_name", groupObj!!.getString("name"))
                        jObject.put("currency_id", groupObj!!.getString("currency"))
                        jObject.put("group_currency", groupObj!!.getString("currency"))
                        jObject.put("is_sharing", groupObj!!.getString("is_sharing"))
                        // The group must have a share_code. A missing one throws on the !!.
                        jObject.put("share_code", groupObj!!.getNumber("share_code")!!.toInt())
                        Utils.sendPushNotification(fragActivity!!, jsonArray, jObject)
                        // receiverId is empty for expenses, so any other value is treated as a
                        // transfer when choosing the toast text.
                        if (receiverId != "") {
                            if (isVisiblefr) pd!!.dismiss()
                            Utils.showToast(fragActivity!!, "Transfer deleted successfully.")
                        } else {
                            if (isVisiblefr) pd!!.dismiss()
                            Utils.showToast(fragActivity!!, "Expense deleted successfully.")
                        }
                    } else {
                        if (receiverId != "") {
                            if (isVisiblefr) pd!!.dismiss()
                            Utils.showToast(fragActivity!!, "Transfer deleted successfully.")
                        } else {
                            if (isVisiblefr) pd!!.dismiss()
                            Utils.showToast(fragActivity!!, "Expense deleted successfully.")
                        }
                    }
                } else {
                    if (receiverId != "") {
                        if (isVisiblefr) pd!!.dismiss()
                        Utils.showToast(fragActivity!!, "Transfer deleted successfully.")
                    } else {
                        if (isVisiblefr) pd!!.dismiss()
                        Utils.showToast(fragActivity!!, "Expense deleted successfully.")
                    }
                }
            }
        })
    }


    /**
     * Scrolling down hides the main FAB and scrolling up shows it again. The visibility checks
     * keep repeated scroll events from calling hide or show again, and clickability is switched
     * along with visibility.
     */
    private fun hideFab() {
        rootView!!.recyclerViewExpenseList.addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (dy > 0 && rootView!!.fabMore.visibility == View.VISIBLE) {
                    rootView!!.fabMore.hide()
                    rootView!!.fabMore.isClickable = false
                } else if (dy < 0 && rootView!!.fabMore.visibility == View.GONE) {
                    rootView!!.fabMore.show()
                    rootView!!.fabMore.isClickable = true
                }
            }
        })
    }

    /**
     * Sets a vertical linear layout with dividers and binds a new adapter over grpExpenseList.
     * Each call adds another divider decoration to the same RecyclerView.
     */
    private fun setUpRecyclerView(rootView: View) {
        mLayoutManager = LinearLayoutManager(fragActivity!!)
        rootView.recyclerViewExpenseList.layoutManager = mLayoutManager
        rootView.recyclerViewExpenseList.addItemDecoration(
            DividerItemDecoration(
                fragActivity!!,
                DividerItemDecoration.VERTICAL
            )
        )

        // The adapter receives the shared list instance, not a copy, so loaders that refill
        // grpExpenseList reach it through notifyDataSetChanged.
        groupExpenseAdapter = GroupExpenseAdapter(
            fragActivity!!,
            grpExpenseList,
            groupCurrency
        )
        rootView.recyclerViewExpenseList.adapter = groupExpenseAdapter
    }

    /**
     * Records whether this page is the one the user sees. The progress dialog checks that value
     * before every show and dismiss.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        isVisiblefr = isVisibleToUser
    }

    override fun onPause() {
        super.onPause()
        // Closes a progress dialog that is still showing, so it does not stay up after the
        // fragment pauses.
        if (pd != null) {
            if (pd!!.isShowing) pd!!.dismiss()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (pd != null) {
            if (pd!!.isShowing) pd!!.dismiss()
        }
        // One disconnect ends both the payments and the group subscriptions, since they share this
        // client.
        parseLiveQueryClient?.disconnect()
    }

    /**
     * Loads all payments of groupObj once, newest date first, with payer and receiver included,
     * maps them into grpExpenseList the same way getLiveList does, and refreshes the list. An
     * invalid session token logs the user out and opens the login screen. Other errors are only
     * logged.
     */
    internal fun getTransactionList() {
        try {
            // The offline layout is updated first, so a refresh while offline shows the
            // placeholder along with the toast.
            showOfflinePlaceholder()
            if(fragActivity!!.checkInternet(fragActivity!!)){
                if (isVisiblefr) pd!!.show()
                val parseQuery = ParseQuery.getQuery<ParseObject>("payments")
                // Filters on groupObj, so groupObj must already be set. getData only calls this
                // after assigning it.
                parseQuery.whereEqualTo("group_id", groupObj)
                parseQuery.addDescendingOrder("date")
                parseQuery.include("pay_by_id")
                parseQuery.include("get_by_id")
                parseQuery.findInBackground(object : FindCallback<ParseObject> {
                    override fun done(objects: MutableList<ParseObject>?, e: ParseException?) {
                        if (e == null) {
                            grpExpenseList.clear()
                            // An empty result leaves the list cleared, and hideList then shows the
                            // instructions text.
                            if (objects!!.isNotEmpty()) {
                                for (i in 0 until objects.size) {
                                    val id = objects[i].objectId
                                    val icon = objects[i].getString("icon")
                                    val date = objects[i].getDate("date")
                                    val amount = objects[i].getNumber("amount")
                                    val desciption = objects[i].getString("description")
                                    val pay_by_id = objects[i].getParseObject("pay_by_id")!!
                                    val pay_by_name = pay_by_id.getString("name")
                                    val pay_id = pay_by_id.objectId
                                    val weight = objects[i].getJSONArray("weight")
                                    val get_by_id = objects[i].getParseObject("get_by_id")
                                    var getName = ""
                                    var getId = ""
                                    if (get_by_id != null) {
                                        getId = get_by_id.objectId
                                        getName = get_by_id.getString("name")!!
                                    }
                                    val transactionDetail = TransactionDetail()
                                    if (amount.toString().contains(",")) {
                                        val amountText = amount.toString().replace(",", ".")
                                        transactionDetail.amount = amountText.toDouble()
                                    } else {
                                        transactionDetail.amount = amount!!.toDouble()
                                    }
                                    transactionDetail.date = date
                                    transactionDetail.description = desciption
                                    // Unlike getLiveList, a missing icon leaves
                                    // transactionDetail.icon unassigned here.
                                    if (icon != null && icon != "") {
                                        transactionDetail.icon =
                                            fragActivity!!.getAwsUrl() + "groups/" + groupObj!!.objectId + "/" + icon
                                    }
                                    transactionDetail.id = id
                                    transactionDetail.pay_by_name = pay_by_name
                                    transactionDetail.pay_by_id = pay_id
                                    transactionDetail.transactionObj = objects[i]
                                    transactionDetail.get_by_id = getId
                                    transactionDetail.getByName = getName
                                    transactionDetail.weight = weight
                                    grpExpenseList.add(transactionDetail)
                                }
                            }
                            hideList()
                            groupExpenseAdapter!!.notifyDataSetChanged()
                            if (isVisiblefr) pd!!.dismiss()
                        } else {
                            if (isVisiblefr) pd!!.dismiss()
                            // An expired session logs the user out, clears the stored preferences
                            // and redirects to LoginActivity. Any other error code is only logged.
                            if (e.code == ParseException.INVALID_SESSION_TOKEN) {
                                Toast.makeText(
                                    context,
                                    getString(R.string.strSessionExpired),
                                    Toast.LENGTH_LONG
                                ).show()
                                ParseUser.logOut()
                                session!!.clearPreference()
                                fragActivity!!.redirectToActivity(
                                    fragActivity!!,
                                    LoginActivity::class.java, true, null
                                )
                            }
                            Log.e("error", "" + e.code)
                        }

                    }
                })
            }else{
                // Offline: the request is skipped and a short toast explains why.
                Toast.makeText(fragActivity!!,resources.getString(R.string.errInternet),Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Shows the list when grpExpenseList has rows, or the instructions text when it is empty. The
     * loaders call it after each reload, and onResume calls it too.
     */
    internal fun hideList() {
        if (grpExpenseList.isNotEmpty()) {
            rootView!!.recyclerViewExpenseList.visibility = View.VISIBLE
            rootView!!.txtExpInstructions.visibility = View.GONE
        } else {
            rootView!!.recyclerViewExpenseList.visibility = View.GONE
            rootView!!.txtExpInstructions.visibility = View.VISIBLE
        }
    }

    /**
     * Every tappable view here goes to this fragment's onClick.
     */
    private fun setOnClick() {
        rootView!!.fabMore.setOnClickListener(this)
        rootView!!.fabAddExp.setOnClickListener(this)
        rootView!!.fabAddTransfer.setOnClickListener(this)
        rootView!!.txtAddTransfer.setOnClickListener(this)
        rootView!!.txtAddExp.setOnClickListener(this)
        rootView!!.txtRetry.setOnClickListener(this)
        rootView!!.action_bill.setOnClickListener(this)
        // Pull to refresh hides its own spinner at once and reloads through getTransactionList,
        // which shows the progress dialog instead when the page is visible.
        rootView!!.swipeExpenseList.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // The fragment's view is the same view as rootView here.
                view!!.swipeExpenseList.isRefreshing = false
                getTransactionList()
            }

        })
    }

    /**
     * Each action runs inside its own try, so an exception only logs and leaves the screen as it
     * is.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            // Toggles the FAB menu open or closed.
            R.id.fabMore -> {
                try {
                    animateFAB()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            R.id.fabAddExp -> {
                try {
                    addExpense()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            R.id.fabAddTransfer -> {
                try {
                    addTransfer()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // The text labels beside the small FABs do the same as the FABs they sit next to.
            R.id.txtAddExp -> {
                try {
                    addExpense()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            R.id.txtAddTransfer -> {
                try {
                    addTransfer()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            // Retry runs getData again, which checks connectivity again and reloads the group and
            // the list.
            R.id.txtRetry -> {
                getData(rootView!!)
            }
            // Opens ShowPaymentActivity with the group's member list as a JSON string and the
            // group details as extras.
            R.id.action_bill -> {
                try {
                    // Member objects are cleared so the list can be serialized to JSON
                    for (i in 0 until GroupMemberFragment.memberListForShowPayment.size) {
                        // This clears memberObject on the entries of the shared list itself, so
                        // the change remains on those objects after this screen opens.
                        GroupMemberFragment.memberListForShowPayment[i].memberObject = null
                    }

                    val intent = Intent(fragActivity!!, ShowPaymentActivity::class.java)
                    // The TypeToken gives Gson the list's full generic type, Member elements
                    // included.
                    val data = Gson().toJsonTree(
                        GroupMemberFragment.memberListForShowPayment,
                        object : TypeToken<ArrayList<Member>>() {}.type
                    )
                    intent.putExtra(
                        "memberList",
                        data.asJsonArray.toString()
                    )
                    intent.putExtra(
                        "group_name",
                        groupName
                    )
                    intent.putExtra(
                        "group_id",
                        groupId
                    )
                    intent.putExtra(
                        "group_currency",
                        groupCurrency
                    )
                    // The group ParseObject goes in as a Parcelable extra, next to the plain-text
                    // fields.
                    intent.putExtra("group", groupObj)
                    fragActivity!!.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * Opens AddTransferActivity only when the group has more than one member. Otherwise a toast
     * asks for more people.
     */
    private fun addTransfer() {
        // memberListSize must be set. A null value throws here and onClick's catch absorbs it.
        if (GroupMemberFragment.memberListSize!! > 1) {
            Timber.i("Redirect to : ${AddTransferActivity::class.java.simpleName}")
            val bundleData = Bundle()
            bundleData.putBoolean(
                "isNewTransfer",
                true
            )
            bundleData.putString("group_id", groupId)
            bundleData.putString("group_currency", groupCurrency!!)
            bundleData.putParcelable("group", groupObj)
            fragActivity!!.redirectToActivity(
                fragActivity!!,
                AddTransferActivity::class.java, false, bundleData
            )
            // The FAB menu is open whenever this runs, so the toggle closes it.
            animateFAB()
        } else {
            Toast.makeText(fragActivity, "Please add two or more persons.", Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * Same guard and flow as addTransfer, but opens AddExpenseActivity with the flag isNewExpense.
     */
    private fun addExpense() {
        if (GroupMemberFragment.memberListSize!! > 1) {
            Timber.i("Redirect to : ${AddExpenseActivity::class.java.simpleName}")
            val bundleData = Bundle()
            bundleData.putBoolean(
                "isNewExpense",
                true
            )
            bundleData.putString("group_id", groupId)
            bundleData.putString("group_currency", groupCurrency!!)
            bundleData.putParcelable("group", groupObj)
            fragActivity!!.redirectToActivity(
                fragActivity!!,
                AddExpenseActivity::class.java, false, bundleData
            )
            animateFAB()
        } else {
            Toast.makeText(fragActivity, "Please add two or more persons.", Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * Uses the application context, so the loaded animations do not hold onto the activity.
     */
    private fun loadAnimations() {
        fabOpen = AnimationUtils.loadAnimation(context!!.applicationContext, R.anim.fab_open)
        fabClose = AnimationUtils.loadAnimation(context!!.applicationContext, R.anim.fab_close)
        rotateForward =
            AnimationUtils.loadAnimation(context!!.applicationContext, R.anim.rotate_forward)
        rotateBackward =
            AnimationUtils.loadAnimation(context!!.applicationContext, R.anim.rotate_backward)
    }

    /**
     * Toggles the FAB menu. Opening rotates the main FAB, shows both small FABs and their cards,
     * makes them clickable, dims the list to 25% opacity on white, freezes its layout and disables
     * pull to refresh. Closing plays the reverse animations and restores the list.
     */
    private fun animateFAB() {
        if (isFabOpen) {
            rootView!!.fabMore.startAnimation(rotateBackward)
            rootView!!.fabAddExp.startAnimation(fabClose)
            rootView!!.fabAddTransfer.startAnimation(fabClose)
            rootView!!.cardAddTransfer.startAnimation(fabClose)
            rootView!!.cardAddExp.startAnimation(fabClose)
            rootView!!.fabAddExp.isClickable = false
            rootView!!.fabAddTransfer.isClickable = false
            rootView!!.txtAddExp.isClickable = false
            rootView!!.txtAddTransfer.isClickable = false
            rootView!!.swipeExpenseList.setBackgroundColor(Color.TRANSPARENT)
            rootView!!.swipeExpenseList.alpha = 1f
            // With the layout frozen while the menu is open, the list cannot scroll or relayout
            // behind the overlay.
            rootView!!.recyclerViewExpenseList.isLayoutFrozen = false
            rootView!!.recyclerViewExpenseList.isClickable = true
            rootView!!.recyclerViewExpenseList.isEnabled = true
            rootView!!.swipeExpenseList.isEnabled = true
            isFabOpen = false
            Timber.i("Fab Button = $isFabOpen")
        } else {
            rootView!!.fabMore.startAnimation(rotateForward)
            rootView!!.fabAddExp.startAnimation(fabOpen)
            rootView!!.fabAddTransfer.startAnimation(fabOpen)
            rootView!!.cardAddTransfer.startAnimation(fabOpen)
            rootView!!.cardAddExp.startAnimation(fabOpen)
            rootView!!.fabAddExp.isClickable = true
            rootView!!.fabAddTransfer.isClickable = true
            rootView!!.txtAddExp.isClickable = true
            rootView!!.txtAddTransfer.isClickable = true
            rootView!!.swipeExpenseList.setBackgroundColor(Color.parseColor("#ffffff"))
            rootView!!.swipeExpenseList.alpha = 0.25f
            rootView!!.recyclerViewExpenseList.isLayoutFrozen = true
            rootView!!.recyclerViewExpenseList.isClickable = false
            rootView!!.swipeExpenseList.isEnabled = false
            isFabOpen = true
            Timber.i("Fab Button = $isFabOpen")
        }
    }

    /**
     * Makes the progress dialog and session, then, if online, reads the group from the arguments.
     * With notification set to "true", it fetches the group by id before setting up the UI.
     * Otherwise it takes the group straight from the arguments. Both paths then run setupToolbar,
     * setUpRecyclerView and getTransactionList, in that order.
     */
    private fun getData(rootView: View) {
        try {
            pd = fragActivity!!.getProgressDialog(fragActivity!!)
            session = SessionManager(fragActivity!!)
            extras = arguments
            rootView.action_bill.visibility = View.VISIBLE
            showOfflinePlaceholder()
            if(fragActivity!!.checkInternet(fragActivity!!)){
                // group_id is required. Without it the !! throws and the catch below logs the
                // failure.
                groupId = extras!!.getString("group_id")!!
                // A missing notification key counts as "false", which selects the path that reads
                // everything from the arguments.
                var notification = "false"
                if (extras!!.containsKey("notification")) {
                    notification = extras!!.getString("notification")!!
                }
                if (notification == "true") {
                    // The notification arguments carry only ids and names, not the group object,
                    // so the group row is fetched first.
                    if (isVisiblefr) pd!!.show()
                    val parseQuery = ParseQuery.getQuery<ParseObject>("groups")
                    parseQuery.whereEqualTo("objectId", groupId)
                    parseQuery.getFirstInBackground(object : GetCallback<ParseObject> {
                        override fun done(objects: ParseObject?, e: ParseException?) {
                            // The dialog closes before the result is checked. If the fetch fails,
                            // the toolbar, adapter and list are never set up.
                            if (isVisiblefr) pd!!.dismiss()
                            if (e == null) {
                                groupObj = objects!!
                                groupName = extras!!.getString("group_name")
                                // On this path the currency comes from the "currency_id" key,
                                // while the normal path reads "group_currency".
                                groupCurrency = extras!!.getString("currency_id")!!
                                setupToolbar()
                                setUpRecyclerView(rootView)
                                getTransactionList()
                            }
                        }
                    })
                } else {
                    groupName = extras!!.getString("group_name")
                    groupCurrency = extras!!.getString("group_currency")
                    // The group ParseObject is passed in as a Parcelable argument.
                    groupObj = extras!!.getParcelable("group")
                    setupToolbar()
                    setUpRecyclerView(rootView)
                    getTransactionList()

                }
            }else{
                // Offline: nothing is loaded, and the retry link can run this method again later.
                Utils.showToast(fragActivity!!,"Please enable your internet.")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * The activity check matters because this can run from the async group fetch, which may finish
     * after the fragment has left its activity. It sets the title and colours, installs the
     * toolbar as the support action bar so the options menu shows in it, and makes navigation
     * press back.
     */
    internal fun setupToolbar() {
        if (activity != null) {
            this.rootView!!.toolbarTitle.text = groupName
            rootView!!.common_toolbar.setTitleTextColor(
                ContextCompat.getColor(
                    activity!!,
                    R.color.colorWhite
                )
            )
            rootView!!.common_toolbar.setNavigationIcon(R.drawable.ic_navigate_back)
            fragActivity!!.setSupportActionBar(rootView!!.common_toolbar)
            rootView!!.common_toolbar.setNavigationOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    fragActivity!!.onBackPressed()
                }
            })
        }

    }

    /**
     * Inflates the search menu and wires its SearchView. While a search is active or focused, the
     * bill button is hidden. Once the adapter filter finishes, either the list or the no-results
     * text is shown.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        try {
            inflater.inflate(R.menu.search_menu, menu)
            val searchItem = menu.findItem(R.id.action_search)
            searchView = MenuItemCompat.getActionView(searchItem) as SearchView
            searchView!!.clearFocus()
            searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Submitting filters again and toggles the list or the no-results text based on
                // the count the filter reports.
                override fun onQueryTextSubmit(p0: String): Boolean {
                    rootView!!.action_bill.visibility = View.GONE
                    // The count arrives once the filter has published its list.
                    groupExpenseAdapter!!.filter.filter(p0) { count ->
                        if (count == 0) {
                            rootView!!.recyclerViewExpenseList.visibility = View.GONE
                            rootView!!.txtExpSearchInstructions.visibility = View.VISIBLE
                        } else {
                            rootView!!.recyclerViewExpenseList.visibility = View.VISIBLE
                            rootView!!.txtExpSearchInstructions.visibility = View.GONE
                        }
                    }
                    // Returning false lets the SearchView's default handling run as well.
                    return false
                }

                override fun onQueryTextChange(p0: String): Boolean {
                    rootView!!.action_bill.visibility = View.GONE
                    // An empty query resets the filter and shows the list right away, without
                    // waiting for a count.
                    if (TextUtils.isEmpty(p0)) {
                        groupExpenseAdapter!!.filter.filter("")
                        rootView!!.recyclerViewExpenseList.visibility = View.VISIBLE
                        rootView!!.txtExpSearchInstructions.visibility = View.GONE
                    } else {
                        groupExpenseAdapter!!.filter.filter(p0) { count ->
                            if (count == 0) {
                                rootView!!.recyclerViewExpenseList.visibility = View.GONE
                                rootView!!.txtExpSearchInstructions.visibility = View.VISIBLE
                            } else {
                                rootView!!.recyclerViewExpenseList.visibility = View.VISIBLE
                                rootView!!.txtExpSearchInstructions.visibility = View.GONE
                            }
                        }
                    }
                    return false
                }
            })

            // Together with clearFocus above, this keeps the search field from taking focus when
            // the menu is built.
            searchView!!.isFocusable = false
            // Closing the search restores the list and the bill button and hides the no-results
            // text.
            searchView!!.setOnCloseListener(object : SearchView.OnCloseListener {
                override fun onClose(): Boolean {
                    rootView!!.recyclerViewExpenseList.visibility = View.VISIBLE
                    rootView!!.txtExpSearchInstructions.visibility = View.GONE
                    rootView!!.action_bill.visibility = View.VISIBLE
                    return false
                }

            })
            // Losing focus collapses the search item and returns it to its icon. Gaining focus
            // hides the bill button.
            searchView!!.setOnQueryTextFocusChangeListener(object : View.OnFocusChangeListener {
                override fun onFocusChange(v: View?, hasFocus: Boolean) {
                    if (!hasFocus) {
                        rootView!!.action_bill.visibility = View.VISIBLE
                        searchItem!!.collapseActionView()
                        searchView!!.isIconified = true
                    } else {
                        rootView!!.action_bill.visibility = View.GONE
                    }
                }

            })
        } catch (e: Exception) {
            e.printStackTrace()
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Styles the search item: white icons, a "Search..." hint, white text and a lighter hint
     * colour. Each pass of the loop sets every item's icon and restyles the one search view found
     * under R.id.action_search.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        for (i in 0 until menu.size()) {
            menu.getItem(i).setIcon(R.drawable.ic_search_white)
            var searchView  = menu.findItem(R.id.action_search).actionView as SearchView
            searchView.queryHint = "Search..."
            // Text and hint colors of the search field
            val editText = searchView.findViewById<EditText>(R.id.search_src_text)
            editText.setTextColor(
                ContextCompat.getColor(
                    fragActivity!!,
                    android.R.color.white
                )
            )
            editText.setHintTextColor(
                ContextCompat.getColor(
                    fragActivity!!,
                    R.color.colorLightWhite
                )
            )
            searchView.findViewById<ImageView>(R.id.search_close_btn).setColorFilter(
                ContextCompat.getColor(
                    fragActivity!!,
                    R.color.colorWhite
                )
            )
            searchView.findViewById<ImageView>(R.id.search_button)
                ?.setColorFilter(
                    ContextCompat.getColor(
                        fragActivity!!,
                        android.R.color.white
                    )
                )
            searchView.findViewById<ImageView>(R.id.search_mag_icon)
                ?.setColorFilter(
                    ContextCompat.getColor(
                        fragActivity!!,
                        android.R.color.white
                    )
                )
        }
    }

    companion object {
        /**
         * Returns an instance with no arguments. getData reads group_id and the other values from
         * arguments, so they must be set before the view is created.
         */
        fun newExpFragInstance(): GroupExpenseFragment {
            return GroupExpenseFragment()
        }
    }

    /**
     * When the fragment is shown again, an open FAB menu is closed without animateFAB's toggle,
     * and group changes flagged by GroupDetailActivity are applied to the fields and the title.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            try {
                if (isFabOpen) {
                    rootView!!.fabMore.startAnimation(rotateBackward)
                    rootView!!.fabAddExp.startAnimation(fabClose)
                    rootView!!.fabAddTransfer.startAnimation(fabClose)
                    rootView!!.cardAddTransfer.startAnimation(fabClose)
                    rootView!!.cardAddExp.startAnimation(fabClose)
                    rootView!!.fabAddExp.isClickable = false
                    rootView!!.fabAddTransfer.isClickable = false
                    rootView!!.txtAddExp.isClickable = false
                    rootView!!.txtAddTransfer.isClickable = false
                    rootView!!.swipeExpenseList.setBackgroundColor(Color.TRANSPARENT)
                    rootView!!.swipeExpenseList.alpha = 1f
                    rootView!!.recyclerViewExpenseList.isLayoutFrozen = false
                    rootView!!.recyclerViewExpenseList.isClickable = true
                    rootView!!.recyclerViewExpenseList.isEnabled = true
                    isFabOpen = false
                    Timber.i("Fab Button = $isFabOpen")
                }
                // The flag is cleared before the values are copied, so each flagged update is
                // applied once.
                if (GroupDetailActivity.isUpdateForExpense) {
                    GroupDetailActivity.isUpdateForExpense = false
                    // The group's name and currency are read from the same GroupDetailActivity
                    // object that replaces groupObj.
                    groupObj = GroupDetailActivity.groupobject
                    groupName = GroupDetailActivity.groupobject.name
                    groupCurrency = GroupDetailActivity.groupobject.currencyID
                    rootView!!.toolbarTitle.text = groupName
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must be a BaseActivity. Any other activity fails this cast with a
        // ClassCastException.
        fragActivity = activity as BaseActivity
        Timber.i("onAttached called")
    }

    override fun onResume() {
        super.onResume()
        // Brings the list and empty-state visibility back in line with grpExpenseList when the
        // screen resumes.
        hideList()
    }
}
