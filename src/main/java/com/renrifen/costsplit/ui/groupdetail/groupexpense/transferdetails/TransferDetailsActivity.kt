/*
 * Shows one group payment, which is either an expense split among members by weight or a transfer
 * from a payer to a single receiver; a non-empty receiverId marks a transfer. onCreate reads the
 * payment from the launching intent's extras, fills the header views, and loads the member rows
 * into TransferDetailsAdapter, either from GroupDetailActivity.mainMemberList or from ParseUser
 * queries. Edit and delete first query the group's group_members rows and go ahead only if the
 * payer and every participant is still a member; otherwise an error dialog is shown. Edits come
 * back through onActivityResult, while delete removes the payments row, pushes a notification to
 * the other members and finishes. The companion fields hold state shared by all instances,
 * including the isUpdateTransaction flag that is set after a successful edit result or delete.
 */
package com.renrifen.costsplit.ui.groupdetail.groupexpense.transferdetails

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renrifen.costsplit.R
import com.renrifen.costsplit.retrofit.appUpdate.AppResponse
import com.renrifen.costsplit.ui.base.BaseActivity
import com.renrifen.costsplit.ui.groupdetail.GroupDetailActivity
import com.renrifen.costsplit.ui.groupdetail.groupexpense.addexpense.AddExpenseActivity
import com.renrifen.costsplit.ui.groupdetail.groupexpense.addtransfer.AddTransferActivity
import com.renrifen.costsplit.ui.groupdetail.groupmember.GroupMemberFragment
import com.renrifen.costsplit.ui.groupdetail.groupmember.Member
import com.renrifen.costsplit.ui.utils.SessionManager
import com.renrifen.costsplit.ui.utils.Utility
import com.renrifen.costsplit.ui.utils.Utils
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser

import java.math.RoundingMode
import java.text.DecimalFormat

import kotlinx.android.synthetic.main.activity_transfer_details.*

import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

class TransferDetailsActivity : BaseActivity() {
    /**
     * User info from BaseActivity.getUserInfo, read once in onCreate.
     */
    private var info: AppResponse? = null
    private var mLayoutManager: LinearLayoutManager? = null
    private var transferDetailsAdapter: TransferDetailsAdapter? = null
    /**
     * Distinct ids from GroupDetailActivity.mainMemberList, filled by getListOfID.
     * getTransferMember uses it to decide whether the receiver can be copied from the local list
     * or must be fetched from Parse.
     */
    private val listOfMemberId = ArrayList<String>()
    private val BannerId: String? = null
    private val AppId: String? = null
    private var icon: String? = null
    /**
     * These payment fields are first read from the intent extras in getDataFromIntent. Edit
     * results in onActivityResult overwrite them, and editExpense writes them back into the bundle
     * it sends to the editor.
     */
    private var payById: String? = null
    private var groupId: String? = null
    private var groupName: String? = null
    private var paymentId: String? = null
    private var groupCurrency: String? = null
    /**
     * Payment amount from the "eamount" extra. Bundle.getDouble gives 0.0 when the extra is
     * missing, so the later non-null assertions hold once getDataFromIntent has run.
     */
    private var amount: Double? = null
    /**
     * JSON array of {"id", "weight"} entries that describes an expense split. It is only filled on
     * the expense path (empty receiverId), and the expense branches of edit and delete dereference
     * it with !!.
     */
    private var weightArray: JSONArray? = null
    /**
     * Progress dialog from getProgressDialog. It is shown before Parse queries and dismissed in
     * their callbacks, and each show or dismiss is guarded by isFinishing.
     */
    private var pd: Dialog? = null
    private var payByName: String? = null
    private var date: Long? = null
    private var description: String? = null
    private var session: SessionManager? = null
    /**
     * Holds whichever dialog was built last. The delete confirmation and the error dialog both
     * assign it, so a click listener always dismisses the dialog the field points to at that
     * moment.
     */
    private var deleteDialogInstance: Dialog? = null
    private var deleteMenuItem: MenuItem? = null
    private var editMenuItem: MenuItem? = null
    /**
     * ParseObjects passed as Parcelables in the extras. groupObj is the pointer value matched
     * against group_id in every group_members query, and it supplies the name and currency fields
     * of the delete notification.
     */
    private var transactionObj: ParseObject? = null
    private var groupObj: ParseObject? = null

    /**
     * Scratch list for the membership check before edit or delete. It is filled with the payer and
     * the participants, and each id found among the group's members is then removed; an empty list
     * afterwards means everyone is still in the group.
     */
    private val memberIdList = java.util.ArrayList<String>()

    /**
     * Backing list handed to the adapter by reference. Every loader clears and refills this same
     * list and then calls notifyDataSetChanged, so the field must not be reassigned.
     */
    private var updateExpList = ArrayList<Member>()
    /**
     * An empty string means an expense and a non-empty id means a transfer. The toolbar title, the
     * member loader, the edit target and the delete toast all branch on it; it only changes when a
     * "receiver_id" extra is present.
     */
    private var receiverId: String? = ""



