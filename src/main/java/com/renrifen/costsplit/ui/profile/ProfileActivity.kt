/*
 * Shows the signed-in Parse user's name, email, mobile and picture, lets the user edit them, and
 * saves the changes back to Parse and to the image store. onCreate loads the user and the intent
 * extras and starts the screen read-only. The toolbar edit action unlocks the fields and the
 * picture chooser. Choosing gallery, camera or remove there only changes local state (path,
 * bitmap, isRemoveIcon). The update button runs validData, which copies the fields into the user
 * and then uploads the new picture and resumes in getAmazonUri, or clears the icon, before calling
 * updateData; updateData saves the user, rewrites one or all group_members weights, and
 * updateSuccess returns the edited values and finishes.
 */
package com.renrifen.costsplit.ui.profile

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.text.InputFilter
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.renrifen.costsplit.R
import com.renrifen.costsplit.retrofit.appUpdate.AppResponse
import com.renrifen.costsplit.ui.base.BaseActivity
import com.renrifen.costsplit.ui.utils.EmojiExcludeFilter
import com.renrifen.costsplit.ui.utils.SessionManager
import com.renrifen.costsplit.ui.utils.Utils
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser

import kotlinx.android.synthetic.main.activity_profile.*

import timber.log.Timber

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

/**
 * Acts as the click listener for its own widgets and as the BaseActivity.OnComplete callback,
 * whose getAmazonUri resumes the save once an image upload completes.
 */
class ProfileActivity : BaseActivity(), View.OnClickListener, BaseActivity.OnComplete {

    private var isEdit: Boolean = false
    /**
     * Replaced in getDataFromIntent by the "mWeight" extra; the plus and minus buttons parse the
     * displayed text as an integer, so it must hold one.
     */
    private var weight: String? = "0"
    /**
     * Group and member objects from the intent; updateData uses them as the group_id and user_id
     * match values when it looks up the single group_members row.
     */
    internal var groupObj: ParseObject? = null
    internal var memberObj: ParseObject? = null
    /**
     * True when the screen edits a member weight in a group; it shows the weight controls and
     * makes updateData change that one row instead of resaving all of the user's rows.
     */
    internal var isEditUserWeight: Boolean = false
    private var icToolEdit: MenuItem? = null
    /**
     * File URI of the last picked or captured picture; when it is non-null, validData takes the
     * upload branch.
     */
    private var path: Uri? = null
    private var strPath: String? = null
    internal var materialDialog: MaterialDialog? = null
    /**
     * Set by the Remove option and cleared when a new picture is chosen; validData and
     * updateSuccess read it to clear the stored icon.
     */
    internal var isRemoveIcon: Boolean = false
    internal var isUploadIcon: Boolean = false
    internal var bitmap: Bitmap? = null
    /**
     * These codes equal gallery (1) and camera (2). uploadPhoto starts requests with them, and
     * onRequestPermissionsResult and onActivityResult compare against gallery and camera, so each
     * result reaches its branch because the values match.
     */
    internal val myPermissionCode = 1
    internal val myPermissionCodeCamera = 2
    private val gallery = 1
    private val camera = 2
    /**
     * Generated in validData for the uploaded file; getAmazonUri stores it as the user's icon.
     */
    private var imgName: String? = null
    internal var loginUser: ParseUser? = null
    /**
     * Progress dialog shown by validData while saving and dismissed by updateData or
     * updateSuccess.
     */
    internal var pd: Dialog? = null
    private var imageUrl: String? = null
    private var session: SessionManager? = null
    private var info: AppResponse? = null

    // On Coming to this Screen
    private fun getDataFromIntent() {
        val bundle = intent.extras
        // A missing extras bundle throws here, and onCreate's catch then skips every later setup
        // step, including the toolbar and the click listeners.
        weight = bundle!!.getString("mWeight")
        // The weight is shown here before updateWeight decides whether it is visible.
        txtWeight.text = weight
        isEditUserWeight = bundle.getBoolean("isEditUserWeight")
        memberObj = bundle.getParcelable("member")
        groupObj = bundle.getParcelable("group")
        info = getUserInfo(this)
    }

