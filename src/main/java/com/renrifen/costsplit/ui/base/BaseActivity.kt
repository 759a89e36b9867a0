/*
 * Gives the activities that extend it shared helpers: navigation with slide transitions,
 * preference storage, a progress dialog, banner and interstitial ads, image upload to and delete
 * from a storage bucket through the Amazon S3 client, and small conversions. Most state moves
 * through SharedPreferences. setUserInfo saves the app configuration JSON that loadAd, getKey and
 * loadInterstialAd read back. getKey decrypts and saves the key and secret that setupAmazonAws
 * reads to build the s3 client, which uploadImageOnAws and deleteImageFromAws then use. So the
 * calls must run in the order setUserInfo, getKey, setupAmazonAws, then upload or delete. Most
 * preference helpers share one file named after the package, while setPreference and getPreference
 * use a separate file.
 */
package com.renrifen.costsplit.ui.base

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.amazonaws.ClientConfiguration
import com.amazonaws.Protocol
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.model.CannedAccessControlList
import com.amazonaws.services.s3.model.ObjectMetadata
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.gson.Gson
import com.renrifen.costsplit.R
import com.renrifen.costsplit.retrofit.appUpdate.AppResponse
import com.renrifen.costsplit.ui.utils.SessionManager
import com.renrifen.costsplit.ui.utils.rsaDecrypt
import com.parse.ParseFile

import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone

import timber.log.Timber

@SuppressLint("Registered")
open class BaseActivity : AppCompatActivity() {

    /**
     * Built anew on each upload around the current s3 client.
     */
    private var transferUtility: TransferUtility? = null
    /**
     * Holds the public URL of the last completed upload, and is also handed to the OnComplete
     * listener.
     */
    var strUrl = ""
    /**
     * Holds the last path resolved by getRealPathFromURIPath.
     */
    private var path: String? = null

    private lateinit var interstitialAd: InterstitialAd

    private var info: AppResponse? = null
    private var AppId: String? = null
    private var BannerId: String? = null


    /**
     * Set by getKey from the decrypted configuration and by setupAmazonAws from preferences.
     */
    private var key: String? = null
    private var secret: String? = null
    /**
     * Shared by setupAmazonAws, which creates it, and by uploadImageOnAws and deleteImageFromAws,
     * which use it.
     */
    private var s3: AmazonS3Client? = null
    private var credentials: BasicAWSCredentials? = null
    /**
     * Kept as a field so the transfer listener can read the upload's current state.
     */
    private var observer: TransferObserver? = null

    fun getLiveQueryUrl(): String {
        return try {
            val session = SessionManager(this).getStringSession("costsplit_parse_server_url")
            // swap the URL scheme for wss
            session.replace(session.split(":")[0], "wss")
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    fun getAwsUrl(): String {
        return getString(R.string.awsUrlLive)
    }

    /**
     * Reads the app id and banner unit id from the configuration saved by setUserInfo, so it needs
     * that to have run first. The banner is added to adView, which becomes visible when an ad
     * loads and is removed from layout (GONE) when loading fails.
     */
    fun loadAd(adView: FrameLayout, activity: AppCompatActivity) {

        info = getUserInfo(activity)

        AppId = info!!.ad_units.app_id
        BannerId = info!!.ad_units.android.banner.unit_id

        MobileAds.initialize(activity, AppId)


        val bannerView = AdView(activity)
        bannerView.adSize = AdSize.SMART_BANNER
        bannerView.adUnitId = BannerId
        adView.addView(bannerView)

        val adRequest = AdRequest.Builder().build()
        bannerView.loadAd(adRequest)

        bannerView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                adView.visibility = View.VISIBLE
            }

            override fun onAdFailedToLoad(i: Int) {
                adView.visibility = View.GONE
            }
        }

    }

    /**
     * Rebuilds the calendar's day, month, year, hour and minute as text and parses it back in the
     * formatter's default time zone. Seconds and milliseconds are dropped, so 14:07:45 yields the
     * epoch seconds for 14:07:00. Calendar months count from 0, hence the +1.
     */
    fun getCurrentTimestamp(cal: Calendar): Long {
        val currentTime =
            cal[Calendar.DAY_OF_MONTH].toString() + "-" + (cal[Calendar.MONTH] + 1) + "-" + cal[Calendar.YEAR].toString() + "-" + cal[Calendar.HOUR_OF_DAY].toString() + ":" + cal[Calendar.MINUTE].toString()
        val formatter = SimpleDateFormat("dd-MM-yyyy-HH:mm", Locale.US)
        val dateTime = formatter.parse(currentTime)
        return dateTime!!.time / 1000
    }

