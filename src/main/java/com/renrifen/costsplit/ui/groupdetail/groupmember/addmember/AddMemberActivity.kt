/*
 * Screen for adding a member to a group or editing one, storing the data in Parse. onCreate must
 * call setupToolbar before getData, because setupToolbar sets isNewMember and getData dereferences
 * it; the launching intent therefore has to carry extras. The save button validates the form, then
 * passes the values to AddMemberUserLookupCallback (new member) or UpdateMemberCallback (edit).
 * Those callbacks call back into the internal methods: updateSuccess, showDialog, displayDialog
 * and saveMember. A successful save leads to sendAddMemberNotification, which pushes a message to
 * the other group members. Photos come from the gallery or camera, are written as JPEG files in
 * app storage, and their Uri is kept in path.
 */
package com.renrifen.costsplit.ui.groupdetail.groupmember.addmember

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.InputFilter
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.renrifen.costsplit.R
import com.renrifen.costsplit.retrofit.appUpdate.AppResponse
import com.renrifen.costsplit.ui.base.BaseActivity
import com.renrifen.costsplit.ui.login.LoginActivity
import com.renrifen.costsplit.ui.main.MainActivity
import com.renrifen.costsplit.ui.utils.EmojiExcludeFilter
import com.renrifen.costsplit.ui.utils.SessionManager
import com.renrifen.costsplit.ui.utils.Utils
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.parse.SaveCallback

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

import kotlinx.android.synthetic.main.activity_add_member.*

import org.json.JSONArray
import org.json.JSONObject

class AddMemberActivity : BaseActivity(), View.OnClickListener, BaseActivity.OnComplete {

    /**
     * Last image taken from the gallery or camera, before it is compressed to a file.
     */
    var bitmap: Bitmap? = null
    private var info: AppResponse? = null
    /**
     * Defaults to true, so the email field stays editable unless edit-mode extras say otherwise.
     */
    private var isEmailEdit: Boolean = true
    private var memberId: String? = null
    /**
     * Null until setupToolbar reads the isNewMember extra; every later `!!` on it depends on that
     * having run.
     */
    private var isNewMember: Boolean? = null
    /**
     * Starts as an empty, unsaved "group_members" object created in onCreate.
     */
    private var memberObj: ParseObject? = null
    var groupId: String? = null
    var groupObj: ParseObject? = null
    var pd: Dialog? = null
    var loginUser: ParseUser? = null
    var materialDialog: MaterialDialog? = null
    /**
     * File Uri of the most recently saved photo; replaced by each gallery or camera result.
     */
    var path: Uri? = null
    private var dialog: Dialog? = null
    private var dialogInstance: Dialog? = null
    var imgName: String? = null
    /**
     * Reset to false whenever a new photo is picked, so a fresh image cancels an earlier remove
     * choice.
     */
    var isRemoveIcon: Boolean = false
    var session: SessionManager? = null
    /**
     * Holds the same values (1 and 2) as gallery and camera, which are the codes
     * onRequestPermissionsResult actually compares against.
     */
    val myPermissionCode = 1
    val myPermissionCodeCamera = 2

    /**
     * Request code shared by the gallery pick result and its permission result.
     */
    private val gallery = 1
    var strPath: String? = null


    /**
     * Request code shared by the camera capture result and its permission result.
     */
    private val camera = 2

