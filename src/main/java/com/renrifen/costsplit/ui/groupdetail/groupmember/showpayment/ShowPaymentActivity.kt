/*
 * Shows the transfers that would settle a group's balances and lets the user record them. onCreate
 * reads the group and its members' balances from the intent, and settleAmount turns the balances
 * into payer-to-receiver transfers. The non-zero transfers go to a RecyclerView adapter. A
 * transfer is settled from a row's settle icon, from the long-press detail dialog, or in bulk
 * through row checkboxes and the settle button. Each path saves a "payments" Parse object linking
 * payer and receiver users, removes the transfer from finalPaymentList, refreshes the list and
 * pushes a notification; all paths share pd, the dialog slot and finalPaymentList.
 */
package com.renrifen.costsplit.ui.groupdetail.groupmember.showpayment

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renrifen.costsplit.R
import com.renrifen.costsplit.ui.base.BaseActivity
import com.renrifen.costsplit.ui.groupdetail.GroupDetailActivity
import com.renrifen.costsplit.ui.groupdetail.groupmember.Member
import com.renrifen.costsplit.ui.utils.RecyclerTouchListener
import com.renrifen.costsplit.ui.utils.Utils
import com.parse.FindCallback
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.parse.SaveCallback

import java.util.Calendar

import kotlinx.android.synthetic.main.activity_show_payment.*

import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

/**
 * Implements the adapter's settle callback, and its own click listener for the select-all checkbox
 * and the settle button, both routed through onClick by view id.
 */
class ShowPaymentActivity : BaseActivity(), PaymentAdapter.SetOnClick, View.OnClickListener {

    /**
     * Created in setUpRecyclerView over finalPaymentList; the save callbacks call
     * notifyDataSetChanged on it after each list change, so it must exist before any settle runs.
     */
    private var paymentAdapter: PaymentAdapter? = null
    private val selectedPaymentList = ArrayList<Payment>() //when select multitple payment
    /**
     * Transfers shown in the list: the entries of paymentList with a non-zero amount. Each entry's
     * isCheck holds its row checkbox state, and each successful save removes its entry.
     */
    private val finalPaymentList = ArrayList<Payment>()
    /**
     * Row view from the latest settle-icon tap; settledBalance resets the icon inside this view
     * when called with updateButton true.
     */
    private var btnView: View? = null
    private var transferPayment: Payment? = null

    /**
     * Progress dialog created in getDataFromIntent; shown before a save chain and dismissed on its
     * success, failure and no-connection paths.
     */
    private var pd: Dialog? = null

    /**
     * Group from the intent; stored as the group pointer on every saved transfer, and used as the
     * query filter and text source for notifications.
     */
    private var groupObj: ParseObject? = null

    private var groupName: String? = null
    private var currency: String? = null
    private var strMemberList: String? = null
    private var groupId: String? = null

    /**
     * Members with their balances, parsed from the intent JSON; settleAmount consumes and rebuilds
     * this same list in place.
     */
    private var memberList = ArrayList<Member>()
    private var loginUser: ParseUser? = null

    /**
     * Every transfer settleAmount produces, including zero-amount ones that finalPaymentList
     * leaves out.
     */
    private var paymentList = ArrayList<Payment>()

    /**
     * Holds whichever dialog was opened last, either detail or settle confirmation; the Yes and No
     * handlers of both dialogs dismiss it through this field.
     */
    private var settleDialogInstance: Dialog? = null

    /**
     * Kept in the companion, so it is shared by every instance of the activity and holds the view
     * of the most recently created one; getDataFromIntent assigns it and the click code reads it
     * with !!.
     */
    companion object{
        var checkSelectAll: CheckBox? = null
    }

