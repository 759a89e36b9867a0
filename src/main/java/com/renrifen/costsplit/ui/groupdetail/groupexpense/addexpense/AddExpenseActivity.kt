/*
 * Creates a new group expense or edits an existing one, saved as a Parse "payments" object.
 * onCreate reads the intent extras, then wires up the toolbar, the click handlers, the amount
 * watchers and the member adapter. getMemberList then fills memberList, from the
 * GroupDetailActivity cache or from a group_members query, and for an edit getExpenseMember lays
 * the saved weights and checks over it. The spinner, the weight buttons, the checkboxes, the date
 * picker and the photo dialog all write into shared state: memberList, payById, myCalendar, path
 * and icon. On submit, validate() runs, then addExpense or updateExpense strips leading zeros into
 * sb and passes control to a Parse callback object. On success the expense notification is pushed
 * to the other members and the screen finishes.
 */
package com.renrifen.costsplit.ui.groupdetail.groupexpense.addexpense

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renrifen.costsplit.R
import com.renrifen.costsplit.retrofit.appUpdate.AppResponse
import com.renrifen.costsplit.ui.base.BaseActivity
import com.renrifen.costsplit.ui.groupdetail.GroupDetailActivity
import com.renrifen.costsplit.ui.groupdetail.groupexpense.transferdetails.TransferDetailsActivity
import com.renrifen.costsplit.ui.groupdetail.groupmember.Member
import com.renrifen.costsplit.ui.utils.EmojiExcludeFilter
import com.renrifen.costsplit.ui.utils.SessionManager
import com.renrifen.costsplit.ui.utils.Utility
import com.renrifen.costsplit.ui.utils.Utils
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_add_expense.*

import org.json.JSONArray
import org.json.JSONObject

class AddExpenseActivity : BaseActivity(), View.OnClickListener, AddExpenseAdapter.OnClick, BaseActivity.OnComplete {

    /**
     * Weight read from the tapped row's text in setOnClickAddExpWeight, then stepped up or down
     * and written back.
     */
    private var count: Int = 0

    /**
     * Filesystem path that addExpense resolves from path; the image is uploaded only when this is
     * not an empty string.
     */
    internal var strPath: String? = null
    /**
     * Ids of the users returned by getExpenseMember; membership in this list decides whether a
     * group member counts as part of the edited expense.
     */
    private val memberIdList = ArrayList<String>()
    /**
     * Members of the edited expense, rebuilt by getExpenseMember, each carrying the weight stored
     * for it in weightArray.
     */
    private val updateExpList = ArrayList<Member>()

    /**
     * Upload name for the expense photo, an md5 value plus ".png"; it also goes into the payment's
     * "icon" field.
     */
    internal var imgName: String? = null
    /**
     * Stored amount of the expense being edited, from the "eamount" extra; it seeds the adapter
     * and the amount field.
     */
    private var amount: Double? = null
    /**
     * Stored timestamp of the edited expense, from the "eDate" extra; it is turned into
     * editCalender and into the date label.
     */
    private var date: Long? = null
    private var description: String? = null
    /**
     * Spinner text read in validate(); it is matched by name against memberList to find the payer.
     */
    private var pName: String? = null
    private var payByName: String? = null
    /**
     * Currency of the group, handed to AddExpenseAdapter.
     */
    private var groupCurrencyId: String? = null
    /**
     * objectId of the payment being edited; updateExpense queries "payments" by it.
     */
    private var paymentId: String? = null
    /**
     * Image reference for the expense: the "eIcon" extra when editing, or the file URI string of a
     * freshly picked or captured photo. updateSuccess returns it unless the icon was removed.
     */
    private var icon: String? = null

    internal var bitmap: Bitmap? = null

    /**
     * Mode flag from the "isNewExpense" extra. It picks add or update on submit, the adapter's
     * starting amount, the date picker's start, and whether default weights are recorded.
     */
    private var isNewExpense: Boolean = false
    internal var loginUser: ParseUser? = null
    /**
     * Amount text with leading zeros stripped, built by addExpense or updateExpense. updateSuccess
     * parses it again, so one of them must run before updateSuccess.
     */
    internal var sb: StringBuilder? = null

    /**
     * Set to false whenever a new photo is picked or taken.
     */
    internal var isRemoveIcon: Boolean = false
    /**
     * Set to true in the submit handler once any checked member is found.
     */
    private var isMemberValidate: Boolean = false
    /**
     * File URI of the photo picked from the gallery or taken with the camera. When it is non-null,
     * addExpense uploads the file and stores its name on the payment.
     */
    internal var path: Uri? = null
    private var addExpenseAdapter: AddExpenseAdapter? = null
    /**
     * Progress dialog shown around network calls; onPause and onDestroy cancel it if it is still
     * showing.
     */
    internal var pd: Dialog? = null

    internal var groupObj: ParseObject? = null
    internal var materialDialog: MaterialDialog? = null
    /**
     * While true, setOnClickAddExpWeight ignores weight taps.
     */
    private var isClick: Boolean = false

    private var paymentType: String? = null
    internal var isUploadIcon: Boolean = false