    fun getCurrentDate(): Date {
        val formatter = SimpleDateFormat("dd MMM yyyy 'at' HH:mm:ss z", Locale.US)
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        // Returns the current device time as a Date object.
        return Calendar.getInstance().time
    }


    /**
     * Starts nextActivityClass from currentActivity with the bundle's extras, plays a
     * slide-in-left, slide-out-right transition and optionally finishes the caller. Any exception
     * from the launch is shown as a long toast with its text rather than thrown.
     */
    fun redirectToActivity(
        currentActivity: AppCompatActivity?, nextActivityClass: Class<*>,
        isfinish: Boolean, bundle: Bundle? = null
    ) {

        try {
            if (currentActivity != null) {
                val intent: Intent = Intent(currentActivity, nextActivityClass)
                if (bundle != null) {
                    intent.putExtras(bundle)
                }
                currentActivity.startActivity(intent)
                currentActivity.overridePendingTransition(
                    android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right
                )
                if (isfinish) {
                    currentActivity.finish()
                }

            } else {
                val intent: Intent = Intent(currentActivity, nextActivityClass)
                if (bundle != null) {
                    intent.putExtras(bundle)
                }
            }

        } catch (e: Exception) {
            Toast.makeText(currentActivity, e.toString(), Toast.LENGTH_LONG).show()
        }

    }


    /**
     * Scales to exactly 300 by 300 regardless of aspect ratio and encodes as PNG. PNG is lossless,
     * so the quality value 90 is ignored. A null bitmap throws at the !! below.
     */
    fun getParseFileFromBitmmap(bitmap: Bitmap?): ParseFile {

        val baos = ByteArrayOutputStream()
        val scaled = Bitmap.createScaledBitmap(bitmap!!, 300, 300, true)
        scaled.compress(Bitmap.CompressFormat.PNG, 90, baos)
        val byteArray = baos.toByteArray()

        return ParseFile(byteArray)

    }