    /**
     * Order matters: getDataFromIntent creates pd, sets currency and fills finalPaymentList before
     * setUpRecyclerView builds the adapter over them, and setOnClick needs checkSelectAll already
     * bound. An exception stops the remaining steps and is only printed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_payment)
        try {
            Log.e("mainList...", GroupDetailActivity.mainMemberList.toString())
            getDataFromIntent()
            setupData()
            setUpRecyclerView()
            hidePaymentList()
            loadAd(adView, this)
            recyclerClick()
            setOnClick()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun setOnClick() {
        checkSelectAll!!.setOnClickListener(this)
        btnSettle.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Copies the select-all state to every transfer, enables or disables the settle button
            // to match, and redraws the rows.
            R.id.selectAll -> {
                for (i in finalPaymentList.indices) {
                    finalPaymentList[i].isCheck = checkSelectAll!!.isChecked
                }

                if (checkSelectAll!!.isChecked) {
                    btnSettle.isEnabled = true
                    btnSettle.setBackgroundResource(R.drawable.btn_style_border)
                } else {
                    btnSettle.isEnabled = false
                    btnSettle.setBackgroundResource(R.drawable.btn_disable)
                }
                paymentAdapter!!.notifyDataSetChanged()
            }

            // Collects the checked transfers and, on reaching the last index, either settles them
            // or asks the user to pick one; with an empty finalPaymentList the loop never runs, so
            // nothing happens.
            R.id.btnSettle -> {
                // Cleared first because the field is reused by every press.
                selectedPaymentList.clear()
                for ((i, model) in finalPaymentList.withIndex()) {
                    if (model.isCheck) {
                        selectedPaymentList.add(model)
                    }

                    if (i == finalPaymentList.size - 1) {
                        if (selectedPaymentList.isNotEmpty())
                            settleSelectedPayment(selectedPaymentList)
                        else
                            Toast.makeText(this, "Select any payment for settle balance.", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Each selected payment starts its own asynchronous chain, so the chains can finish in any
     * order. pd is dismissed by the last save, or by the first chain that fails.
     */
    private fun settleSelectedPayment(selectedPaymentList: ArrayList<Payment>) {
        if (!isFinishing) {
            pd!!.show()
        }

        // Shared by all the save callbacks and raised once per successful save; only the save that
        // brings it up to the list size dismisses pd and shows the toast. A failed chain never
        // raises it, so once one fails neither happens.
        var count = 0
        for ((i, payment) in selectedPaymentList.withIndex()) {
            // settleAmount can store a debtor's negative balance as the amount, so it is made
            // positive before saving; for example -25.0 becomes 25.0.
            val amount = if (payment.amount!! < 0) (payment.amount!! * -1) else payment.amount

            // The connection check runs per payment; with no connection that payment gets a toast
            // and the loop moves on to the rest.
            if (checkInternet(this@ShowPaymentActivity)) {
                //create Transfer object
                val transferObj = ParseObject("payments")

                // Records the transfer dated now, added by the current user, described as
                // "Transfer" and linked to the group; the payer and receiver pointers are filled
                // in by the lookups below.
                transferObj.put("date", Calendar.getInstance().time)
                transferObj.put("amount", amount!!)
                transferObj.put("added_by", loginUser!!)
                transferObj.put("description", "Transfer")
                transferObj.put("group_id", groupObj!!)

                // The payer is looked up by objectId, and the receiver only after that succeeds,
                // so the object is saved only once both pointers are set.
                val query = ParseUser.getQuery()
                query.whereEqualTo("objectId", payment.pay_by_id)
                query.getFirstInBackground(object : GetCallback<ParseUser> {
                    override fun done(parseUser: ParseUser?, e: ParseException?) {
                        if (e == null) {
                            transferObj.put("pay_by_id", parseUser!!)

                            //SET Amount PAY TO
                            val queryReceiver = ParseUser.getQuery()
                            queryReceiver.whereEqualTo("objectId", payment.receiver_id)
                            queryReceiver.getFirstInBackground(object : GetCallback<ParseUser> {
                                override fun done(parseUser: ParseUser?, e: ParseException?) {
                                    if (e == null) {

                                        transferObj.put("get_by_id", parseUser!!)
                                        // saveEventually lets Parse queue the save until a
                                        // connection is available; the callback then takes the
                                        // success or failure branch.
                                        transferObj.saveEventually(object : SaveCallback {
                                            override fun done(e: ParseException?) {
                                                if (e == null) {
                                                    // Taking the payment out of finalPaymentList removes
                                                    // its row; hidePaymentList then shows the settled
                                                    // message once nothing remains.
                                                    finalPaymentList.remove(payment)
                                                    count = count + 1
                                                    paymentAdapter!!.notifyDataSetChanged()
                                                    hidePaymentList()

                                                    // Each settled transfer sends its own notification,
                                                    // whether or not the other chains have finished.
                                                    sendNotification(payment.whoPaid, payment.whoReceived)

                                                    if (!isFinishing && count == selectedPaymentList.size) {
                                                        pd!!.dismiss()
                                                    }

                                                    // The success toast waits for the last save.
                                                    if (count == selectedPaymentList.size)
                                                        Toast.makeText(this@ShowPaymentActivity, "Your selected payment is settled sucessfully.", Toast.LENGTH_SHORT).show()
                                                } else {
                                                    if (!isFinishing) {
                                                        pd!!.dismiss()
                                                    }
                                                    Utils.showToast(this@ShowPaymentActivity, e.message + " ")
                                                    Timber.e("resp --> " + e.message)
                                                }

                                            }
                                        })
                                    } else {
                                        if (!isFinishing) {
                                            pd!!.dismiss()
                                        }

                                        Timber.e("error --> " + e.message)
                                    }
                                }
                            })

                        } else {
                            if (!isFinishing) {
                                pd!!.dismiss()
                            }
                            Timber.e("error --> " + e.message)
                        }
                    }
                })
            } else {
                pd!!.dismiss()
                Toast.makeText(this@ShowPaymentActivity, resources.getString(R.string.errInternet), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * A tap toggles the row's checkbox and mirrors it into that transfer's isCheck; a long press
     * opens the detail dialog for that position.
     */
    private fun recyclerClick() {
        recylerPaymentList.addOnItemTouchListener(
            RecyclerTouchListener(
                this,
                recylerPaymentList,
                object : RecyclerTouchListener.ClickListener {
                    override fun onClick(view: View, position: Int) {
                        val cb = view.findViewById<CheckBox>(R.id.checkbox)
                        cb.isChecked = !cb.isChecked
                        finalPaymentList[position].isCheck = cb.isChecked

                        // Recounts every checked transfer so the settle button is enabled while at
                        // least one is checked, and select-all stays checked only when all are;
                        // for example, 2 of 3 checked enables the button and clears select-all.
                        var checkCount = 0
                        for (model in finalPaymentList) {
                            if (model.isCheck) {
                                checkCount++
                            }
                        }

                        if (checkCount > 0) {
                            btnSettle.isEnabled = true
                            btnSettle.setBackgroundResource(R.drawable.btn_style_border)
                        } else {
                            btnSettle.isEnabled = false
                            btnSettle.setBackgroundResource(R.drawable.btn_disable)
                        }

                        checkSelectAll!!.isChecked = finalPaymentList.size == checkCount
                    }

                    override fun onLongClick(view: View?, position: Int, e: MotionEvent) {
                        displayDetailDialog(position)
                    }

                    override fun onToch(view: View?, e: MotionEvent) {

                    }
                })
        )

    }

    /**
     * Shows payer, receiver and the positive amount with the group currency for one transfer. Yes
     * settles it through settledBalance with updateButton false, because no row icon is involved;
     * No only closes the cancelable dialog.
     */
    private fun displayDetailDialog( position: Int ) {
        settleDialogInstance = Dialog( this )
        settleDialogInstance?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        settleDialogInstance?.setCancelable(true)
        settleDialogInstance?.setContentView(R.layout.payment_detail_dialog)
        settleDialogInstance?.window!!.attributes.windowAnimations = R.style.DialogAnimation_top_bootom
        settleDialogInstance?.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        settleDialogInstance?.window!!.setLayout( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT )

        settleDialogInstance?.findViewById<TextView>( R.id.txtWhoPaid )?.text = ":  " + finalPaymentList[position].whoPaid
        settleDialogInstance?.findViewById<TextView>( R.id.txtWhoReceived )?.text = ":  " +  finalPaymentList[position].whoReceived

        val amount = if (finalPaymentList[position].amount!! < 0) (finalPaymentList[position].amount!! * -1) else finalPaymentList[position].amount
        settleDialogInstance?.findViewById<TextView>( R.id.txtPayment )?.text = ": " + currency + " " + amount

        settleDialogInstance?.findViewById<TextView>(R.id.txt_yes)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                settleDialogInstance?.dismiss()
                try {
                    // The transfer is read from finalPaymentList at the captured position when Yes
                    // is pressed, not when the dialog opened.
                    if (checkInternet(this@ShowPaymentActivity)) {
                        if (!isFinishing) {
                            pd!!.show()
                        }
                        settledBalance(finalPaymentList[position], false)
                    } else {
                        if (!isFinishing) {
                            pd!!.dismiss()
                        }
                        Toast.makeText(this@ShowPaymentActivity, resources.getString(R.string.errInternet), Toast.LENGTH_SHORT).show()
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        })

        settleDialogInstance?.findViewById<TextView>(R.id.txt_no)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                settleDialogInstance?.dismiss()
            }
        })

        settleDialogInstance?.show()
    }

    /**
     * Besides reading the intent, it creates pd, caches the current user and binds checkSelectAll,
     * so it must run first. Without extras no members are parsed and the list stays empty.
     */
    private fun getDataFromIntent() {
        pd = getProgressDialog(this)

        loginUser = ParseUser.getCurrentUser()
        checkSelectAll = findViewById(R.id.selectAll)

        val bundle = intent.extras
        if (bundle != null) {
            groupName = bundle.getString("group_name")
            currency = bundle.getString("group_currency")
            groupId = bundle.getString("group_id")
            strMemberList = bundle.getString("memberList")
            groupObj = bundle.getParcelable("group")

            val gson = Gson()
            // The JSON array is parsed into Member objects and sorted ascending by balance, so
            // debtors (negative) come first and creditors last, which settleAmount relies on.
            memberList = gson.fromJson(strMemberList, object : TypeToken<List<Member>>() {}.type)
            if (memberList.size > 1) {
                memberList.sortBy { it.member_amount }
            }
            settleAmount(memberList)
        }
    }

    /**
     * Pairs balances greedily: each pass matches the lowest balance with the highest, records a
     * transfer from debtor to creditor, replaces the two with one residual entry and re-sorts. It
     * runs as many passes as the list had members at the start. Trace with A -30, B 10, C 20: pass
     * 1 records A to C for 20 and leaves A at -10; pass 2 records A to B for 10 and leaves A at 0;
     * pass 3 finds one member and records nothing.
     */
    private fun settleAmount(memberList: ArrayList<Member>) {
        if (memberList.isNotEmpty()) {
            for (pass in 0 until memberList.size) {
                // Index 0 is the lowest balance and the last index the highest, because the list
                // is kept sorted between passes.
                val debtAmount = memberList[0].member_amount
                val debtUserId = memberList[0].id
                val debtUserName = memberList[0].name

                val creditAmount = memberList[memberList.size - 1].member_amount
                val creditUserId = memberList[memberList.size - 1].id
                val creditUserName = memberList[memberList.size - 1].name

                // A null lowest balance skips the pass without changing the list. sortBy puts
                // nulls first, so every later pass skips too and no transfers are made.
                if (debtAmount != null) {
                    val positiveDebtAmt = if (debtAmount < 0) (debtAmount * -1) else debtAmount

                    // The amount left after the creditor absorbs the debtor's whole debt: positive
                    // means the creditor is still owed, zero or negative means the debtor still
                    // owes. Credit 20 against debt -30 gives -10.
                    val differenceAmt = creditAmount!! - positiveDebtAmt

                    if (memberList.size > 1) {
                        val payment = Payment()
                        // The transfer is the smaller of the two magnitudes. When the creditor is
                        // owed more, it is the debt, kept negative (credit 30, debt -10 stores
                        // -10); otherwise it is the credit.
                        if (differenceAmt > 0.0)
                            payment.amount = debtAmount
                        else
                            payment.amount = creditAmount

                        payment.whoPaid = debtUserName
                        payment.whoReceived = creditUserName
                        payment.pay_by_id = debtUserId
                        payment.receiver_id = creditUserId
                        paymentList.add(payment)
                    }

                    // The creditor is removed first so index 0 still points at the debtor; with
                    // one member nothing is removed.
                    if (memberList.size > 1) {
                        memberList.remove(memberList[memberList.size - 1])
                        memberList.remove(memberList[0])
                    }

                    // The residual keeps the creditor's id when positive and the debtor's
                    // otherwise, so a zero residual stays on the debtor and can be paired again
                    // later, producing zero-amount transfers that are filtered out below.
                    val member = Member()
                    if (differenceAmt > 0.0) {
                        member.member_amount = differenceAmt
                        member.id = creditUserId
                        member.name = creditUserName
                    } else {
                        member.member_amount = differenceAmt
                        member.id = debtUserId
                        member.name = debtUserName
                    }

                    memberList.add(member)
                    if (memberList.size > 1) {
                        memberList.sortBy { it.member_amount }
                    }
                }
            }

            // Only non-zero transfers reach finalPaymentList; both signs pass, and the display and
            // save code take the absolute value.
            if (paymentList.isNotEmpty()) {
                for (model in paymentList) {
                    if (model.amount != 0.0) {
                        finalPaymentList.add(model)
                    }
                }
            }
        }
    }

    /**
     * Puts the group name in toolTitle instead of toolbarTitle and makes the toolbar navigation
     * icon act as back.
     */
    private fun setupData() {
        toolTitle.visibility = View.VISIBLE
        toolbarTitle.visibility = View.GONE
        toolTitle.text = groupName
        toolTitle.isSelected = true
        common_toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.colorWhite))
        setSupportActionBar(common_toolbar)