    private var mLayoutManager: LinearLayoutManager? = null
    /**
     * Id and weight pairs appended each time a member load finishes; the equal checkbox reads them
     * back for new expenses.
     */
    private var initialWeights = ArrayList<Weight>()
    /**
     * Payer id. It comes from the "pay_by_id" extra when editing and is overwritten by validate()
     * from the spinner. getMemberList uses it to preselect the spinner.
     */
    internal var payById: String? = null
    /**
     * Array of {id, weight} objects for the edited expense, parsed from the "weightArray" extra;
     * getExpenseMember reads the weights from it.
     */
    private var weightArray: JSONArray? = null
    /**
     * Spinner entries: "Select Member" at index 0, then the names in memberList order, so
     * memberList[k] sits at spinner position k + 1.
     */
    private val groupMemberList = ArrayList<String>()
    /**
     * Members shown in the list, in the order they were loaded. Each carries isChecked, meaning
     * the member shares the expense, and an integer weight.
     */
    internal val memberList = ArrayList<Member>()
    private var transactionObj: ParseObject? = null
    private var info: AppResponse? = null
    internal var session: SessionManager? = null
    /**
     * Calendar for the stored date of an edited expense; the date picker opens on it.
     */
    private var editCalender: Calendar? = null
    /**
     * Date that is saved as the payment date. In edit mode getDataFromIntent points it at the same
     * object as editCalender, so a picked date also moves the picker's starting point.
     */
    internal var myCalendar = Calendar.getInstance()
    private var whoPaidNext: String? = null
    /**
     * The two permission codes equal gallery and camera (1 and 2), so onRequestPermissionsResult
     * can compare against either pair.
     */
    internal val myPermissionCode = 1
    internal val myPermissionCodeCamera = 2
    /**
     * Request codes for startActivityForResult and for the permission results; onActivityResult
     * and onRequestPermissionsResult branch on them.
     */
    private val gallery = 1
    private val camera = 2
    /**
     * Member name from the "groupOverviewMember" extra; a match preselects that member as payer in
     * the spinner.
     */
    private var overviewMember: String? = null

    /**
     * The order of setup matters. getDataFromIntent must come first, because groupObj,
     * isNewExpense and amount are read by the S3 setup and the adapter. The adapter must exist
     * before getMemberList, which notifies it. Any exception is printed and skips the remaining
     * steps.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_expense)

        try {
            pd = getProgressDialog(this)
            loginUser = ParseUser.getCurrentUser()
            session = SessionManager(this)
            info = getUserInfo(this)
            getDataFromIntent()

            // Uploads for this screen go under a folder named "groups/" plus the group's objectId.
            setupAmazonAws("groups/${groupObj!!.objectId}")

            setupToolbar()
            var adContainer = findViewById<FrameLayout>(R.id.adView)
            loadAd(adContainer, this)
            showOfflinePlaceholder()
            setOnClick()
            setFilter()
            setupRecyclerViewForAddExp()
            if (checkInternet(this)) {
                // With no connection, no members are loaded here; the retry text calls
                // getMemberList again later.
                getMemberList()
            } else {
                Toast.makeText(this, resources.getString(R.string.errInternet), Toast.LENGTH_SHORT).show()
            }
            // This second watcher is registered after the one in setFilter, so the two-decimal
            // trim runs before the adapter sees the amount.
            expenseCalculation()
            // Edits already got their date label in getDataFromIntent, so only new expenses show
            // today's date.
            if (isNewExpense) {
                setDefaultDate()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /**
     * Syncs the two header checkboxes with memberList. Example: three members, all checked, with
     * weights 1, 1 and 2 give select-all checked and equal unchecked. An empty list makes both
     * counts equal to 0, so both boxes end up checked. selectAllCheckBox must already be set by
     * getDataFromIntent.
     */
    private fun checkValue() {
        var countMember = 0
        var countEqualWeight = 0
        for (i in 0 until memberList.size) {
            var mem = memberList[i]
            var weight = mem.weight
            if (weight != null) {
                if (weight == 1) {
                    countEqualWeight += 1
                }
            }

            if (mem.isChecked) {
                countMember = countMember + 1
            }

        }

        if (memberList.size == countMember) {
            selectAllCheckBox!!.isChecked = true
        } else {
            selectAllCheckBox!!.isChecked = false
        }


        if (memberList.size == countEqualWeight) {
            findViewById<CheckBox>(R.id.checkEqual).isChecked = true
        } else {
            findViewById<CheckBox>(R.id.checkEqual).isChecked = false
        }
    }

    /**
     * Shows the offline layout in place of the scroll content when there is no connection;
     * onCreate and the retry text call it.
     */
    private fun showOfflinePlaceholder() {
        if (checkInternet(this)) {
            offlineLayout.visibility = View.GONE
            scrollMain.visibility = View.VISIBLE
        } else {
            offlineLayout.visibility = View.VISIBLE
            scrollMain.visibility = View.GONE
        }
    }

    /**
     * Edit mode only, called after memberList is built. It loads the users listed in
     * TransferDetailsActivity.expMemberIdList and pairs each with its weight from weightArray.
     * Each group member then takes weight and isChecked from its matching entry, while members
     * outside the expense are unchecked and keep their weight.
     */
    private fun getExpenseMember() {
        if (checkInternet(this)) {
            if (!isFinishing)
                pd!!.show()
            val expQuery = ParseUser.getQuery()
            expQuery.whereContainedIn("objectId", TransferDetailsActivity.expMemberIdList)
            expQuery.findInBackground(object : FindCallback<ParseUser> {
                override fun done(updateList: MutableList<ParseUser>?, e: ParseException?) {
                    if (e == null) {
                        updateExpList.clear()

                        for (i in 0 until updateList!!.size) {
                            var mem = updateList[i]
                            val member = Member()

                            member.email = mem.getString("email")
                            member.name = mem.getString("name")
                            member.mobile = mem.getString("mobile")
                            member.id = mem.objectId
                            // A user whose email is not verified is marked editable.
                            member.is_editable = !mem.getBoolean("emailVerified")


                            // Each user's weight is taken from the last weightArray entry with its
                            // id; a user with no entry keeps the Member default.
                            for (j in 0 until weightArray!!.length()) {
                                val join = weightArray!!.getJSONObject(j)
                                val userId = join.getString("id")
                                val weight = join.getInt("weight")
                                if (mem.objectId == userId) {
                                    member.weight = weight
                                }
                            }

                            updateExpList.add(member)
                        }

                        for (j in 0 until updateExpList.size) {
                            var memId = updateExpList[j].id
                            memberIdList.add(memId!!)
                        }


                        for (i in 0 until memberList.size) {
                            var mem: Member = memberList[i]
                            var memFrom = memberList[i].id

                            // Group members absent from the edited expense stay in the list,
                            // unchecked, with their weight unchanged.
                            if (!memberIdList.contains(memFrom)) {
                                mem.weight = mem.weight!!
                                mem.isChecked = false
                            } else {
                                for (j in 0 until updateExpList.size) {
                                    var member: Member = updateExpList[j]
                                    if (member.id == memFrom) {
                                        mem.weight = member.weight!!
                                        mem.isChecked = member.isChecked
                                    }
                                }
                            }
                        }

                        // The adapter gets the merged memberList and redraws with the restored
                        // weights and checks.
                        addExpenseAdapter!!.itemsList = memberList
                        addExpenseAdapter!!.notifyDataSetChanged()
                        if (!isFinishing)
                            pd!!.dismiss()

                        // initialWeights records the id and weight pairs that the "equal" checkbox
                        // restores for new expenses when it is cleared.
                        for (i in 0 until memberList.size) {
                            val member = memberList[i]
                            var initialWeight = Weight()
                            initialWeight.id = member.id
                            initialWeight.weight = member.weight
                            initialWeights.add(initialWeight)
                        }
                        // After the merge, the header checkboxes are recomputed so they match the
                        // restored state.
                        checkValue()

                        if (!isFinishing)
                            pd!!.dismiss()

                    } else {
                        if (!isFinishing)
                            pd!!.dismiss()
                    }
                }
            })


        } else {
            // Offline: only the dialog is dismissed; memberList keeps the cached weights and
            // checks.
            if (!isFinishing)
                pd!!.dismiss()
        }


    }