    /**
     * Uses the window token of the content root. When that view is absent, nothing happens.
     */
    fun hideSoftKeyboard() {
        val view = findViewById<View>(android.R.id.content)
        if (view != null) {
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Works like redirectToActivity but launches for a result, so the reply comes back to
     * currentActivity with reqCode. The caller is never finished here.
     */
    fun redirectToActivityForResult(
        currentActivity: AppCompatActivity?,
        nextActivityClass: Class<*>,
        reqCode: Int,
        bundle: Bundle? = null
    ) {

        try {
            if (currentActivity != null) {
                val intent: Intent = Intent(currentActivity, nextActivityClass)
                if (bundle != null) {
                    intent.putExtras(bundle)
                }
                currentActivity.startActivityForResult(intent, reqCode)
                currentActivity.overridePendingTransition(
                    android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right
                )


            } else {
                val intent: Intent = Intent(currentActivity, nextActivityClass)
                if (bundle != null) {
                    intent.putExtras(bundle)
                }
            }

        } catch (e: Exception) {

            Toast.makeText(currentActivity, e.toString(), Toast.LENGTH_LONG).show()
        }
    }


    /**
     * Returns true when the system reports any active network, which does not prove the network
     * can reach a server. A null context throws at the !! below.
     */
    fun checkInternet(context: Context?): Boolean {

        val connectivityManager = context!!
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        return connectivityManager.activeNetworkInfo != null
    }


    /**
     * Preference helpers below write to and read from a private file named after the application
     * package, so keys written by one are visible to the others.
     */
    fun setStringPreference(baseActivity: AppCompatActivity, key: String, value: String) {

        val pref = baseActivity.getSharedPreferences(
            baseActivity.application.packageName,
            Context.MODE_PRIVATE
        )
        val editor = pref.edit()
        editor.putString(key, value)
        editor.apply()
    }

    /**
     * Returns "default" when the key is absent, and null when no activity is given.
     */
    fun getStringPreference(currentActivity: BaseActivity?, key: String): String? {

        var mSharedPreferences: SharedPreferences? = null
        if (currentActivity != null) {
            mSharedPreferences = currentActivity.getSharedPreferences(
                currentActivity.application.packageName,
                Context.MODE_PRIVATE
            )
        }

        return mSharedPreferences?.getString(key, "default")
    }

    fun setIntPreference(baseActivity: AppCompatActivity, key: String, value: Int) {

        val pref = baseActivity.getSharedPreferences(
            baseActivity.application.packageName,
            Context.MODE_PRIVATE
        )
        val editor = pref.edit()
        editor.putInt(key, value)
        editor.apply()
    }

    /**
     * Returns 0 when the key is absent. loadInterstialAd relies on this so that its first call
     * counts as 1.
     */
    fun getIntPreference(currentActivity: BaseActivity?, key: String): Int? {

        var mSharedPreferences: SharedPreferences? = null
        if (currentActivity != null) {
            mSharedPreferences = currentActivity.getSharedPreferences(
                currentActivity.application.packageName,
                Context.MODE_PRIVATE
            )
        }

        return mSharedPreferences?.getInt(key, 0)
    }

    fun setBooleanPreference(baseActivity: AppCompatActivity, key: String, value: Boolean) {

        val pref = baseActivity.getSharedPreferences(
            baseActivity.application.packageName,
            Context.MODE_PRIVATE
        )
        val editor = pref.edit()
        editor.putBoolean(key, value)
        editor.apply()

    }

    /**
     * Builds a dialog with no title and a transparent background that the user cannot cancel. It
     * holds a full-size frame with a centred spinner. The title feature is requested before
     * setContentView because Android rejects feature requests once content has been set.
     */
    fun getProgressDialog(context: Context): Dialog {
        val progressDialog = Dialog(context)
        progressDialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        progressDialog.setCancelable(false)

        val progressLayoutParams =
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        val progressLayout =
            FrameLayout(context).apply {
                layoutParams = progressLayoutParams
            }

        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT).apply {
            gravity = android.view.Gravity.CENTER
        }
        // The spinner wraps its own size and is centred by its FrameLayout gravity.
        progressLayout.addView(ProgressBar(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply { gravity = android.view.Gravity.CENTER }
        })


        progressDialog.window?.setContentView(progressLayout, progressLayoutParams)
        progressDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return progressDialog
    }


    fun getBooleanPreference(baseActivity: AppCompatActivity, key: String, defValue: Boolean): Boolean {

        return baseActivity.getSharedPreferences(
            baseActivity.application.packageName,
            Context.MODE_PRIVATE
        )
            .getBoolean(key, defValue)
    }

    /**
     * Uses a separate "FirstLaunch" file, so these keys never collide with those saved by
     * setBooleanPreference.
     */
    fun setPreference(baseActivity: AppCompatActivity, key: String, value: Boolean) {

        val pref = baseActivity.getSharedPreferences(
            "FirstLaunch",
            Context.MODE_PRIVATE
        )
        val editor = pref.edit()
        editor.putBoolean(key, value)
        editor.apply()

    }

    fun getPreference(
        baseActivity: AppCompatActivity,
        key: String,
        defValue: Boolean
    ): Boolean {
        return baseActivity.getSharedPreferences(
            "FirstLaunch",
            Context.MODE_PRIVATE
        )
            .getBoolean(key, defValue)
    }

    /**
     * Falls back to the URI's own path when the resolver returns no cursor, no row or no DATA
     * column; otherwise reads the DATA column of the first row. The result is also kept in the path field.
     */
    fun getRealPathFromURIPath(contentURI: Uri, activity: Activity): String? {

        val cursor = activity.contentResolver.query(contentURI, null, null, null, null)
        if (cursor == null) {
            path = contentURI.path
        } else {
            val idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
            path = if (cursor.moveToFirst() && idx >= 0) cursor.getString(idx) else contentURI.path
        }
        // Closes the cursor after its first row has been read, whichever branch picked the path.
        if (cursor != null) {
            cursor.close()
        }

        return path
    }

    /**
     * Must run after getKey has saved the credentials, and before uploadImageOnAws or
     * deleteImageFromAws, which dereference s3 with !!. Debuggable builds point at the app-test
     * path and release builds at the app path, with folder appended to either.
     */
    fun setupAmazonAws(folder: String) {
        key = getStringPreference(this, "key")
        secret = getStringPreference(this, "secret")

        // If getKey has never saved values, both preferences read back as "default" and the client
        // is built with those.
        credentials = BasicAWSCredentials(key, secret)
        val clientConfiguration = ClientConfiguration()
        clientConfiguration.protocol = Protocol.HTTPS
        s3 = AmazonS3Client(credentials, clientConfiguration)
        val applicationInfo = packageManager.getApplicationInfo(packageName, 0)
        if (applicationInfo != null) {

            if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                s3!!.endpoint =
                    "https://bucket.spaces.example/costsplit/app-test/$folder"
            } else {
                s3!!.endpoint =
                    "https://bucket.spaces.example/costsplit/app/$folder"
            }
        }
    }