        common_toolbar.setNavigationIcon(R.drawable.ic_navigate_back)
        common_toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    private fun setUpRecyclerView() {
        recylerPaymentList.layoutManager = LinearLayoutManager(this)
        recylerPaymentList.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        paymentAdapter = PaymentAdapter(this, finalPaymentList, currency, this)
        recylerPaymentList.adapter = paymentAdapter
    }

    /**
     * Adapter callback for a row's settle icon: the icon shows checked while the confirmation is
     * open. The row view is kept so settledBalance can reset it after saving.
     */
    override fun setOnClickSettle(view: View, payment: Payment, position: Int) {
        try {
            btnView = view
            transferPayment = payment
            view.findViewById<ImageView>(R.id.btnSettle).setImageResource(R.drawable.ic_checked)
            showSettleDialog(payment, view)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Non-cancelable confirmation built on the logout dialog layout with the settle text. Yes
     * shows pd and settles with updateButton true; No closes the dialog and sets the row icon back
     * to ic_check.
     */
    private fun showSettleDialog(payment: Payment, view: View) {
        settleDialogInstance = Dialog(this)
        settleDialogInstance?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        settleDialogInstance?.setCancelable(false)
        settleDialogInstance?.setContentView(R.layout.logout_dialog)
        settleDialogInstance?.window!!.attributes.windowAnimations =
            R.style.DialogAnimation_top_bootom
        settleDialogInstance?.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        settleDialogInstance?.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        settleDialogInstance?.findViewById<TextView>(R.id.txt_dailog)?.text =
            getString(R.string.strSettleBalance)

        settleDialogInstance?.findViewById<TextView>(R.id.txt_yes)
            ?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    settleDialogInstance?.dismiss()
                    if (!isFinishing) {
                        pd!!.show()
                    }
                    settledBalance(payment, true)
                }
            })