    /**
     * Static state shared across instances. getDataFromIntent and onActivityResult rebuild
     * expMemberIdList, isUpdateTransaction is set to true after an edit result or once a delete
     * completes, and editJsonArray is replaced in onCreate and after an expense edit.
     */
    companion object {
        var expMemberIdList: java.util.ArrayList<String>? = java.util.ArrayList<String>()
        var isUpdateTransaction = false
        var editJsonArray = JSONArray()
    }

    /**
     * Call order matters here. getListOfID must run before getDataFromIntent, because
     * getTransferMember reads listOfMemberId. setupToolbar runs after it because the title depends
     * on receiverId, and setUpRecyclerView runs after it because the adapter takes groupCurrency
     * and amount. Any exception is printed and leaves the screen partly set up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transfer_details)
        try {
            pd = getProgressDialog(this@TransferDetailsActivity)
            session = SessionManager(this@TransferDetailsActivity)
            editJsonArray = JSONArray()
            // Assignment makes editJsonArray refer to the same JSONArray object as
            // GroupMemberFragment.defaultJsonArray, so changes through either name are seen by
            // both.
            editJsonArray = GroupMemberFragment.defaultJsonArray
            // Caches the same default array as a string preference under "defaultJsonArray".
            this@TransferDetailsActivity.setStringPreference(this@TransferDetailsActivity, "defaultJsonArray", GroupMemberFragment.defaultJsonArray.toString())
            Log.e("dArray",editJsonArray.toString())
            getListOfID()
            info = this@TransferDetailsActivity.getUserInfo(this@TransferDetailsActivity)
            this@TransferDetailsActivity.loadAd(findViewById(R.id.adView), this@TransferDetailsActivity)
            getDataFromIntent()
            setupToolbar()
            setUpRecyclerView()
            zoomingImage()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Rebuilds listOfMemberId from mainMemberList, skipping ids already present. A null member or
     * a null id throws through the !! operators, and onCreate's catch handles that.
     */
    private fun getListOfID() {
        listOfMemberId.clear()
        for (member: Member? in GroupDetailActivity.mainMemberList) {
            val memberId = member!!.id
            if (!listOfMemberId.contains(memberId))
                listOfMemberId.add(memberId!!)
        }
    }

    /**
     * Wires the retry link, which refreshes the offline placeholder and reloads through
     * getDataFromIntent only when online; otherwise it shows the no-internet toast.
     */
    private fun setUpRecyclerView() {
        txtRetry.setOnClickListener {
            showOfflinePlaceholder()
            if (this@TransferDetailsActivity.checkInternet(this@TransferDetailsActivity))
                getDataFromIntent()
            else
                Toast.makeText(
                    this@TransferDetailsActivity,
                    resources.getString(R.string.errInternet),
                    Toast.LENGTH_SHORT
                ).show()
        }

        mLayoutManager = LinearLayoutManager(this@TransferDetailsActivity)
        recyclerExpMember.layoutManager = mLayoutManager
        recyclerExpMember.addItemDecoration(
            DividerItemDecoration(
                this@TransferDetailsActivity,
                DividerItemDecoration.VERTICAL
            )
        )
        // The adapter receives the amount as Double.toString text, for example 12.5 becomes
        // "12.5", not the two-decimal string shown in the header. updateExpList may already hold
        // rows filled synchronously by getTransferMember during getDataFromIntent.
        transferDetailsAdapter = TransferDetailsAdapter(
            this@TransferDetailsActivity,
            updateExpList,
            groupCurrency,
            amount.toString()
        )
        recyclerExpMember.adapter = transferDetailsAdapter
    }

