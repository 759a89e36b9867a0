/*
 * Lets a group member record a money transfer between two members of a group, or edit one that
 * already exists, and saves it as a row in the Parse "payments" class. Extras read at start choose
 * add or edit mode and bring the group object, plus the current values when editing. The member
 * list feeds two spinners whose chosen names validate() turns back into member ids. A valid submit
 * goes to addTransfer() or updateTransfer(), which hand off to callback objects.
 * sendExpenseNotification() then pushes a message to the other members and closes the screen. A
 * photo taken with the camera or picked from the gallery is written to app storage, shown in the
 * form, and kept as a file Uri in path and icon.
 */
package com.renrifen.costsplit.ui.groupdetail.groupexpense.addtransfer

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
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.InterstitialAd
import com.renrifen.costsplit.R
import com.renrifen.costsplit.retrofit.appUpdate.AppResponse
import com.renrifen.costsplit.ui.base.BaseActivity
import com.renrifen.costsplit.ui.groupdetail.GroupDetailActivity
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
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * One activity handles both add and edit modes, chosen by isNewTransfer. It is the click listener
 * for every tappable view in the form and implements the OnComplete callback of BaseActivity,
 * whose getAmazonUri hook has an empty body here.
 */
class AddTransferActivity : BaseActivity(), View.OnClickListener, BaseActivity.OnComplete {

    /**
     * Set only in edit mode, from the "transaction" parcelable extra; nothing else in this class
     * reads it.
     */
    private var transactionObj: ParseObject? = null
    var groupObj: ParseObject? = null
    var loginUser: ParseUser? = null
    var materialDialog: MaterialDialog? = null
    /**
     * File Uri of the last photo written to app storage by the camera or gallery flow; addTransfer
     * uploads a photo only when this is non-null.
     */
    var path: Uri? = null
    var bitmap: Bitmap? = null
    var pd: Dialog? = null
    private var interstitialAd: InterstitialAd? = null
    /**
     * Set back to false each time a new photo is loaded; the listener classes for the photo dialog
     * receive this activity and may change it.
     */
    var isRemoveIcon: Boolean = false
    private var isNewTransfer: Boolean = false
    var session: SessionManager? = null
    /**
     * objectId of the "payments" row being edited; updateTransfer looks the row up with it.
     */
    private var paymentId: String? = null
    /**
     * Comes from extras in edit mode and is set again by validate() from the payer spinner; the
     * payer and receiver ids also decide which spinner rows are preselected.
     */
    var payById: String? = null
    var receiverId: String? = null
    private var payByName: String? = null
    private var receiverName: String? = null
    private var description: String? = null
    private var amount: Double? = null
    private var icon: String? = null
    private var groupCurrencyId: String? = null
    /**
     * Amount text with leading zeros removed, built by addTransfer or updateTransfer;
     * sendBundleData parses it again, so it must already be built when that runs.
     */
    var sb: StringBuilder? = null
    /**
     * Backing list for both spinner adapters; index 0 is always the "Select Member" placeholder,
     * so member n of memberList sits at spinner position n + 1.
     */
    private val groupMemberList = ArrayList<String>()
    private val memberList = ArrayList<Member>()
    private var pName: String? = null
    private var rName: String? = null
    var strPath: String? = null
    var imgName: String? = null
    /**
     * Date stored with the payment. The date picker writes into it; in edit mode it starts from
     * the "eDate" extra.
     */
    var myCalendar = Calendar.getInstance()
    /**
     * Set to the same Calendar instance as myCalendar in edit mode, so a date picked later also
     * changes the date the picker opens on next time.
     */
    private var editCalender: Calendar? = null
    private var info: AppResponse? = null

    /**
     * GALLERY and CAMERA serve as request codes for both startActivityForResult and the permission
     * callback, so the two flows are told apart by these values alone.
     */
    private val GALLERY = 1
    private val CAMERA = 2
    /**
     * Same numbers as GALLERY and CAMERA, so a permission request made with either code is routed
     * by onRequestPermissionsResult to the matching picker.
     */
    val myPermissionCode = 1
    val myPermissionCodeCamera = 2