    // Updating Group Weight
    private fun updateWeight() {
        // All five weight widgets share one visibility, and they are hidden whenever no group
        // weight is being edited.
        if (isEditUserWeight) {
            txtMember.visibility = View.VISIBLE
            imgMinus.visibility = View.VISIBLE
            imgAdd.visibility = View.VISIBLE
            txtWeight.visibility = View.VISIBLE
            textView5.visibility = View.VISIBLE
        } else {
            txtMember.visibility = View.GONE
            imgMinus.visibility = View.GONE
            imgAdd.visibility = View.GONE
            txtWeight.visibility = View.GONE
            textView5.visibility = View.GONE
        }
    }

    // Displaying User Profile Data
    private fun displayUserData() {
        // Filled from the current Parse user; onCreate has already made these fields read-only.
        edtFname.setText(loginUser!!.getString("name"))
        edtEmail.setText(loginUser!!.getString("email"))
        edtMobile.setText(loginUser!!.getString("mobile"))

        val requestOptions = RequestOptions()
        requestOptions.placeholder(R.drawable.ic_user_placeholder_)
        requestOptions.error(R.drawable.ic_user_placeholder_)
        requestOptions.apply(RequestOptions.circleCropTransform())
        // The user record keeps only the file name under "icon"; the full URL is getAwsUrl() plus
        // the "profiles/" folder, the same folder passed to setupAmazonAws in onCreate.
        if (loginUser!!.getString("icon") != null) {
            imageUrl = getAwsUrl() + "profiles/" + loginUser!!.getString("icon")
            // Both Glide caches are bypassed, so every load fetches the picture again;
            // thumbnail(0.1f) shows a tenth-size version first.
            Glide.with(this).setDefaultRequestOptions(requestOptions).load(imageUrl).thumbnail(0.1f).diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true).into(imgProfile)

        } else {
            imgProfile.setImageResource(R.drawable.ic_user_placeholder_)
        }
    }

    private fun setUpToolbar() {
        toolbarTitle.text = getString(R.string.strProfile)
        setSupportActionBar(common_toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // The toolbar back arrow takes the same path as the system back key.
        common_toolbar.setNavigationIcon(R.drawable.ic_navigate_back)
        common_toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.tool_edit_menu, menu)
        // Kept so that enableEdit can hide the edit action once editing starts.
        icToolEdit = menu!!.findItem(R.id.action_edit)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item!!.itemId
        if (id == R.id.action_edit) {
            try {
                // isEdit is set here and never cleared in this class, so from now on tapping the
                // picture opens the chooser instead of the zoom view.
                isEdit = true
                enableEdit()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        return super.onOptionsItemSelected(item)
    }

    private fun enableEdit() {
        // Edit mode shows the update button and the picture chooser badge, then unlocks the
        // inputs.
        btnUpdateProfile.visibility = View.VISIBLE
        icToolEdit!!.isVisible = false
        circleImageViewAdd.visibility = View.VISIBLE
        unFocusWidgets(true)
    }

    /**
     * Switches name, mobile, the chooser badge and the weight buttons together and updates the
     * weight color and the toolbar title to match. The email field is not touched, so it keeps the
     * state the layout gives it.
     */
    private fun unFocusWidgets(isEnable: Boolean) {
        edtFname.isFocusable = isEnable
        edtFname.isFocusableInTouchMode = isEnable
        edtFname.isClickable = isEnable
        edtFname.isEnabled = isEnable

        edtMobile.isFocusable = isEnable
        edtMobile.isFocusableInTouchMode = isEnable
        edtMobile.isClickable = isEnable
        edtMobile.isEnabled = isEnable

        circleImageViewAdd.isClickable = isEnable
        circleImageViewAdd.isFocusable = isEnable
        circleImageViewAdd.isFocusableInTouchMode = isEnable

        imgAdd.isEnabled = isEnable
        imgMinus.isEnabled = isEnable
        if (isEnable) {
            txtWeight.setTextColor(ContextCompat.getColor(this, R.color.colorBlack))
        } else {
            txtWeight.setTextColor(ContextCompat.getColor(this, R.color.colorDarkGray))
        }
        txtWeight.isEnabled = isEnable
        if (isEnable) {
            toolbarTitle.text = getString(R.string.strUpdateProfile)
        } else {
            toolbarTitle.text = getString(R.string.strProfile)
        }
    }

    private fun setUpOnclick() {
        btnUpdateProfile.setOnClickListener(this)
        circleImageViewAdd.setOnClickListener(this)
        imgProfile.setOnClickListener(this)
        imgAdd.setOnClickListener(this)
        imgMinus.setOnClickListener(this)
    }

    override fun onClick(onClickView: View?) {
        if (onClickView != null) {
            when (onClickView.id) {
                R.id.circleImageViewAdd -> {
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

                R.id.btnUpdateProfile -> {
                    try {
                        if (checkInternet(this)) {
                            // Disabled here. validData enables it again on each rejected field,
                            // and updateData enables it when its save chain returns.
                            btnUpdateProfile.isEnabled = false
                            validData()
                        } else {
                            Toast.makeText(this, resources.getString(R.string.errInternet), Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }

                R.id.imgProfile -> {
                    try {
                        // In edit mode the picture opens the chooser. Otherwise it opens a zoomed
                        // view of the stored picture, or reports that there is none.
                        if (isEdit) {
                            if (checkInternet(this)) {
                                uploadPhoto()
                            } else {
                                Toast.makeText(this, resources.getString(R.string.errInternet), Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            if (loginUser!!.getString("icon") != null) {
                                zoomingImage(getAwsUrl() + "profiles/" + loginUser!!.getString("icon"))
                            } else {
                                Utils.showToast(this, "No profile available.")
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }

                R.id.imgAdd -> {
                    // Values up to 49 are incremented, so 49 becomes 50 and 50 stays 50.
                    var num: Int = Integer.parseInt(txtWeight.text.toString())
                    if (num <= 49) {
                        num++
                        txtWeight.text = num.toString()
                    }
                }
                R.id.imgMinus -> {
                    // 2 becomes 1 and 1 stays 1, so these buttons never take the weight below 1.
                    var num: Int = Integer.parseInt(txtWeight.text.toString())
                    if (num >= 2) {
                        num--
                        txtWeight.text = num.toString()
                    }
                }

                else -> {
                }
            }
        }
    }

    // Validating User Profile Data and Updating On Parse
    private fun validData() {
        // The checks run in order: name, email present, email format, mobile. The first failure
        // marks its field, enables the button again and returns, so only one error shows at a
        // time.
        val strFName: String = edtFname.text.toString().trim()
        val strEmail: String = edtEmail.text.toString().trim()
        val strMobile: String = edtMobile.text.toString().trim()
        if (android.text.TextUtils.isEmpty(strFName)) {
            btnUpdateProfile.isEnabled = true
            edtFname.error = "Please Enter Username"
            return
        }
        if (android.text.TextUtils.isEmpty(strEmail)) {
            btnUpdateProfile.isEnabled = true
            edtEmail.error = "Please Enter Email Address"
            return
        }
        if (!Utils.isValidEmail(strEmail)) {
            btnUpdateProfile.isEnabled = true
            edtEmail.error = "Please Enter Valid Email Address"
            return
        }

        // Mobile is optional: an empty value passes, but a non-empty one needs at least 6
        // characters, so "12345" is rejected and "123456" accepted.
        if (!android.text.TextUtils.isEmpty(strMobile) && strMobile.length < 6) {
            btnUpdateProfile.isEnabled = true
            edtMobile.error = "Please Enter Valid Mobile Number"
            return
        }
        if (!isFinishing) {
            pd!!.show()
        }

        // The email also becomes the Parse username. These changes stay local until updateData
        // saves the user.
        loginUser!!.username = strEmail
        loginUser!!.put("name", strFName)
        loginUser!!.put("mobile", strMobile)

        // Only one branch runs, and a pending picture wins over a removal request; choosing a
        // picture also clears isRemoveIcon.
        if (path != null) {
            strPath = getRealPathFromURIPath(path!!, this)
            if (strPath != "") {
                // The name is an md5 of the lowercased name with spaces turned into underscores,
                // plus "_" and the current millis, followed by ".png"; for example "My Name"
                // hashes "my_name_" followed by the millis.
                imgName = md5(strFName.replace(" ", "_").toLowerCase() + "_" + System.currentTimeMillis().toString()) + ".png"
                val oldImage: String? = loginUser!!.getString("icon")
                // The previous picture is deleted before the new upload starts.
                if (oldImage != "" && oldImage != null) {
                    deleteImageFromAws(oldImage)
                }
                // The upload runs asynchronously with pd and this activity passed along, and
                // getAmazonUri then resumes the save with imgName.
                uploadImageOnAws(applicationContext, strPath!!, imgName!!, pd, this, loginUser!!.objectId)
            }
        } else if (isRemoveIcon) {
            val oldImage: String? = loginUser!!.getString("icon")
            if (oldImage != null && oldImage != "") {
                deleteImageFromAws(oldImage)
            }
            // The icon is blanked and saved here first; updateSuccess later removes the key
            // entirely and saves a second time.
            loginUser!!.put("icon", "")
            updateData(loginUser!!)
        } else {
            updateData(loginUser!!)
        }

    }

    /**
     * Saves the user and then updates group_members rows. Every path that saves the user
     * successfully ends in updateSuccess, which finishes the activity.
     */
    private fun updateData(user: ParseUser) {

        user.saveInBackground { e ->
            if (!isFinishing) {
                // The dialog closes as soon as the user save returns, before any group row is
                // written.
                pd!!.dismiss()
            }
            if (e == null) {
                if (isEditUserWeight) {
                    // Finding the member's entry in the group
                    val gm = ParseQuery.getQuery<ParseObject>("group_members")
                    // Matches the single row for this member in this group. If that query fails,
                    // the profile update is still reported as a success.
                    gm.whereEqualTo("user_id", memberObj)
                    gm.whereEqualTo("group_id", groupObj)

                    gm.getFirstInBackground { obj, e ->
                        if (e == null) {
                            if (isEditUserWeight) {
                                // The displayed weight text is stored as an integer.
                                obj!!.put("weight", txtWeight.text.toString().toInt())
                                obj.saveInBackground {
                                    updateSuccess(user)
                                }
                            }
                        } else {
                            updateSuccess(user)
                        }
                        // Runs as soon as the query callback returns, while the row save may still
                        // be pending.
                        btnUpdateProfile.isEnabled = true
                    }
                } else {
                    // Finding all group entries of the current user
                    val gm = ParseQuery.getQuery<ParseObject>("group_members")
                    // Without weight editing, every row of the current user is fetched; an error
                    // or an empty list goes straight to updateSuccess.
                    gm.whereEqualTo("user_id", loginUser)

                    gm.findInBackground { list, exceptional ->
                        if (exceptional == null && list!!.isNotEmpty()) {
                            // One background save is started per row, and all of them run
                            // concurrently.
                            for (i in 0 until list!!.size) {

                                // Each of the user's group rows is saved again with the weight it
                                // already has. The screen reports success and finishes once, with
                                // the save of the last row.
                                list.get(i).put("weight", list.get(i).getNumber("weight")!!.toInt())
                                list.get(i).saveInBackground {
                                    // Only the callback of the last-started row reports success,
                                    // and it ignores its error argument; earlier rows may still be
                                    // saving at that point.
                                    if (i == list.size - 1) updateSuccess(user)
                                }
                            }
                        } else {
                            updateSuccess(user)
                        }

                        btnUpdateProfile.isEnabled = true
                    }
                }

            } else {
                btnUpdateProfile.isEnabled = true
                // On a failed user save the message is logged and shown, and the screen stays open
                // with the button enabled again.
                Timber.e("resp --> " + e.message!!)
                Utils.showToast(this, e.message + " ")
            }
        }
    }

    // Displaying Toast on Successfull Updation of Profile
    internal fun updateSuccess(user: ParseUser) {
        // Sent back under "result" for the calling screen to read.
        val resultBundle = Bundle()
        // The result keys are updatedMember, updatedMobile, updatedEmail and updatedProfile, plus
        // updatedWeight only when a weight was edited. In the removal case everything happens
        // inside the second save's callback, which ignores its error.
        if (isRemoveIcon) {
            isRemoveIcon = false
            loginUser!!.remove("icon")
            loginUser!!.saveInBackground {
                resultBundle.putString("updatedMember", edtFname.text.toString())
                resultBundle.putString("updatedMobile", edtMobile.text.toString())
                resultBundle.putString("updatedEmail", edtEmail.text.toString())
                if (isEditUserWeight) {
                    resultBundle.putInt("updatedWeight", txtWeight.text.toString().toInt())
                }
                resultBundle.putString("updatedProfile", "")

                if (!isFinishing) {
                    pd!!.dismiss()
                }
                Utils.showToast(this, "Profile updated successfully.")
                val returnIntent = Intent()
                returnIntent.putExtra("result", resultBundle)
                setResult(Activity.RESULT_OK, returnIntent)
                finish()
            }
        } else {
            resultBundle.putString("updatedMember", edtFname.text.toString())
            resultBundle.putString("updatedMobile", edtMobile.text.toString())
            resultBundle.putString("updatedEmail", edtEmail.text.toString())
            if (isEditUserWeight) {
                resultBundle.putInt("updatedWeight", txtWeight.text.toString().toInt())
            }

            // updatedProfile carries the bare icon file name, not the full URL, or "" when there
            // is none.
            val icon: String? = user.getString("icon")
            getAwsUrl()
            if (icon != null) {
                resultBundle.putString("updatedProfile", icon)
            } else {
                resultBundle.putString("updatedProfile", "")
            }
            if (!isFinishing) {
                pd!!.dismiss()
            }
            Utils.showToast(this, "Profile updated successfully.")
            val returnIntent = Intent()
            returnIntent.putExtra("result", resultBundle)
            // The caller receives RESULT_OK with the bundle under "result".
            setResult(Activity.RESULT_OK, returnIntent)
            finish()
        }

    }


    // Zooming Profile Image
    private fun zoomingImage(imgUrl: String) {
        // Shows the stored picture in a borderless dialog. Unlike the profile view, this one is
        // not circle-cropped.
        val zoomView = View.inflate(this, R.layout.zoom_image, null)
        zoomView.background = null

        val iv: ImageView = zoomView.findViewById(R.id.imageView)

        val builder = AlertDialog.Builder(this)
        val dialog = builder.create()
        // The transparent window background leaves only the image visible.
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)

        val requestOptions = RequestOptions()
        requestOptions.placeholder(R.drawable.ic_user_placeholder_)
        requestOptions.error(R.drawable.ic_user_placeholder_)

        Glide.with(this).setDefaultRequestOptions(requestOptions).load(imgUrl).thumbnail(0.1f).diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true).into(iv)

        dialog.setView(zoomView)
        dialog.show()

    }

    // Open Dialog for Choosing Profile Image by Gallery or Camera
    private fun uploadPhoto() {
        // Each option first highlights its own row, then acts after 300 ms and closes the dialog.
        materialDialog = MaterialDialog(this)
        materialDialog!!.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        val dialogView = View.inflate(this, R.layout.dialog_select_pic, null)

        val txtGallery: TextView = dialogView.findViewById(R.id.txtGallery)
        txtGallery.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                txtGallery.background = ResourcesCompat.getDrawable(resources, R.drawable.button_shape, null)
                val handler = Handler()
                handler.postDelayed(object : Runnable {
                    override fun run() {
                        // Only read access is checked, but read and write are both requested with
                        // code 1; onRequestPermissionsResult then looks only at the first result,
                        // which is the read permission.
                        if (ActivityCompat.checkSelfPermission(this@ProfileActivity,
                                        Manifest.permission.READ_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(this@ProfileActivity,
                                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                    myPermissionCode)
                        } else {
                            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                            // Code 1 equals gallery, so onActivityResult handles this pick in its
                            // gallery branch.
                            startActivityForResult(intent, myPermissionCode)
                        }
                        materialDialog!!.dismiss()
                    }
                }, 300L)
            }
        })

        val txtCamera: TextView = dialogView.findViewById(R.id.txtCamera)
        txtCamera.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                txtCamera.background = ResourcesCompat.getDrawable(resources, R.drawable.button_shape, null)
                val handler = Handler()
                handler.postDelayed(object : Runnable {
                    override fun run() {
                        if (ActivityCompat.checkSelfPermission(this@ProfileActivity,
                                        Manifest.permission.CAMERA)
                                != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(this@ProfileActivity,
                                    arrayOf(Manifest.permission.CAMERA),
                                    myPermissionCodeCamera)
                        } else {
                            val intent = Intent("android.media.action.IMAGE_CAPTURE")
                            // Code 2 equals camera, so the result reaches the camera branch and
                            // goes to onCaptureImageResult.
                            startActivityForResult(intent, myPermissionCodeCamera)
                        }
                        materialDialog!!.dismiss()
                    }
                }, 300L)
            }
        })

        val txtRemove: TextView = dialogView.findViewById(R.id.txtRemove)
        txtRemove.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                txtRemove.background = ResourcesCompat.getDrawable(resources, R.drawable.button_shape, null)
                val handler = Handler()
                handler.postDelayed(object : Runnable {
                    override fun run() {
                        // Removal only changes local state and the shown image; nothing on the
                        // server changes until the update button runs validData.
                        isRemoveIcon = true
                        isUploadIcon = false
                        imgProfile.setImageResource(R.drawable.ic_user_placeholder_)
                        bitmap = null
                        materialDialog!!.dismiss()
                    }
                }, 300L)

            }
        })

        // The chooser layout fills the dialog's width and wraps its height.
        materialDialog!!.addContentView(dialogView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        materialDialog!!.show()

    }

    private fun choosePhotoFromGallary() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(intent, gallery)
    }

    private fun takePhotoFromCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        startActivityForResult(intent, camera)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Code 1 opens the gallery picker and code 2 the camera. Only the first grant result
        // decides, and a denial does nothing.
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

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode is not checked; each branch acts only when data is non-null.
        if (requestCode == gallery) {
            if (data != null) {
                val contentURI = data.data
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, contentURI)
                    if (bitmap != null) {
                        // The picture is scaled to exactly 300 by 300 without keeping its aspect
                        // ratio, then compressed to JPEG at quality 90.
                        val scaledBitmap = Bitmap.createScaledBitmap(bitmap!!, 300, 300, true)
                        val bytes = ByteArrayOutputStream()
                        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes)
                        // The millis are appended straight to filesDir.path with no separator,
                        // giving a path that ends like "files1712345678901.jpg".
                        val imagePath: String = filesDir.path.toString() + System.currentTimeMillis().toString() + ".jpg"
                        val f = File(imagePath)

                        try {
                            // Write errors are only printed, and path is still set to this file
                            // afterwards.
                            f.createNewFile()
                            val fo = FileOutputStream(f)
                            fo.write(bytes.toByteArray())
                            fo.close()
                        } catch (e2: FileNotFoundException) {
                            e2.printStackTrace()
                        } catch (e2: IOException) {
                            e2.printStackTrace()
                        }

                        // A non-null path marks a pending upload for validData.
                        path = Uri.fromFile(f)

                        // Setting Picture on ImageView
                        val requestOptions = RequestOptions()
                        requestOptions.placeholder(R.drawable.ic_group_place)
                        requestOptions.error(R.drawable.ic_group_place)
                        requestOptions.apply(RequestOptions.circleCropTransform())
                        Glide.with(this).setDefaultRequestOptions(requestOptions).load(path).thumbnail(0.1f).diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true).into(imgProfile)

                        // A new picture cancels any earlier removal request.
                        isRemoveIcon = false
                        isUploadIcon = true
                    } else {
                        Toast.makeText(this, "Please Choose image again.", Toast.LENGTH_SHORT).show()
                    }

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

    // Getting Captured Image for Camera
    private fun onCaptureImageResult(data: Intent) {
        // The camera's "data" extra holds the captured bitmap, which is saved unscaled as JPEG at
        // quality 90. If the extra is missing, this throws and onActivityResult catches it.
        bitmap = data.extras!!.get("data") as Bitmap

        val bytes = ByteArrayOutputStream()
        bitmap!!.compress(Bitmap.CompressFormat.JPEG, 90, bytes)
        val imagePath: String = filesDir.path.toString() + System.currentTimeMillis().toString() + ".jpg"
        val f = File(imagePath)

        try {
            f.createNewFile()
            val fo = FileOutputStream(f)
            fo.write(bytes.toByteArray())
            fo.close()
        } catch (e2: FileNotFoundException) {
            e2.printStackTrace()
        } catch (e2: IOException) {
            e2.printStackTrace()
        }

        // Shown at once and then replaced by the circle-cropped Glide load of the saved file.
        imgProfile.setImageBitmap(bitmap!!)
        path = Uri.fromFile(f)

        // Setting Picture on ImageView
        val requestOptions = RequestOptions()
        requestOptions.placeholder(R.drawable.ic_group_place)
        requestOptions.error(R.drawable.ic_group_place)
        requestOptions.apply(RequestOptions.circleCropTransform())
        Glide.with(this).setDefaultRequestOptions(requestOptions).load(path).thumbnail(0.1f).diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true).into(imgProfile)

        isRemoveIcon = false
        isUploadIcon = true
    }

    /**
     * Runs once uploadImageOnAws completes. Both arguments are ignored, and the user's icon
     * becomes the generated imgName before the usual save chain runs.
     */
    override fun getAmazonUri(strUri: String, message: String) {
        loginUser!!.put("icon", imgName.toString())
        updateData(loginUser!!)
    }

    /**
     * Order matters: loginUser and pd must exist before validData and updateData use them, and
     * getDataFromIntent must set the weight and the flag before updateWeight reads them. An
     * exception is only printed, leaving the rest of setup undone.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        try {
            loginUser = ParseUser.getCurrentUser()
            pd = getProgressDialog(this)
            session = SessionManager(this)
            getDataFromIntent()
            setUpToolbar()
            // "profiles" matches the folder prefix used when building picture URLs.
            setupAmazonAws("profiles")
            updateWeight()

            //Banner Ads
            loadAd(adView, this)

            setUpOnclick()
            // The screen starts read-only until the edit action is chosen.
            unFocusWidgets(false)
            displayUserData()
            // Name input blocks emoji and is capped at 30 characters.
            edtFname.filters = arrayOf(EmojiExcludeFilter(), InputFilter.LengthFilter(30))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
