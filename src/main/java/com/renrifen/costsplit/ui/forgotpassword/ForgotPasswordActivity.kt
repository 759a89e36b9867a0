/*
 * Requests a password-reset email from Parse for an address typed by the user or prefilled from
 * the launching intent's "email" extra. onCreate creates the progress dialog and session, prefills
 * the field and attaches click listeners. Tapping submit checks connectivity, disables the button
 * and hands off to validData. validData checks the address and then starts the background reset
 * request. The callback either clears the field and shows a success dialog that closes the screen,
 * or re-enables the button and reports the error. An "unauthorized" error instead opens a blocking
 * dialog that exits the app.
 */
package com.renrifen.costsplit.ui.forgotpassword

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import com.renrifen.costsplit.R
import com.renrifen.costsplit.ui.base.BaseActivity
import com.renrifen.costsplit.ui.utils.SessionManager
import com.renrifen.costsplit.ui.utils.Utils
import com.parse.ParseAccess
import com.parse.ParseException
import com.parse.ParseUser
import com.parse.RequestPasswordResetCallback
import kotlinx.android.synthetic.main.activity_forgot_password.*

class ForgotPasswordActivity : BaseActivity(), View.OnClickListener {
    // Progress dialog shown while the reset request runs; validData and its callback dereference
    // it with !!, so onCreate must have assigned it first.
    private var pd: Dialog? = null
    // Supplies the stored message shown when Parse rejects the request as unauthorized.
    private var session: SessionManager? = null
    // Kept as fields so each dialog's own OK listener can dismiss it.
    private var dialog: Dialog? = null
    private var verificationDialog: Dialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)
        // An exception here is only printed, and any setup step after the failing one is skipped.
        try {
            pd = getProgressDialog(this)
            session = SessionManager(this)

            initData()
            setClickListener()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun initData() {
        val i = intent
        var email: String? = null
        if (i.extras != null) {
            email = i.extras!!.getString("email")
        }
        if (email != null) {
            edtEmail.setText(email)
            edtEmail.setSelection(email.length)
        }
    }

    private fun setClickListener() {
        btnSubmit!!.setOnClickListener(this)
        imgBack!!.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when {
            v?.id == R.id.btnSubmit -> try {
                // Connectivity is checked before the button is disabled, so an offline tap only
                // shows a toast and leaves the button usable.
                if (checkInternet(this)) {
                    // Disabling blocks repeated submits; validData re-enables it on every
                    // validation failure and on request errors.
                    btnSubmit!!.isEnabled = false
                    validData()
                } else {
                    Toast.makeText(this, resources.getString(R.string.errInternet), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            v?.id == R.id.imgBack -> onBackPressed()
        }
    }

    private fun validData() {
        // Trimming makes a whitespace-only entry fail the empty check.
        val mail = edtEmail.text.toString().trim()
        if (TextUtils.isEmpty(mail)) {
            edtEmail.error = "Please Enter Email"
            edtEmail!!.requestFocus()
            btnSubmit!!.isEnabled = true
        } else if (!Utils.isValidEmail(mail)) {
            edtEmail.error = "Please Enter Valid Email Address"
            edtEmail!!.requestFocus()
            btnSubmit!!.isEnabled = true
        } else {
            // Skips showing a window on an activity that is already closing.
            if (!isFinishing)
                pd!!.show()
            ParseUser.requestPasswordResetInBackground(
                mail, object : RequestPasswordResetCallback {
                    override fun done(e: ParseException?) {
                        // The callback can arrive after the user has left, so the dismiss is
                        // guarded the same way as the show.
                        if (!this@ForgotPasswordActivity.isFinishing)
                            pd!!.dismiss()
                        if (e == null) {
                            // Clears the entered address before the success dialog appears.
                            edtEmail!!.setText("")
                            showDialog()
                        } else {
                            btnSubmit!!.isEnabled = true
                            // Invalid Parse keys: shut the client down and show the stored message
                            if (e.message!!.contains("unauthorized")) {
                                ParseAccess.destroy()
                                val message: String =
                                    session!!.getStringSession("costsplit_parse_invalid_key_message")
                                showUnAuthDialog(message)
                            } else {
                                // Any other Parse error is shown to the user as its message plus a
                                // space and also logged under the tag "resp".
                                Utils.showToast(
                                    this@ForgotPasswordActivity,
                                    e.message + " "
                                )
                                Log.d("resp", e.message + " ")
                            }
                        }
                    }
                })
        }
    }

    // Non-cancelable, so only OK closes it. OK brings up the home screen, finishes this activity
    // and ends the process with status 1.
    private fun showUnAuthDialog(message: String) {
        try {
            verificationDialog = Dialog(this)
            verificationDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
            verificationDialog?.setCancelable(false)
            verificationDialog?.setContentView(R.layout.show_logout_instruction_dialog)
            verificationDialog?.window!!.attributes.windowAnimations =
                R.style.DialogAnimation_top_bootom
            verificationDialog?.window!!
                .setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            verificationDialog?.window!!.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
            )
            // The same layout as the success dialog, but here the text is centered horizontally.
            verificationDialog?.findViewById<TextView>(R.id.txtDailog)!!.gravity =
                Gravity.CENTER_HORIZONTAL
            verificationDialog?.findViewById<TextView>(R.id.txtDailog)!!.text = message
            verificationDialog?.findViewById<TextView>(R.id.txtOk)?.text = "Ok"
            verificationDialog?.findViewById<TextView>(R.id.txtOk)
                ?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        verificationDialog?.dismiss()
                        val startMain = Intent(Intent.ACTION_MAIN)
                        startMain.addCategory(Intent.CATEGORY_HOME)
                        startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(startMain)
                        finish()
                        System.exit(1)
                    }
                })
            verificationDialog?.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    // Cancelable confirmation dialog; leaving it by OK or by cancelling finishes this screen, and
    // OK also re-enables the submit button.
    private fun showDialog() {
        dialog = Dialog(this)
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.setCancelable(true)
        dialog?.setContentView(R.layout.show_logout_instruction_dialog)
        dialog?.window!!.attributes.windowAnimations =
            R.style.DialogAnimation_top_bootom
        dialog?.window!!
            .setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        dialog?.findViewById<TextView>(R.id.txtDailog)!!.text =
            "Email was successfully sent with reset instructions."
        dialog?.findViewById<TextView>(R.id.txtOk)?.text = "OK"
        dialog?.findViewById<TextView>(R.id.txtOk)?.setOnClickListener {
            dialog?.dismiss()
            finish()
            btnSubmit!!.isEnabled = true
        }
        // Cancelling, for example with the back key, still finishes the activity, so the user
        // never returns to the emptied form.
        dialog?.setOnCancelListener { finish() }
        dialog?.show()
    }
}