    /**
     * Set to true when a new photo has been loaded into the form, and cleared by nothing in this
     * class.
     */
    var isUploadIcon: Boolean = false
    /**
     * Order matters: setFilter runs before getDataFromIntent so the prefilled amount passes
     * through the decimal watcher, and getDataFromIntent must run before anything that reads
     * groupObj, pd or isNewTransfer. Because everything sits in one try block, an exception at any
     * step skips every later step, including the click listeners.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_transfer)
        try {
            info = getUserInfo(this)
            setFilter()
            getDataFromIntent()
            setupAmazonAws("groups/" + groupObj!!.getObjectId())//setup with group object id
            setupToolbar()
            showOfflinePlaceholder()
            val adView = findViewById<FrameLayout>(R.id.adView)
            loadAd(adView, this)
            // Offline start only shows a toast; the offline layout shown by showOfflinePlaceholder
            // has a retry text that calls getMemberList again.
            if (checkInternet(this)) {
                getMemberList()
            } else {
                Toast.makeText(this, resources.getString(R.string.errInternet), Toast.LENGTH_SHORT).show()
            }
            setOnClick()
            // Only a new transfer gets the cursor moved to the end of the description and today's
            // date shown; edit mode already filled both in getDataFromIntent.
            if (isNewTransfer) {
                findViewById<EditText>(R.id.edtTransferName).setSelection(findViewById<EditText>(R.id.edtTransferName).length())
                setDefaultDate()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /*Limit amount to 2 decimal places*/
    private fun setFilter() {
        // Limits the amount to two decimal places by cutting off the last character whenever more
        // than two digits follow the first dot.
        findViewById<EditText>(R.id.edtHowMuch).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                val text = charSequence.toString()
                // indexOf finds the first dot only, so anything after a second dot counts as part
                // of the fraction.
                if (text.contains(".")) {
                    val endIndex = charSequence.toString().indexOf(".") + 1
                    val subStr = text.substring(endIndex)
                    // Example: typing "12.345" leaves "345" after the dot, length 3, so the text
                    // becomes "12.34". setText fires this watcher again, so a pasted "1.23456" is
                    // trimmed one character per pass: "1.2345", "1.234", then "1.23", where the
                    // check stops.
                    if (subStr.length > 2) {
                        // The caret is moved to the end, since setText would otherwise reset its
                        // position.
                        findViewById<EditText>(R.id.edtHowMuch).setText(text.substring(0, text.length - 1))
                        findViewById<EditText>(R.id.edtHowMuch).setSelection(findViewById<EditText>(R.id.edtHowMuch).text.length)
                    }
                }
            }