    /**
     * A new expense starts the adapter at 0.0; an edit starts it at the stored amount. The amount
     * watcher replaces this value on every text change. amount must be set for an edit, or the !!
     * throws.
     */
    private fun setupRecyclerViewForAddExp() {
        mLayoutManager = LinearLayoutManager(this)
        addTransferRecyclerView.layoutManager = mLayoutManager
        addTransferRecyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        if (isNewExpense) {
            addExpenseAdapter = AddExpenseAdapter(this, memberList, this, 0.0, groupCurrencyId)
        } else {
            addExpenseAdapter = AddExpenseAdapter(this, memberList, this, amount!!, groupCurrencyId)
        }
        addTransferRecyclerView.adapter = addExpenseAdapter
    }

    /**
     * Keeps the adapter's amount in step with the amount field so the rows can redraw their
     * shares.
     */
    private fun expenseCalculation() {
        findViewById<EditText>(R.id.edtHowMuch).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                var amount = edtHowMuch.text.toString()
                if (amount != "") {
                    // A leading "." gets a "0" in front, so ".5" becomes "0.5" and parses to 0.5.
                    if (amount.startsWith(".")) {
                        amount = "0" + amount
                    }
                    addExpenseAdapter!!.amount = amount.toDouble()
                    addExpenseAdapter!!.notifyDataSetChanged()
                } else {
                    addExpenseAdapter!!.amount = 0.0
                    addExpenseAdapter!!.notifyDataSetChanged()
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int,
                                           after: Int) {

            }

            override fun afterTextChanged(s: Editable) {

            }
        })
    }

    private fun setOnClick() {
        txtWhen.setOnClickListener(this)
        btnAddExp.setOnClickListener(this)
        circleExpenseImageAdd.setOnClickListener(this)
        imgExpense.setOnClickListener(this)
        txtRetry.setOnClickListener(this)
        checkSelectAll.setOnClickListener(this)
        checkEqual.setOnClickListener(this)
    }

    /**
     * All clickable views route here, dispatched by view id.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.txtWhen -> // select date
                try {
                    selectDate()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            R.id.btnAddExp -> { // add expense click
                try {
                    if (checkInternet(this)) {
                        // The button is disabled for the whole submit. Every failure path below
                        // enables it again, and on success updateSuccess or the notification
                        // callback does.
                        btnAddExp.isEnabled = false
                        if (validate()) {

                            // The scan sets isMemberValidate when any member is checked, and the
                            // decision is made on the last index, after every member has been
                            // seen.
                            for (i in 0 until memberList.size) {
                                if (memberList[i].isChecked) {
                                    isMemberValidate = true
                                }
                                if (i == memberList.size - 1) {
                                    if (isMemberValidate) {
                                        if (!isFinishing)
                                            pd!!.show()
                                        // The mode flag picks the path: addExpense builds a new
                                        // payment object, updateExpense fetches the stored one.
                                        if (isNewExpense)
                                            addExpense()
                                        else
                                            updateExpense()
                                    } else {
                                        btnAddExp.isEnabled = true
                                        Utils.showToast(this, "Please select at least one member from below list.")
                                    }
                                }
                            }
                        } else {
                            btnAddExp.isEnabled = true
                        }
                    } else {
                        btnAddExp.isEnabled = true
                        Toast.makeText(this, resources.getString(R.string.errInternet), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            // Both the add-photo circle and the image itself open the same photo dialog, and only
            // when online.
            R.id.circleExpenseImageAdd -> {
                try {
                    if (checkInternet(this)) {
                        uploadPhoto()
                    } else {
                        Toast.makeText(this, resources.getString(R.string.errInternet), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            R.id.imgExpense -> {
                try {
                    if (checkInternet(this)) {
                        uploadPhoto()
                    } else {
                        Toast.makeText(this, resources.getString(R.string.errInternet), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Retry refreshes the offline placeholder and loads the members again if the
            // connection is back.
            R.id.txtRetry -> {
                showOfflinePlaceholder()
                if (checkInternet(this)) {
                    getMemberList()
                } else {
                    Toast.makeText(this, resources.getString(R.string.errInternet), Toast.LENGTH_SHORT).show()
                }
            }

            // Ticking or clearing select-all sets isChecked on every member to the checkbox's new
            // state.
            R.id.checkSelectAll -> {
                try {
                    for (i in 0 until memberList.size) {
                        var mem = memberList[i]
                        mem.isChecked = checkSelectAll.isChecked
                    }
                    addExpenseAdapter!!.notifyDataSetChanged()

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // When ticked, every weight becomes 1. When cleared, a new expense restores weights
            // from initialWeights, and an edit restores them from the "defaultJsonArray" preference.
            // A member with no match keeps weight 1.
            R.id.checkEqual -> {
                try {
                    for (i in 0 until memberList.size) {
                        var mem = memberList[i]
                        if (findViewById<CheckBox>(R.id.checkEqual).isChecked) {
                            mem.weight = 1
                        } else {
                            if (isNewExpense) {
                                // initialWeights may hold several entries for the same id. The loop
                                // keeps the last match.
                                for (j in 0 until initialWeights.size) {
                                    var initialWeight = initialWeights[j]
                                    if (initialWeight.id == mem.id) {
                                        mem.weight = initialWeight.weight
                                    }
                                }
                            } else {
                                // If the stored text does not parse as a JSON array, JSONArray
                                // throws at the first member. The catch below prints it, so no
                                // weight changes and the list is not refreshed.
                                val defaultJson = getStringPreference(this, "defaultJsonArray")
                                val jsonArray= JSONArray(defaultJson)
                                Log.e("dss",jsonArray.toString())
                                for (j in 0 until jsonArray.length()) {
                                    val weightId = jsonArray.getJSONObject(j).getString("id")
                                    val weight = jsonArray.getJSONObject(j).getInt("weight")
                                    if (weightId == mem.id) {
                                        mem.weight = weight
                                    }
                                }
                            }
                        }
                    }
                    addExpenseAdapter!!.notifyDataSetChanged()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Caps the amount at two digits after the first "."; typing "12.345" makes the text "12.34".
     */
    private fun setFilter() {
        edtHowMuch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(arg0: CharSequence, arg1: Int, arg2: Int, arg3: Int) {

            }

            override fun onTextChanged(arg0: CharSequence, arg1: Int, arg2: Int, arg3: Int) {
                val input = arg0.toString()
                if (input.contains(".")) {
                    var index = input.indexOf(".")
                    val subString = input.substring(index + 1)
                    if (subString.length > 2) {
                        // allows only 2 digits after the .
                        edtHowMuch.setText(input.substring(0, input.length - 1))
                        edtHowMuch.setSelection(edtHowMuch!!.text.length)
                    }
                }
            }

            override fun afterTextChanged(arg0: Editable) {

            }
        })
    }

    /**
     * Strips leading zeros but keeps the one before a decimal point, so "007.5" becomes "7.5",
     * while "0.5" and "0" stay. The text must be non-empty, which validate() ensures. Then it
     * fetches the stored payment by paymentId, and UpdateExpenseObjectCallback carries on.
     */
    private fun updateExpense() {
        val str = edtHowMuch.text.toString()
        sb = StringBuilder(str)
        while (sb!!.get(0) == '0') {
            if (sb!!.length > 1) {
                if (sb!!.get(1) != '.') {
                    sb!!.deleteCharAt(0)
                } else {
                    break
                }
            } else {
                break
            }
        }

        val expQuery = ParseQuery.getQuery<ParseObject>("payments")
        expQuery.whereEqualTo("objectId", paymentId)
        expQuery.getFirstInBackground(UpdateExpenseObjectCallback<ParseObject>(this))
    }


    /**
     * Result for the caller of an edit. It returns the new description, payer, date and amount,
     * plus the icon, which is an empty string when isRemove is true. It also returns the group,
     * the saved transaction, TransferDetailsActivity.editJsonArray as text and memberList as a
     * Gson JSON array. It then pushes the "updated" notification and finishes with RESULT_OK.
     */
    internal fun updateSuccess(parseObj: ParseObject?, isRemove: Boolean) {
        btnAddExp.isEnabled = true
        val intent = Intent()
        var bundle = Bundle()
        bundle.putString("eDescription", edtExpensePurpose.text.toString())
        bundle.putString("pay_by_id", payById)
        bundle.putString("pay_by_name", payByName)
        bundle.putLong("eDate", myCalendar.time.time)
        // The amount is parsed from sb, the zero-stripped text, not read again from the field.
        bundle.putDouble("eamount", sb.toString().toDouble())
        if (isRemove) {
            bundle.putString("eIcon", "")
        } else {
            bundle.putString("eIcon", icon)
        }

        bundle.putParcelable("group", groupObj)
        bundle.putParcelable("transaction", parseObj)
        bundle.putString("editJson", TransferDetailsActivity.editJsonArray.toString())
        bundle.putString("memberList", Gson().toJsonTree(memberList, object : TypeToken<ArrayList<Member>>() {}.type).asJsonArray.toString())

        intent.putExtra("result", bundle)
        setResult(Activity.RESULT_OK, intent)
        if (!isFinishing)
            pd!!.dismiss()
        sendExpenseNotification("updated")
        finish()

    }

    /**
     * Runs after validate() has set payById. The amount is zero-stripped the same way as in
     * updateExpense.
     */
    private fun addExpense() {
        val str = edtHowMuch.text.toString()
        sb = StringBuilder(str)
        while (sb!!.get(0) == '0') {
            if (sb!!.length > 1) {
                if (sb!!.get(1) != '.') {
                    sb!!.deleteCharAt(0)
                } else {
                    break
                }
            } else {
                break
            }
        }

        // The upload name comes from the description, lowercased with spaces as underscores, plus
        // "_" and the current millis, hashed with md5. "Team Lunch" is hashed as "team_lunch_"
        // plus the millis.
        if (path != null) {
            strPath = getRealPathFromURIPath(path!!, this)
            var txtString = edtExpensePurpose.text.toString().replace(" ", "_")
            txtString = txtString.toLowerCase()
            val imgRandom = md5(txtString + "_" + System.currentTimeMillis().toString())
            if (strPath != "") {
                imgName = "$imgRandom.png"
                uploadImageOnAws(applicationContext, strPath!!, imgName!!, pd, this, groupObj!!.objectId!!)
            }
        }

        // The payment's date, amount, creator, description and group are set here; the payer is
        // added by the callback below.
        var paymentObj = ParseObject("payments")
        paymentObj.put("date", myCalendar.time)
        paymentObj.put("amount", sb.toString().toDouble())
        paymentObj.put("added_by", loginUser!!)
        paymentObj.put("description", edtExpensePurpose.text.toString())
        paymentObj.put("group_id", groupObj!!)
        if (path != null) {
            paymentObj.put("icon", imgName.toString())
        }
        // The payer is loaded by payById, which validate() set from the spinner.
        // AddExpenseUserCallback finishes the save with paymentObj.
        val userQuery = ParseUser.getQuery()
        userQuery.whereEqualTo("objectId", payById)
        userQuery.getFirstInBackground(AddExpenseUserCallback<ParseObject>(this, paymentObj))
    }

    /**
     * Looks up the group_members rows that are visible to users and loads each row's user. It
     * gathers the non-empty firebase_token of every member with is_notification set, leaving out
     * the current user. If any tokens are found, it pushes a message that reads "<user name> <tag>
     * <description> in <group name>". The tag "updated" selects the update toast; any other tag
     * gets the added toast and an interstitial ad.
     */
    internal fun sendExpenseNotification(tag: String) {
        val queryMember = ParseQuery.getQuery<ParseObject>("group_members")
        queryMember.whereEqualTo("group_id", groupObj)
        queryMember.whereEqualTo("is_user_visible", true)
        queryMember.include("user_id")

        queryMember.findInBackground(object : FindCallback<ParseObject> {
            override fun done(listMember: List<ParseObject>?, e: ParseException?) {
                // The button is enabled again whether or not the query succeeded.
                btnAddExp.isEnabled = true
                if (e == null) {
                    val jsonTokenArray = JSONArray()
                    for (i in 0 until listMember!!.size) {
                        val user = listMember[i].getParseUser("user_id")
                        if (listMember[i].getBoolean("is_notification")) {
                            if (loginUser!!.objectId != user!!.objectId) {
                                if (!TextUtils.isEmpty(user.getString("firebase_token"))) {
                                    jsonTokenArray.put(user.getString("firebase_token"))
                                }
                            }
                        }
                    }
                    if (jsonTokenArray.length() > 0) {
                        val groupName = groupObj!!.getString("name")
                        val notificationMessage = "${loginUser!!.getString("name")} $tag ${edtExpensePurpose.text.toString().trim()} in $groupName"
                        val jsonObject = JSONObject()
                        jsonObject.put("message", notificationMessage)
                        jsonObject.put("body", notificationMessage)
                        jsonObject.put("title", groupName)
                        // Group details travel in the payload alongside the message, title and
                        // action.
                        jsonObject.put("is_group", "0")
                        jsonObject.put("group_id", groupObj!!.objectId)
                        jsonObject.put("action", "ui.groupdetail.Detail_Target")
                        jsonObject.put("notification", "true")
                        jsonObject.put("group_name", groupObj!!.getString("name"))
                        jsonObject.put("currency_id", groupObj!!.getString("currency"))
                        jsonObject.put("group_currency", groupObj!!.getString("currency"))
                        jsonObject.put("is_sharing", groupObj!!.getString("is_sharing"))
                        jsonObject.put("share_code", groupObj!!.getNumber("share_code"))
                        Utils.sendPushNotification(this@AddExpenseActivity, jsonTokenArray, jsonObject)
                    }

                    if (tag == "updated") {
                        Utils.showToast(this@AddExpenseActivity, "Expense updated successfully.")
                        finish()
                    } else {
                        Utils.showToast(this@AddExpenseActivity, "Expense added successfully.")
                        loadInterstialAd("AddExpenseActivity", info)
                        finish()
                    }

                } else {
                    if (tag == "updated") {
                        Utils.showToast(this@AddExpenseActivity, "Expense updated successfully.")
                        finish()
                    } else {
                        Utils.showToast(this@AddExpenseActivity, "Expense added successfully.")
                        loadInterstialAd("AddExpenseActivity", info)
                        finish()
                    }
                }

            }
        })
    }

    /**
     * Returns false at the first failing check, in this order: description, payer, empty amount,
     * zero amount, date. Each failure shows an error or toast. payById and payByName are set from
     * the spinner before the checks run.
     */
    private fun validate(): Boolean {
        var amount = edtHowMuch.text.trim().toString()

        pName = findViewById<Spinner>(R.id.spinnerWhoPaid).selectedItem.toString()
        if (amount != "") {
            if (amount.startsWith(".")) {
                amount = "0" + amount
            }
        }

        // Matches by display name; if two members share a name, the later one becomes the payer.
        for (i in 0 until memberList.size) {
            if (memberList[i].name == pName) {
                payById = memberList[i].id
                payByName = memberList[i].name
            }
        }
        if (TextUtils.isEmpty(edtExpensePurpose.text.trim().toString())) {
            edtExpensePurpose.error = "Enter a description."
            edtExpensePurpose.requestFocus()
            return false
        }
         else if (pName == "Select Member") {
            Utils.showToast(this, "Please, select who paid the expense.")
            return false
        } else if (TextUtils.isEmpty(amount)) {
            edtHowMuch.error = "Enter an amount."
            edtHowMuch.requestFocus()
            return false
        } else if (amount.toDouble() == 0.0) {
            edtHowMuch.error = "Enter a valid amount."
            edtHowMuch.requestFocus()
            return false
        } else if (TextUtils.isEmpty(txtWhen.text.trim().toString())) {
            txtWhen.error = "Select proper date."
            txtWhen.requestFocus()
            return false
        }
        else {
            return true
        }
    }

    /**
     * Opens a dialog with gallery, camera and remove actions. Each listener gets this activity and
     * the view it is attached to.
     */
    private fun uploadPhoto() {
        materialDialog = MaterialDialog(this)
        materialDialog!!.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        val view = View.inflate(this, R.layout.dialog_select_pic, null)
        view.findViewById<TextView>(R.id.txtGallery).setOnClickListener(GalleryClickListener(this, view.findViewById(R.id.txtGallery)))
        view.findViewById<TextView>(R.id.txtCamera).setOnClickListener(CameraClickListener(this, view.findViewById(R.id.txtCamera)))
        view.findViewById<TextView>(R.id.txtRemove).setOnClickListener(RemovePhotoClickListener(this, view.findViewById(R.id.txtRemove)))
        materialDialog!!.addContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        materialDialog!!.show()
    }


    /**
     * Select photo from gallery.
     */
    private fun choosePhotoFromGallary() {
        val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(galleryIntent, gallery)
    }

    // takes a photo with the camera
    private fun takePhotoFromCamera() {
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        startActivityForResult(cameraIntent, camera)
    }

    /* Receiving Activity result method called. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == gallery) {
            if (data != null) {
                val uri = data.data
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri)
                    // The gallery image is scaled to exactly 300 by 300 pixels, without keeping
                    // its aspect ratio, and saved as JPEG at quality 90.
                    val newBitmap = Bitmap.createScaledBitmap(bitmap!!, 300, 300, true)
                    val outFileStream = ByteArrayOutputStream()
                    newBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outFileStream)
                    newBitmap.recycle()
                    val f = File(filesDir.path.toString() + System.currentTimeMillis().toString() + ".jpg")
                    try {
                        f.createNewFile()
                        val fo = FileOutputStream(f)
                        fo.write(outFileStream.toByteArray())
                        fo.close()
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    // path and icon both point at the saved file. With disk and memory caching
                    // off, Glide reads the file again instead of showing a cached image.
                    path = Uri.fromFile(f)
                    icon = path.toString()
                    Glide.with(this)
                            .setDefaultRequestOptions(RequestOptions().placeholder(R.drawable.ic_expense_placeholder).error(R.drawable.ic_expense_placeholder).apply(RequestOptions.circleCropTransform()))
                            .load(this.path).thumbnail(0.1f).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).apply(RequestOptions.circleCropTransform()).into(findViewById<ImageView>(R.id.imgExpense))

                    isRemoveIcon = false
                    // isUploadIcon is set only after the file is written and shown; an IOException
                    // while decoding skips it and shows "Failed.".
                    isUploadIcon = true
                } catch (e: IOException) {
                    e.printStackTrace()
                    Toast.makeText(this, "Failed.", Toast.LENGTH_SHORT).show()
                }

            }
        } else if (requestCode == camera) {
            if (data != null) {
                try {
                    onCaptureImageResult(data)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            isUploadIcon = true
        }
    }

    /**
     * Saves the camera thumbnail as a JPEG file without scaling, then shows it circle-cropped in
     * the expense image. data must carry a "data" Bitmap extra, or the cast throws and the caller
     * prints the error.
     */
    private fun onCaptureImageResult(data: Intent) {
        bitmap = data.extras!!.get("data") as Bitmap
        val bytes = ByteArrayOutputStream()
        bitmap!!.compress(Bitmap.CompressFormat.JPEG, 90, bytes)
        val f = File(filesDir.path.toString() + System.currentTimeMillis().toString() + ".jpg")
        try {
            f.createNewFile()
            val fo = FileOutputStream(f)
            fo.write(bytes.toByteArray())
            fo.close()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        path = Uri.fromFile(f)
        icon = path.toString()
        Glide.with(this)
                .setDefaultRequestOptions(RequestOptions().placeholder(R.drawable.ic_expense_placeholder).error(R.drawable.ic_expense_placeholder).apply(RequestOptions.circleCropTransform()))
                .load(path).thumbnail(0.1f).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(findViewById<ImageView>(R.id.imgExpense))
        isRemoveIcon = false
    }


    /**
     * A permission grant opens the matching picker directly; a denial does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == gallery) {
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                choosePhotoFromGallary()
            }
        } else if (requestCode == camera) {
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhotoFromCamera()
            }
        }
    }

    /**
     * For an edit, the picker opens on the stored or last-picked date; for a new expense, it opens
     * on today. Only the year, month and day of myCalendar change, so its time of day stays as it
     * was. maxDate blocks future dates.
     */
    private fun selectDate() {
        try {
            val cal: Calendar
            if (!isNewExpense) {
                cal = editCalender!!
            } else {
                cal = Calendar.getInstance()
            }
            val y = cal.get(Calendar.YEAR)
            val m = cal.get(Calendar.MONTH)
            val d = cal.get(Calendar.DAY_OF_MONTH)
            val datePickerDialog = DatePickerDialog(this, DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                myCalendar.set(Calendar.YEAR, year)
                myCalendar.set(Calendar.MONTH, monthOfYear)
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                updateLabel()
            }, y, m, d)
            datePickerDialog.setTitle("Please select date")
            datePickerDialog.datePicker.maxDate = System.currentTimeMillis()
            datePickerDialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Pattern "dd MMM yyyy" with Locale.US gives a two-digit day, a short English month and a
     * four-digit year.
     */
    private fun updateLabel() {
        val sdf = SimpleDateFormat("dd MMM yyyy", Locale.US)
        txtWhen.text = sdf.format(myCalendar.time)
        hideSoftKeyboard()
    }

    /**
     * Only the label is set here; myCalendar already holds the current time from its initialiser.
     */
    private fun setDefaultDate() {
        val sdf = SimpleDateFormat("dd MMM yyyy", Locale.US)
        val date: String = sdf.format(Date())
        txtWhen.text = date
    }

    /**
     * Rebuilds the payer spinner so that position k + 1 is memberList[k]. Every member must have a
     * name, or the !! throws.
     */
    private fun whoPaid() {
        groupMemberList.clear()
        groupMemberList.add("Select Member")
        for (i in 0 until memberList.size) {
            val mem = memberList[i].name!!
            groupMemberList.add(mem)
        }

        val adapter = ArrayAdapter(this, R.layout.spinner, groupMemberList)
        val spinner = findViewById<Spinner>(R.id.spinnerWhoPaid)
        spinner.adapter = adapter

    }


    /**
     * Builds memberList from GroupDetailActivity.mainMemberList. If an entry has no memberObject
     * and nothing has been added yet, it loads the group_members rows instead and stops reading
     * the cache. If mainMemberList is empty, no members are loaded.
     */
    private fun getMemberList() {
        memberList.clear()

        // An empty cache leaves memberList empty and the spinner unbuilt.
        if (GroupDetailActivity.mainMemberList.size > 0) {

            for (i in 0 until GroupDetailActivity.mainMemberList.size) {

                val parseuser = GroupDetailActivity.mainMemberList[i].memberObject

                if (parseuser != null) {
                    val member = Member()
                    member.weight = GroupDetailActivity.mainMemberList[i].weight
                    member.name = parseuser.getString("name")
                    member.id = parseuser.objectId
                    if (parseuser.getString("icon") != null) {
                        val icon = parseuser.getString("icon")
                        // Profile image URL is the AWS base URL plus "profiles/" plus the stored
                        // icon file name.
                        member.icon = getAwsUrl() + "profiles/" + icon
                    }

                    // For a new expense, defaultWeightArray records each member's starting weight.
                    if (isNewExpense) {
                        defaultJsonObj = JSONObject()
                        defaultJsonObj!!.put("id", member.id)
                        defaultJsonObj!!.put("weight", member.weight!!)
                        defaultWeightArray.put(defaultJsonObj)
                    }

                    memberList.add(member)

                    if (isNewExpense) {
                        // Only a new expense redraws on each added member; an edit redraws once
                        // getExpenseMember has merged the weights.
                        addExpenseAdapter!!.notifyDataSetChanged()
                    }

                    // Finishing steps run once, at the last cache entry, and only if that entry
                    // has a memberObject.
                    if (i == GroupDetailActivity.mainMemberList.size - 1) {
                        whoPaid()
                        // Up to four rows get a height that wraps the content; five or more get
                        // the fixed view_height dimension, and the list scrolls inside it.
                        if (memberList.size <= 4) {
                            var params: ViewGroup.LayoutParams? = addTransferRecyclerView.layoutParams
                            params!!.height = ViewGroup.LayoutParams.WRAP_CONTENT
                            addTransferRecyclerView!!.layoutParams = params
                        } else {
                            val height = resources.getDimension(R.dimen.view_height)
                            var params: ViewGroup.LayoutParams? = addTransferRecyclerView.layoutParams
                            params!!.height = height.toInt()
                            addTransferRecyclerView!!.layoutParams = params
                        }
                        // The spinner index is k + 1 because of the placeholder. For each member,
                        // an overviewMember match is applied after a payById match, and a later
                        // member's match overrides an earlier one.
                        for (k in 0 until memberList.size) {
                            if (payById != null) {
                                if (payById == memberList[k].id) {
                                    findViewById<Spinner>(R.id.spinnerWhoPaid).setSelection(k + 1, true)
                                }
                            }

                            if (overviewMember != "") {
                                if (overviewMember == memberList[k].name) {
                                    findViewById<Spinner>(R.id.spinnerWhoPaid).setSelection(k + 1, true)
                                }
                            }
                        }
                        if (!isFinishing)
                            pd!!.dismiss()

                        // For an edit, the saved weights and checks are overlaid only after
                        // memberList is complete.
                        if (!isNewExpense) {
                            getExpenseMember()
                        }

                        for (j in 0 until memberList.size) {
                            val member = memberList[j]
                            var initialWeight = Weight()
                            initialWeight.id = member.id
                            initialWeight.weight = member.weight
                            initialWeights.add(initialWeight)
                        }
                        checkValue()
                    }

                } else {
                    // The query runs only when the first cache entry lacks a memberObject. A later
                    // entry without one is skipped once members have been added.
                    if (memberList.isEmpty()) {
                        //members from group members's relation
                        if (!isFinishing)
                            pd!!.show()
                        val query = ParseQuery.getQuery<ParseObject>("group_members")
                        query.whereEqualTo("group_id", groupObj)
                        query.include("user_id")
                        // The callback clears memberList before refilling it from the
                        // group_members rows; a failed query shows its error.
                        query.findInBackground { groupMembers, e ->
                            memberList.clear()
                            if (e == null && groupMembers.isNotEmpty()) {
                                for (index in 0 until groupMembers.size) {
                                    val member = groupMembers[index].getParseObject("user_id")
                                    val groupMember = Member()
                                    // Here the weight comes from the group_members row itself, not
                                    // from the cache.
                                    groupMember.weight = groupMembers[index].getInt("weight")
                                    groupMember.name = member!!.getString("name")
                                    groupMember.id = member.objectId
                                    if (member.getString("icon") != null) {
                                        val icon = member.getString("icon")
                                        groupMember.icon = getAwsUrl() + "profiles/" + icon
                                    }


                                    if (isNewExpense) {
                                        defaultJsonObj = JSONObject()
                                        defaultJsonObj!!.put("id", groupMember.id)
                                        defaultJsonObj!!.put("weight", groupMember.weight!!)
                                        defaultWeightArray.put(defaultJsonObj)
                                    }

                                    memberList.add(groupMember)
                                    if (isNewExpense) {
                                        addExpenseAdapter!!.notifyDataSetChanged()
                                    }
                                    // Final setup runs once, after the last fetched row.
                                    if (index == groupMembers.size - 1) {
                                        whoPaid()
                                        if (memberList.size <= 4) {
                                            var params: ViewGroup.LayoutParams? = addTransferRecyclerView.layoutParams
                                            params!!.height = ViewGroup.LayoutParams.WRAP_CONTENT
                                            addTransferRecyclerView!!.layoutParams = params
                                        } else {
                                            val height = resources.getDimension(R.dimen.view_height)
                                            var params: ViewGroup.LayoutParams? = addTransferRecyclerView.layoutParams
                                            params!!.height = height.toInt()
                                            addTransferRecyclerView!!.layoutParams = params
                                        }
                                        for (k in 0 until memberList.size) {
                                            if (payById != null) {
                                                if (payById == memberList[k].id) {
                                                    findViewById<Spinner>(R.id.spinnerWhoPaid).setSelection(k + 1, true)
                                                }
                                            }

                                            if (overviewMember != "") {
                                                if (overviewMember == memberList[k].name) {
                                                    findViewById<Spinner>(R.id.spinnerWhoPaid).setSelection(k + 1, true)
                                                }
                                            }
                                        }
                                        if (!isFinishing)
                                            pd!!.dismiss()

                                        if (!isNewExpense) {
                                            getExpenseMember()
                                        }

                                        for (j in 0 until memberList.size) {
                                            val member = memberList[j]
                                            var initialWeight = Weight()
                                            initialWeight.id = member.id
                                            initialWeight.weight = member.weight
                                            initialWeights.add(initialWeight)
                                        }
                                        checkValue()
                                        if (!isFinishing)
                                            pd!!.dismiss()
                                    }
                                }
                            } else {
                                if (!isFinishing)
                                    pd!!.dismiss()
                                // A successful query that returns no rows only dismisses the
                                // dialog, with no message.
                                if (e != null)
                                    Utils.showToast(this, e.message + " ")
                            }
                        }
                        // The fetch brings every member, so the rest of the cache is not read.
                        break
                    }
                }
            }
        }
    }


    /**
     * Scratch object rebuilt for each member while new-expense defaults are recorded.
     */
    var defaultJsonObj: JSONObject? = null
    /**
     * Holds one {id, weight} object per member for a new expense; getMemberList only appends to
     * it.
     */
    val defaultWeightArray = JSONArray()
    /**
     * Get data from intent.
     */
    private fun getDataFromIntent() {
        selectAllCheckBox = findViewById(R.id.checkSelectAll)

        edtExpensePurpose.filters = arrayOf<InputFilter>(EmojiExcludeFilter())

        val data = getIntent().extras
        overviewMember = data!!.getString("groupOverviewMember")
        whoPaidNext = data.getString("whoPaidNext")
        isNewExpense = data.getBoolean("isNewExpense")
        groupObj = data.getParcelable<ParseObject>("group")
        groupCurrencyId = data.getString("group_currency")

        if (!isNewExpense) {
            icon = data.getString("eIcon")
            paymentType = data.getString("payment_type")
            paymentId = data.getString("payment_id")
            payById = data.getString("pay_by_id")
            date = data.getLong("eDate")
            description = data.getString("eDescription")
            payByName = data.getString("pay_by_name")
            amount = data.getDouble("eamount")
            transactionObj = data.getParcelable("transaction")
            val weightJsonObjStr = data.getString("weightArray")
            weightArray = JSONArray(weightJsonObjStr)

            edtExpensePurpose.setText(description)
            edtExpensePurpose.setSelection(edtExpensePurpose.text.toString().length)
            // The text is set before setFilter and expenseCalculation add their watchers, so this
            // set does not reach the adapter. An amount of 12.0 appears as "12.0".
            edtHowMuch.setText(amount.toString())

            editCalender = Utility.getCalFromTimestamp(date!!)
            // myCalendar becomes the same object as editCalender, not a copy.
            myCalendar = editCalender!!
            txtWhen.text = Utility.getDateTimeStamp(date!!)

            Glide.with(this)
                    .setDefaultRequestOptions(RequestOptions().placeholder(R.drawable.ic_expense_placeholder).error(R.drawable.ic_expense_placeholder).apply(RequestOptions.circleCropTransform()))
                    .load(icon).thumbnail(0.1f).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(findViewById<ImageView>(R.id.imgExpense))
        }

    }

    /**
     * Title and button text follow the mode; the back arrow finishes without setting a result.
     */
    private fun setupToolbar() {
        // set data to toolbar and button
        if (isNewExpense) {
            toolbarTitle.text = getString(R.string.add_expense)
            btnAddExp.text = getString(R.string.add_expense)
        } else {
            toolbarTitle.text = getString(R.string.update_expense)
            btnAddExp.text = getString(R.string.update_expense)
        }
        // set custom view to toolbar (back view)
        common_toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.colorWhite))
        common_toolbar.setNavigationIcon(R.drawable.ic_navigate_back)
        setSupportActionBar(common_toolbar)
        common_toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })
    }

    /**
     * Adapter callback for a weight plus or minus tap. It reads the row's current number, adds 1
     * up to a maximum of 50 or subtracts 1 down to a minimum of 1, and writes the value to
     * memberList[position]. Example: 50 plus stays 50, 3 minus becomes 2. It then recomputes the
     * equal checkbox the same way checkValue does.
     */
    override fun setOnClickAddExpWeight(view: View, member: Any, position: Int) {
        try {
            if (!isClick) {
                val mem = member as Member
                if (mem.isAdd) {
                    count = view.findViewById<TextView>(R.id.txtWeight).text.toString().toInt()
                    if (count <= 49) {
                        count += 1
                        view.findViewById<TextView>(R.id.txtWeight).text = count.toString()
                    }
                } else {
                    count = view.findViewById<TextView>(R.id.txtWeight).text.toString().toInt()
                    if (count >= 2) {
                        count -= 1
                        view.findViewById<TextView>(R.id.txtWeight).text = count.toString()
                    }
                }

                memberList[position].weight = count
                addExpenseAdapter!!.notifyDataSetChanged()

                var countEqualWeight = 0
                for (i in 0 until memberList.size) {
                    // The equal box is ticked only when every member's weight is exactly 1.
                    if (memberList[i].weight == 1) {
                        countEqualWeight += 1
                    }
                }
                if (memberList.size == countEqualWeight) {
                    findViewById<CheckBox>(R.id.checkEqual).isChecked = true
                } else {
                    findViewById<CheckBox>(R.id.checkEqual).isChecked = false
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Cancelling the dialog here keeps it from outliving the visible activity.
     */
    override fun onPause() {
        super.onPause()
        if (pd != null) {
            if (pd!!.isShowing)
                pd!!.cancel()
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        if (pd != null) {
            if (pd!!.isShowing)
                pd!!.cancel()
        }
    }


    /**
     * Shared holder for the select-all checkbox. getDataFromIntent assigns it and checkValue
     * dereferences it, so that order is required.
     */
    companion object {
        var selectAllCheckBox: CheckBox? = null
    }


    /**
     * Upload callback from BaseActivity.OnComplete; this class takes no action when it fires.
     */
    override fun getAmazonUri(strUri: String, message: String) {
    }
}