    /**
     * Email the member had when the edit screen opened; updateMember looks the user up by this
     * value, not by the edited text.
     */
    private var mEmail: String? = null
    /**
     * Icon URL passed in edit mode; it stays null for a new member.
     */
    private var icon: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_member)

        // Any exception during setup is only printed, which can leave the screen partly
        // initialised.
        try {
            loginUser = ParseUser.getCurrentUser()
            session = SessionManager(this)
            memberObj = ParseObject.create("group_members")
            pd = getProgressDialog(this)
            info = getUserInfo(this)
            setupAmazonAws("profiles")

            // Must run before getData, which reads isNewMember with `!!`.
            setupToolbar()

            val adView = findViewById<FrameLayout>(R.id.adView)
            loadAd(adView, this)
            setOnClick()
            getData()
        } catch (e: Exception) {
            e.printStackTrace()
        }


    }

    /**
     * Fills the screen from the intent extras. A new member needs only the group id and group
     * object. The edit path requires extras and pre-fills name, weight, email and mobile, and
     * relabels the button as an update.
     */
    private fun getData() {
        val bundle = intent.extras
        if (isNewMember!!) {
            if (bundle != null) {
                if (bundle.containsKey("group_id")) {
                    groupId = bundle.getString("group_id")!!
                }
                if (bundle.containsKey("group")) {
                    groupObj = bundle.getParcelable("group")
                }
            }
        } else {

            // Edit mode reads its own keys ("mGroupID", "mName", and so on), not the "group_id"
            // key used for a new member.
            groupId = bundle!!.getString("mGroupID")
            val name = bundle.getString("mName")
            val weight = bundle.getString("mWeight")
            mEmail = bundle.getString("mEmail")
            val mMobile = bundle.getString("mMobile")
            icon = bundle.getString("mIcon")
            memberId = bundle.getString("mId")
            isEmailEdit = bundle.getBoolean("isEmailEdit")

            // Locks the email field when the caller says the email may not be edited.
            edtPersonEmail.isEnabled = isEmailEdit

            if (bundle.containsKey("group")) {
                groupObj = bundle.getParcelable("group")
            }



            edtPersonName.setText(name)
            // Puts the cursor after the pre-filled name, not at its start.
            edtPersonName.setSelection(edtPersonName.text.length)
            txtWeight.text = weight
            edtPersonEmail.setText(mEmail)
            edtMobile.setText(mMobile)
            btnAddPerson.text = getString(R.string.update)
        }

        // The placeholder and error drawables are the same, so an empty or broken icon shows one
        // default avatar, cropped to a circle.
        val options = RequestOptions()

        options.placeholder(R.drawable.ic_user_placeholder_)

        options.error(R.drawable.ic_user_placeholder_)
        options.apply(RequestOptions.circleCropTransform())

        // Disk and memory caching are both off, so the icon is always loaded from its source, not
        // from a stored copy.
        Glide.with(this)
                .setDefaultRequestOptions(options)
                .load(icon)
                .thumbnail(0.1f)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(imgAddPerson)
    }

    private fun setOnClick() {
        imgAdd.setOnClickListener(this)
        imgMinus.setOnClickListener(this)
        btnAddPerson.setOnClickListener(this)
        circlePersonImageAdd.setOnClickListener(this)
        imgAddPerson.setOnClickListener(this)
    }

    /**
     * Routes taps on this screen's buttons and images; this class is registered as the click
     * listener for all of them in setOnClick.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            // Both the small add icon and the avatar image open the same photo source dialog, but
            // only when the device is online.
            R.id.circlePersonImageAdd -> {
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
            R.id.imgAddPerson -> {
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
            R.id.imgAdd -> {

                // The weight stays between 1 and 50: plus increments only up to 49, so 49 becomes
                // 50 and 50 stays 50.
                val value = Integer.parseInt(txtWeight.text.toString())
                if (value <= 49) {
                    txtWeight.text = (value + 1).toString()
                }

            }

            R.id.imgMinus -> {

                // Minus decrements only from 2 or more, so 2 becomes 1 and 1 stays 1.
                val value = Integer.parseInt(txtWeight.text.toString())
                if (value >= 2) {
                    txtWeight.text = (value - 1).toString()
                }

            }

            R.id.btnAddPerson -> {

                try {
                    if (checkInternet(this)) {
                        // Disabled to block double submission; it is re-enabled by a validation
                        // failure, a lookup error or the save callbacks.
                        btnAddPerson.isEnabled = false
                        if (isNewMember!!) {
                            addMember()
                        } else {
                            // Before editing, fetches the member's user record by id. A member
                            // whose email is verified cannot be changed, and the user is sent back
                            // to MainActivity.
                            val userQuery = ParseUser.getQuery()
                            userQuery.whereEqualTo("objectId", memberId)
                            userQuery.getFirstInBackground { user, e ->
                                if (e == null) {
                                    if (!user!!.getBoolean("emailVerified")) {
                                        updateMember()
                                    } else {
                                        Toast.makeText(this@AddMemberActivity, "You can't update details of this member.", Toast.LENGTH_LONG).show()
                                        redirectToActivity(this@AddMemberActivity, MainActivity::class.java, true, null)
                                    }
                                } else {
                                    // A failed lookup re-enables the button so the user can retry.
                                    btnAddPerson.isEnabled = true
                                    Toast.makeText(this@AddMemberActivity, e.message, Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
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
     * Reads the trimmed, lowercased form values, validates them, shows progress, and hands the
     * values to UpdateMemberCallback together with the user found by the original email.
     */
    private fun updateMember() {
        val strName = edtPersonName.text.toString().trim()
        val strWeight = txtWeight.text.toString().trim()
        val strEmail = edtPersonEmail.text.toString().trim().toLowerCase()
        val strMobile = edtMobile.text.toString().trim()

        if (validate(strName, strEmail, strMobile)) {
            if (!this@AddMemberActivity.isFinishing) {
                pd!!.show()
            }

            val query = ParseUser.getQuery()
            // Querying by mEmail finds the existing account even if the email text was changed on
            // screen.
            query.whereEqualTo("email", mEmail)
            query.getFirstInBackground(UpdateMemberCallback(
                this@AddMemberActivity,
                strName,
                strEmail,
                strMobile,
                strWeight
            ))

        }
    }

    /**
     * Checks the fields in order, and only the first failure is reported. That failure sets an
     * error on its field, focuses it and re-enables the button. Mobile is optional: "" passes, but
     * "12345" fails because a non-empty number needs at least 10 characters.
     */
    private fun validate(strName: String, strEmail: String, strMobile: String): Boolean {

        if (TextUtils.isEmpty(strName)) {
            btnAddPerson.isEnabled = true
            edtPersonName.error = getString(R.string.member_name_require)
            edtPersonName.requestFocus()
            return false

        } else if (TextUtils.isEmpty(strEmail)) {
            btnAddPerson.isEnabled = true
            edtPersonEmail.error = getString(R.string.member_email_require)
            edtPersonEmail.requestFocus()
            return false

        } else if (!Utils.isValidEmail(strEmail)) {
            btnAddPerson.isEnabled = true
            edtPersonEmail.error = getString(R.string.member_email_valid)
            edtPersonEmail.requestFocus()
            return false

        } else if (!TextUtils.isEmpty(strMobile) && strMobile.length < 10) {
            btnAddPerson.isEnabled = true
            edtMobile.error = getString(R.string.member_mobile_valid)
            edtMobile.requestFocus()
            return false

        }


        return true
    }

    /**
     * Builds the "result" bundle returned to the launching screen, then closes this one.
     * isEditable is the inverse of emailVerified, a missing icon is sent as an empty string, and
     * strWeight must be an integer string.
     */
    internal fun updateSuccess(memberObject: ParseObject, strWeight: String) {

        btnAddPerson.isEnabled = true
        Utils.showToast(this, "Member updated successfully.")

        val bundle = Bundle()
        bundle.putString("updatedMember", memberObject.getString("name"))
        bundle.putString("updatedMobile", memberObject.getString("mobile"))
        bundle.putString("updatedMemberID", memberObject.objectId)
        bundle.putString("updatedEmail", memberObject.getString("email"))
        bundle.putBoolean("isEditable", !memberObject.getBoolean("emailVerified"))
        bundle.putInt("updatedWeight", Integer.parseInt(strWeight))
        if (memberObject.getString("icon") != null) {
            bundle.putString("updatedProfile", memberObject.getString("icon"))
        } else {
            bundle.putString("updatedProfile", "")
        }
        val resultIntent = Intent()
        resultIntent.putExtra("result", bundle)
        setResult(Activity.RESULT_OK, resultIntent)

        // The dialog is dismissed only while the activity is not finishing, just before finish()
        // closes it.
        if (!this@AddMemberActivity.isFinishing) {
            pd!!.dismiss()
        }
        finish()
    }

    /**
     * Same read-and-validate steps as updateMember. The lookup is by the email entered on screen,
     * and AddMemberUserLookupCallback receives the weight, name, email and mobile.
     */
    private fun addMember() {
        val strName = edtPersonName.text.toString().trim()
        val strWeight = txtWeight.text.toString().trim()
        val strEmail = edtPersonEmail.text.toString().trim().toLowerCase()
        val strMobile = edtMobile.text.toString().trim()

        if (validate(strName, strEmail, strMobile)) {

            if (!this@AddMemberActivity.isFinishing) {
                pd!!.show()
            }

            Utils.generateToken(16)


            // Searches for an existing user with the entered email; the callback decides what to
            // do with the result.
            val query = ParseUser.getQuery()
            query.whereEqualTo("email", strEmail)
            query.getFirstInBackground(
                AddMemberUserLookupCallback(
                    this@AddMemberActivity,
                    strWeight,
                    strName,
                    strEmail,
                    strMobile
                )
            )


        }
    }

    /**
     * Cancelable notice that the member is already in the group; OK only dismisses it and the
     * screen stays open.
     */
    internal fun showDialog() {
        dialog = Dialog(this)
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.setCancelable(true)
        dialog!!.setContentView(R.layout.show_logout_instruction_dialog)
        dialog!!.window!!.attributes.windowAnimations = R.style.DialogAnimation_top_bootom
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.window!!.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        val txtMessage = dialog!!.findViewById<TextView>(R.id.txtDailog)
        txtMessage.text = "This member already added in this group."
        val txtOk = dialog!!.findViewById<TextView>(R.id.txtOk)
        txtOk?.text = "OK"
        txtOk?.setOnClickListener { dialog?.dismiss() }
        dialog!!.show()

    }

    /**
     * Non-cancelable notice shown when the email belongs to a registered user under a different
     * name. With name "A" and uName "B", the text says that A is registered as B and will appear
     * as B in the group.
     */
    internal fun displayDialog(name: String, uName: String, email: String, memberObject: ParseObject) {
        dialogInstance = Dialog(this)
        dialogInstance!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogInstance!!.setCancelable(false)
        dialogInstance!!.setContentView(R.layout.show_logout_instruction_dialog)
        dialogInstance!!.window!!.attributes.windowAnimations = R.style.DialogAnimation_top_bootom
        dialogInstance!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogInstance!!.window!!.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        val txtMessage = dialogInstance!!.findViewById<TextView>(R.id.txtDailog)
        txtMessage.text = (name
                + "  user is already registered with name "
                + uName
                + ". So the name of this user in your group will be displayed as "
                + uName
                + ".")

        val txtOk = dialogInstance!!.findViewById<TextView>(R.id.txtOk)
        // OK saves the member, closes the dialog and finishes the screen without waiting for the
        // save to complete.
        txtOk?.setOnClickListener {
            saveMember(memberObject)
            dialogInstance!!.dismiss()
            finish()
        }
        dialogInstance!!.show()
    }

    /**
     * Saves with saveEventually. Success goes on to the notification step. On failure the progress
     * dialog is dismissed. An invalid session token logs the user out, clears stored preferences
     * and opens LoginActivity; other error codes are only logged.
     */
    internal fun saveMember(memberObject: ParseObject?) {

        memberObject!!.saveEventually(object : SaveCallback {
            override fun done(e: ParseException?) {
                btnAddPerson.isEnabled = true
                if (e == null) {
                    sendAddMemberNotification()
                } else {

                    if (!this@AddMemberActivity.isFinishing) {
                        pd!!.dismiss()
                    }

                    if (e.code == ParseException.INVALID_SESSION_TOKEN) {
                        Toast.makeText(this@AddMemberActivity, this@AddMemberActivity.getString(R.string.strSessionExpired), Toast.LENGTH_LONG).show()
                        ParseUser.logOut()
                        session!!.clearPreference()
                        redirectToActivity(this@AddMemberActivity, LoginActivity::class.java, true, null)

                    }

                    Log.e("error", e.code.toString())
                }


            }
        })

    }

    /**
     * Fetches this group's members, except those whose is_user_visible is false, including each
     * linked user record. It gathers push tokens and sends one notification, then shows the
     * success toast and closes the screen.
     */
    private fun sendAddMemberNotification() {
        val query = ParseQuery.getQuery<ParseObject>("group_members")
        query.whereEqualTo("group_id", groupObj)
        query.whereNotEqualTo("is_user_visible", false)
        // include() loads the user_id pointer with the rows, so getParseUser below returns a
        // filled user, not a bare pointer.
        query.include("user_id")

        query.findInBackground { results, e ->
            btnAddPerson.isEnabled = true
            if (e == null) {

                val array = JSONArray()
                var parseUser: ParseUser?
                var i = 0
                val size = results!!.size
                while (i < size) {
                    parseUser = results[i].getParseUser("user_id")
                    // A token is collected only when the member has notifications on, is not the
                    // logged-in user and has a non-empty token. For example, three members where
                    // one is the current user and one has no token yield one token.
                    if (results[i].getBoolean("is_notification")) {
                        if (loginUser!!.objectId != parseUser!!.objectId && !TextUtils.isEmpty(parseUser.getString("firebase_token"))) {
                            array.put(parseUser.getString("firebase_token"))
                        }
                    }
                    i++
                }


                // No push is sent when no recipients qualify, but the success toast and finish
                // still happen.
                if (array.length() > 0) {

                    // The payload repeats the message as both message and body, and carries group
                    // details such as id, currency, sharing flag and share code. The group icon is
                    // added only when one is set.
                    val groupName = groupObj!!.getString("name")
                    val message = loginUser!!.getString("name") + " added " + edtPersonName.text.toString().trim() + " in " + groupName
                    val data = JSONObject()
                    data.put("message", message)
                    data.put("body", message)
                    data.put("title", groupName)
                    data.put("is_group", "0")
                    data.put("group_id", groupId)
                    data.put("action", "ui.groupdetail.Detail_Target")
                    data.put("notification", "true")
                    data.put("group_name", groupObj!!.getString("name"))
                    data.put("currency_id", groupObj!!.getString("currency"))
                    data.put("is_sharing", groupObj!!.getString("is_sharing"))
                    data.put("share_code", groupObj!!.getNumber("share_code"))
                    if (groupObj!!.getString("icon") != null) {
                        data.put("group_icon", groupObj!!.getString("icon"))
                    }

                    Utils.sendPushNotification(this@AddMemberActivity, array, data)
                }

                Utils.showToast(this@AddMemberActivity, "Member added successfully")
                loadInterstialAd("AddMemberActivity", info)


                finish()
            } else {
                Utils.showToast(this@AddMemberActivity, "Member added successfully")
                finish()
            }
        }

    }

    /**
     * Shows a dialog with gallery, camera and remove options. Each option's listener gets this
     * activity and its own text view.
     */
    private fun uploadPhoto() {


        materialDialog = MaterialDialog(this@AddMemberActivity)
        materialDialog!!.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        val view = View.inflate(this@AddMemberActivity, R.layout.dialog_select_pic, null)

        val txtGallery = view.findViewById<TextView>(R.id.txtGallery)
        txtGallery.setOnClickListener(GalleryClickListener(this@AddMemberActivity, txtGallery))

        val txtCamera = view.findViewById<TextView>(R.id.txtCamera)
        txtCamera.setOnClickListener(CameraClickListener(this@AddMemberActivity, txtCamera))

        val txtRemove = view.findViewById<TextView>(R.id.txtRemove)
        txtRemove.setOnClickListener(RemoveClickListener(this@AddMemberActivity, txtRemove))

        materialDialog!!.addContentView(
                view, ViewGroup.LayoutParams(
                WindowManager.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
        )
        )
        materialDialog!!.show()
    }

    private fun removeImage(memberObject: ParseObject, strWeight: String) {
        val query = ParseUser.getQuery()
        val strEmail = edtPersonEmail.text.toString().trim().toLowerCase()
        query.whereEqualTo("email", strEmail)
        query.getFirstInBackground(RemoveImageCallback(this@AddMemberActivity, memberObject, strWeight))
    }

    /**
     * Uses the gallery request code, so onActivityResult sends the chosen image down the gallery
     * branch.
     */
    private fun choosePhotoFromGallary() {
        val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(galleryIntent, gallery)
    }

    /**
     * No output file is supplied, so the camera app returns only a small bitmap in the "data"
     * extra, which onCaptureImageResult reads.
     */
    private fun takePhotoFromCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        startActivityForResult(intent, camera)

    }

    /**
     * Picks the branch by request code and does nothing when data is null. Both branches end with
     * a JPEG file in app storage, path pointing to it, and the avatar showing it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == gallery) {
            if (data != null) {
                val contentURI = data.data
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, contentURI)
                    // Scales to exactly 300 by 300 whatever the source aspect ratio is, then
                    // JPEG-compresses at quality 90.
                    var mScaleBitmap = Bitmap.createScaledBitmap(bitmap!!, 300, 300, true)
                    val bytes = ByteArrayOutputStream()
                    mScaleBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes)
                    // The scaled bitmap is no longer needed once its bytes are in the stream.
                    mScaleBitmap.recycle()
                    // The current time in milliseconds makes each saved image's name differ from
                    // earlier ones.
                    val imagePath = filesDir.toString() + System.currentTimeMillis().toString() + ".jpg"
                    val f = File(imagePath)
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
                    val options = RequestOptions()

                    options.placeholder(R.drawable.ic_user_placeholder_)

                    options.error(R.drawable.ic_user_placeholder_)
                    options.apply(RequestOptions.circleCropTransform())

                    Glide.with(this)
                            .setDefaultRequestOptions(options)
                            .load(path)
                            .thumbnail(0.1f)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .apply(RequestOptions.circleCropTransform())
                            .into(imgAddPerson)
                    // A newly picked image overrides any earlier choice to remove the icon.
                    isRemoveIcon = false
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

        }

    }

    /**
     * The camera bitmap is compressed without rescaling, then written, displayed and recorded the
     * same way as a gallery image.
     */
    private fun onCaptureImageResult(data: Intent) {
        bitmap = data.extras!!.get("data") as Bitmap
        val bytes = ByteArrayOutputStream()
        bitmap!!.compress(Bitmap.CompressFormat.JPEG, 90, bytes)
        /*
        ************* store the image on internal storage **************
        */
        val imagePath = filesDir.toString() + System.currentTimeMillis().toString() + ".jpg"
        val f = File(imagePath)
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
        var options = RequestOptions()

        options.placeholder(R.drawable.ic_user_placeholder_)

        options.error(R.drawable.ic_user_placeholder_)
        options.apply(RequestOptions.circleCropTransform())

        Glide.with(this)
                .setDefaultRequestOptions(options)
                .load(path)
                .thumbnail(0.1f)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(imgAddPerson)
        isRemoveIcon = false

    }


    /**
     * Matches on the gallery and camera codes (1 and 2) and opens the picker only if the first
     * result is granted. A denial does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == gallery) {

            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                choosePhotoFromGallary()
            }
        } else if (requestCode == camera) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhotoFromCamera()

            }
        }

    }


    /**
     * This screen takes no action for this callback.
     */
    override fun getAmazonUri(strUri: String, message: String) {

    }

    /**
     * Cancels a visible progress dialog when the screen leaves the foreground, so the dialog is
     * not left on screen.
     */
    override fun onPause() {
        super.onPause()
        if (pd != null) {
            if (pd!!.isShowing) {
                pd!!.cancel()
            }
        }


    }

    /**
     * Same cancel step at destruction, so the dialog window does not outlive the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (pd != null) {
            if (pd!!.isShowing) {
                pd!!.cancel()
            }
        }
    }


    /**
     * Reads isNewMember from the extras and picks the add or update title. It also sets up the
     * back arrow and the name input limits.
     */
    private fun setupToolbar() {
        val bundle = intent.extras
        isNewMember = bundle?.getBoolean("isNewMember")

        if (isNewMember!!) {
            toolbarTitle.text = getString(R.string.strAddMember)
        } else {
            toolbarTitle.text = getString(R.string.strUpdateMember)
        }

        common_toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.colorWhite))

        setSupportActionBar(common_toolbar)

        common_toolbar.setNavigationIcon(R.drawable.ic_navigate_back)
        common_toolbar.setNavigationOnClickListener(View.OnClickListener {
            onBackPressed()
        })

        // Rejects emoji in the name (based on the filter class's name) and caps it at 30
        // characters.
        edtPersonName.filters = arrayOf(EmojiExcludeFilter(), InputFilter.LengthFilter(30))
    }


}
