/*
 * Creates a new expense-sharing group or edits an existing one, with a Parse backend for data and
 * cloud storage for the group icon. onCreate calls initData, which reads the launch extras, picks
 * add or update mode and fills the form; the button click then runs either addGroup, which saves
 * the group and its creator's membership, or updateGroupData. In update mode a picked or captured
 * image is written to a local file whose Uri sits in path; when the upload reports back through
 * getAmazonUri, the icon name is saved. Each update path ends in sendUpdateNotification, which
 * pushes to members and finishes with RESULT_OK.
 */
package com.renrifen.costsplit.ui.addgroup

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.res.ResourcesCompat

import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.renrifen.costsplit.R
import com.renrifen.costsplit.retrofit.appUpdate.AppResponse
import com.renrifen.costsplit.ui.base.BaseActivity
import com.renrifen.costsplit.ui.groupdetail.GroupDetailActivity
import com.renrifen.costsplit.ui.login.LoginActivity
import com.renrifen.costsplit.ui.main.groupList.GroupListModel
import com.renrifen.costsplit.ui.selectcurrency.Currency
import com.renrifen.costsplit.ui.selectcurrency.SelectCurrencyActivity
import com.renrifen.costsplit.ui.utils.SessionManager
import com.renrifen.costsplit.ui.utils.ToolbarUtils
import com.renrifen.costsplit.ui.utils.Utils
import com.parse.FindCallback
import com.parse.GetCallback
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

import kotlinx.android.synthetic.main.activity_add_group.*
import kotlinx.android.synthetic.main.dialog_select_pic.view.*

import org.json.JSONArray
import org.json.JSONObject

/**
 * Acts as its own click listener and as the BaseActivity.OnComplete target, so uploadImageOnAws
 * reports back into getAmazonUri on this same instance, which then reads upadateGrpObj and imgName
 * as set by updateGroupData.
 */
class AddGroupActivity : BaseActivity(), View.OnClickListener, BaseActivity.OnComplete {