    /**
     * Needs setupAmazonAws to have set s3. Uploads the file at strPath under imgName with
     * public-read access and a user metadata entry "Id" holding id. On success the listener gets
     * the object URL. On a transfer error, pb is dismissed and a toast shown. A missing file shows
     * the toast only. In neither failure case is the listener called.
     */
    fun uploadImageOnAws(
        context: Context,
        strPath: String,
        imgName: String,
        pb: Dialog?,
        listner: OnComplete,
        id: String
    ) {

        try {
            transferUtility = TransferUtility.builder().s3Client(s3).context(context).build()
            val cannedAccessControlList = CannedAccessControlList.PublicRead
            val file = File(strPath)

            if (file.exists()) {
                val userMetadata: HashMap<String, String> = HashMap()
                userMetadata.put("Id", id)

                val metaData = ObjectMetadata()
                metaData.setUserMetadata(userMetadata)

                observer = transferUtility!!.upload(
                    "", imgName,
                    file, metaData, cannedAccessControlList
                )

                observer!!.setTransferListener(object : TransferListener {
                    override fun onStateChanged(transferId: Int, state: TransferState) {
                        try {
                            // Reads the observer's own state, so the listener fires only when the
                            // transfer reports COMPLETED.
                            if (TransferState.COMPLETED == observer!!.state) {
                                // Removes every encoded slash from the object URL before storing
                                // it and passing it on.
                                strUrl = s3!!.getUrl("", imgName).toString().replace("%2F", "")
                                Timber.i("amazonawsUrl : $strUrl")
                                Log.e("amazonawsUrl", strUrl)
                                listner.getAmazonUri(strUrl, "Completed")
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
                        // Float division, so 512 of 2048 bytes logs 25.0.
                        val percentage = bytesCurrent.toFloat() / bytesTotal * 100
                        Timber.d("percentage : $percentage ")
                    }

                    override fun onError(transferId: Int, ex: Exception) {
                        pb?.dismiss()
                        Toast.makeText(context, "Something went wrong!", Toast.LENGTH_SHORT)
                            .show()
                    }
                })
            } else {
                Toast.makeText(context, "Something went wrong!", Toast.LENGTH_SHORT)
                    .show()
            }


        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Deletes the object at path on a background thread. Any failure, including s3 not being set
     * up yet, is only printed, and the caller gets no result.
     */
    fun deleteImageFromAws(path: String) {

        // Runs on a separate thread because Android forbids network calls on the main thread.
        Thread {
            try {
                s3!!.deleteObject("", path)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }


    /**
     * Callback for uploadImageOnAws, receiving the public URL and the message "Completed".
     */
    interface OnComplete {
        fun getAmazonUri(strUri: String, message: String)
    }

    /**
     * Each digest byte is masked with 0xff before formatting, so a byte of -1 prints as "ff"
     * rather than a sign-extended value. The 16-byte digest becomes 32 lowercase hex characters.
     * If MD5 is unavailable, the result is an empty string.
     */
    fun md5(s: String): String {
        try {

            val md = MessageDigest.getInstance("MD5")
            md.update(s.toByteArray(Charsets.UTF_8))
            val messageDigest = md.digest()

            val hexString = StringBuffer()
            for (b in messageDigest) {
                hexString.append(String.format("%02x", b.toInt() and 0xff))
            }
            return hexString.toString()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            return ""
        }
    }


    /**
     * Stores the whole response as Gson JSON under "UserInfo" and always returns true. The write
     * is applied asynchronously.
     */
    fun setUserInfo(baseActivity: AppCompatActivity, userDetail: AppResponse): Boolean {

        val pref = baseActivity.getSharedPreferences(
            baseActivity.application.packageName,
            Context.MODE_PRIVATE
        )
        val editor = pref.edit()
        editor.putString(
            "UserInfo", Gson().toJson(
                userDetail
            )
        )
        editor.apply()

        return true
    }

    /**
     * Parses the JSON saved by setUserInfo. If nothing was saved, the stored text falls back to
     * "default".
     */
    fun getUserInfo(currentActivity: AppCompatActivity): AppResponse? {

        val user = currentActivity.getSharedPreferences(
            currentActivity.application.packageName,
            Context.MODE_PRIVATE
        )
            .getString("UserInfo", "default")

        return Gson().fromJson(
            user,
            AppResponse::class.java
        )
    }

    /**
     * Decrypts the stored key and secret and keeps only the text after the last "|": "a|b|c"
     * yields "c", and text without "|" is kept whole. Both values are saved to preferences for
     * setupAmazonAws to read.
     */
    fun getKey() {
        val appResponse = getUserInfo(this)
        val base64 = rsaDecrypt(appResponse!!.aws.key)
        val base64Secret = rsaDecrypt(appResponse.aws.secret)
        val arr = base64.split("|")
        key = arr[arr.size - 1]

        val arrSecret = base64Secret.split("|")
        secret = arrSecret[arrSecret.size - 1]

        setStringPreference(this, "key", key!!)
        setStringPreference(this, "secret", secret!!)

    }


    /**
     * Counts calls in the persisted "GroupAd" int and shows an interstitial on every Nth call. N
     * is 5 unless displayAd is true, in which case adDisplayTask is used. With N = 5 and a stored
     * 3, the sum 4 is saved; with a stored 4 or more, the sum shows the ad and resets the count to 0.
     * Only a listed activity, or any activity when the list is empty, counts; otherwise the stored
     * value is left unchanged.
     */
    fun loadInterstialAd(activityName: String, info: AppResponse?) {

        // A missing "GroupAd" reads as 0, so the first counted call makes sum 1.
        val groupAd = getIntPreference(this, "GroupAd")
        var sum = groupAd!!.plus(1)

        var adInNumTask = 5
        // The count step runs once for each entry whose name matches. After an ad has been shown,
        // sum is 0, so a duplicate entry in the list just saves 0 again when N is above 0.
        info!!.ad_units.android.interstitial.displayAdIn.activities.let { activities ->
            activities.forEachIndexed { index, _ ->

                if (activities[index].activity_name == activityName) {

                    if (info.ad_units.android.interstitial.displayAd == true) {
                        adInNumTask = info.ad_units.android.interstitial.adDisplayTask
                    }

                    if (sum < adInNumTask) {
                        setIntPreference(this, "GroupAd", sum)
                    } else if (sum >= adInNumTask) {
                        showInterstitialAd(info)
                        setIntPreference(this, "GroupAd", 0)
                        sum = 0
                    }

                }

            }
        }

        // With no activities configured, every caller counts toward the interstitial.
        if (info.ad_units.android.interstitial.displayAdIn.activities.isEmpty()) {
            if (info.ad_units.android.interstitial.displayAd == true) {
                adInNumTask = info.ad_units.android.interstitial.adDisplayTask
            }

            if (sum < adInNumTask) {
                setIntPreference(this, "GroupAd", sum)
            } else if (sum >= adInNumTask) {
                showInterstitialAd(info)
                setIntPreference(this, "GroupAd", 0)

            }
        }
    }

    /**
     * Creates a new interstitial on each call and shows it only once it reports loaded. If loading
     * fails, nothing is shown and the count has already been reset by the caller.
     */
    private fun showInterstitialAd(info: AppResponse) {

        val interstitialId = info.ad_units.android.interstitial.unit_id
        MobileAds.initialize(this, info.ad_units.app_id)
        interstitialAd = InterstitialAd(this)
        interstitialAd.adUnitId = interstitialId

        val adRequest = AdRequest.Builder().build()

        interstitialAd.loadAd(adRequest)

        interstitialAd.adListener = object : AdListener() {
            override fun onAdLoaded() {

                if (interstitialAd.isLoaded) {

                    interstitialAd.show()

                }
            }
        }

    }
}
