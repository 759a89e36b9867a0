/*
 * Displays one group member's contact details, weight, cost, paid and balance figures and their
 * transaction list, and lets the user call, email, edit or delete that member. onCreate fills the
 * shared state from the launching Bundle, then initData starts a chain of two background queries:
 * getTransferHistoryData clears and refills transactionList with transfers and then calls
 * getExpHistoryData, which appends expenses, builds expMemberList and only then runs
 * setTotalAmount, setTotalCost and hideList, so the figures are computed after both loads finish.
 * The progress dialog pd is shown before the chain and is dismissed at its end or in its failure
 * branches. Editing goes through a screen opened for a result; onActivityResult sets the static
 * TransferDetailsActivity.isUpdateTransaction flag, and onResume, which runs afterwards, sees it
 * and reloads the whole chain. Deleting goes through a confirmation dialog, deleteMember and a
 * push notification to the group's other members.
 */
package com.renrifen.costsplit.ui.groupdetail.groupmember.memberdetail

import android.Manifest
import android.app.ActionBar
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.renrifen.costsplit.R
import com.renrifen.costsplit.retrofit.appUpdate.AppResponse
import com.renrifen.costsplit.ui.base.BaseActivity
import com.renrifen.costsplit.ui.groupdetail.GroupDetailActivity
import com.renrifen.costsplit.ui.groupdetail.groupexpense.TransactionDetail
import com.renrifen.costsplit.ui.groupdetail.groupexpense.transferdetails.TransferDetailsActivity
import com.renrifen.costsplit.ui.groupdetail.groupmember.Member
import com.renrifen.costsplit.ui.groupdetail.groupmember.addmember.AddMemberActivity
import com.renrifen.costsplit.ui.login.LoginActivity
import com.renrifen.costsplit.ui.main.MainActivity
import com.renrifen.costsplit.ui.profile.ProfileActivity
import com.renrifen.costsplit.ui.utils.RecyclerTouchListener
import com.renrifen.costsplit.ui.utils.SessionManager
import com.renrifen.costsplit.ui.utils.Utils
import com.parse.DeleteCallback
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser

import java.math.RoundingMode
import java.text.DecimalFormat

import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

/**
 * Shows a member's profile, balance and payment history.
 *
 * The balance for [memberId] is computed in two parts (see [setTotalCost]):
 *
 *  - **paid** ([setTotalPaid]) — every payment with `pay_by_id == memberId` adds its full amount.
 *  - **cost** — the member's share of every expense they take part in, regardless of who
 *    actually paid. Each expense's `weight` JSON array lists
 *    `{"id": userId, "weight": parts}`; the cost share is `amount * (weight / totalWeight)`.
 *
 * Transfers (get_by_id != null) skip the weight logic: a transfer received by the member adds
 * its full amount to the cost side.
 */
class MemberDetailActivity : BaseActivity(), View.OnClickListener {

    /**
     * Yes/no prompt shown before placing a phone call; a new Dialog is built each time
     * callToMemberDialog runs.
     */
    private var callDialogInstance: Dialog? = null
    private var mEmail: String? = null
    /**
     * Whatever getUserInfo returns for this activity, fetched once in onCreate.
     */
    private var info: AppResponse? = null
    private var updatedMember: String? = null
    private var updatedMobile: String? = null
    private var updatedWeight: String? = null
    private var updatedEmail: String? = null
    private var groupId: String? = null
    private var groupName: String? = null
    private var groupCurrency: String? = null
    private var mMobile: String? = null
    private var groupIcon: String? = null
    private var groupIsShare: String? = null
    private var groupShareCode: Int? = null
    internal var groupObj: ParseObject? = null
    /**
     * Id of the member whose figures are shown; every filter and balance comparison in the load
     * and calculation code is made against this value, and onActivityResult can replace it with
     * "updatedMemberID" before the next reload.
     */
    private var memberId: String? = null
    private var loginUser: ParseUser? = null
    /**
     * Member record taken from the launching Bundle; its "name" goes into the text of the deletion
     * notification and it is passed back to the edit screen.
     */
    internal var memberObj: ParseObject? = null
    private var updatedProfile: String? = null
    private var session: SessionManager? = null
    private var icon: String? = null
    private var deleteMenuItem: MenuItem? = null
    private var editMenuItem: MenuItem? = null
    private var emailDialogInstance: Dialog? = null
    private var dialogInstance: Dialog? = null
    internal var deleteDialogInstance: Dialog? = null
    /**
     * Value of the "isEditable" intent extra, read in onPrepareOptionsMenu and forwarded to the
     * edit screen under "isEmailEdit".
     */
    private var isEditable: Boolean = false
    /**
     * Menu kept from onCreateOptionsMenu so onActivityResult can change the edit item's
     * visibility; it is null until the menu has been created.
     */
    private var menu: Menu? = null
    private lateinit var mLayoutManager: LinearLayoutManager
    private lateinit var memberDetailsAdapter: MemberDetailsAdapter
    /**
     * Progress dialog created in getDataFromIntent; shown before each reload and dismissed by
     * setTotalCost, by the failure branches of the queries or in sendDeleteMemberNotification,
     * each dismiss guarded by isFinishing.
     */
    internal var pd: Dialog? = null
    /**
     * Balance after two-decimal CEILING rounding and after snapping values within 0.1 of zero to
     * 0.0; it is the number txtBalance shows and the one that picks the red or green colour.
     */
    internal var newBalance: Double? = null
    /**
     * Scratch value: inside setTotalCost it holds the amount of the transaction currently visited,
     * not a total over the group.
     */
    private var totalAmount: Double = 0.0
    /**
     * Sum of every amount whose pay_by_id equals memberId, transfers included, as shown in
     * txtTotalPaid.
     */
    private var totalPaid: Double = 0.0
    /**
     * Unrounded paid-minus-cost result of the last setTotalCost run; reset to 0.0 at its start and
     * left at 0.0 when there are no transactions.
     */
    private var balance: Double = 0.0
    /**
     * Transfers and expenses that involve memberId, newest first; created once in
     * getDataFromIntent and afterwards only cleared and refilled in place, never reassigned, since
     * the adapter was built on it in initData.
     */
    private var transactionList: ArrayList<TransactionDetail>? = null

    /** Total amount paid by [memberId], keyed by member id. */
    private lateinit var paidHashMap: HashMap<String?, Double>
    /**
     * Holds the single paidHashMap after setTotalPaid when transactionList is non-empty; stays
     * empty otherwise.
     */
    private lateinit var paidHashMapList: ArrayList<HashMap<String?, Double>>

    /** Cost share of [memberId] (each payment's amount split by weight, plus transfers received). */
    private lateinit var memberHashMap: HashMap<String?, Double>
    /**
     * Holds the single memberHashMap after setTotalCost when transactionList is non-empty; stays
     * empty otherwise.
     */
    private lateinit var memberHashMapList: ArrayList<HashMap<String?, Double>>