    /**
     * Reads every payment extra and fills the header views, then loads the member rows when
     * online. The !! on extras means a launch without extras throws.
     */
    private fun getDataFromIntent() {
        val bundle = intent.extras!!
        paymentId = bundle.getString("payment_id")
        payByName = bundle.getString("pay_by_name")
        txtPaidBy.text = payByName
        payById = bundle.getString("pay_by_id")
        groupCurrency = bundle.getString("group_currency")
        amount = bundle.getDouble("eamount")
        if (amount.toString().contains(","))
            amount = amount.toString().replace(",", ".").toDouble()
        // Formats the amount to two decimals, rounding toward positive infinity, so 12.341 becomes
        // "12.35". DecimalFormat uses the default locale, which can produce "12,35"; the next step
        // turns that into "12.35" before the currency code is prefixed.
        val format = DecimalFormat("0.00")
        format.roundingMode = RoundingMode.CEILING
        var finalAmount: String? = format.format(amount!!)
        if (finalAmount!!.contains(","))
            finalAmount = finalAmount.replace(",", ".")
        val amt = "$groupCurrency $finalAmount"
        txtAmount.text = amt

        icon = bundle.getString("eIcon")
        // A non-empty icon is loaded as a circle-cropped image with no disk cache and memory cache
        // skipped, so it is fetched fresh each time. A null or empty icon becomes "", which
        // zoomingImage and editExpense then see.
        if (icon != null && icon != "") {
            val requestOptions = RequestOptions()
            requestOptions.placeholder(R.drawable.ic_expense_placeholder).error(R.drawable.ic_expense_placeholder)
                .apply(RequestOptions.circleCropTransform())
            Glide.with(this@TransferDetailsActivity)
                .setDefaultRequestOptions(requestOptions)
                .load(icon)
                .thumbnail(0.1f)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(imgExp)

        } else {
            icon = ""
            imgExp.setImageResource(R.drawable.ic_expense_placeholder)

        }

        groupName = bundle.getString("group_name")
        description = bundle.getString("eDescription")
        txtExpDesc.text = description
        // getLong returns 0 when "eDate" is missing, so the date view then shows whatever
        // Utility.getDateTimeStamp gives for 0.
        date = bundle.getLong("eDate")
        txtExpDate.text = Utility.getDateTimeStamp(date!!)
        groupId = bundle.getString("group_id")
        // receiverId keeps its initial "" unless the extra exists, which keeps the expense path's
        // empty-string checks valid.
        if (bundle.getString("receiver_id") != null)
            receiverId = bundle.getString("receiver_id")

        transactionObj = bundle.getParcelable("transaction")
        groupObj = bundle.getParcelable("group")


        try {
            showOfflinePlaceholder()

            if (this@TransferDetailsActivity.checkInternet(this@TransferDetailsActivity)) {
                // A transfer has a single receiver row. An expense parses the "array" extra into
                // weightArray and collects the members to fetch.
                if (!TextUtils.isEmpty(receiverId)) {
                    getTransferMember()
                } else {
                    val jsonArray = bundle.getString("array")
                    weightArray = JSONArray(jsonArray)
                    Log.i("weightArray", weightArray.toString())

                    // Collects the distinct ids with non-zero weight; for [{a,2},{b,0},{a,1}] the
                    // list becomes [a]. getExpenseMember runs only on the last index, so it runs
                    // once after the list is complete, and an empty array never starts the query.
                    expMemberIdList!!.clear()
                    for (i in 0 until weightArray!!.length()) {
                        val weightEntry = weightArray!!.getJSONObject(i)
                        val expMemberId = weightEntry.getString("id")
                        if (weightEntry.getInt("weight") != 0)
                            if (!expMemberIdList!!.contains(expMemberId))
                                expMemberIdList!!.add(expMemberId)
                        if (i == weightArray!!.length() - 1) {
                            Log.i("expMemberIdList", expMemberIdList.toString())
                            getExpenseMember()
                        }
                    }
                }
            } else {
                Toast.makeText(
                    this@TransferDetailsActivity,
                    resources.getString(R.string.errInternet),
                    Toast.LENGTH_SHORT
                ).show()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows offlineLayout and hides layMain when there is no connection, and does the reverse when
     * there is one. It is called before each network action so the screen matches the connection
     * state.
     */
    fun showOfflinePlaceholder() {
        if (this@TransferDetailsActivity.checkInternet(this@TransferDetailsActivity)) {
            offlineLayout.visibility = View.GONE
            layMain.visibility = View.VISIBLE
        } else {
            offlineLayout.visibility = View.VISIBLE
            layMain.visibility = View.GONE
        }
    }


    /**
     * Replaces updateExpList with one row for the receiver, with weight 1. If receiverId is in
     * listOfMemberId, the loop copies the matching local member's fields, including the icon as
     * stored. Otherwise the first iteration queries ParseUser by objectId and prefixes the icon
     * with getAwsUrl() + "profiles/". An empty mainMemberList runs neither branch and leaves the
     * list empty.
     */
    private fun getTransferMember() {
        updateExpList.clear()
        for (member in GroupDetailActivity.mainMemberList) {
            if (listOfMemberId.contains(receiverId!!)) {
                if (member.id == receiverId) {
                    val recivedUser = Member()
                    recivedUser.email = member.email
                    recivedUser.name = member.name
                    recivedUser.mobile = member.mobile
                    recivedUser.id = member.id
                    recivedUser.weight = 1
                    if (member.icon != null)
                        recivedUser.icon = member.icon
                    if (!updateExpList.contains(recivedUser))
                        updateExpList.add(recivedUser)
                    Timber.e("updateExpList --> $updateExpList")
                    // The null check is needed because onCreate reaches this method before
                    // setUpRecyclerView creates the adapter; in that case the adapter is built
                    // afterwards over the already filled list.
                    if (transferDetailsAdapter != null)
                        transferDetailsAdapter!!.notifyDataSetChanged()
                }
            } else {
                if (!isFinishing)
                    pd!!.show()
                val query = ParseUser.getQuery()
                query.whereEqualTo("objectId", receiverId!!)
                query.getFirstInBackground { pObject, e ->
                    if (e == null) {
                        val recivedUser = Member()
                        recivedUser.email = pObject!!.getString("email")
                        recivedUser.name = pObject.getString("name")
                        recivedUser.mobile = pObject.getString("mobile")
                        recivedUser.id = pObject.objectId
                        recivedUser.weight = 1
                        if (pObject.getString("icon") != null)
                            recivedUser.icon = this@TransferDetailsActivity.getAwsUrl() + "profiles/" + pObject.getString("icon")!!

                        if (!updateExpList.contains(recivedUser))
                            updateExpList.add(recivedUser)
                        Timber.e("updateExpList --> $updateExpList")
                        transferDetailsAdapter!!.notifyDataSetChanged()
                        if (!isFinishing)
                            pd!!.dismiss()
                    } else {
                        // On a query error only the progress dialog is dismissed, and the member
                        // list stays cleared.
                        if (!isFinishing)
                            pd!!.dismiss()
                    }
                }
                // The receiver is fetched once, not once per group member.
                break
            }

        }

    }

    /**
     * Fetches every user whose objectId is in expMemberIdList and rebuilds updateExpList from the
     * results, in the order the query returns them. Each row's weight is copied from the
     * weightArray entry with the same id, and is_editable is true for users without a verified
     * email. Offline, nothing happens.
     */
    private fun getExpenseMember() {
        if (this@TransferDetailsActivity.checkInternet(this@TransferDetailsActivity)) {
            if (!isFinishing)
                pd!!.show()
            val query = ParseUser.getQuery()
            query.whereContainedIn("objectId", expMemberIdList)
            query.findInBackground { list, e ->
                if (e == null) {
                    updateExpList.clear()
                    for (i in list.indices) {
                        val expUser = list[i]
                        val expMember = Member()
                        expMember.email = expUser.getString("email")
                        expMember.name = expUser.getString("name")
                        expMember.mobile = expUser.getString("mobile")
                        expMember.id = expUser.objectId
                        expMember.is_editable = !expUser.getBoolean("emailVerified")

                        if (expUser.getString("icon") != null)
                            expMember.icon = this@TransferDetailsActivity.getAwsUrl() + "profiles/" + expUser.getString("icon")!!

                        // Scans every weightArray entry for the user's id. If an id appears twice,
                        // the later entry's weight wins, for example {a,2} then {a,3} gives 3.
                        for (j in 0 until weightArray!!.length()) {
                            val jsonObject = weightArray!!.getJSONObject(j)
                            val id = jsonObject.getString("id")
                            val weight = jsonObject.getInt("weight")
                            if (expUser.objectId == id)
                                expMember.weight = weight

                        }

                        //add to expense member list
                        if (!updateExpList.contains(expMember))
                            updateExpList.add(expMember)
                    }
                    Timber.e("updateExpList --> $updateExpList")
                    transferDetailsAdapter!!.notifyDataSetChanged()
                    if (!isFinishing)
                        pd!!.dismiss()
                } else {
                    if (!isFinishing)
                        pd!!.dismiss()
                }

            }
        }
    }

    /**
     * Title is "transfer details" for any non-empty receiverId and "expense details" otherwise;
     * the back arrow uses onBackPressed.
     */
    private fun setupToolbar() {
        if (receiverId != "" && receiverId != null)
            toolbarTitle.text = getString(R.string.strTransferDetails)
        else
            toolbarTitle.text = getString(R.string.strExpenseDetails)

        common_toolbar.setTitleTextColor(ContextCompat.getColor(this@TransferDetailsActivity, R.color.colorWhite))
        setSupportActionBar(common_toolbar)
        common_toolbar.setNavigationIcon(R.drawable.ic_navigate_back)
        common_toolbar.setNavigationOnClickListener { onBackPressed() }

    }


    /**
     * Returns true for every item. Edit checks membership before opening an editor. For a transfer
     * the ids checked are the payer and the receiver, stored once if they are the same person. If
     * the group_members query fails, its message is shown as a toast; if it returns no rows,
     * nothing further happens.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item?.itemId
        when (id) {
            R.id.action_edit -> {
                try {
                    if (!TextUtils.isEmpty(receiverId)) {
                        memberIdList.clear()
                        memberIdList.add(payById!!)
                        if (!memberIdList.contains(receiverId)) {
                            memberIdList.add(receiverId!!)
                        }
                        Log.e("list", memberIdList.toString())
                        val query = ParseQuery.getQuery<ParseObject>("group_members")
                        query.whereEqualTo("group_id", groupObj)
                        query.include("user_id")
                        query.findInBackground { list, e ->
                            Log.e("mutableList", list.toString())
                            if (e != null) {
                                Utils.showToast(this@TransferDetailsActivity, e.message + " ")
                                return@findInBackground
                            }
                            if (list.isNotEmpty()) {
                                for (i in list.indices) {
                                    val `object` = list[i]
                                    val user = `object`.getParseObject("user_id")
                                    val user_id = user!!.objectId
                                    if (memberIdList.contains(user_id))
                                        memberIdList.remove(user_id)
                                    // The decision is made on the last row, after all removals.
                                    // For example, with payer p, receiver r and members [p, x],
                                    // the list is left as [r], so the edit is refused with the
                                    // error dialog.
                                    if (i == list.size - 1) {

                                        if (memberIdList.isEmpty()) {
                                            editExpense()
                                        } else {
                                            if (!isFinishing)
                                                pd!!.dismiss()
                                            showErrorDialog(description, false)
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // The expense check uses the payer plus every id in weightArray, including
                        // zero-weight entries that were not loaded as rows. The query is built on
                        // the last index only, so an empty weightArray never issues it.
                        memberIdList.clear()
                        memberIdList.add(payById!!)
                        for (i in 0 until weightArray!!.length()) {
                            val `object` = weightArray!!.getJSONObject(i)
                            val user_id = `object`.getString("id")
                            if (!memberIdList.contains(user_id))
                                memberIdList.add(user_id)

                            if (i == weightArray!!.length() - 1) {
                                val query = ParseQuery.getQuery<ParseObject>("group_members")
                                query.whereEqualTo("group_id", groupObj)
                                query.include("user_id")
                                query.findInBackground { list, e ->
                                    Log.e("mutableList", list.toString())
                                    if (e != null) {
                                        Utils.showToast(this@TransferDetailsActivity, e.message + " ")
                                        return@findInBackground
                                    }
                                    if (list.isNotEmpty()) {
                                        for (j in list.indices) {
                                            val `obj` = list[j]
                                            val users = `obj`.getParseObject("user_id")
                                            val userId = users!!.objectId
                                            if (memberIdList.contains(userId))
                                                memberIdList.remove(userId)
                                            if (j == list.size - 1) {

                                                if (memberIdList.isEmpty()) {
                                                    editExpense()
                                                } else {
                                                    if (!isFinishing)
                                                        pd!!.dismiss()
                                                    showErrorDialog(description, false)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            // Delete only builds the confirmation dialog when online; the membership check runs
            // after the user confirms.
            R.id.action_delete -> {
                try {
                    showOfflinePlaceholder()
                    if (this@TransferDetailsActivity.checkInternet(this@TransferDetailsActivity)) {
                        deleteExpense()
                    } else {
                        Toast.makeText(
                            this@TransferDetailsActivity,
                            resources.getString(R.string.errInternet),
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
        return true
    }

    /**
     * Tapping the header image opens a transparent dialog with the uncropped icon, using the same
     * fresh-load Glide settings. An empty or null icon only shows a toast.
     */
    private fun zoomingImage() {
        imgExp.setOnClickListener {
            if (icon != null && icon != "") {
                val view = View.inflate(this@TransferDetailsActivity, R.layout.zoom_image, null)

                view.background = null
                val imageView = view.findViewById<ImageView>(R.id.imageView)

                val alertDialog = AlertDialog.Builder(this@TransferDetailsActivity).create()

                // set the window background to transparent
                alertDialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)

                val requestOptions = RequestOptions()
                requestOptions.placeholder(R.drawable.ic_expense_placeholder)
                requestOptions.error(R.drawable.ic_expense_placeholder)

                Glide.with(this@TransferDetailsActivity)
                    .setDefaultRequestOptions(requestOptions)
                    .load(icon)
                    .thumbnail(0.1f)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(imageView)

                alertDialog.setView(view)
                alertDialog.show()
            } else
                Utils.showToast(this@TransferDetailsActivity, "No profile available.")

        }
    }

    /**
     * Writes the current values into the intent's extras bundle and opens the matching editor for
     * a result. The split goes under "weightArray", while getDataFromIntent reads it from "array".
     * Only an exact empty receiverId opens AddExpenseActivity; anything else, including null,
     * opens AddTransferActivity.
     */
    private fun editExpense() {
        //show Transfer or Expense activity
        val bundle = intent.extras!!
        bundle.putBoolean("isNewExpense", false)
        bundle.putLong("eDate", date!!)
        bundle.putString("eDescription", description)
        bundle.putString("eIcon", icon)
        bundle.putDouble("eamount", amount!!)
        bundle.putString("pay_by_id", payById)
        bundle.putString("pay_by_name", payByName)
        bundle.putString("payment_id", paymentId)
        bundle.putString("receiver_id", receiverId)
        bundle.putString("group_name", groupName)
        bundle.putString("weightArray", weightArray.toString())
        bundle.putParcelable("transaction", transactionObj)
        bundle.putParcelable("group", groupObj)

        if (receiverId == "")
            redirectToActivityForResult(this, AddExpenseActivity::class.java, editExpCode, bundle)
        else
            redirectToActivityForResult(this, AddTransferActivity::class.java, editTransferCode, bundle)

    }

    /**
     * Request codes let onActivityResult tell which editor returned.
     */
    private val editExpCode = 4000
    private val editTransferCode = 5000
    /**
     * Each branch needs RESULT_OK and a "result" bundle, and returns quietly if the bundle is
     * missing. A transfer result rewrites the header, shows the amount as plain Double text such
     * as "12.5", and rebuilds the single receiver row. The !! on "receiver_id" throws if the
     * editor omitted it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == editTransferCode && resultCode == Activity.RESULT_OK) {
            val bundle = data!!.getBundleExtra("result") ?: return
            isUpdateTransaction = true
            date = bundle.getLong("eDate")
            txtExpDate.text = Utility.getDateTimeStamp(date!!)
            description = bundle.getString("eDescription")
            txtExpDesc.text = description
            icon = bundle.getString("eIcon")
            amount = bundle.getDouble("eamount")
            txtAmount.text = amount!!.toString()
            payById = bundle.getString("pay_by_id")
            payByName = bundle.getString("pay_by_name")
            txtPaidBy.text = payByName
            receiverId = bundle.getString("receiver_id")!!
            val requestOptions = RequestOptions()
            requestOptions.placeholder(R.drawable.ic_expense_placeholder).error(R.drawable.ic_expense_placeholder)
                .apply(RequestOptions.circleCropTransform())

            if(icon!=null) {
                Glide.with(this@TransferDetailsActivity)
                    .setDefaultRequestOptions(requestOptions)
                    .load(icon)
                    .thumbnail(0.1f)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(imgExp)
            }

            // getTransferMember rebuilds the receiver row for the new receiverId before the
            // adapter gets the new amount and is refreshed.
            getTransferMember()

            transferDetailsAdapter!!.amount = amount.toString()
            transferDetailsAdapter!!.notifyDataSetChanged()
        }


        // An expense result takes the member rows from the editor's Gson "memberList" and the
        // split from "editJson". Only members with isChecked set are shown. No Parse query runs
        // here, unlike the initial load.
        if (requestCode == editExpCode && resultCode == Activity.RESULT_OK) {
            val bundle = data!!.getBundleExtra("result") ?: return

            isUpdateTransaction = true
            groupObj = bundle.getParcelable("group")
            transactionObj = bundle.getParcelable("transaction")
            amount = bundle.getDouble("eamount")
            txtAmount.text= amount.toString()
            transferDetailsAdapter!!.amount = amount.toString()
            date = bundle.getLong("eDate")
            txtExpDate.text = Utility.getDateTimeStamp(date!!)
            description = bundle.getString("eDescription")
            txtExpDesc.text = description
            icon = bundle.getString("eIcon")
            payById = bundle.getString("pay_by_id")
            payByName = bundle.getString("pay_by_name")
            txtPaidBy.text = payByName

            val memberArray = bundle.getString("editJson")
            // Replaces the shared companion array with the edited member JSON, which is also the
            // new weight array; the next edit and the membership checks read the new split.
            editJsonArray = JSONArray(memberArray)
            weightArray = editJsonArray
            // expMemberIdList is rebuilt with every id in the new split, without the non-zero
            // weight filter used in getDataFromIntent.
            expMemberIdList!!.clear()
            for (i in 0 until weightArray!!.length())
                expMemberIdList!!.add(weightArray!!.getJSONObject(i).getString("id"))
            val memberList = bundle.getString("memberList")
            val array: ArrayList<Member> = Gson().fromJson(memberList, object : TypeToken<List<Member>>() {}.type)
            Timber.e("memberList --> $array")

            val requestOptions = RequestOptions()
            requestOptions.placeholder(R.drawable.ic_expense_placeholder).error(R.drawable.ic_expense_placeholder)
                .apply(RequestOptions.circleCropTransform())

                Glide.with(this@TransferDetailsActivity)
                    .setDefaultRequestOptions(requestOptions)
                    .load(icon)
                    .thumbnail(0.1f)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(imgExp)



            updateExpList.clear()
            for(i in array.indices){
                val member = array[i]
                if (member.isChecked)
                    updateExpList.add(member)
            }
            transferDetailsAdapter!!.notifyDataSetChanged()


        }
    }

    /**
     * Builds the confirmation dialog. On "yes" it closes the dialog, rechecks the connection,
     * shows progress and runs the same membership check as edit; an empty leftover list leads to
     * deleteExp, otherwise the delete error dialog is shown.
     */
    private fun deleteExpense() {

        deleteDialogInstance = Dialog(this@TransferDetailsActivity)
        deleteDialogInstance!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        deleteDialogInstance!!.setCancelable(true)
        deleteDialogInstance!!.setContentView(R.layout.delete_dialog)
        deleteDialogInstance!!.window!!.attributes.windowAnimations = R.style.DialogAnimation_top_bootom
        deleteDialogInstance!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        deleteDialogInstance!!.window!!.setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
        deleteDialogInstance!!.findViewById<TextView>(R.id.txtHeader)?.text = ("Remove Transaction")
        deleteDialogInstance!!.findViewById<TextView>(R.id.txt_dailog)?.text = ("Are you sure you want to delete " + txtExpDesc.text + " ? and deleted amount restore on same path.")
        deleteDialogInstance!!.findViewById<TextView>(R.id.txt_yes)?.setOnClickListener {
            deleteDialogInstance!!.dismiss()
            try {
                showOfflinePlaceholder()
                if (this@TransferDetailsActivity.checkInternet(this@TransferDetailsActivity)) {
                    if (!isFinishing)
                        pd!!.show()
                    // Same transfer check as edit: payer plus receiver against the group's
                    // members. On failure the progress dialog is dismissed before the toast.
                    if (receiverId != null && !TextUtils.isEmpty(receiverId)) {
                        memberIdList.clear()
                        memberIdList.add(payById!!)
                        if (!memberIdList.contains(receiverId))
                            memberIdList.add(receiverId!!)
                        Log.e("list", memberIdList.toString())
                        val query = ParseQuery.getQuery<ParseObject>("group_members")
                        query.whereEqualTo("group_id", groupObj)
                        query.include("user_id")
                        query.findInBackground { list, e ->
                            Log.e("mutableList", list.toString())
                            if (e != null) {
                                if (!isFinishing)
                                    pd!!.dismiss()
                                Utils.showToast(this@TransferDetailsActivity, e.message + " ")
                                return@findInBackground
                            }
                            if (list.isNotEmpty()) {
                                for (i in list.indices) {
                                    val `object` = list[i]
                                    val userData = `object`.getParseObject("user_id")
                                    val user_id = userData!!.objectId
                                    if (memberIdList.contains(user_id))
                                        memberIdList.remove(user_id)

                                    if (i == list.size - 1) {
                                        if (memberIdList.isEmpty())
                                            deleteExp()
                                        else {
                                            if (!isFinishing)
                                                pd!!.dismiss()
                                            Log.e("error", "you cant delete this transaction.")
                                            showErrorDialog(description, true)
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Same expense check as edit: payer plus every weightArray id, with the
                        // query issued on the last index only.
                        memberIdList.clear()
                        memberIdList.add(payById!!)
                        for (i in 0 until weightArray!!.length()) {
                            val jObj = weightArray!!.getJSONObject(i)
                            val user_id = jObj.getString("id")
                            if (!memberIdList.contains(user_id))
                                memberIdList.add(user_id)

                            if (i == weightArray!!.length() - 1) {
                                val query = ParseQuery.getQuery<ParseObject>("group_members")
                                query.whereEqualTo("group_id", groupObj)
                                query.include("user_id")
                                query.findInBackground { list, e ->
                                    Log.e("mutableList", list.toString())
                                    if (e != null) {
                                        if (!isFinishing)
                                            pd!!.dismiss()
                                        Utils.showToast(this@TransferDetailsActivity, e.message + " ")
                                        return@findInBackground
                                    }
                                    if (list.isNotEmpty()) {
                                        for (j in list.indices) {
                                            val `object` = list[j]
                                            val userData = `object`.getParseObject("user_id")
                                            val user_id = userData!!.objectId
                                            if (memberIdList.contains(user_id))
                                                memberIdList.remove(user_id)

                                            if (j == list.size - 1) {
                                                if (memberIdList.isEmpty())
                                                    deleteExp()
                                                else {
                                                    if (!isFinishing)
                                                        pd!!.dismiss()
                                                    showErrorDialog(description, true)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }


                } else {
                    if (!isFinishing)
                        pd!!.dismiss()
                    Toast.makeText(
                        this@TransferDetailsActivity,
                        resources.getString(R.string.errInternet),
                        Toast.LENGTH_SHORT
                    ).show()
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // "No" only closes the dialog; nothing is queried or changed.
        deleteDialogInstance!!.findViewById<TextView>(R.id.txt_no)?.setOnClickListener { deleteDialogInstance!!.dismiss() }
        deleteDialogInstance!!.show()

    }

    /**
     * Shows a one-button message naming the description and saying a member was removed from the
     * group. isDelete picks "delete" or "edit" wording, and OK only dismisses the dialog.
     */
    fun showErrorDialog(description: String?, isDelete: Boolean) {
        deleteDialogInstance = Dialog(this@TransferDetailsActivity)
        deleteDialogInstance!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        deleteDialogInstance!!.setCancelable(true)
        deleteDialogInstance!!.setContentView(R.layout.show_logout_instruction_dialog)
        deleteDialogInstance!!.window!!.attributes.windowAnimations = R.style.DialogAnimation_top_bootom
        deleteDialogInstance!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        deleteDialogInstance!!.window!!.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        deleteDialogInstance!!.findViewById<TextView>(R.id.txtDailog)?.gravity = Gravity.CENTER_HORIZONTAL
        if (isDelete)
            deleteDialogInstance!!.findViewById<TextView>(R.id.txtDailog)?.text =
                "Unable to delete $description. Because member from this $description is removed from group."
        else
            deleteDialogInstance!!.findViewById<TextView>(R.id.txtDailog)?.text =
                "Unable to edit $description. Because member from this $description is removed from group."

        deleteDialogInstance!!.findViewById<TextView>(R.id.txtOk)?.setOnClickListener {
            deleteDialogInstance!!.dismiss()
        }
        deleteDialogInstance!!.show()
    }


    // Delete the group payment.
    fun deleteExp() {
        // Looks up the payments row by paymentId and deletes it with deleteEventually. Its
        // callback ignores its own error argument, sets isUpdateTransaction and goes on to
        // notifications. If the lookup fails, progress is dismissed, the error is logged and the
        // screen stays open.
        val query = ParseQuery.getQuery<ParseObject>("payments")
        query.whereEqualTo("objectId", paymentId)
        query.getFirstInBackground { `object`, e ->
            if (e == null) {
                `object`!!.deleteEventually { e ->
                    isUpdateTransaction = true
                    sendDeleteNotification()
                }
            } else {
                if (!isFinishing)
                    pd!!.dismiss()
                Timber.e("error-->" + e.message!!)
            }
        }

    }


    // Send push notification when delete expense
    fun sendDeleteNotification() {

        // Gathers firebase_token values of visible group members who have is_notification set,
        // excluding the current user and any empty token. It pushes one message only when at least
        // one token was found.
        val query = ParseQuery.getQuery<ParseObject>("group_members")
        query.whereEqualTo("group_id", groupObj)
        query.whereEqualTo("is_user_visible", true)
        query.include("user_id")
        query.findInBackground { pObjects, e ->
            if (e == null) {
                val tokenArray = JSONArray()
                for (i in pObjects!!.indices) {
                    val `object` = pObjects[i]
                    val user = `object`.getParseUser("user_id")
                    if (`object`.getBoolean("is_notification")) {
                        if (ParseUser.getCurrentUser().objectId != user!!.objectId) {
                            if (!TextUtils.isEmpty(user.getString("firebase_token")))
                                tokenArray.put(user.getString("firebase_token"))
                        }
                    }
                }

                if (tokenArray.length() > 0) {
                    val name = groupObj!!.getString("name")
                    val msg = ParseUser.getCurrentUser().getString("name") + " deleted " + description + " in " + name
                    //Sending push notification
                    val data = JSONObject()
                    data.put("message", msg)
                    data.put("body", msg)
                    data.put("title", name)
                    data.put("is_group", "0")
                    data.put("group_id", groupObj!!.objectId)
                    data.put("action", "ui.groupdetail.Detail_Target")
                    data.put("notification", "true")
                    data.put("group_name", groupObj!!.getString("name"))
                    data.put("currency_id", groupObj!!.getString("currency"))
                    data.put("group_currency", groupObj!!.getString("currency"))
                    data.put("is_sharing", groupObj!!.getString("is_sharing"))
                    data.put("share_code", groupObj!!.getNumber("share_code"))
                    Utils.sendPushNotification(this@TransferDetailsActivity, tokenArray, data)
                }

                // Whether or not the member query succeeded, progress is dismissed, a transfer or
                // expense success toast is chosen by receiverId, and the activity finishes,
                // because the payment deletion was already requested.
                if (receiverId != "") {
                    if (!isFinishing)
                        pd!!.dismiss()
                    Utils.showToast(this@TransferDetailsActivity, "Transfer deleted successfully.")
                    finish()
                } else {
                    if (!isFinishing)
                        pd!!.dismiss()
                    Utils.showToast(this@TransferDetailsActivity, "Expense deleted successfully.")
                    finish()
                }
            } else {
                if (receiverId != "") {
                    if (!isFinishing)
                        pd!!.dismiss()
                    Utils.showToast(this@TransferDetailsActivity, "Transfer deleted successfully.")
                    finish()
                } else {
                    if (!isFinishing)
                        pd!!.dismiss()
                    Utils.showToast(this@TransferDetailsActivity, "Expense deleted successfully.")
                    finish()
                }
            }
        }
    }

    /**
     * Keeps references to the delete and edit items from the inflated menu.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.tool_dlt_edit_refresh_menu, menu)
        deleteMenuItem = menu?.findItem(R.id.action_delete)
        editMenuItem = menu?.findItem(R.id.action_edit)
        return true
    }

    /**
     * Both delete and edit are made visible every time the menu is prepared.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val delete: MenuItem = menu!!.findItem(R.id.action_delete)
        delete.isVisible = true
        val edit: MenuItem = menu.findItem(R.id.action_edit)
        edit.isVisible = true
        return super.onPrepareOptionsMenu(menu)
    }
}