    private lateinit var extras: Bundle
    /**
     * Set once in initData from the "isNewGroup" extra, which is false when absent; every later
     * `!!` on it depends on initData having run first.
     */
    private var isNewGroup: Boolean? = null
    private var session: SessionManager? = null
    /**
     * Holds the currency symbol, not its code or name: it is filled from the stored group, from
     * defaultCurrency, or from Currency.symbol when a currency is picked.
     */
    private var currency: String? = null
    private var isShareGroup = false
    private var gson: Gson? = null
    /**
     * Assigned synchronously at the start of each generateGroupCode call, so it has a value as
     * soon as initData returns, even while a clash check is still running.
     */
    private lateinit var groupCode: String
    private var info: AppResponse? = null
    private var loginUser: ParseUser? = null
    private var currencySelected: Currency? = null
    var pd: Dialog? = null
    var materialDialog: MaterialDialog? = null
    var bitmap: Bitmap? = null
    var strPath: String? = null
    /**
     * Uri of the local JPEG made from the last gallery pick or camera shot; when it is non-null,
     * updateGroupData uploads it and takes that branch ahead of the icon-removal branch.
     */
    var path: Uri? = null
    /**
     * Set by the dialog's Remove option and cleared again by any new pick or capture, so only the
     * latest choice counts when Update is pressed.
     */
    var isRemoveIcon: Boolean? = false
    /**
     * The group passed in by the caller; it feeds the form and is the source of the old icon
     * filename that gets deleted from storage on replace or remove.
     */
    var group_object: ParseObject? = null
    var groupId: String = ""
    /**
     * The server copy fetched in updateGroupData, already carrying the edited name, currency and
     * sharing flag; getAmazonUri adds the icon to it and sendUpdateNotification casts it for
     * GroupDetailActivity.
     */
    var upadateGrpObj: ParseObject? = null
    /**
     * Generated in updateGroupData before the upload starts and read back in getAmazonUri once the
     * upload completes, so it carries the new filename across the asynchronous gap.
     */
    var imgName: String? = null
    /**
     * The permission request codes equal the activity request codes (1 for GALLERY, 2 for CAMERA),
     * so onRequestPermissionsResult and onActivityResult can test against GALLERY and CAMERA
     * alone.
     */
    private val myPermissionCode = 1
    private val GALLERY = 1
    private val CAMERA = 2
    private val myPermissionCodeCamera = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_group)
        try {
            // initData must come first, since it sets isNewGroup and, in update mode, groupId,
            // which the next lines read.
            initData()

            if (isNewGroup!!){
                defaultCurrency()
            }else{
                // Update mode points the storage helper at this group's folder, so uploads and
                // deletes made later in updateGroupData land under groups/<groupId>.
                setupAmazonAws("groups/$groupId")
            }


            loadAd(adView, this)

            setupOnClicks()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Requires launch extras, since `intent.extras!!` throws without them. New mode shows ADD and
     * disables the icon view; update mode loads the passed group into the form, shows the
     * add-image badge and enables the icon view, so photo picking is only reachable when editing.
     */
    private fun initData() {
        info = getUserInfo(this@AddGroupActivity)
        extras = intent.extras!!

        session = SessionManager(this@AddGroupActivity)
        isNewGroup = extras.getBoolean("isNewGroup")
        pd = getProgressDialog(this@AddGroupActivity)
        loginUser = ParseUser.getCurrentUser()

        if (isNewGroup!!) {
            btnAddGrp.text = "ADD"
            setupToolbar(resources.getString(R.string.addGroup))
            imgGroupIcon.isEnabled = false
        } else {
            btnAddGrp.text = getString(R.string.update)
            getBundleData()
            setupToolbar("Update Group")

            findViewById<ImageView>(R.id.circleGroupImageAdd).visibility = View.VISIBLE
            imgGroupIcon.isEnabled = true

        }
        // Runs in both modes, although only addGroup reads the code.
        generateGroupCode()
    }

    //generate new group code
    private fun generateGroupCode() {
        // Each call draws a fresh code and checks it against existing groups; when
        // getFirstInBackground finds a match (e == null), the method calls itself again. When
        // nothing matches, Parse reports an error instead, so the recursion stops and the current
        // code is kept.
        groupCode = Utils.generateShareCode()
        val query: ParseQuery<ParseObject> = ParseQuery.getQuery("groups")
        query.whereEqualTo("share_code", groupCode)
        query.getFirstInBackground(object : GetCallback<ParseObject> {
            override fun done(`object`: ParseObject?, e: ParseException?) {
                if (e == null) {
                    // the code is already used by a group, try another one
                    generateGroupCode()
                }
            }
        })
    }

    /**
     * Reads group_id, the group parcelable and the sharing flag; the "group" extra is required in
     * update mode, because its currency is read through `!!` before setupData fills the form.
     */
    private fun getBundleData() {
        val bundle = intent.extras
        if (bundle != null) {
            if (bundle.containsKey("group_id")) {
                groupId = bundle.getString("group_id")!!
            }
            if (bundle.containsKey("group")) {
                group_object = bundle.getParcelable("group")
            }

            if (bundle.containsKey("isGroupShare")) {
                isShareGroup = bundle.getBoolean("isGroupShare")
            }
            currency = group_object!!.getString("currency")
            setupData()
        }
    }

    private fun setupData() {
        edtGroupName.setText(group_object!!.getString("name"))
        // Places the cursor after the last character of the loaded name, so typing appends to it.
        edtGroupName.setSelection(group_object!!.getString("name").toString().length)
        switchShareGrp.isChecked = isShareGroup

        // The group stores only a currency symbol, so the currency class is queried by symbol to
        // show the "name(code)" label; on failure the label is left as it is and the error is only
        // logged.
        val query: ParseQuery<ParseObject> = ParseQuery.getQuery("currency")
        query.whereEqualTo("symbol", currency)
        query.getFirstInBackground(object : GetCallback<ParseObject> {
            override fun done(`object`: ParseObject?, e: ParseException?) {
                if (e == null) {
                    txtCurrencyName.text =
                        `object`!!.getString("name") + "(" + `object`.getString("code") + ")"
                } else {
                    Log.e("error", e.message!!)
                }
            }
        })

        // An empty string and a missing value both fall back to the placeholder; only a real
        // filename builds the URL <aws base>groups/<groupId>/<filename>, with a circle crop and
        // both caches bypassed.
        if (group_object!!.getString("icon") != "") {
            if (group_object!!.getString("icon") != null) {
                val filename = group_object!!.getString("icon")!!

                val imageUrl = "${getAwsUrl()}groups/$groupId/$filename"

                Glide.with(this).setDefaultRequestOptions(RequestOptions().placeholder(
                    R.drawable.ic_group_place
                ).error(
                    R.drawable.ic_group_place
                ).apply(RequestOptions.circleCropTransform()))
                    .load(imageUrl).thumbnail(0.1f)
                    .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                    .into(findViewById<ImageView>(R.id.imgGroupIcon))

            } else {
                imgGroupIcon.setImageResource(R.drawable.ic_group_place)
            }
        } else {
            imgGroupIcon.setImageResource(R.drawable.ic_group_place)
        }
    }

    /**
     * Sets the starting label and symbol for a new group; selectCurrency or the 254 result can
     * replace both later.
     */
    private fun defaultCurrency() {
        txtCurrencyName.text = "Indian Rupee" + "(" + "INR" + ")"
        currency = "\u20b9"
    }

    private fun setupToolbar(toolBarTxt: String) {
        ToolbarUtils.setToolBarNoIcon(common_toolbar, this, toolBarTxt, true, toolbarTitle)
    }

    private fun setupOnClicks() {
        txtCurrencyName.setOnClickListener(this)
        btnAddGrp.setOnClickListener(this)
        findViewById<ImageView>(R.id.circleGroupImageAdd).setOnClickListener(this)
        imgGroupIcon.setOnClickListener(this)
    }

    /**
     * Each action is wrapped in its own try/catch, so an exception inside one is printed and does
     * not close the screen.
     */
    override fun onClick(onClickView: View?) {
        if (onClickView != null) {
            when (onClickView.id) {

                R.id.txtCurrencyName -> {
                    try {
                        selectCurrency()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                R.id.btnAddGrp -> {
                    try {
                        if (checkInternet(this@AddGroupActivity)) {
                            // Disabled before the save so repeated taps cannot start a second
                            // save; every path that ends the attempt (validation failure, error
                            // callback, save callback) turns it back on, except an expired
                            // session, which leaves the screen.
                            btnAddGrp.isEnabled = false

                            try {
                                if (isNewGroup!!) {
                                    addGroup(groupCode)
                                } else {
                                    updateGroupData()
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }



                        } else {
                            Toast.makeText(
                                this@AddGroupActivity,
                                resources.getString(R.string.errInternet),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // The badge and the icon itself open the same picker dialog, and both require a
                // connection first.
                R.id.circleGroupImageAdd -> {
                    try {
                        if (checkInternet(this@AddGroupActivity)) {
                            uploadPhoto()
                        } else {
                            Toast.makeText(
                                this@AddGroupActivity,
                                resources.getString(R.string.errInternet),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                R.id.imgGroupIcon -> {
                    try {
                        if (checkInternet(this@AddGroupActivity)) {
                            uploadPhoto()
                        } else {
                            Toast.makeText(
                                this@AddGroupActivity,
                                resources.getString(R.string.errInternet),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Builds a dialog with Gallery, Camera and Remove options. Each option first highlights
     * itself, then does its work 300 ms later on the main thread and dismisses the dialog, which
     * gives the highlight time to show.
     */
    private fun uploadPhoto() {

        materialDialog = MaterialDialog(this)
        materialDialog!!.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        val item = View.inflate(this@AddGroupActivity, R.layout.dialog_select_pic, null)
        item.txtGallery.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                item.txtGallery.setBackground(
                    ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.button_shape,
                        null
                    )
                )

                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        // Only READ_EXTERNAL_STORAGE is checked, while the request also asks for
                        // WRITE. With the permission already granted, the picker opens right away
                        // with code 1, which is the GALLERY code handled in onActivityResult.
                        if (ActivityCompat.checkSelfPermission(
                                this@AddGroupActivity,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            ActivityCompat.requestPermissions(
                                this@AddGroupActivity, arrayOf<String>(
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                ), myPermissionCode
                            )
                        } else {
                            val galleryIntent = Intent(
                                Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            )
                            startActivityForResult(galleryIntent, myPermissionCode)
                        }
                        materialDialog!!.dismiss()
                    }
                }, 300)

            }
        })
        item.txtCamera.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                item.txtCamera.setBackground(
                    ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.button_shape,
                        null
                    )
                )

                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        if (ActivityCompat.checkSelfPermission(
                                this@AddGroupActivity,
                                Manifest.permission.CAMERA
                            ) !=
                            PackageManager.PERMISSION_GRANTED
                        ) {
                            ActivityCompat.requestPermissions(
                                this@AddGroupActivity,
                                arrayOf(Manifest.permission.CAMERA),
                                myPermissionCodeCamera
                            )
                        } else {
                            // Started without EXTRA_OUTPUT, so the camera returns only a small
                            // bitmap in the "data" extra, which onCaptureImageResult reads.
                            val cameraIntent =
                                Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                            startActivityForResult(cameraIntent, myPermissionCodeCamera)
                        }


                        materialDialog!!.dismiss()
                    }
                }, 300)

            }
        })
        item.txtRemove.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                item.txtRemove.setBackground(
                    ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.button_shape,
                        null
                    )
                )


                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        // Clears the preview and the in-memory bitmap only; nothing is saved here,
                        // and path is not cleared, so an image picked earlier in this screen still
                        // takes precedence in updateGroupData.
                        imgGroupIcon.setImageResource(R.drawable.ic_group_place)
                        bitmap=null
                        materialDialog!!.dismiss()

                        isRemoveIcon = true
                    }
                }, 300)

            }
        })
        materialDialog!!.addContentView(
            item,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        materialDialog!!.show()
    }

    private fun removeImage() {
        val query: ParseQuery<ParseObject> = ParseQuery.getQuery("groups")
        query.whereEqualTo("objectId", group_object!!.objectId)
        query.getFirstInBackground(object : GetCallback<ParseObject> {
            override fun done(`object`: ParseObject?, e: ParseException?) {
                if (e == null) {

                    `object`!!.put("icon", "")
                    `object`.saveInBackground()
                } else {
                    Log.e("grpicon", e.message)
                }
            }
        })

    }

    /**
     * Only the first grant result is checked, which for the gallery request is
     * READ_EXTERNAL_STORAGE. On grant, the matching picker opens; a denial does nothing, and the
     * user must tap the option again.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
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

    private fun choosePhotoFromGallary() {
        val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(galleryIntent, GALLERY)
    }

    private fun takePhotoFromCamera() {
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        startActivityForResult(cameraIntent, CAMERA)
    }

    /**
     * Validates the trimmed name, then fetches the current group by groupId and applies the edits
     * to it. With a new image, the save is deferred to getAmazonUri once the upload finishes; on
     * removal, the old file is deleted and the icon is set to ""; otherwise only the text fields
     * are saved. Each completed save goes through sendUpdateNotification.
     */
    private fun updateGroupData() {

        var name: String? = edtGroupName.text.toString().trim()
        if (TextUtils.isEmpty(name)) {
            btnAddGrp.setEnabled(true)
            edtGroupName.error = "Group name require"
            findViewById<EditText>(R.id.edtGroupName)!!.requestFocus()
        } else {

            if (!isFinishing) {
                pd!!.show()
            }
            val query: ParseQuery<ParseObject> = ParseQuery.getQuery("groups")
            query.getInBackground(groupId, object : GetCallback<ParseObject> {
                override fun done(`object`: ParseObject?, e: ParseException?) {
                    // Stored before the error check, so on failure this is null; only the success
                    // branches go on to use it.
                    upadateGrpObj = `object`
                    if (e == null) {

                        `object`!!.put("name", name.toString())
                        `object`.put("currency", currency!!)
                        `object`.put("is_sharing", switchShareGrp.isChecked)


                        if (path != null) {

                            // path holds a file Uri for a file the activity wrote itself, and this
                            // turns it back into a filesystem path for the uploader; an empty
                            // result skips the upload.
                            strPath = getRealPathFromURIPath(path!!, this@AddGroupActivity)

                            if (strPath != "") {
                                // For a name such as "Goa Trip", the seed is "goa_trip_" plus the
                                // current milliseconds, hashed with md5 and given a .png suffix,
                                // so every upload gets a fresh filename even when the group name
                                // is unchanged.
                                var newName = name.toString().replace(" ", "_")
                                newName = newName.toLowerCase()
                                val unique = md5(newName + "_" + System.currentTimeMillis()
                                    .toString())
                                imgName = "$unique.png"

                                // Any previous icon file is removed from storage before the new
                                // one is uploaded.
                                if (group_object!!.has("icon")){
                                    if (group_object!!.getString("icon") != "") {
                                        if (group_object!!.getString("icon") != null) {
                                            val filename = group_object!!.getString("icon")!!

                                            deleteImageFromAws(filename)
                                        }
                                    }
                                }
                                // The group object is not saved here; uploadImageOnAws calls back
                                // into getAmazonUri, which writes imgName into upadateGrpObj and
                                // saves it. The progress dialog is passed along and stays up until
                                // then.
                                uploadImageOnAws(
                                    applicationContext,
                                    strPath!!, imgName!!, pd,
                                    this@AddGroupActivity, groupId
                                )
                            }
                        } else if (isRemoveIcon!!) {
                            if (group_object!!.has("icon")) {
                                val filename = group_object!!.getString("icon")
                                if (filename != "" && filename != null) {
                                    deleteImageFromAws(filename)
                                }
                            }

                            `object`.put("icon", "")


                            // saveEventually queues the save when offline, and the callback runs
                            // once Parse has handled it; the callback does not look at e, so the
                            // success toast and notification follow either way.
                            `object`.saveEventually(object : SaveCallback {
                                override fun done(e: ParseException?) {
                                    btnAddGrp.setEnabled(true)
                                    if (!isFinishing) {
                                        pd!!.dismiss()
                                    }

                                    if (isRemoveIcon!!) {
                                        isRemoveIcon = false
                                    }
                                    Utils.showToast(
                                        this@AddGroupActivity,
                                        "Group updated successfully."
                                    )

                                    sendUpdateNotification(`object`)

                                }
                            })
                        } else {
                            `object`.saveEventually(object : SaveCallback {
                                override fun done(e: ParseException?) {
                                    btnAddGrp.setEnabled(true)
                                    if (!isFinishing) {
                                        pd!!.dismiss()
                                    }

                                    if (isRemoveIcon!!) {
                                        isRemoveIcon = false
                                    }
                                    Utils.showToast(
                                        this@AddGroupActivity,
                                        "Group updated successfully."
                                    )

                                    sendUpdateNotification(`object`)

                                }
                            })
                        }


                    } else {
                        // On a failed fetch the screen stays open, the button is usable again and
                        // the Parse error text is shown.
                        btnAddGrp.setEnabled(true)
                        if (!isFinishing) {
                            pd!!.dismiss()
                        }
                        Utils.showToast(this@AddGroupActivity, e.message.toString() + " ")
                    }
                }
            })

        }
    }

    /**
     * Gathers push tokens of this group's visible members who have notifications on, leaving out
     * the current user and blank tokens. `include("user_id")` loads each member's user in the same
     * query, so its firebase_token can be read without another fetch. A push goes out only when at
     * least one token was found.
     */
    fun sendUpdateNotification(grpObject: ParseObject) {
        var firebaseTokens = JSONArray()
        val queryGroupMembers: ParseQuery<ParseObject> = ParseQuery.getQuery("group_members")
        queryGroupMembers.whereEqualTo("group_id", grpObject)
        queryGroupMembers.whereEqualTo("is_user_visible", true)
        queryGroupMembers.include("user_id")
        val bundle = Bundle()
        bundle.putBoolean("isGroupUpdate", true)
        bundle.putParcelable("group", grpObject)
        queryGroupMembers.findInBackground(object : FindCallback<ParseObject> {
            override fun done(groupMembers: MutableList<ParseObject>?, e: ParseException?) {
                if (e == null) {
                    for (j in groupMembers!!.indices) {
                        val user = groupMembers[j].getParseUser("user_id");

                        if (groupMembers[j].getBoolean("is_notification")) {
                            if (loginUser!!.objectId != user!!.objectId) {

                                if (!TextUtils.isEmpty(user.getString("firebase_token"))) {
                                    firebaseTokens.put(user.getString("firebase_token"))
                                }
                            }
                        }
                    }
                    if (firebaseTokens.length() > 0) {
                        val name: String? = edtGroupName.text.toString().trim()
                        // The text is "<user name> updated <group name>", with the name taken from
                        // the form, not from the saved object.
                        var msgData = loginUser!!.getString("name") + " updated " + name
                        var jsonObject = JSONObject()
                        jsonObject.put("message", msgData)
                        jsonObject.put("body", msgData)
                        jsonObject.put("title", name)
                        jsonObject.put("is_group", "1")
                        // currency_id carries the symbol held in `currency`, not a record id.
                        jsonObject.put("currency_id", currency!!)
                        Utils.sendPushNotification(this@AddGroupActivity, firebaseTokens, jsonObject)
                    }

                    // The cast succeeds only if the fetched object is a GroupListModel instance;
                    // otherwise it throws ClassCastException. GroupDetailActivity reads these
                    // static fields directly, and the result bundle carries isGroupUpdate and the
                    // group as a second channel.
                    GroupDetailActivity.groupobject = upadateGrpObj!! as GroupListModel
                    GroupDetailActivity.isShare = switchShareGrp.isChecked
                    if (!isFinishing) {
                        pd!!.dismiss()
                    }

                    val goIntent = Intent()
                    goIntent.putExtra("updatedVal", bundle)
                    setResult(RESULT_OK, goIntent)
                    finish()
                } else {

                    // The member-query failure path finishes exactly like the success path,
                    // without a push, so the edit is still reported back to the caller.
                    GroupDetailActivity.groupobject = upadateGrpObj!! as GroupListModel
                    GroupDetailActivity.isShare = switchShareGrp.isChecked
                    if (!isFinishing) {
                        pd!!.dismiss()
                    }

                    val goIntent = Intent()
                    goIntent.putExtra("updatedVal", bundle)
                    setResult(RESULT_OK, goIntent)
                    finish()
                }

            }
        })
    }

    /**
     * groupCode must be a decimal string that fits in an Int, because share_code is stored with
     * toInt(); a NumberFormatException here would be caught in onClick with the button still
     * disabled.
     */
    private fun addGroup(groupCode: String) {

        var name: String? = edtGroupName.text.toString()
        if (TextUtils.isEmpty(name!!.trim())) {
            btnAddGrp.isEnabled = true
            edtGroupName.error = "Group name required."
            findViewById<EditText>(R.id.edtGroupName).requestFocus()
        } else {
            if (!isFinishing) {
                pd!!.show()
            }
            // Save the new group
            val `object` = ParseObject.create("groups")
            // The creator is stored as the group owner and, through saveMember, as its first
            // member.
            `object`.put("user_id", loginUser!!)
            `object`.put("name", edtGroupName.text.toString().trim())
            `object`.put("currency", currency!!)
            `object`.put("is_sharing", switchShareGrp.isChecked)
            `object`.put("share_code", groupCode.toInt())

            `object`.saveEventually(object : SaveCallback {
                override fun done(e: ParseException?) {

                    if (!isFinishing) {
                        pd!!.dismiss()
                    }
                    if (e == null) {

                        // The member row is created only after the group save succeeds, since it
                        // points at the saved group object.
                        saveMember(`object`)
                    } else {

                        if (!isFinishing) {
                            pd!!.dismiss()
                        }
                        // On an invalid session token the user is logged out, preferences are
                        // cleared and LoginActivity opens. The button is not re-enabled.
                        if (e.code == ParseException.INVALID_SESSION_TOKEN) {
                            Toast.makeText(
                                this@AddGroupActivity,
                                getString(R.string.strSessionExpired),
                                Toast.LENGTH_LONG
                            ).show()
                            ParseUser.logOut()
                            session!!.clearPreference()
                            redirectToActivity(
                                this@AddGroupActivity,
                                LoginActivity::class.java,
                                true,
                                null
                            )

                        } else {
                            btnAddGrp.setEnabled(true)
                            Utils.showToast(this@AddGroupActivity, e.message.toString() + " ")
                            Log.d("resp", e.message.toString() + " ")
                        }

                        Log.e("error", e.code.toString())
                    }
                }
            })
        }
    }

    /**
     * Adds the creator as a visible member with weight 1 and notifications on, so
     * sendUpdateNotification's query later finds them. The callback does not check e; the screen
     * shows success, shows an interstitial and finishes without setResult, so the caller gets
     * Activity's default RESULT_CANCELED.
     */
    private fun saveMember(`object`: ParseObject) {
        val member = ParseObject("group_members")
        member.put("user_id", loginUser!!)
        member.put("weight", 1)
        member.put("group_id", `object`)
        member.put("is_notification", true)
        member.put("is_user_visible", true)
        member.saveEventually(object : SaveCallback {
            override fun done(e: ParseException?) {
                btnAddGrp.setEnabled(true)
                Utils.showToast(this@AddGroupActivity, "Group Created Successfully.")
                loadInterstialAd("AddGroupActivity", info)
                finish()
            }
        })
    }


    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is ignored unless it is RESULT_OK, so a cancelled pick leaves path, bitmap
        // and the preview unchanged.
        if (resultCode == RESULT_OK) {
            // 254 is the request code selectCurrency uses; the picker returns the chosen Currency
            // as JSON under "currencyResult", and only its symbol is kept for saving.
            if (requestCode == 254) {

                val currencyJson = data!!.getStringExtra("currencyResult")

                gson = Gson()
                currencySelected = gson?.fromJson(currencyJson, Currency::class.java)
                currency = currencySelected!!.symbol
                txtCurrencyName.text =
                    currencySelected!!.name + "(" + currencySelected!!.code + ")"
            }

            if (requestCode == CAMERA) {
                onCaptureImageResult(data!!)
            } else if (requestCode == GALLERY) {

                var uri = data!!.data



                try {
                    // The full-size image is decoded first and then resized to a fixed 300x300, so
                    // the aspect ratio is not kept: a 4000x3000 photo comes out stretched to a
                    // square before being written as a quality-90 JPEG.
                    this.bitmap =
                        MediaStore.Images.Media.getBitmap(contentResolver, uri)
                    val scaledBitmap =
                        Bitmap.createScaledBitmap(this.bitmap!!, 300, 300, true)

                    var bytes = ByteArrayOutputStream()
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes)


                    // A new timestamped file is made for each pick; its Uri in path is what
                    // updateGroupData resolves and uploads.
                    var destination = File(filesDir!!.path + System.currentTimeMillis() + ".jpg")


                    try {
                        destination.createNewFile()
                        val fos = FileOutputStream(destination)
                        fos.write(bytes.toByteArray())
                        fos.close()
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                    path = Uri.fromFile(destination)

                    Glide.with(this).setDefaultRequestOptions(
                        RequestOptions()
                            .placeholder(
                                R.drawable.ic_group_place
                            ).error(
                                R.drawable.ic_group_place
                            )
                            .apply(RequestOptions.circleCropTransform())
                    )
                        .load(path).thumbnail(0.1f)
                        .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                        .into(findViewById<ImageView>(R.id.imgGroupIcon))

                    // Picking an image cancels a pending Remove, so updateGroupData takes the
                    // upload branch.
                    isRemoveIcon = false
                } catch (e: IOException) {
                    e.printStackTrace()
                    Toast.makeText(
                        this@AddGroupActivity,
                        "An unexpected error occurred while uploading your image, please try again later.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                imgGroupIcon.setImageBitmap(this.bitmap)
            }

        }
    }

    /**
     * Stores the camera's returned bitmap as is, without the 300x300 resize used for gallery
     * images, writes it as a quality-90 JPEG to a timestamped file, previews it and records its
     * Uri in path for the next update.
     */
    private fun onCaptureImageResult(data: Intent) {
        this.bitmap = data.extras!!["data"] as Bitmap
        var bytes = ByteArrayOutputStream()
        this.bitmap!!.compress(Bitmap.CompressFormat.JPEG, 90, bytes)
        var destination = File(filesDir!!.path + System.currentTimeMillis() + ".jpg")

        try {
            destination.createNewFile()
            val fos = FileOutputStream(destination)
            fos.write(bytes.toByteArray())
            fos.close()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        imgGroupIcon.setImageBitmap(this.bitmap!!)

        path = Uri.fromFile(destination)
        Glide.with(this).setDefaultRequestOptions(RequestOptions().placeholder(
            R.drawable.ic_group_place
        ).error(
            R.drawable.ic_group_place
        ).apply(RequestOptions.circleCropTransform()))
            .load(path).thumbnail(0.1f)
            .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
            .into(findViewById<ImageView>(R.id.imgGroupIcon))

        isRemoveIcon = false

    }

    /**
     * Passes the current choice to the picker as "default": the fixed value "49" for a new group,
     * or the stored symbol when editing. 254 is the code onActivityResult listens for.
     */
    private fun selectCurrency() {
        val bundleVal: Bundle = Bundle()
        if (isNewGroup!!) {
            bundleVal.putString("default", "49")
        } else {
            bundleVal.putString("default", currency.toString())
        }
        redirectToActivityForResult(
            this@AddGroupActivity,
            SelectCurrencyActivity::class.java,
            254,
            bundleVal
        )
    }

    /**
     * Upload-complete callback from BaseActivity; upadateGrpObj already holds the name, currency
     * and sharing edits from updateGroupData, so this single save stores them together with the
     * new icon name. The strUri and message arguments are not read.
     */
    override fun getAmazonUri(strUri: String, message: String) {
        upadateGrpObj!!.put("icon", imgName.toString())
        upadateGrpObj!!.saveEventually(object : SaveCallback {
            override fun done(e: ParseException?) {
                btnAddGrp.isEnabled = true
                if (!isFinishing) {
                    pd!!.dismiss()
                }

                Utils.showToast(
                    this@AddGroupActivity,
                    "Group updated successfully."
                )

                // Passed the same updated object, so the GroupDetailActivity cast and the result
                // bundle reflect the new icon.
                sendUpdateNotification(upadateGrpObj!!)
            }
        })
    }
}