            override fun afterTextChanged(editable: Editable) {

            }
        })
    }

    /**
     * Toggles between the offline layout and the form, based on the current connection check, each
     * time it is called.
     */
    private fun showOfflinePlaceholder() {
        if (checkInternet(this)) {
            findViewById<ConstraintLayout>(R.id.offlineLayout).visibility = View.GONE
            findViewById<NestedScrollView>(R.id.scrollMain).visibility = View.VISIBLE
        } else {
            findViewById<ConstraintLayout>(R.id.offlineLayout).visibility = View.VISIBLE
            findViewById<NestedScrollView>(R.id.scrollMain).visibility = View.GONE
        }
    }

    private fun setOnClick() {
        findViewById<TextView>(R.id.txtWhenTransfer).setOnClickListener(this)
        findViewById<Button>(R.id.btnAddTransfer).setOnClickListener(this)
        findViewById<ImageView>(R.id.circleTransferImageAdd).setOnClickListener(this)
        findViewById<ImageView>(R.id.imgTransfer).setOnClickListener(this)
        findViewById<TextView>(R.id.txtRetry).setOnClickListener(this)
    }

    /**
     * Every branch refreshes the offline placeholder and checks the connection first; each branch
     * is wrapped so an exception is only printed and the screen stays open.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.txtWhenTransfer -> {
                try {
                    selectDate()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            R.id.btnAddTransfer -> {
                try {
                    showOfflinePlaceholder()
                    if (checkInternet(this)) {
                        // The button is disabled at once to stop double submits. It is enabled
                        // again right here on a failed check, and otherwise by
                        // sendExpenseNotification or sendBundleData once the save path reaches
                        // them.
                        findViewById<Button>(R.id.btnAddTransfer).isEnabled = false
                        if (validate()) {
                            if (!isFinishing) {
                                // The progress dialog is shown only while the activity is not
                                // finishing, since showing a dialog on a finishing activity can
                                // throw.
                                pd!!.show()
                            }
                            if (isNewTransfer)
                                addTransfer()
                            else
                                updateTransfer()
                        } else
                            findViewById<Button>(R.id.btnAddTransfer).isEnabled = true
                    } else {
                        findViewById<Button>(R.id.btnAddTransfer).isEnabled = true
                        Toast.makeText(this, resources.getString(R.string.errInternet), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            R.id.circleTransferImageAdd, R.id.imgTransfer -> {
                try {
                    showOfflinePlaceholder()
                    if (checkInternet(this)) {
                        uploadPhoto()
                    } else {
                        Toast.makeText(this, resources.getString(R.string.errInternet), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            R.id.txtRetry -> {
                try {
                    showOfflinePlaceholder()
                    if (checkInternet(this)) {
                        getMemberList()
                    } else {
                        Toast.makeText(this, resources.getString(R.string.errInternet), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * Edit path: strips leading zeros from the amount into sb, then loads the existing payment by
     * objectId and leaves the rest to UpdateTransferCallback, which is given this activity.
     */
    private fun updateTransfer() {
        sb = StringBuilder(findViewById<EditText>(R.id.edtHowMuch).text.toString())
        // validate() has already rejected an empty amount, so sb[0] exists. Example: "007.50"
        // loses its first '0', then its second, giving "7.50". "0.5" is kept because its second
        // char is '.', and "0" is kept because its length is 1.
        while (sb!![0] == '0' && sb!!.length > 1 && !(sb!![1] == '.')) {
            sb!!.deleteCharAt(0)
        }
        val query = ParseQuery.getQuery<ParseObject>("payments")
        query.whereEqualTo("objectId", paymentId)
        // getFirstInBackground runs the lookup off the main thread and delivers the first match,
        // or an error, to the callback.
        query.getFirstInBackground(UpdateTransferCallback(this))
    }

    /**
     * Builds the edited values into a "result" bundle for the calling screen, re-enables the
     * submit button and then sends the "updated" notification, whose callback finishes the
     * activity.
     */
    fun sendBundleData(isRemove: Boolean) {
        findViewById<Button>(R.id.btnAddTransfer).isEnabled = true
        Utils.showToast(this, "Transfer updated successfully.")
        val returnIntent = Intent()
        val bundle = Bundle()

        bundle.putString("eDescription", findViewById<EditText>(R.id.edtTransferName).text.toString())
        bundle.putString("pay_by_id", payById)
        bundle.putString("receiver_id", receiverId)
        bundle.putString("pay_by_name", payByName)
        // The date is passed as epoch milliseconds, the same form getDataFromIntent reads from
        // "eDate".
        bundle.putLong("eDate", myCalendar.time.time)
        // Reparses the zero-stripped sb, so it depends on updateTransfer having run first; "7.50"
        // becomes 7.5.
        bundle.putDouble("eamount", java.lang.Double.parseDouble(sb!!.toString()))
        // With isRemove the icon is returned as an empty string; otherwise icon holds either the
        // original extra or the Uri of a newly picked photo.
        if (isRemove) {
            bundle.putString("eIcon", "")
        } else {
            bundle.putString("eIcon", icon)
        }
        returnIntent.putExtra("result", bundle)
        // RESULT_OK with the bundle lets the caller refresh the transfer it launched this screen
        // for.
        setResult(Activity.RESULT_OK, returnIntent)
        sendExpenseNotification("updated")
    }

    /**
     * Maps the two spinner names back to member ids, then runs the checks in a fixed order and
     * stops at the first failure, showing a field error or a toast.
     */
    private fun validate(): Boolean {
        pName = findViewById<Spinner>(R.id.spinnerWhoPaid).selectedItem.toString()
        rName = findViewById<Spinner>(R.id.spinnerWhoReceived).selectedItem.toString()
        run {
            var i = 0
            val size = memberList.size
            while (i < size) {
                // Matching is by display name. If two members share a name, the last one in
                // memberList wins. If nothing matches, as with "Select Member", payById keeps its
                // earlier value.
                if (memberList[i].name == pName) {
                    payById = memberList[i].id
                    payByName = memberList[i].name
                }
                i++
            }
        }
        // Same lookup as above, for the receiver spinner.
        var i = 0
        val size = memberList.size
        while (i < size) {
            if (memberList[i].name == rName) {
                receiverId = memberList[i].id
                receiverName = memberList[i].name
            }
            i++
        }
        // Check order: description, payer chosen, receiver chosen, payer differs from receiver,
        // amount present, amount non-zero, date present.
        if (TextUtils.isEmpty(findViewById<EditText>(R.id.edtTransferName).text.trim())) {
            findViewById<EditText>(R.id.edtTransferName).error = "Enter a description."
            findViewById<EditText>(R.id.edtTransferName).requestFocus()
            return false
        } else if (pName == "Select Member") {
            Utils.showToast(this, "Please, select who paid the transfer.")
            return false
        } else if (rName == "Select Member") {
            Utils.showToast(this, "Please, select who received the transfer.")
            return false
        } else if (payById == receiverId) {
            Utils.showToast(this, "You can't transfer to same member.")
            return false
        } else if (TextUtils.isEmpty(findViewById<EditText>(R.id.edtHowMuch).text.trim())) {
            findViewById<EditText>(R.id.edtHowMuch).error = "Enter an amount."
            findViewById<EditText>(R.id.edtHowMuch).requestFocus()
            return false
        } else if ((findViewById<EditText>(R.id.edtHowMuch).text.trim().toString().toDoubleOrNull() ?: 0.0) == 0.0) {
            findViewById<EditText>(R.id.edtHowMuch).error = "Enter a valid amount."
            findViewById<EditText>(R.id.edtHowMuch).requestFocus()
            return false
        } else if (TextUtils.isEmpty(findViewById<TextView>(R.id.txtWhenTransfer).text.trim())) {
            findViewById<TextView>(R.id.txtWhenTransfer).error = "Select proper date."
            findViewById<TextView>(R.id.txtWhenTransfer).requestFocus()
            return false
        }
        return true
    }

    /**
     * Add path: builds the new "payments" row in memory, starts the photo upload when there is
     * one, and passes the unsaved row to AddTransferPayerCallback after the payer lookup.
     */
    private fun addTransfer() {
        sb = StringBuilder(findViewById<EditText>(R.id.edtHowMuch).text.toString())
        // Same leading-zero strip as in updateTransfer; for example "05" becomes "5".
        while (sb!![0] == '0' && sb!!.length > 1 && !(sb!![1] == '.')) {
            sb!!.deleteCharAt(0)
        }
        val payments = ParseObject("payments")
        // Stores the picked date, or the time of activity creation when no date was picked.
        payments.put("date", myCalendar.time)
        payments.put("amount", java.lang.Double.parseDouble(sb!!.toString()))
        payments.put("added_by", loginUser!!)
        payments.put("description",  findViewById<EditText>(R.id.edtTransferName).text.toString())
        payments.put("group_id", groupObj!!)
        if (path != null) {
            strPath = getRealPathFromURIPath(path!!, this)
            // The image name is the lowercased description with spaces replaced by underscores,
            // plus "_" and the current millis, passed through md5 and given a ".png" suffix; the
            // millis make each name unique for the same description.
            var fileName =  findViewById<EditText>(R.id.edtTransferName).text.toString().replace(" ", "_").toLowerCase()
            fileName = md5(fileName + "_" + java.lang.Long.toString(System.currentTimeMillis()))
            // The upload starts only when the Uri resolves to a non-empty file path; it is handed
            // the progress dialog and this activity as its OnComplete listener.
            if (strPath != "") {
                imgName = "$fileName.png"
                uploadImageOnAws(this.applicationContext, strPath!!, imgName!!, pd, this, groupObj!!.getObjectId()!!)
            }
            payments.put("icon", imgName.toString())
        }
        // The payer's user record is fetched before the new payment is saved.
        // AddTransferPayerCallback receives the still-unsaved payments object.
        val payerQuery = ParseUser.getQuery()
        payerQuery.whereEqualTo("objectId", payById)
        payerQuery.getFirstInBackground(AddTransferPayerCallback(this, payments))
    }

    /**
     * Pushes a message about the saved transfer to the other group members and then finishes the
     * activity. tag "updated" switches the wording and skips the dialog dismissal and the ad,
     * which the add path handles here.
     */
    fun sendExpenseNotification(tag: String) {
        val query = ParseQuery.getQuery<ParseObject>("group_members")
        query.whereEqualTo("group_id", groupObj)
        // Only members flagged "is_user_visible" are fetched, and "user_id" is included so each
        // member's user fields come back with the same query.
        query.whereEqualTo("is_user_visible", true)
        // Without include, getParseUser("user_id") would return a pointer without its fetched
        // fields, and the token read below would not be available.
        query.include("user_id")
        query.findInBackground(object : FindCallback<ParseObject> {
            override fun done(list: List<ParseObject>?, e: ParseException?) {
                findViewById<Button>(R.id.btnAddTransfer).isEnabled = true
                if (e == null) {
                    val json_array = JSONArray()
                    for (i in list!!.indices) {
                        val memberUser = list[i].getParseUser("user_id")
                        // A token is added only when the member has notifications on, is not the
                        // logged-in user and has a non-empty "firebase_token", so the sender never
                        // notifies themselves.
                        if (list[i].getBoolean("is_notification")) {
                            if (loginUser!!.objectId != memberUser!!.objectId && !TextUtils.isEmpty(memberUser.getString("firebase_token")))
                                json_array.put(memberUser.getString("firebase_token"))
                        }
                    }
                    // No push is sent when no member qualifies, but the activity still finishes
                    // below.
                    if (json_array.length() > 0) {
                        val message: String
                        val groupName = groupObj!!.getString("name")
                        // Example message for an add: payer name, "transfered", the description,
                        // "to", receiver name, "in", group name.
                        if (tag != "updated") {
                            message = payByName + " transfered " +  findViewById<EditText>(R.id.edtTransferName).text.toString() + " to " + receiverName + " in " + groupName
                        } else {
                            message = payByName + " updated " +  findViewById<EditText>(R.id.edtTransferName).text.toString() + " to " + receiverName + " in " + groupName
                        }
                        // Besides the text, the payload carries group fields (id, name, currency,
                        // sharing flag, share code) and an action string that the receiving side
                        // can use to open the group.
                        val jsonData = JSONObject()
                        jsonData.put("message", message)
                        jsonData.put("body", message)
                        jsonData.put("title", groupName)
                        jsonData.put("is_group", "0")
                        jsonData.put("group_id", groupObj!!.getObjectId())
                        jsonData.put("action", "ui.groupdetail.Detail_Target")
                        jsonData.put("notification","true")
                        jsonData.put("group_name", groupObj!!.getString("name"))
                        jsonData.put("currency_id", groupObj!!.getString("currency"))
                        jsonData.put("group_currency", groupObj!!.getString("currency"))
                        jsonData.put("is_sharing", groupObj!!.getString("is_sharing"))
                        jsonData.put("share_code", groupObj!!.getNumber("share_code"))
                        Utils.sendPushNotification(this@AddTransferActivity, json_array, jsonData)
                    }
                    // Only the add path dismisses the dialog, shows the success toast and requests
                    // the interstitial ad; the update path already showed its own toast in
                    // sendBundleData.
                    if (tag != "updated") {
                        if (!isFinishing) {
                            pd!!.dismiss()
                        }
                        Utils.showToast(this@AddTransferActivity, "Transfer added successfully.")
                        loadInterstialAd("AddTransferActivity", info)
                    }
                    // The activity finishes whether or not the member query failed, so a query
                    // error only means no push is sent.
                    finish()
                } else {
                    if (tag != "updated") {
                        if (!isFinishing) {
                            pd!!.dismiss()
                        }
                        loadInterstialAd("AddTransferActivity", info)
                    }
                    finish()
                }
            }
        })
    }


    /**
     * Only the first grant result is checked, since each request asks for one permission; a denial
     * does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == GALLERY) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                choosePhotoFromGallary()
            }
        } else if (requestCode == CAMERA) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhotoFromCamera()
            }
        }
    }


    /**
     * Opens a dialog with gallery, camera and remove options; each option's listener object gets
     * this activity and the tapped view.
     */
    private fun uploadPhoto() {
        materialDialog = MaterialDialog(this)
        // The transparent window background lets the inflated layout define the dialog's visible
        // shape.
        materialDialog!!.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        val mView = View.inflate(this, R.layout.dialog_select_pic, null)
        mView.findViewById<TextView>(R.id.txtGallery).setOnClickListener(UploadPhotoGalleryListener(this, mView.findViewById<TextView>(R.id.txtGallery)))
        mView.findViewById<TextView>(R.id.txtCamera).setOnClickListener(UploadPhotoCameraListener(this, mView.findViewById<TextView>(R.id.txtCamera)))
        mView.findViewById<TextView>(R.id.txtRemove).setOnClickListener(UploadPhotoRemoveListener(this, mView.findViewById<TextView>(R.id.txtRemove)))
        materialDialog!!.addContentView(mView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        materialDialog!!.show()
    }

    private fun choosePhotoFromGallary() {
        val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(galleryIntent, GALLERY)
    }

    /**
     * No output Uri is set, so the camera app returns only a small thumbnail in the "data" extra,
     * which onCaptureImageResult reads.
     */
    private fun takePhotoFromCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        startActivityForResult(intent, CAMERA)
    }

    private fun onCaptureImageResult(data: Intent) {
        // Throws when the result has no extras or no "data" bitmap; onActivityResult catches and
        // prints it.
        bitmap = data.extras!!.get("data") as Bitmap
        val bytes = ByteArrayOutputStream()
        bitmap!!.compress(Bitmap.CompressFormat.JPEG, 90, bytes)
        // The file name is the filesDir path with the current millis and ".jpg" appended, so each
        // capture writes a new file.
        val imgpath = filesDir.path.toString() + java.lang.Long.toString(System.currentTimeMillis()) + ".jpg"
        val f = File(imgpath)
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
        // path and icon are set even when writing the file failed, since the catch blocks only
        // print the error.
        path = Uri.fromFile(f)
        icon = path.toString()
        val requestOptions = RequestOptions()
        requestOptions.placeholder(R.drawable.ic_expense_placeholder)
        requestOptions.error(R.drawable.ic_expense_placeholder)
        requestOptions.circleCrop()
        // Memory and disk caching are turned off so a new file at a new path is always read fresh
        // rather than served from Glide's cache.
        Glide.with(this)
                .setDefaultRequestOptions(requestOptions)
                .load(icon)
                .thumbnail(0.1f)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into( findViewById<ImageView>(R.id.imgTransfer))
        // A fresh photo cancels any earlier remove choice.
        isRemoveIcon = false
        isUploadIcon = true
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick usually returns null data and is ignored; the result code is not
        // checked.
        if (requestCode == GALLERY) {
            if (data != null) {
                try {
                    val contentURI = data.data
                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, contentURI)
                        // The gallery image is scaled to exactly 300 by 300, ignoring its aspect
                        // ratio, before JPEG compression at quality 90.
                        val scaledBitmap = Bitmap.createScaledBitmap(bitmap!!, 300, 300, true)
                        val bytes = ByteArrayOutputStream()
                        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes)
                        // Only the scaled copy is recycled; the full bitmap stays in the bitmap
                        // field.
                        scaledBitmap.recycle()
                        val imgpath = filesDir.path.toString() + java.lang.Long.toString(System.currentTimeMillis()) + ".jpg"
                        val f = File(imgpath)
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
                        val requestOptions = RequestOptions()
                        requestOptions.placeholder(R.drawable.ic_expense_placeholder)
                        requestOptions.error(R.drawable.ic_expense_placeholder)
                        requestOptions.circleCrop()
                        Glide.with(this)
                                .setDefaultRequestOptions(requestOptions)
                                .load(path)
                                .thumbnail(0.1f)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                                .into( findViewById<ImageView>(R.id.imgTransfer))
                        isRemoveIcon = false
                        isUploadIcon = true
                    } catch (e: IOException) {
                        e.printStackTrace()
                        Toast.makeText(this, "Failed.", Toast.LENGTH_SHORT).show()
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        } else if (requestCode == CAMERA) {
            if (data != null) {
                try {
                    onCaptureImageResult(data)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }
    /**
     * Fills memberList and both spinners. It uses GroupDetailActivity.mainMemberList when that is
     * non-empty, falls back to a server query for "group_members" otherwise, and selects the payer
     * and receiver rows that match payById and receiverId.
     */
    private fun getMemberList() {
        try {
            memberList.clear()
            // mainMemberList is read directly from GroupDetailActivity, so this path relies on
            // that list having been filled before this screen opened.
            if (GroupDetailActivity.mainMemberList.size > 0) {
                var i = 0
                val size = GroupDetailActivity.mainMemberList.size
                while (i < size) {
                    // Members built from the shared list get only weight, name and id; email,
                    // mobile and icon stay unset.
                    val memberObject = GroupDetailActivity.mainMemberList[i].memberObject
                    if (memberObject != null) {
                        val member = Member()
                        member.weight = memberObject.getInt("weight")
                        member.name = memberObject.getString("name")
                        member.id = memberObject.objectId
                        memberList.add(member)
                        Timber.i("memberList --> $memberList")
                        // The spinners are built only when the last index is reached through this
                        // non-null branch; if the last entry has a null memberObject, this loop
                        // never builds them.
                        if (i == GroupDetailActivity.mainMemberList.size - 1) {
                            whoPaid()
                            var l = 0
                            val memberCount = memberList.size
                            while (l < memberCount) {
                                // Spinner position l + 1 skips the "Select Member" row at index 0.
                                // For example, the member at memberList[2] is selected at position
                                // 3.
                                if (payById == memberList[l].id) {
                                    findViewById<Spinner>(R.id.spinnerWhoPaid).setSelection(l + 1, true)
                                }
                                if (receiverId == memberList[l].id) {
                                    findViewById<Spinner>(R.id.spinnerWhoReceived).setSelection(l + 1, true)
                                }
                                l++
                            }
                        }
                    } else if (memberList.isEmpty()) {
                        if (!isFinishing) {
                            pd!!.show()
                        }
                        val query = ParseQuery.getQuery<ParseObject>("group_members")
                        query.whereEqualTo("group_id", groupObj)
                        query.include("user_id")
                        query.findInBackground(object : FindCallback<ParseObject> {
                            override fun done(list: List<ParseObject>?, e: ParseException?) {
                                if (e == null) {
                                    if (list!!.isNotEmpty()) {
                                        memberList.clear()
                                        var j = 0
                                        val size = list.size
                                        while (j < size) {
                                            val userObject = list[j].getParseObject("user_id")
                                            val member = Member()
                                            // Each fetched member takes its fields from the
                                            // included user row; is_editable is true while that
                                            // user's email is not verified.
                                            member.email = userObject!!.getString("username")
                                            member.name = userObject.getString("name")
                                            member.mobile = userObject.getString("mobile")
                                            member.id = userObject.objectId
                                            member.is_editable = !userObject.getBoolean("emailVerified")
                                            member.weight = list[j].getInt("weight")
                                            member.memberObject = userObject
                                            if (userObject.getString("icon") != null) {
                                                // The profile image URL is the AWS base URL plus
                                                // "profiles/" plus the stored icon name; members
                                                // with no icon get an empty string.
                                                member.icon = getAwsUrl() + "profiles/" + userObject.getString("icon")!!
                                            } else {
                                                member.icon = ""
                                            }
                                            memberList.add(member)
                                            // The spinners are built again, from the fetched
                                            // members, after the last fetched row has been added.
                                            if (j == list.size - 1) {
                                                whoPaid()
                                                var k = 0
                                                val memberCount = memberList.size
                                                while (k < memberCount) {
                                                    if (payById == memberList[k].id) {
                                                        findViewById<Spinner>(R.id.spinnerWhoPaid).setSelection(k + 1, true)
                                                    }

                                                    if (receiverId == memberList[k].id) {
                                                        findViewById<Spinner>(R.id.spinnerWhoReceived).setSelection(k + 1, true)
                                                    }
                                                    k++
                                                }
                                                if (!isFinishing) {
                                                    pd!!.dismiss()
                                                }
                                            }
                                            j++
                                        }
                                    } else {
                                        if (!isFinishing) {
                                            pd!!.dismiss()
                                        }
                                    }
                                } else {
                                    if (!isFinishing) {
                                        pd!!.dismiss()
                                    }
                                }
                            }
                        })
                    }
                    i++
                }
            } else {
                // Fallback when the shared list is empty: no progress dialog is shown, memberList
                // is not cleared first, and an empty or failed result leaves the spinners unset.
                val lQuery : ParseQuery<ParseObject>  = ParseQuery.getQuery("group_members")
                lQuery.whereEqualTo("group_id", groupObj)
                lQuery.include("user_id")
                lQuery.findInBackground{ objects, e ->
                    if (e == null) {
                        if (objects.isNotEmpty()) {
                            for (i in objects.indices){
                                val userObject = objects[i].getParseObject("user_id")
                                val member = Member()
                                member.email = userObject!!.getString("username")
                                member.name = userObject.getString("name")
                                member.mobile = userObject.getString("mobile")
                                member.id = userObject.objectId
                                member.is_editable = !userObject.getBoolean("emailVerified")
                                member.weight = objects[i].getInt("weight")
                                member.memberObject = userObject
                                if (userObject.getString("icon") != null) {
                                    member.icon = getAwsUrl() + "profiles/" + userObject.getString("icon")!!
                                } else {
                                    member.icon = ""
                                }
                                memberList.add(member)
                            }
                            // Here the spinners are built once after every row is added, and the
                            // preselection uses the same i + 1 offset as the other paths.
                            whoPaid()
                            for (i in memberList.indices){
                                if (payById == memberList[i].id) {
                                    findViewById<Spinner>(R.id.spinnerWhoPaid).setSelection(i + 1, true)
                                }
                                if (receiverId  == memberList[i].id) {
                                    findViewById<Spinner>(R.id.spinnerWhoReceived).setSelection(i + 1, true)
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

    /**
     * The picker opens on the stored edit date when editing, or on today for a new transfer. The
     * chosen values go into myCalendar and the label.
     */
    private fun selectDate() {
        try {
            var mYear: Int
            var mMonth: Int
            var mDay: Int
            if (!isNewTransfer) {
                mYear = editCalender!!.get(Calendar.YEAR)
                mMonth = editCalender!!.get(Calendar.MONTH)
                mDay = editCalender!!.get(Calendar.DAY_OF_MONTH)
            } else {
                val c = Calendar.getInstance()
                mYear = c.get(Calendar.YEAR)
                mMonth = c.get(Calendar.MONTH)
                mDay = c.get(Calendar.DAY_OF_MONTH)
            }
            val datePickerDialog = DatePickerDialog(this, DatePickerDialog.OnDateSetListener {

                // Calendar.MONTH and the picker's monthOfYear are both zero-based, so the value
                // can be stored as given.
                view, year, monthOfYear, dayOfMonth -> myCalendar.set(Calendar.YEAR, year)
                myCalendar.set(Calendar.MONTH, monthOfYear)
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                updateLabel()
            }
                    , mYear, mMonth, mDay)
            datePickerDialog.setTitle("Please select date")
            // Capping maxDate at the current time blocks choosing a future date.
            datePickerDialog.datePicker.maxDate = System.currentTimeMillis()
            datePickerDialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Required by BaseActivity.OnComplete; this activity takes no action when the upload reports
     * its URI.
     */
    override fun getAmazonUri(strUri: String, message: String) {

    }

    /**
     * Shows myCalendar as a two-digit day, short month name and four-digit year in US locale, then
     * hides the keyboard that may still be open from the text fields.
     */
    private fun updateLabel() {
        val myFormat = "dd MMM yyyy"
        val sdf = SimpleDateFormat(myFormat, Locale.US)
        findViewById<TextView>(R.id.txtWhenTransfer).text = sdf.format(myCalendar.time)
        hideSoftKeyboard()
    }

    /**
     * Shows today's date in the same pattern as updateLabel; myCalendar is left as set at
     * creation, so that is the time saved unless a date is picked.
     */
    private fun setDefaultDate() {
        val dateFormat = "dd MMM yyyy"
        val sDateFormat = SimpleDateFormat(dateFormat, Locale.US)
        val localeCalendar = Date()
        findViewById<TextView>(R.id.txtWhenTransfer).text = sDateFormat.format(localeCalendar)
    }

    /**
     * Builds the spinner items as the placeholder followed by member names in memberList order; a
     * member with a null name throws here.
     */
    private fun whoPaid() {
        groupMemberList.clear()
        groupMemberList.add("Select Member")
        var i = 0
        val size = memberList.size
        while (i < size) {
            groupMemberList.add(memberList[i].name!!)
            i++
        }
        // One adapter instance backs both spinners, so they always list the same items at the same
        // positions.
        val adapter = ArrayAdapter(this, R.layout.support_simple_spinner_dropdown_item, groupMemberList)
        findViewById<Spinner>(R.id.spinnerWhoPaid).adapter = adapter
        findViewById<Spinner>(R.id.spinnerWhoReceived).adapter = adapter
    }

    /**
     * Also creates the progress dialog and session and adds the emoji filter, so it must run
     * before any code that uses pd. Missing extras throw here, which stops onCreate.
     */
    private fun getDataFromIntent() {
        loginUser = ParseUser.getCurrentUser()
        pd = this.getProgressDialog(this)
        session = SessionManager(this)
        findViewById<EditText>(R.id.edtTransferName).filters = arrayOf<InputFilter>(EmojiExcludeFilter())
        //get data from intent
        val extras = intent.extras
        // getBoolean returns false when the key is absent, so a missing flag opens the screen in
        // edit mode.
        isNewTransfer = extras!!.getBoolean("isNewTransfer")
        groupObj = extras.getParcelable("group")
        groupCurrencyId = extras.getString("group_currency")
        //those string are used for update transfer
        if (!isNewTransfer) {
            icon = extras.getString("eIcon")
            paymentId = extras.getString("payment_id")
            payById = extras.getString("pay_by_id")
            receiverId = extras.getString("receiver_id")
            val timestamp = extras.getLong("eDate")
            Log.e("timestamp",timestamp.toString())
            // From here myCalendar and editCalender refer to the same Calendar object.
            myCalendar = Utility.getCalender(timestamp)
            editCalender = myCalendar
            description = extras.getString("eDescription")
            payByName = extras.getString("pay_by_name")
            amount = extras.getDouble("eamount")
            transactionObj = extras.getParcelable("transaction")
            findViewById<EditText>(R.id.edtTransferName).setText(description)
            findViewById<EditText>(R.id.edtTransferName).setSelection(findViewById<EditText>(R.id.edtTransferName).text.toString().length)
            // The amount is shown through Double.toString, so 12.5 appears as "12.5" and 10.0 as
            // "10.0".
            findViewById<EditText>(R.id.edtHowMuch).setText(amount!!.toString())
            findViewById<TextView>(R.id.txtWhenTransfer).text = Utility.getDateTimeStamp(editCalender!!.time.time)

            val requestOptions = RequestOptions()
            requestOptions.placeholder(R.drawable.ic_expense_placeholder)
            requestOptions.error(R.drawable.ic_expense_placeholder)
            requestOptions.circleCrop()
            Glide.with(this)
                    .setDefaultRequestOptions(requestOptions)
                    .load(icon)
                    .thumbnail(0.1f)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into( findViewById<ImageView>(R.id.imgTransfer))
        }
    }

    /**
     * Title and button text come from isNewTransfer, so this must run after getDataFromIntent has
     * set that flag.
     */
    private fun setupToolbar() {
        if (isNewTransfer) {
            findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.add_transfer)
            findViewById<Button>(R.id.btnAddTransfer).text = getString(R.string.add_transfer)
        } else {
            findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.update_transfer)
            findViewById<Button>(R.id.btnAddTransfer).text = getString(R.string.update_transfer)
        }
        findViewById<Toolbar>(R.id.common_toolbar).setTitleTextColor(ContextCompat.getColor(this, R.color.colorWhite))
        findViewById<Toolbar>(R.id.common_toolbar).setNavigationIcon(R.drawable.ic_navigate_back)
        setSupportActionBar(findViewById<Toolbar>(R.id.common_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // The toolbar's back arrow acts like the system back button, finishing without setting a
        // result.
        findViewById<Toolbar>(R.id.common_toolbar).setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view : View) {
                onBackPressed()
            }
        })
    }
}