    /**
     * One Member per weight entry of each kept expense, carrying the participant id, their weight
     * and the payment_id of that expense; setTotalCost looks up the member's share through it.
     */
    private val expMemberList = ArrayList<Member>()
    /**
     * Request code for the edit screen; onActivityResult reacts only to this code.
     */
    private val editMemberCode = 2000
    /**
     * Request code for the CALL_PHONE permission prompt, matched again in
     * onRequestPermissionsResult.
     */
    private val myPermissionCodeCall = 10

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member_detail)
        try {
            val bundle = intent.extras
            info = getUserInfo(this@MemberDetailActivity)
            loadAd(findViewById<FrameLayout>(R.id.adView), this@MemberDetailActivity)
            // The order matters: getDataFromIntent creates pd, transactionList and groupCurrency,
            // which initData reads with !!. Any exception stops the remaining steps and is only
            // printed, so the screen can stay partly set up.
            getDataFromIntent(bundle)
            setupData(bundle)
            initData()
            setOnClick()
            recyclerClick()

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /** Shows the offline placeholder or the main content depending on network availability. */
    private fun showOfflinePlaceholder() {
        if (checkInternet(this@MemberDetailActivity)) {
            val offlineLayout=findViewById<ConstraintLayout>(R.id.offlineLayout)
            offlineLayout.visibility = View.GONE
            val scrollMainLayout=findViewById<NestedScrollView>(R.id.scrollMain)
            scrollMainLayout.visibility = View.VISIBLE
        } else {
            val offlineLayout=findViewById<ConstraintLayout>(R.id.offlineLayout)
            offlineLayout.visibility = View.VISIBLE
            val scrollMainLayout=findViewById<NestedScrollView>(R.id.scrollMain)
            scrollMainLayout.visibility = View.GONE
        }
    }

    /**
     * With no transactions the three amount fields each get the currency followed by 0.0,
     * overriding what setTotalAmount and setTotalCost wrote, and the empty message replaces the
     * list; e.g. groupCurrency "EUR" gives "EUR 0.0" in every field. With transactions only the
     * two views' visibility changes and the computed figures stay.
     */
    private fun hideList() {
        if (transactionList!!.isEmpty()) {
            val zeroCost = groupCurrency + " 0.0"
            val totalCostTextView = findViewById<TextView>(R.id.txtTotalCosts)
            totalCostTextView.text = zeroCost
            val totalPaidTextView = findViewById<TextView>(R.id.txtTotalPaid)
            totalPaidTextView.text = zeroCost
            val balanceTextView = findViewById<TextView>(R.id.txtBalance)
            balanceTextView.text = zeroCost
            val txtNoTransaction=findViewById<TextView>(R.id.txtNoTransaction)
            txtNoTransaction.visibility = View.VISIBLE
            val recyclerMemberExpense=findViewById<RecyclerView>(R.id.recyclerMemberExpense)
            recyclerMemberExpense.visibility = View.GONE
        } else {
            val text = findViewById<TextView>(R.id.txtNoTransaction)
            text.visibility = View.GONE
            val recyclerMemberExpense=findViewById<RecyclerView>(R.id.recyclerMemberExpense)
            recyclerMemberExpense.visibility = View.VISIBLE
        }
    }

    /**
     * Sets up the list and starts the first load; offline, a toast is shown instead and pd is
     * never shown, so nothing needs dismissing.
     */
    private fun initData() {
        val recyclerMemberExpense=findViewById<RecyclerView>(R.id.recyclerMemberExpense)

        mLayoutManager = LinearLayoutManager(this)
        recyclerMemberExpense.layoutManager = mLayoutManager
        findViewById<RecyclerView>(R.id.recyclerMemberExpense).addItemDecoration(
                DividerItemDecoration(
                        this@MemberDetailActivity,
                        DividerItemDecoration.VERTICAL
                )
        )

        memberDetailsAdapter = MemberDetailsAdapter(this@MemberDetailActivity, transactionList!!, groupCurrency)
        recyclerMemberExpense.adapter = memberDetailsAdapter
        showOfflinePlaceholder()
        if (checkInternet(this@MemberDetailActivity)) {
            // pd stays up until the end of the chain started here, normally until setTotalCost
            // finishes after both queries.
            pd!!.show()
            getTransferHistoryData()
        } else {
            Toast.makeText( this@MemberDetailActivity,resources.getString(R.string.errInternet), Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * Sums every payment this member made (`pay_by_id == memberId`) into [totalPaid] and shows
     * it. If the sum is 0, the paid field shows 0.0.
     */
    private fun setTotalAmount() {
        // Reset first so a reload does not add onto the previous total. With an empty list the
        // method ends after this reset and leaves txtTotalPaid untouched; hideList then writes the
        // zero text.
        totalPaid = 0.0

        if (transactionList!!.isNotEmpty()) {
            for (i in transactionList!!.indices) {
                val payById: String? = transactionList!![i].pay_by_id
                // Any transaction counts here, expense or transfer, as long as this member is its
                // payer; e.g. an expense of 40 and a transfer of 10 both paid by the member give
                // 50.
                if (memberId == payById) {
                    val amount: Double = transactionList!![i].amount!!
                    totalPaid += amount
                }
            }

            if (totalPaid != 0.0) {
                if (totalPaid.toString().contains(",")) {
                    totalPaid = java.lang.Double.parseDouble(totalPaid.toString().replace(",", "."))
                }

                // Two decimals rounded with CEILING, i.e. toward positive infinity: 12.341 becomes
                // "12.35" and -12.349 becomes "-12.34".
                val df = DecimalFormat("0.00")
                df.roundingMode = RoundingMode.CEILING
                if (totalPaid.toString().contains(",")) {
                    totalPaid = java.lang.Double.parseDouble(totalPaid.toString().replace(",", "."))
                }
                val totalPaidString = df.format(totalPaid)
                val totalPaidTemp: String
                // DecimalFormat built from a pattern uses the default locale's symbols, which may
                // put a comma as decimal separator; the comma is swapped for a dot so the text
                // always shows a dot.
                if (totalPaidString.contains(",")) {
                    totalPaidTemp = totalPaidString.replace(",", ".")
                } else {
                    totalPaidTemp = totalPaidString
                }

                val strAmt = "$groupCurrency $totalPaidTemp"
                val totalPaidTextView = findViewById<TextView>(R.id.txtTotalPaid)
                totalPaidTextView.text = strAmt
            } else {
                val strAmt = "$groupCurrency 0.0"
                val totalPaidTextView = findViewById<TextView>(R.id.txtTotalPaid)
                totalPaidTextView.text = strAmt
            }

        }


    }

    /**
     * Fills [paidHashMap] with the total [memberId] paid: each amount where `pay_by_id == memberId`
     * starts or adds to the running total; if the member never paid, the entry is 0.0.
     * Used later in setTotalCost to compute the balance.
     */
    private fun setTotalPaid() {
        // Fresh maps on every call, so totals from an earlier load are dropped before summing.
        paidHashMapList = ArrayList()
        paidHashMap = HashMap()
        // Payer ids of all transactions; each entry's pay_by_id must be non-null here or the !!
        // below throws.
        val payByIdList = java.util.ArrayList<String>()
        if (transactionList!!.isNotEmpty()) {

            for (i in transactionList!!.indices) {
                val payById = transactionList!![i].pay_by_id
                payByIdList.add(payById!!)
            }
        }


        if (transactionList!!.isNotEmpty()) {

            for (i in transactionList!!.indices) {
                val transactionObj = transactionList!![i]
                val amount = transactionObj.amount!!
                val payById = transactionObj.pay_by_id


                // When the member paid nothing in the list every pass writes 0.0, so the map still
                // ends with memberId mapped to 0.0; when they paid, only their own rows are
                // summed, e.g. 30 and 20 give 50.
                if (payByIdList.contains(memberId)) {
                    if (payById == memberId) {
                        if (paidHashMap.containsKey(memberId)) {
                            val total = paidHashMap[memberId]!! + amount
                            paidHashMap[memberId] = total
                        } else {
                            paidHashMap[memberId] = amount
                        }
                    }
                } else {
                    paidHashMap[memberId] = 0.0
                }

            }

            // Added only for a non-empty list; with an empty list paidHashMap stays empty and
            // setTotalCost then keeps balance at 0.0.
            paidHashMapList.add(paidHashMap)

        }
    }

    /**
     * Aggregates the cost side of this member's balance and renders txtTotalCosts/txtBalance.
     *
     * First, setTotalPaid() populates paidHashMap. Then iterates transactionList:
     *  - If get_by_id is null (expense, not transfer), adds the member's weighted share of that
     *    payment (amount * weight / total_weight) to memberHashMap.
     *  - If get_by_id == memberId (transfer received), adds the full amount to memberHashMap.
     *
     * Balance = paidHashMap[memberId] - memberHashMap[memberId] (what they paid minus what they owe).
     * Values within ±0.10 of zero are shown as 0.
     */
    private fun setTotalCost() {

        // Must run first: the balance at the end of this method reads the paidHashMap that
        // setTotalPaid rebuilds.
        setTotalPaid()

        memberHashMapList = ArrayList()
        memberHashMap = HashMap()
        balance = 0.0
        if (transactionList!!.isNotEmpty()) {
            for (i in transactionList!!.indices) {
                val transactionObj = transactionList!![i]
                val amount = transactionObj.amount!!
                totalAmount = amount
                val getById = transactionObj.get_by_id
                val id = transactionObj.id
                if (getById == null) {
                    // Walks every weight entry and keeps the ones whose id is this member and
                    // whose payment_id equals this expense's id; only those entries add cost.
                    for (j in expMemberList.indices) {
                        val expMember = expMemberList[j]
                        val userId = expMember.id!!
                        val paymentId = expMember.payment_id
                        if (userId == memberId) {
                            val weight = expMember.weight!!
                            if (transactionObj.total_weight != null) {
                                // total_weight is set by getExpHistoryData to the sum of this
                                // payment's weights; an expense without it adds no cost. The
                                // division is done on Double, so a total of 0 gives a non-finite
                                // share rather than an exception.
                                val totalWeight = Integer.parseInt(transactionObj.total_weight!!)
                                // Example: amount 90 with total weight 3 gives 30 per weight unit,
                                // and a member with weight 2 is charged 60; a second expense adds
                                // its own share to the same entry.
                                val perWeightAmount =
                                    totalAmount / totalWeight
                                if (id == paymentId) {
                                    if (memberHashMap.containsKey(userId)) {
                                        val cost = memberHashMap[userId]
                                        val amt = cost!! + perWeightAmount * weight
                                        memberHashMap[userId] = amt
                                    } else {
                                        memberHashMap[userId] = weight * perWeightAmount
                                    }
                                }
                            }

                        }
                    }
                } else {

                    // A transfer counts as cost only for its receiver; for its payer it already
                    // counted on the paid side. Example: a received transfer of 25 on top of an
                    // expense share of 60 gives a cost of 85.
                    if (getById == memberId) {
                        if (memberHashMap.containsKey(memberId)) {
                            val amt = memberHashMap[memberId]!! + totalAmount
                            memberHashMap[memberId] = amt
                        } else {
                            memberHashMap[memberId] = totalAmount
                        }
                    }

                }

            }


            memberHashMapList.add(memberHashMap)
            Timber.i("memberHashMap --> $memberHashMap")

            // Formatting matches setTotalAmount: two decimals, CEILING, comma replaced by a dot; a
            // member with no cost entry gets "0.0".
            if (memberHashMap.containsKey(memberId)) {
                val df = DecimalFormat("0.00")
                df.roundingMode = RoundingMode.CEILING
                val totalCostString = df.format(memberHashMap[memberId])
                val totalCostTemp: String
                if (totalCostString.contains(",")) {
                    totalCostTemp = totalCostString.replace(",", ".")
                } else {
                    totalCostTemp = totalCostString
                }


                val strAmt = "$groupCurrency $totalCostTemp"
                val txtTotalCosts=findViewById<TextView>(R.id.txtTotalCosts)
                txtTotalCosts.text = strAmt
            } else {
                val strAmt = "$groupCurrency 0.0"
                val txtTotalCosts=findViewById<TextView>(R.id.txtTotalCosts)
                txtTotalCosts.text = strAmt
            }

        }

        // Guarantees a cost entry so the subtraction below can run; with paid 90 and no cost the
        // balance is 90.
        if (!memberHashMap.containsKey(memberId)) {
            memberHashMap[memberId] = 0.0
        }

        // paidHashMap holds memberId whenever transactionList is non-empty, so only an empty list
        // leaves balance at 0.0 here.
        if (paidHashMap.containsKey(memberId)) {
            if (memberHashMap.containsKey(memberId)) {
                val paid = paidHashMap[memberId]
                val cost = memberHashMap[memberId]
                balance = paid!! - cost!!
            }
        }

        var balanceStr = balance.toString()
        if (balanceStr.contains(",")) {
            balanceStr = balanceStr.replace(",", ".")
            balance = java.lang.Double.parseDouble(balanceStr)
        }

        val df = DecimalFormat("0.00")
        df.roundingMode = RoundingMode.CEILING
        // Example: a raw balance of 29.994 formats to "30.00" and parses back to 30.0; a raw -0.15
        // stays "-0.15" and is shown in red.
        var amtString = df.format(balance)
        if (amtString.contains(",")) {
            amtString = amtString.replace(",", ".")
        }

        newBalance = java.lang.Double.parseDouble(amtString)
        // Snaps small leftovers of weighted splits to zero: after rounding, anything from -0.1 to
        // 0.1 becomes 0.0, so 0.083 rounds up to 0.09 and then becomes 0.0, while 0.11 is kept.
        if (newBalance != 0.0) {
            if (newBalance!! > 0.0) {
                if (this.newBalance!! <= 0.1) {
                    newBalance = 0.0
                }
            } else {
                if (this.newBalance!! < 0.0) {
                    if (this.newBalance!! >= -0.1) {
                        newBalance = 0.0
                    }
                }
            }
        } else {
            newBalance = 0.0
        }

        val balanceText = "$groupCurrency $newBalance"
        Timber.i("balancee --> $balance")
        Timber.i("member_amount --> $newBalance")
        val txtBalance=findViewById<TextView>(R.id.txtBalance)
        txtBalance.text = balanceText
        // A zero balance means cost equals paid, so the cost field is overwritten with the paid
        // field's text to keep both figures identical on screen.
        if (newBalance ==  0.0) {
            val txtTotalCosts=findViewById<TextView>(R.id.txtTotalCosts)
            val txtTotalPaid=findViewById<TextView>(R.id.txtTotalPaid)
            txtTotalCosts.text = txtTotalPaid.text.toString()
        }
        // A negative balance means the member owes money and is shown in red; zero and positive
        // balances are shown in green.
        if (newBalance!! < 0) {
            findViewById<TextView>(R.id.txtBalance).setTextColor(
                    ContextCompat.getColor(this@MemberDetailActivity, R.color.colorRed)
            )
        } else {
            findViewById<TextView>(R.id.txtBalance).setTextColor(
                    ContextCompat.getColor(this@MemberDetailActivity, R.color.colorGreen)
            )
        }

        // End of the normal load chain: the dialog shown in initData or by the retry button is
        // closed here.
        if (!isFinishing)
            pd!!.dismiss()
    }

    /**
     * Loads expenses (group_id match, get_by_id == null) and adds to transactionList every
     * expense where this member is a participant (in the weight array) or the payer.
     *
     * Participant names are resolved from GroupDetailActivity.mainMemberList. Once the last
     * payment is processed, the weight arrays are collected into expMemberList (per-participant
     * shares), each payment's total weight is set, and the totals and balance are computed.
     */
    private fun getExpHistoryData() {
        val query = ParseQuery.getQuery<ParseObject>("payments")
        query.whereEqualTo("group_id", groupObj)
        // Every row: without a limit the server answers only its first 100.
        query.setLimit(Int.MAX_VALUE)
        // Only rows without a receiver are fetched, i.e. expenses; transfers were loaded by
        // getTransferHistoryData before this call.
        query.whereEqualTo("get_by_id", null)
        // The payer is included so its name and id can be read without another request per row.
        query.include("pay_by_id")
        query.findInBackground(FindCallback<ParseObject> { objects, e ->
            if (e == null) {
                if (objects!!.isNotEmpty()) {
                    for (p in objects.indices) {
                        val paymentObj = objects[p]

                        val payer: ParseObject? =
                                paymentObj.getParseObject("pay_by_id")


                        val eObj = TransactionDetail()
                        eObj.id = (paymentObj.objectId)
                        eObj.description = (paymentObj.getString("description"))
                        // A payment whose payer object is missing throws at this !! inside the
                        // callback.
                        eObj.pay_by_name = payer!!.getString("name")
                        eObj.pay_by_id = payer.objectId
                        eObj.amount = paymentObj.getNumber("amount")!!.toDouble()
                        eObj.date = paymentObj.getDate("date")

                        // JSON array of entries with "id" and "weight"; read here for names and
                        // filtering, and again below to build expMemberList.
                        eObj.weight = paymentObj.getJSONArray("weight")
                        if (paymentObj.getString("icon") != "") {
                            eObj.icon = (getAwsUrl() + "groups/" +
                                    groupObj!!.objectId +
                                    "/" +
                                    paymentObj.getString("icon"))
                        }

                        // idSet keeps a participant's name from being listed twice when the same
                        // id appears more than once in one weight array.
                        val idSet = ArrayList<String>()
                        var getByName = ""
                        for (j in 0 until eObj.weight!!.length()) {
                            val userId = eObj.weight!!.getJSONObject(j).getString(
                                    "id"
                            )
                            // Each weight entry's id is matched against
                            // GroupDetailActivity.mainMemberList, a shared list filled elsewhere;
                            // ids not found there add no name.
                            for (k in GroupDetailActivity.mainMemberList.indices) {
                                val memberObj =
                                        GroupDetailActivity.mainMemberList[k].memberObject
                                if (memberObj != null && memberObj.objectId != null) {
                                    if (userId == memberObj.objectId) {
                                        if (!idSet.contains(userId)) {
                                            idSet.add(userId)
                                            // The last entry gets no trailing separator, so two
                                            // participants named X and Y give "X, Y".
                                            if (j == eObj.weight!!.length() - 1
                                            ) {
                                                getByName = getByName + memberObj
                                                        .getString("name")
                                                eObj.getByName = getByName
                                            } else {
                                                getByName = getByName + memberObj
                                                        .getString("name") + ", "
                                                eObj.getByName = getByName
                                            }
                                        }
                                    }
                                }
                            }

                            // The expense is kept if the member is a participant or the payer. The
                            // same eObj is tested once per weight entry, and an overlapping load
                            // brings a copy of it, so the id check stops it from being added
                            // twice. An expense with an empty weight array never reaches this
                            // check and is not added, even when this member paid it.
                            if (userId == memberId || eObj.pay_by_id == memberId) {
                                if (transactionList!!.none { it.id == eObj.id }) {
                                    transactionList!!.add(eObj)
                                }
                            }

                        }

                        Log.e("transactionList", transactionList.toString())

                        // The last payment triggers the totals; the loop runs inside one callback,
                        // so every earlier payment has already been added to transactionList at
                        // this point.
                        if (p == objects.size - 1) {
                            if (transactionList!!.isNotEmpty()) {
                                // Turns each weight entry into a Member tied to its payment id.
                                // Transactions without a weight array, such as the transfers
                                // loaded in getTransferHistoryData, are skipped. expMemberList is
                                // cleared with transactionList at each reload.
                                for (k in transactionList!!.indices) {
                                    val transactionObj = transactionList!![k]
                                    if (transactionObj.weight != null) {
                                        for (j in 0 until transactionObj.weight!!.length()) {
                                            val jsonObject =
                                                    transactionObj.weight!!.getJSONObject(j)
                                            val id = jsonObject.getString("id")
                                            val weight = jsonObject.getInt("weight")
                                            val expMember = Member()
                                            expMember.id = id
                                            expMember.weight = weight
                                            expMember.payment_id =
                                                    transactionObj.id
                                            // The duplicate check relies on Member's equality, so
                                            // it depends on how Member compares id, weight and
                                            // payment_id.
                                            if (!expMemberList.contains(
                                                            expMember
                                                    )
                                            )
                                                expMemberList.add(expMember)

                                        }

                                    }

                                }

                                // total_weight of each expense is the sum of its entries' weights,
                                // e.g. weights 1, 2 and 3 give "6"; it is reassigned as the sum
                                // grows, so the final value is the full sum. Transfers have no
                                // entries and keep total_weight unset.
                                for (k in transactionList!!.indices) {
                                    val transactionObj = transactionList!![k]
                                    val paymentId = transactionObj.id
                                    var totalWt = 0
                                    for (i in expMemberList.indices) {
                                        if (paymentId == expMemberList[i].payment_id) {
                                            if (expMemberList[i].weight != null) {
                                                totalWt += expMemberList[i].weight!!

                                                transactionObj.total_weight =
                                                        totalWt.toString()

                                            }
                                        }
                                    }

                                    // Runs once, after the last transaction's total weight has
                                    // been set, so setTotalCost sees every total_weight.
                                    if (k == transactionList!!.size - 1) {
                                        //-------- Calculate total amount that member pay--------
                                        setTotalAmount()

                                        //--------Calculate The total costs that member pays--------
                                        setTotalCost()

                                        //------------Code to show transaction list in (new to old)-----
                                        transactionList!!.sortBy { it.date }
                                        // sortBy followed by reverse puts the newest first; sortBy
                                        // places null dates first, so entries without a date end
                                        // up last.
                                        transactionList!!.reverse()

                                        memberDetailsAdapter.notifyDataSetChanged()
                                        //-----------Used to hide/show no transaction text---------
                                        hideList()
                                    }
                                }

                            } else {
                                //-------- Calculate total amount that member pay--------
                                setTotalAmount()

                                //--------Calculate The total costs that member pays--------
                                setTotalCost()

                                //------------Code to show transaction list in (new to old)-----
                                transactionList!!.sortBy { it.date }
                                // Reached when neither a transfer nor an expense involves this
                                // member; the calculations then leave every figure at zero and
                                // hideList shows the empty message.
                                transactionList!!.reverse()

                                memberDetailsAdapter.notifyDataSetChanged()
                                //-----------Used to hide/show no transaction text---------
                                hideList()

                                if (!isFinishing)
                                    pd!!.dismiss()
                            }

                        }
                    }
                } else {

                    //-------- Calculate total amount that member pay--------
                    setTotalAmount()

                    //--------Calculate The total costs that member pays--------
                    setTotalCost()

                    //------------Code to show transaction list in (new to old)-----
                    transactionList!!.sortBy { it.date }
                    // No expenses exist in the group at all, so the figures come from the
                    // transfers alone.
                    transactionList!!.reverse()

                    memberDetailsAdapter.notifyDataSetChanged()
                    //-----------Used to hide/show no transaction text---------
                    hideList()

                    if (!isFinishing)
                        pd!!.dismiss()
                }
            } else {
                if (!isFinishing)
                    pd!!.dismiss()
                // An expired session logs the user out, clears the stored session preferences and
                // sends them to LoginActivity instead of showing figures.
                if (e.code == ParseException.INVALID_SESSION_TOKEN) {
                    Toast.makeText(
                            applicationContext,
                            getString(R.string.strSessionExpired),
                            Toast.LENGTH_LONG
                    ).show()
                    ParseUser.logOut()
                    session!!.clearPreference()
                    redirectToActivity(this@MemberDetailActivity, LoginActivity::class.java, true, null)
                } else {
                    //-------- Calculate total amount that member pay--------
                    setTotalAmount()

                    //--------Calculate The total costs that member pays--------
                    setTotalCost()

                    //------------Code to show transaction list in (new to old)-----
                    transactionList!!.sortBy { it.date }
                    // Any other query error still computes and shows figures from the transfers
                    // already loaded, but pd was already dismissed above.
                    transactionList!!.reverse()

                    memberDetailsAdapter.notifyDataSetChanged()
                    //-----------Used to hide/show no transaction text---------
                    hideList()
                }
            }
        })
    }


    /**
     * Clears transactionList and loads transfers (get_by_id != null) where this member is the
     * payer or the receiver. After parsing, sorts the list, then calls getExpHistoryData() to
     * add the expenses.
     */
    private fun getTransferHistoryData() {

        try {

            // Both lists are emptied before querying so a reload replaces the data rather than
            // appending to it; the id checks further down still guard against a second load that
            // overlaps this one.
            transactionList!!.clear()
            expMemberList.clear()

            val query = ParseQuery.getQuery<ParseObject>("payments")
            query.whereEqualTo("group_id", groupObj)
            query.setLimit(Int.MAX_VALUE)
            // Only rows that have a receiver are transfers.
            query.whereNotEqualTo("get_by_id", null)
            query.include("pay_by_id")
            // Both sides are included so the payer's and receiver's names are available without
            // extra requests.
            query.include("get_by_id")
            query.findInBackground(FindCallback<ParseObject> { objects, e ->
                if (e == null) {
                    if (objects!!.isNotEmpty()) {
                        for (i in objects.indices) {
                            val `object` = objects[i]
                            val payer = `object`.getParseObject("pay_by_id")
                            val payById = payer!!.objectId
                            val receiver = `object`.getParseObject("get_by_id")
                            val getById = receiver!!.objectId
                            val getByName = receiver.getString("name")
                            // Only transfers this member sent or received are kept; the group's
                            // other transfers are skipped.
                            if (payById == memberId || getById == memberId) {
                                val eObj = TransactionDetail()
                                eObj.description = `object`.getString("description")
                                eObj.pay_by_name = payer.getString("name")
                                eObj.pay_by_id = payById
                                eObj.amount = `object`.getNumber("amount")!!.toDouble()
                                eObj.date = `object`.getDate("date")

                                eObj.get_by_id = getById
                                eObj.getByName = getByName
                                if (`object`.getString("icon") != "") {
                                    eObj.icon = (getAwsUrl() + "groups/" +
                                            groupObj!!.objectId +
                                            "/" +
                                            `object`.getString("icon"))
                                }

                                // The Parse row is kept so the detail screen can receive it as the
                                // "transaction" parcelable.
                                eObj.transactionObj = `object`
                                eObj.id = `object`.objectId

                                // An overlapping load (onCreate and onResume) may have added it.
                                if (transactionList!!.none { it.id == eObj.id }) transactionList!!.add(eObj)
                            }

                            // After the last row the transfer-only list is shown at once, then
                            // expenses are loaded; the list is sorted again once the expenses are
                            // added.
                            if (i == objects.size - 1) {
                                transactionList!!.sortBy { it.date }
                                transactionList!!.reverse()
                                memberDetailsAdapter.notifyDataSetChanged()
                                hideList()
                                getExpHistoryData()
                            }
                        }
                    } else {
                        // With no transfers the chain still continues to the expense load, where
                        // the totals are computed and pd is dismissed.
                        hideList()
                        getExpHistoryData()
                    }
                } else {
                    // A failed transfer query also continues to the expense load, so the screen
                    // still gets figures from expenses alone.
                    getExpHistoryData()
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Every tappable view in the header is routed to this activity's onClick.
     */
    private fun setOnClick() {
        val txtEmail=findViewById<TextView>(R.id.txtEmail)
        txtEmail.setOnClickListener(this)
        val imgEmail=findViewById<ImageView>(R.id.imgEmail)
        imgEmail.setOnClickListener(this)
        val txtContact=findViewById<TextView>(R.id.txtContact)
        txtContact.setOnClickListener(this)
        val imgContact=findViewById<ImageView>(R.id.imgContact)
        imgContact.setOnClickListener(this)
        val imgPerson=findViewById<ImageView>(R.id.imgPerson)
        imgPerson.setOnClickListener(this)
        val txtRetry=findViewById<TextView>(R.id.txtRetry)
        txtRetry.setOnClickListener(this)
    }

    private fun setupData(bundle: Bundle?) {

        findViewById<TextView>(R.id.toolTitle).run {
            visibility = View.VISIBLE
        }
        findViewById<TextView>(R.id.toolbarTitle).run {
            visibility = View.GONE
        }
        findViewById<TextView>(R.id.toolTitle).run {
            text = bundle?.getString("mName")
        }
        findViewById<TextView>(R.id.toolTitle).run { isSelected = true }

        findViewById<Toolbar>(R.id.common_toolbar).run {
            setTitleTextColor(ContextCompat.getColor(this@MemberDetailActivity, R.color.colorWhite))
        }
        findViewById<Toolbar>(R.id.common_toolbar).run {
            // Making the toolbar the action bar is what lets it host the menu built in
            // onCreateOptionsMenu.
            setSupportActionBar(this)
        }
        findViewById<Toolbar>(R.id.common_toolbar).run {
            setNavigationIcon(R.drawable.ic_navigate_back)
        }
        findViewById<Toolbar>(R.id.common_toolbar).run {
            setNavigationOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    onBackPressed()
                }
            })
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Retry re-checks connectivity, updates the offline placeholder and reruns the whole
            // load chain with pd shown.
            R.id.txtRetry ->{
                showOfflinePlaceholder()
                if (checkInternet(this@MemberDetailActivity)) {
                    transactionList!!.clear()
                    if (!isFinishing)
                        pd!!.show()
                    getTransferHistoryData()
                } else {
                    Toast.makeText( this@MemberDetailActivity,resources.getString(R.string.errInternet), Toast.LENGTH_SHORT).show()
                }
            }
            // "Contact" is the text txtContact holds when no number is set, so tapping it then
            // opens nothing.
            R.id.txtContact -> {
                try {
                    val txtContact=findViewById<TextView>(R.id.txtContact)
                    if (txtContact.text.toString() != "Contact") {
                        callToMemberDialog()
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

            }
            R.id.imgContact -> {
                try {
                    val txtContact=findViewById<TextView>(R.id.txtContact)
                    if (txtContact.text.toString() != "Contact") {
                        callToMemberDialog()
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

            }
            // "Email" is the text txtEmail holds when no address is set, so tapping it then opens
            // nothing.
            R.id.txtEmail ->
                try {
                    val txtEmail=findViewById<TextView>(R.id.txtEmail)
                    if (txtEmail.text.toString() != "Email") {
                        sendEmailDialog()
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            R.id.imgEmail ->
                try {
                    val txtEmail=findViewById<TextView>(R.id.txtEmail)
                    if (txtEmail.text.toString() != "Email") {
                        sendEmailDialog()
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

            // The picture is enlarged only when an icon URL is present; otherwise a toast says no
            // profile exists.
            R.id.imgPerson ->
                try {
                    if (icon != null && icon != "") {
                        zoomingImage()
                    } else {
                        Utils.showToast(this@MemberDetailActivity, "No profile available.")
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

        }
    }

    private fun recyclerClick() {

        findViewById<RecyclerView>(R.id.recyclerMemberExpense).addOnItemTouchListener(
                RecyclerTouchListener(this@MemberDetailActivity, findViewById<RecyclerView>(R.id.recyclerMemberExpense), object : RecyclerTouchListener.ClickListener {
                    override fun onToch(view: View?, motionEvent: MotionEvent) {
                        TODO("not implemented")
                    }

                    // position is used directly as an index into transactionList, and the tapped
                    // transaction's fields are sent to TransferDetailsActivity.
                    override fun onClick(view: View, position: Int) {
                        val bundle = Bundle()
                        bundle.putString("group_id", transactionList!![position].group_id)
                        bundle.putLong("eDate", transactionList!![position].date!!.time)
                        bundle.putString("eDescription", transactionList!![position].description)
                        bundle.putString("group_name", groupName)
                        bundle.putString("group_currency", groupCurrency)
                        bundle.putString("eIcon", transactionList!![position].icon)
                        bundle.putDouble("eamount", transactionList!![position].amount!!)
                        bundle.putString("pay_by_id", transactionList!![position].pay_by_id)
                        bundle.putString("pay_by_name", transactionList!![position].pay_by_name)
                        bundle.putString("payment_id", transactionList!![position].id)
                        bundle.putString("receiver_id", transactionList!![position].get_by_id)
                        bundle.putParcelable("transaction",transactionList!![position].transactionObj)
                        bundle.putParcelable("group", groupObj)
                        // For a transfer weight is null, and Kotlin's toString on a null value
                        // puts the text "null"; for an expense it is the JSON text of the weight
                        // array.
                        bundle.putString("array", transactionList!![position].weight.toString())

                        redirectToActivity(this@MemberDetailActivity, TransferDetailsActivity::class.java, false, bundle)
                    }

                    override fun onLongClick(view: View?, position: Int, motionEvent: MotionEvent) {}
                })
        )

    }

    private fun sendEmailDialog() {
        emailDialogInstance = Dialog(this@MemberDetailActivity)
        emailDialogInstance?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        emailDialogInstance?.setCancelable(true)
        // The logout dialog layout is reused as a plain yes/no prompt; only its message text is
        // replaced.
        emailDialogInstance?.setContentView(R.layout.logout_dialog)
        emailDialogInstance?.window!!.attributes.windowAnimations =
                R.style.DialogAnimation_top_bootom

        emailDialogInstance?.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        emailDialogInstance?.window!!.setLayout(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.WRAP_CONTENT
        )

        emailDialogInstance?.findViewById<TextView>(R.id.txt_dailog)?.text =
                this.getString(R.string.str_send_email)
        // Yes closes the prompt first, then opens the mail chooser; any exception there is only
        // printed.
        emailDialogInstance?.findViewById<TextView>(R.id.txt_yes)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                emailDialogInstance?.dismiss()
                try {
                    sendEmail()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

            }

        })
        emailDialogInstance?.findViewById<TextView>(R.id.txt_no)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                emailDialogInstance?.dismiss()
            }

        })

        emailDialogInstance?.show()

    }

    private fun sendEmail() {
        val intent = Intent(Intent.ACTION_SEND)
        // The message/rfc822 type limits the chooser to apps that handle e-mail; the recipient is
        // whatever txtEmail shows at that moment.
        intent.type = "message/rfc822"
        var txtEmail=findViewById<TextView>(R.id.txtEmail)
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(txtEmail.text.toString()))
        try {
            // If starting the chooser fails with ActivityNotFoundException, a toast is shown
            // instead.
            startActivity(Intent.createChooser(intent, "Send mail..."))
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(
                    this,
                    "There are no email clients installed.",
                    Toast.LENGTH_SHORT
            ).show()
        }

    }

    private fun zoomingImage() {
        val imageView: ImageView

        // Create an alert builder
        val builder = AlertDialog.Builder(this@MemberDetailActivity)

        // set the custom layout
        val customLayout = View.inflate(this, R.layout.zoom_image, null)
        customLayout.background = null
        imageView = customLayout.findViewById<ImageView>(R.id.imageView)

        // create and show
        // the alert dialog
        val dialog = builder.create()
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        val options = RequestOptions()
        options.placeholder(R.drawable.ic_user_placeholder_)
        options.error(R.drawable.ic_user_placeholder_)
        // Loads the icon into the dialog with both disk and memory caching off, so a changed
        // picture at the same URL is fetched again; the placeholder shows while loading and on
        // error.
        Glide.with(this)
                .setDefaultRequestOptions(options)
                .load(icon)
                .thumbnail(0.1f)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(imageView)
        dialog.setView(customLayout)

        dialog.show()
    }

    private fun callToMemberDialog() {
        callDialogInstance = Dialog(this@MemberDetailActivity)
        callDialogInstance?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        callDialogInstance?.setCancelable(true)
        callDialogInstance?.setContentView(R.layout.logout_dialog)
        callDialogInstance?.window!!.attributes.windowAnimations =
                R.style.DialogAnimation_top_bootom

        callDialogInstance?.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        callDialogInstance?.window!!.setLayout(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.WRAP_CONTENT
        )

        callDialogInstance?.findViewById<TextView>(R.id.txt_dailog)?.text =
                this.getString(R.string.str_connect_call)
        callDialogInstance?.findViewById<TextView>(R.id.txt_yes)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                callDialogInstance?.dismiss()
                try {
                    callToMember()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

            }

        })
        callDialogInstance?.findViewById<TextView>(R.id.txt_no)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                callDialogInstance?.dismiss()
            }

        })

        callDialogInstance?.show()

    }

    private fun callToMember() {
        // Without CALL_PHONE the permission is requested and the call waits for
        // onRequestPermissionsResult; with it, ACTION_CALL dials at once using the number shown in
        // txtContact.
        if (ActivityCompat.checkSelfPermission(this@MemberDetailActivity,
                        Manifest.permission.CALL_PHONE
                ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(this@MemberDetailActivity,
                    arrayOf<String>(Manifest.permission.CALL_PHONE),
                    myPermissionCodeCall)
        } else {
            val callIntent = Intent(Intent.ACTION_CALL)
            var txtContact=findViewById<TextView>(R.id.txtContact)
            callIntent.data = Uri.parse("tel:" + txtContact.text.toString())
            startActivity(callIntent)
        }
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>, grantResults: IntArray
    ) {
        when (requestCode) {
            myPermissionCodeCall -> {
                // Only the first result is checked because only one permission was requested; a
                // denial does nothing.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    val callIntent = Intent(Intent.ACTION_CALL)
                    var txtContact=findViewById<TextView>(R.id.txtContact)
                    callIntent.data = Uri.parse("tel:" + txtContact.text.toString())
                    startActivity(callIntent)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == editMemberCode) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    val results = data!!.getBundleExtra("result")
                    if (results != null) {
                        // Setting the shared flag makes onResume, which runs after this callback,
                        // reload the transactions and balance with the updated id and weight.
                        TransferDetailsActivity.isUpdateTransaction = true
                        updatedMember = results.getString("updatedMember")
                        updatedMobile = results.getString("updatedMobile")

                        // The weight comes back as an Int and is shown as text.
                        if (results.containsKey("updatedWeight")) {
                            updatedWeight = results.getInt("updatedWeight").toString()
                            var txtMemberWeight=findViewById<TextView>(R.id.txtMemberWeight)
                            txtMemberWeight.text = updatedWeight
                        }
                        updatedEmail = results.getString("updatedEmail")
                        var profileIcon = results.getString("updatedProfile")
                        // A non-empty returned profile name becomes a full URL under "profiles/";
                        // an empty or missing one clears icon, so the avatar falls back to the
                        // placeholder and tapping it shows a toast.
                        if (profileIcon != null && profileIcon != "") {
                            updatedProfile = getAwsUrl() + "profiles/" + profileIcon
                            icon = updatedProfile
                        } else {
                            icon = ""
                        }

                        // menu is read with !!, so this relies on onCreateOptionsMenu having run;
                        // the exception would be caught and printed below.
                        if (results.containsKey("isEditable")) {
                            menu!!.findItem(R.id.action_edit).isVisible = results.getBoolean("isEditable")
                        }

                        // The member id can change here, and every later comparison uses the new
                        // value.
                        if (results.containsKey("updatedMemberID")) {
                            memberId = results.getString("updatedMemberID")
                        }

                        findViewById<TextView>(R.id.toolTitle).run {
                            text = updatedMember
                        }
                        // An empty mobile restores the "Contact" text, which the click handlers
                        // and editMemberProfile treat as no number; the same holds for "Email"
                        // below.
                        if (updatedMobile != "") {
                            findViewById<View>(R.id.viewLine2).run { visibility = View.VISIBLE }
                            findViewById<TextView>(R.id.txtContact).run { visibility = View.VISIBLE }
                            findViewById<ImageView>(R.id.imgContact).run { visibility = View.VISIBLE }
                            findViewById<TextView>(R.id.txtContact).run { text = updatedMobile }
                        } else {
                            findViewById<TextView>(R.id.txtContact).run { text = "Contact" }
                            findViewById<View>(R.id.viewLine2).run { visibility = View.GONE }
                            findViewById<TextView>(R.id.txtContact).run { visibility = View.GONE }
                            findViewById<ImageView>(R.id.imgContact).run { visibility = View.GONE }
                        }
                        if (updatedEmail != "") {
                            findViewById<View>(R.id.viewLine).run { visibility = View.VISIBLE }
                            findViewById<TextView>(R.id.txtEmail).run { visibility = View.VISIBLE }
                            findViewById<ImageView>(R.id.imgEmail).run { visibility = View.VISIBLE }
                            findViewById<TextView>(R.id.txtEmail).run { text = updatedEmail }
                        } else {
                            findViewById<View>(R.id.viewLine).run { visibility = View.GONE }
                            findViewById<TextView>(R.id.txtEmail).run { visibility = View.GONE }
                            findViewById<ImageView>(R.id.imgEmail).run { visibility = View.GONE }
                            findViewById<TextView>(R.id.txtEmail).run { text = "Email" }
                        }
                        val options = RequestOptions()
                        options.placeholder(R.drawable.ic_user_placeholder_)
                        options.error(R.drawable.ic_user_placeholder_)
                        // The header avatar is cropped to a circle, unlike the enlarged picture in
                        // zoomingImage.
                        options.apply(RequestOptions.circleCropTransform())


                        if (TextUtils.isEmpty(icon)) {
                            findViewById<ImageView>(R.id.imgPerson).run { setImageResource(R.drawable.ic_user_placeholder_) }
                        } else {
                            Glide.with(this)
                                    .setDefaultRequestOptions(options)
                                    .load(icon)
                                    .thumbnail(0.1f)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .skipMemoryCache(true)
                                    .into(findViewById<ImageView>(R.id.imgPerson))
                        }
                    }


                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

            }
        }
    }

    private fun getDataFromIntent(bundle: Bundle?) {
        // These objects are read with !! across the activity, so they are created before anything
        // from the Bundle is read.
        loginUser = ParseUser.getCurrentUser()
        session = SessionManager(this@MemberDetailActivity)
        pd = getProgressDialog(this@MemberDetailActivity)
        transactionList = ArrayList()

        // bundle!! makes missing extras throw, which onCreate catches and prints.
        icon = bundle!!.getString("mIcon")
        mMobile = bundle.getString("mMobile")
        mEmail = bundle.getString("mEmail")
        // "mId" is required; it becomes memberId, which drives all filtering and balance math.
        memberId = bundle.getString("mId")!!
        groupCurrency = bundle.getString("group_currency")
        groupName = bundle.getString("group_name")
        groupId = bundle.getString("mGroupID")
        groupIcon = bundle.getString("group_icon")
        groupIsShare = bundle.getString("is_share")
        groupShareCode = bundle.getInt("share_code")

        memberObj = bundle.getParcelable("member")
        groupObj = bundle.getParcelable("group")
        // The currency stored on the group record replaces the "group_currency" extra read above.
        groupCurrency = groupObj!!.getString("currency")

        var txtMemberWeight=findViewById<TextView>(R.id.txtMemberWeight)
        // The weight arrives as an Int extra; a missing key gives 0.
        txtMemberWeight.text = bundle.getInt("mWeight").toString()

        if (!TextUtils.isEmpty(mEmail)) {
            var txtEmail=findViewById<TextView>(R.id.txtEmail)
            txtEmail.visibility = View.VISIBLE
            var imgEmail=findViewById<ImageView>(R.id.imgEmail)
            imgEmail.visibility = View.VISIBLE
            findViewById<TextView>(R.id.txtEmail).text = mEmail
        } else {
            var txtEmail=findViewById<TextView>(R.id.txtEmail)
            txtEmail.visibility = View.GONE
            var imgEmail=findViewById<ImageView>(R.id.imgEmail)
            imgEmail.visibility = View.GONE
        }

        if (!TextUtils.isEmpty(mMobile)) {
            var imgContact=findViewById<ImageView>(R.id.imgContact)
            imgContact.visibility = View.VISIBLE
            var txtContact=findViewById<TextView>(R.id.txtContact)
            txtContact.visibility = View.VISIBLE
            findViewById<TextView>(R.id.txtContact).text = mMobile
        } else {
            var txtContact=findViewById<TextView>(R.id.txtContact)
            txtContact.visibility = View.GONE
            var imgContact=findViewById<ImageView>(R.id.imgContact)
            imgContact.visibility = View.GONE
        }

        // The divider shows when at least one of mobile or email is present.
        if (!TextUtils.isEmpty(mMobile) || !TextUtils.isEmpty(mEmail)) {
            var viewLine=findViewById<View>(R.id.viewLine)
            viewLine.visibility = View.VISIBLE
        } else {
            var viewLine=findViewById<View>(R.id.viewLine)
            viewLine.visibility = View.GONE
        }
        // A null icon also takes this branch, because null differs from ""; only an exact empty
        // string selects the placeholder directly.
        if (icon != "") {
            val options = RequestOptions()
            options.placeholder(R.drawable.ic_user_placeholder_)
            options.error(R.drawable.ic_user_placeholder_)
            options.apply(RequestOptions.circleCropTransform())
            Glide.with(this@MemberDetailActivity)
                    .setDefaultRequestOptions(options)
                    .load(icon)
                    .thumbnail(0.1f)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(findViewById<ImageView>(R.id.imgPerson))
        } else {
            icon = ""
            findViewById<ImageView>(R.id.imgPerson).setImageResource(R.drawable.ic_user_placeholder_)
        }

    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_edit -> try {
                editMemberProfile()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            // Delete re-checks connectivity and only opens the confirmation dialog; the deletion
            // itself starts from that dialog's yes button.
            R.id.action_delete -> try {
                showOfflinePlaceholder()
                if (checkInternet(this@MemberDetailActivity)) {
                    deleteMemberProfile()

                } else {
                    Toast.makeText( this@MemberDetailActivity,resources.getString(R.string.errInternet), Toast.LENGTH_SHORT).show()
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        // Every item is reported as handled, including ones not matched above.
        return true
    }

    override fun onResume() {
        showOfflinePlaceholder()
        // The flag is static on TransferDetailsActivity, so whichever screen sets it causes a
        // reload here; it is cleared after the reload starts, so the next resume does not reload
        // again.
        if (TransferDetailsActivity.isUpdateTransaction) {
            Log.e("isUpdateTransaction", "called")
            getTransferHistoryData()
            TransferDetailsActivity.isUpdateTransaction = false
        }
        super.onResume()
    }

    private fun deleteMemberProfile() {
        deleteDialogInstance = Dialog(this@MemberDetailActivity)
        deleteDialogInstance?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        deleteDialogInstance?.setCancelable(true)
        deleteDialogInstance?.setContentView(R.layout.delete_dialog)
        deleteDialogInstance?.window!!.attributes.windowAnimations =
                R.style.DialogAnimation_top_bootom

        deleteDialogInstance?.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        deleteDialogInstance?.window!!.setLayout(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.WRAP_CONTENT
        )

        // The message uses the current toolbar title, which holds the member's displayed name,
        // possibly already updated by an edit.
        deleteDialogInstance?.findViewById<TextView>(R.id.txtHeader)?.text = "Remove Member"
        deleteDialogInstance?.findViewById<TextView>(R.id.txt_dailog)?.text =
                "Are you sure you want to delete " + findViewById<TextView>(R.id.toolTitle).text + "?"
        // The membership row of this member in this group is looked up and deleted (not the user);
        // a member can only be removed once their balance is settled
        deleteDialogInstance?.findViewById<TextView>(R.id.txt_yes)?.setOnClickListener(DeleteMemberClickListener(this@MemberDetailActivity))
        deleteDialogInstance?.findViewById<TextView>(R.id.txt_no)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                deleteDialogInstance?.dismiss()
            }

        })

        deleteDialogInstance?.show()

    }

    internal fun deleteMember(member: ParseObject?) {
        // The callback passed here starts sendDeleteMemberNotification without looking at its
        // error argument.
        member!!.deleteEventually(DeleteCallback { sendDeleteMemberNotification() })
    }

    private fun sendDeleteMemberNotification() {
        try {
            val query = ParseQuery.getQuery<ParseObject>("group_members")
            query.whereEqualTo("group_id", groupObj)
            // Only members visible in the group are queried; user_id is included so each member's
            // user record and token arrive in the same request.
            query.whereEqualTo("is_user_visible", true)
            query.include("user_id")
            query.findInBackground(FindCallback<ParseObject> { objects, e ->
                if (!this@MemberDetailActivity.isFinishing)
                    pd!!.dismiss()
                if (e == null) {
                    val tokenList = JSONArray()
                    for (i in objects!!.indices) {
                        val userObject = objects[i].getParseUser("user_id")
                        // A token is collected when the member has notifications on, is not the
                        // logged-in user and has a non-empty firebase_token.
                        if (objects[i].getBoolean("is_notification")) {
                            if (loginUser!!.objectId != userObject!!.objectId) {
                                if (!TextUtils.isEmpty(userObject.getString("firebase_token"))) {
                                    tokenList.put(userObject.getString("firebase_token"))
                                }
                            }
                        }

                    }

                    // No push is sent when no member qualifies.
                    if (tokenList.length() > 0) {

                        val title = groupObj!!.getString("name")
                        val message =
                                loginUser!!.getString("name") + " deleted " + memberObj!!.getString("name") + " in " + title

                        val dataObj = JSONObject()
                        dataObj.put("message", message)
                        dataObj.put("body", message)
                        dataObj.put("title", title)
                        dataObj.put("is_group", "0")
                        dataObj.put("group_id", groupId)
                        dataObj.put("action", "ui.groupdetail.Detail_Target")
                        dataObj.put("notification", "true")
                        dataObj.put("group_name", groupObj!!.getString("name"))
                        dataObj.put("currency_id", groupObj!!.getString("currency"))
                        dataObj.put("is_sharing", groupObj!!.getString("is_sharing"))
                        dataObj.put(
                                "share_code",
                                groupObj!!.getInt("share_code")
                        )
                        // The group icon URL is added only when the group has an icon file.
                        if (groupObj!!.getParseFile("icon") != null) {
                            val groupIcon = groupObj!!.getParseFile("icon")
                            dataObj.put("group_icon", groupIcon!!.url)
                        }
                        Utils.sendPushNotification(
                                this@MemberDetailActivity,
                                tokenList,
                                dataObj
                        )
                    }

                    // The deletion is reported as done on both branches, because the delete
                    // already ran before this query; the query result only decides whether a
                    // notification is sent.
                    Utils.showToast(this@MemberDetailActivity, "Member deleted successfully.")
                    onBackPressed()

                    // Deleting oneself leaves the group, so after going back the user is sent on
                    // to MainActivity.
                    if (memberId == loginUser!!.objectId) {
                        redirectToActivity(this@MemberDetailActivity, MainActivity::class.java, true, null)
                    }

                } else {
                    Utils.showToast(this@MemberDetailActivity, "Member deleted successfully.")
                    onBackPressed()

                    if (memberId == loginUser!!.objectId) {
                        redirectToActivity(this@MemberDetailActivity, MainActivity::class.java, true, null)
                    }
                }
            })

        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    internal fun warningDialog() {
        dialogInstance = Dialog(this@MemberDetailActivity)
        dialogInstance?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The warning cannot be dismissed by back or an outside tap; only its OK button closes it.
        dialogInstance?.setCancelable(false)
        dialogInstance?.setContentView(R.layout.show_logout_instruction_dialog)
        dialogInstance?.window!!.attributes.windowAnimations = R.style.DialogAnimation_top_bootom

        dialogInstance!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogInstance!!.window!!.setLayout(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.WRAP_CONTENT
        )

        val dialogMessage = dialogInstance!!.findViewById<TextView>(R.id.txtDailog)!!
        dialogMessage.text = resources.getString(R.string.str_settle_balance)
        val txtOk = dialogInstance!!.findViewById<TextView>(R.id.txtOk)
        txtOk?.setOnClickListener {
            dialogInstance!!.dismiss()
        }
        dialogInstance!!.show()
    }

    private fun editMemberProfile() {
        // The launching extras are reused as the base Bundle and then overwritten with the values
        // currently on screen, so the edit screen starts from the latest edits.
        val bundle = intent.extras
        bundle?.putBoolean("isNewMember", false)
        bundle?.putBoolean("isEditUserWeight", true)
        var txtContact=findViewById<TextView>(R.id.txtContact)
        // The placeholder texts "Contact" and "Email" are not forwarded as real values.
        if (txtContact.text.toString() != "Contact" && bundle != null) {
            var txtContact=findViewById<TextView>(R.id.txtContact)
            bundle.putString("mMobile", txtContact.text.toString())
        }
        var txtEmail=findViewById<TextView>(R.id.txtEmail)
        if (txtEmail.text.toString() != "Email" && bundle != null) {
            var txtEmail=findViewById<TextView>(R.id.txtEmail)
            bundle.putString("mEmail", txtEmail.text.toString())
        }
        if (bundle != null) {
            var txtMemberWeight=findViewById<TextView>(R.id.txtMemberWeight)
            // The shown weight is sent as text under "mWeight".
            bundle.putString("mWeight", txtMemberWeight.text.toString())
        }
        if (bundle != null) {
            var toolTitle=findViewById<TextView>(R.id.toolTitle)
            bundle.putString("mName", toolTitle.text.toString())
        }

        bundle?.putParcelable("group", groupObj)
        bundle?.putParcelable("member", memberObj)

        bundle?.putBoolean("isEmailEdit", isEditable)

        // updatedProfile, once set by an earlier edit, takes precedence over the icon from the
        // launching Bundle.
        if (updatedProfile != null) {
            bundle?.putString("mIcon", updatedProfile)
        } else {
            bundle?.putString("mIcon", icon)
        }

        // The logged-in user edits themselves on ProfileActivity and any other member on
        // AddMemberActivity; both return to onActivityResult under editMemberCode.
        if (memberId == loginUser!!.objectId) {
            redirectToActivityForResult(
                    this@MemberDetailActivity,
                    ProfileActivity::class.java,
                    editMemberCode,
                    bundle
            )
        } else {
            redirectToActivityForResult(
                    this@MemberDetailActivity,
                    AddMemberActivity::class.java,
                    editMemberCode,
                    bundle
            )
        }

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Kept so onActivityResult can change the edit item's visibility later.
        this.menu = menu
        menuInflater.inflate(R.menu.tool_dlt_edit_refresh_menu, menu)
        deleteMenuItem = menu?.findItem(R.id.action_delete)
        editMenuItem = menu?.findItem(R.id.action_edit)


        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Read each time the menu is prepared; the logged-in user can always edit themselves,
        // other members only when the launching intent set isEditable.
        isEditable = intent.getBooleanExtra("isEditable", false)

        if (memberId == loginUser!!.objectId) {
            menu!!.findItem(R.id.action_edit).isVisible = true
        } else {
            menu!!.findItem(R.id.action_edit).isVisible = isEditable
        }

        // Delete is always offered; the dialog it opens decides what happens next.
        menu.findItem(R.id.action_delete).isVisible = true
        return super.onPrepareOptionsMenu(menu)
    }


}
