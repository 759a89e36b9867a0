/*
 * Runs a Facebook login to find out whether the person already has an account in the Parse backend
 * and, if so, lets them replace that account's email. A tap on the login button waits for a
 * Firebase instance id before anything starts. Facebook returns its result through
 * onActivityResult to callbackManager, and the profile fetch then fills strFBEmail.
 * checkEmailExist uses that email to pick the old-user or new-user dialog. The progress dialog pd
 * and the enabled state of btnfbLogin are shared across these steps, so each failure path has to
 * undo both.
 */
package com.renrifen.costsplit.ui.login

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import com.renrifen.costsplit.R
import com.renrifen.costsplit.ui.base.BaseActivity
import com.renrifen.costsplit.ui.utils.ToolbarUtils
import com.parse.GetCallback
import com.parse.ParseUser
import kotlinx.android.synthetic.main.activity_facebook.*

class FacebookActivity : BaseActivity(),
    View.OnClickListener {
    // A new instance is created on every login attempt in loginWithFb, and onActivityResult passes
    // the login result to it so that the registered FacebookCallback is called.
    private lateinit var callbackManager: CallbackManager
    // Stays null until the Graph profile callback runs. After that it is the value that
    // checkEmailExist queries by and the username that the old-user dialog logs in with.
    var strFBEmail: String? = null
    // Shown once the instance id is ready and kept up through the Facebook login, the profile
    // fetch and the Parse lookup. It is dismissed on cancel, on error or once the lookup returns.
    private var pd: Dialog? = null
    private var dialogNewUser: Dialog? = null
    var dialogOldUser: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_facebook)

        pd = this.getProgressDialog(this@FacebookActivity)

        setupToolbar();
        setOnclick()
        setContent()
    }

    private fun setContent() {
        txtContent.text = Html.fromHtml(getString(R.string.content))
        txtContent1.text = Html.fromHtml(getString(R.string.content1))

    }

    private fun setupToolbar() {
        ToolbarUtils.setToolBarNoIcon(common_toolbar, this@FacebookActivity, "Retrive Data for Old User", true, toolbarTitle)
    }

    private fun setOnclick() {
        btnfbLogin.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnfbLogin -> {
                // Login starts only if the instance id task succeeds. If it fails, the method
                // returns without a message, and the button stays enabled with no progress shown.
                FirebaseInstanceId.getInstance().instanceId
                    .addOnCompleteListener(OnCompleteListener { task ->
                        if (!task.isSuccessful) {
                            return@OnCompleteListener
                        } else {
                            if (!isFinishing) {
                                pd!!.show()
                            }
                            // Disabling the button stops a second login flow from starting while
                            // one is running. The cancel path, the error path and the
                            // profile-fetch error path turn it back on.
                            btnfbLogin.setEnabled(false)
                            loginWithFb()
                        }
                    })
            }
        }
    }

    private fun loginWithFb() {
        // This has to be assigned before the login screen returns, because onActivityResult uses
        // this lateinit field directly.
        callbackManager = CallbackManager.Factory.create()

        val permission = ArrayList<String>()
        permission.add("email")
        permission.add("public_profile")

        LoginManager.getInstance().logInWithReadPermissions(this, permission)
        LoginManager.getInstance().registerCallback(callbackManager, object :
            FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                try {
                    // If building or starting the Graph request throws here, the exception is only
                    // printed, and the progress dialog and the disabled button are left unchanged.
                    getDataFromFacebookProfile(loginResult)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            override fun onCancel() {
                if (!isFinishing) {
                    pd!!.dismiss()
                }
                btnfbLogin.setEnabled(true)
            }

            override fun onError(error: FacebookException) {
                if (!isFinishing) {
                    pd!!.dismiss()
                }
                btnfbLogin.setEnabled(true)
                Toast.makeText(applicationContext, "Something went wrong, try again.", Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The Facebook SDK gets its login result only through this forwarding call.
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    private fun getDataFromFacebookProfile(loginResult: LoginResult) {
        // This callback runs once the Graph response arrives. Any exception while reading the
        // profile dismisses the progress dialog, re-enables the button and shows a toast.
        val request = GraphRequest.newMeRequest(loginResult.accessToken) { obj, response ->
            try {
                val strFBName = obj.optString("name")
                val strFbID = obj.optString("id")
                // Accounts without an email fall back to an id-based address
                if (obj.has("email")) {
                    strFBEmail = obj.optString("email")
                } else {
                    strFBEmail = strFbID + "@facebook.com"
                }
                Log.e("strFBEmail", strFBEmail)
                checkEmailExist()
            } catch (e: Exception) {
                e.printStackTrace()
                if (!isFinishing) {
                    pd!!.dismiss()
                }
                btnfbLogin.setEnabled(true)
                Toast.makeText(applicationContext, "Something went wrong, try again.", Toast.LENGTH_SHORT).show()
            }
        }
        val parameters = Bundle()
        // The request asks for several profile fields, but only id, name and email are read, and
        // name is not used beyond this callback.
        parameters.putString("fields", "id,name,email,gender,birthday")
        request.parameters = parameters
        request.executeAsync()
    }

    // A user with this email and a v2_id is treated as an old user
    private fun checkEmailExist() {
        val query = ParseUser.getQuery()
        query.whereEqualTo("email", strFBEmail)
        // A not-equal-to-null constraint means only users whose v2_id is set count as a match.
        query.whereNotEqualTo("v2_id", null)
        // In Parse, getFirstInBackground reports "no matching object" as an exception. The else
        // branch therefore covers both a missing user and a failed query.
        query.getFirstInBackground(GetCallback<ParseUser> { parseObject, parseException ->
            if (parseException == null) {
                try {
                    if (!isFinishing) {
                        pd!!.dismiss()
                    }
                    showDialogForOldUser()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            } else {
                try {
                    if (!isFinishing) {
                        pd!!.dismiss()
                    }
                    showDialogForNewUser()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        })

    }

    // Shows a transparent, full-width dialog with the new-user instructions. Both OK and the close
    // icon only dismiss it.
    private fun showDialogForNewUser() {
        dialogNewUser = Dialog(this@FacebookActivity)
        dialogNewUser!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogNewUser!!.setCancelable(true)
        dialogNewUser!!.setContentView(R.layout.instruction_dialog)
        dialogNewUser!!.window!!.attributes.windowAnimations = R.style.DialogAnimation_top_bootom
        dialogNewUser!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogNewUser!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val txtDailog = dialogNewUser!!.findViewById<TextView>(R.id.txtDailog)
        val txtOk = dialogNewUser!!.findViewById<TextView>(R.id.txtOk)
        val imgClose = dialogNewUser!!.findViewById<ImageView>(R.id.imgClose)
        txtDailog.text = getString(R.string.strNewUserInstruction)

        txtOk?.setOnClickListener(View.OnClickListener { v -> dialogNewUser?.dismiss() })

        imgClose.setOnClickListener { v -> dialogNewUser?.dismiss() }

        dialogNewUser?.show()
    }

    // Builds the same kind of dialog as the new-user one, but from the reset-email layout, which
    // has an email input field.
    private fun showDialogForOldUser() {
        dialogOldUser = Dialog(this@FacebookActivity)
        dialogOldUser!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogOldUser!!.setCancelable(true)
        dialogOldUser!!.setContentView(R.layout.reset_email_dialog)
        dialogOldUser!!.window!!.attributes.windowAnimations = R.style.DialogAnimation_top_bootom
        dialogOldUser!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogOldUser!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val txtDailog = dialogOldUser!!.findViewById<TextView>(R.id.txtDailog)
        val edtEmail = dialogOldUser?.findViewById<EditText>(R.id.edtEmail)
        val txtOk = dialogOldUser?.findViewById<TextView>(R.id.txtOk)
        txtDailog.text = getString(R.string.strOldUserInstruction)

        // Log in as the old user and replace its email with the entered one
        txtOk?.setOnClickListener(View.OnClickListener {
            // The text is read when OK is tapped, not when the dialog opens, so it reflects what
            // the user typed. An empty field is passed on unchanged.
            val email = edtEmail!!.text.toString()
            // Logs in with strFBEmail as the username and a fixed password. If the login fails,
            // nothing is shown and the dialog stays open.
            ParseUser.logInInBackground(strFBEmail, "YOUR_DEFAULT_PASSWORD") { parseUser, parseException ->
                if (parseException == null) {
                    parseUser.email = email
                    // saveEventually can store the change until a connection is available. Its
                    // callback dismisses the dialog and shows a confirmation on success, or shows
                    // the error message otherwise.
                    parseUser.saveEventually { e ->
                        if (e == null) {
                            dialogOldUser?.dismiss()
                            Toast.makeText(applicationContext, "Your email updated successfully.", Toast.LENGTH_LONG).show()
                        } else {
                            Toast.makeText(applicationContext, e.message, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        })

        dialogOldUser?.show()
    }
}