        settleDialogInstance?.findViewById<TextView>(R.id.txt_no)
            ?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    settleDialogInstance?.dismiss()
                    view.findViewById<ImageView>(R.id.btnSettle)
                        .setImageResource(R.drawable.ic_check)
                }
            })

        settleDialogInstance?.show()
    }

    /**
     * Single-transfer form of the chain in settleSelectedPayment: payer lookup, then receiver
     * lookup, then saveEventually. The caller shows pd first, and every path here dismisses it. On
     * success the members are notified, the transfer is removed and the list refreshed.
     */
    private fun settledBalance(payment: Payment, updateButton: Boolean) {
        val amount = if (payment.amount!! < 0) (payment.amount!! * -1) else payment.amount

        if (checkInternet(this@ShowPaymentActivity)) {
            //create Transfer object
            val transferObj = ParseObject("payments")

            transferObj.put("date", Calendar.getInstance().time)
            transferObj.put("amount", amount!!)
            transferObj.put("added_by", loginUser!!)
            transferObj.put("description", "Transfer")
            transferObj.put("group_id", groupObj!!)

            val query = ParseUser.getQuery()
            query.whereEqualTo("objectId", payment.pay_by_id)
            query.getFirstInBackground(object : GetCallback<ParseUser> {
                override fun done(parseUser: ParseUser?, e: ParseException?) {
                    if (e == null) {
                        transferObj.put("pay_by_id", parseUser!!)

                        //SET Amount PAY TO
                        val queryReceiver = ParseUser.getQuery()
                        queryReceiver.whereEqualTo("objectId", payment.receiver_id)
                        queryReceiver.getFirstInBackground(object : GetCallback<ParseUser> {
                            override fun done(parseUser: ParseUser?, e: ParseException?) {
                                if (e == null) {

                                    transferObj.put("get_by_id", parseUser!!)
                                    transferObj.saveEventually(object : SaveCallback {
                                        override fun done(e: ParseException?) {
                                            if (!isFinishing) {
                                                pd!!.dismiss()
                                            }

                                            if (e == null) {
                                                // btnView is the row from the last setOnClickSettle;
                                                // the detail-dialog path passes false because it has
                                                // no row view.
                                                if (updateButton)
                                                    btnView!!.findViewById<ImageView>(R.id.btnSettle)
                                                        .setImageResource(R.drawable.ic_check)

                                                sendNotification(payment.whoPaid, payment.whoReceived)
                                                finalPaymentList.remove(payment)
                                                paymentAdapter!!.notifyDataSetChanged()
                                                hidePaymentList()
                                                Toast.makeText(this@ShowPaymentActivity, "Your selected payment is settled sucessfully.", Toast.LENGTH_SHORT).show()
                                            } else {
                                                Utils.showToast(this@ShowPaymentActivity, e.message + " ")
                                                Timber.e("resp --> " + e.message)
                                            }
                                        }
                                    })
                                } else {
                                    if (!isFinishing) {
                                        pd?.dismiss()
                                    }
                                    Timber.e("error --> " + e.message)
                                }
                            }
                        })

                    } else {
                        if (!isFinishing) {
                            pd?.dismiss()
                        }
                        Timber.e("error --> " + e.message)
                    }
                }
            })
        } else {
            if (!isFinishing) {
                pd?.dismiss()
            }
            Toast.makeText(this@ShowPaymentActivity, resources.getString(R.string.errInternet), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Finds the group's visible member rows and collects push tokens from members who enabled
     * notifications, skipping the current user. It sends one payload to all of them; nothing is
     * sent when the query fails or no token qualifies.
     */
    fun sendNotification(whoPaid: String?, whoReceived: String?) {
        val query: ParseQuery<ParseObject> = ParseQuery.getQuery("group_members")
        query.whereEqualTo("group_id", groupObj)
        query.whereEqualTo("is_user_visible", true)
        // include returns user_id as a fetched user, so its objectId and firebase_token are
        // readable without another query.
        query.include("user_id")
        query.findInBackground(object : FindCallback<ParseObject> {
            override fun done(groupMemberList: MutableList<ParseObject>?, e: ParseException?) {
                if (e == null) {
                    val tokenList = JSONArray()
                    for (groupMember in groupMemberList!!) {
                        val groupMemberUser = groupMember.getParseUser("user_id")
                        if (groupMember.getBoolean("is_notification") && loginUser!!.objectId != groupMemberUser!!.objectId && !TextUtils.isEmpty(groupMemberUser.getString("firebase_token"))) {
                            tokenList.put(groupMemberUser.getString("firebase_token"))
                        }
                    }
                    if (tokenList.length() > 0) {
                        // The same text goes into message and body; the other keys carry the
                        // group's id, name, currency, sharing flag and share code.
                        val message = whoPaid + " transfered Transfer to " + whoReceived + " in " + groupObj!!.getString("name")
                        val notificationData = JSONObject()
                        notificationData.put("message", message)
                        notificationData.put("body", message)
                        notificationData.put("title", groupObj!!.getString("name"))
                        notificationData.put("is_group", "0")
                        notificationData.put("group_id", groupObj!!.objectId)
                        notificationData.put("action", "ui.groupdetail.Detail_Target")
                        notificationData.put("notification", "true")
                        notificationData.put("group_name", groupObj!!.getString("name"))
                        notificationData.put("currency_id", groupObj!!.getString("currency"))
                        notificationData.put("group_currency", groupObj!!.getString("currency"))
                        notificationData.put("is_sharing", groupObj!!.getString("is_sharing"))
                        notificationData.put("share_code", groupObj!!.getNumber("share_code"))
                        Utils.sendPushNotification(this@ShowPaymentActivity, tokenList, notificationData)
                    }
                }
            }
        })
    }

    /**
     * Runs after setup and after each removal; an empty finalPaymentList hides the list, header,
     * select-all and settle button and shows txtSettled instead.
     */
    fun hidePaymentList() {
        if (finalPaymentList.isEmpty()) {
            recylerPaymentList.visibility = View.GONE
            txtHeader.visibility = View.GONE
            selectAll.visibility = View.GONE
            btnSettle.visibility = View.GONE
            txtSettled.visibility = View.VISIBLE
        } else {
            recylerPaymentList.visibility = View.VISIBLE
            txtHeader.visibility = View.VISIBLE
            selectAll.visibility = View.VISIBLE
            btnSettle.visibility = View.VISIBLE
            txtSettled.visibility = View.GONE
        }
    }
}
