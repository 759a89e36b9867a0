/*
 * Sign-up runs along one path: onClick checks connectivity, validRegisterData checks the form,
 * makeRegister creates the account in the background, and showRegisteredDialog closes the screen.
 * Validation stops at the first failing field, so only one error shows at a time. The e-mail is
 * stored as both username and email. The progress dialog pd is shown before the sign-up call and
 * dismissed in its callback.
 */
package com.renrifen.costsplit.ui.register

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import com.parse.ParseUser
import com.renrifen.costsplit.R
import com.renrifen.costsplit.ui.base.BaseActivity
import com.renrifen.costsplit.ui.utils.Utils
import kotlinx.android.synthetic.main.activity_register.*

/**
 * Signs a new user up; the backend sends the verification mail, and the user logs in from the
 * login screen once verified.
 */
class RegisterActivity : BaseActivity(), View.OnClickListener {
    // Created once in onCreate. Show and dismiss are both skipped while the activity is finishing.
    private var pd: Dialog? = null
    // Kept as a field so the OK listener can dismiss the same dialog it belongs to.
    private var dialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        pd = getProgressDialog(this@RegisterActivity)
        btnSignUp.setOnClickListener(this)
        imgBack.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            // With no connection, the form is not validated and nothing is sent; only a toast
            // appears.
            R.id.btnSignUp -> if (checkInternet(this@RegisterActivity)) {
                validRegisterData()
            } else {
                Toast.makeText(this, resources.getString(R.string.errInternet), Toast.LENGTH_SHORT).show()
            }
            R.id.imgBack -> onBackPressed()
        }
    }

    // The checks run in this order and only the first failing one reports. For example, an empty
    // name with a malformed e-mail marks only the name field.
    private fun validRegisterData() {
        val name = edtName.text.toString().trim()
        val email = edtEmail.text.toString().trim().toLowerCase()
        val mobile = edtMobile.text.toString().trim()
        val password = edtPassword.text.toString().trim()
        when {
            TextUtils.isEmpty(name) -> {
                edtName.error = "Please Enter Name"
                edtName.requestFocus()
            }
            TextUtils.isEmpty(email) -> {
                edtEmail.error = "Please Enter Email"
                edtEmail.requestFocus()
            }
            !Utils.isValidEmail(email) -> {
                edtEmail.error = "Please Enter Valid Email Address"
                edtEmail.requestFocus()
            }
            // Mobile is optional: "" passes, "12345" fails on length alone. No check is made that
            // the characters are digits.
            !TextUtils.isEmpty(mobile) && mobile.length < 10 -> {
                edtMobile.error = "Please Enter Valid Mobile Number"
                edtMobile.requestFocus()
            }
            TextUtils.isEmpty(password) -> {
                edtPassword.error = "Please Enter Password"
                edtPassword.requestFocus()
            }
            // The length is measured after trimming, so "  abc  " counts as 3 characters and
            // fails. The trimmed value is the one stored.
            password.length < 6 -> {
                edtPassword.error = "Please Enter Minimum 6 Character"
                edtPassword.requestFocus()
            }
            else -> makeRegister(name, email, mobile, password)
        }
    }

    private fun makeRegister(name: String, email: String, mobile: String, password: String) {
        // The isFinishing guard keeps the dialog from being shown on an activity that is already
        // closing.
        if (!isFinishing) pd!!.show()
        val user = ParseUser()
        user.put("username", email)
        user.put("mobile", mobile)
        user.put("email", email)
        user.put("password", password)
        user.put("name", name)
        user.put("device_type", "android")
        user.signUpInBackground { e ->
            if (!isFinishing) pd!!.dismiss()
            if (e == null) {
                // Signing up logs the new user in; they log in themselves once the e-mail is verified
                ParseUser.logOut()
                showRegisteredDialog()
            } else {
                // On failure the form keeps its values, so the user can correct them and tap sign
                // up again.
                Utils.showToast(this@RegisterActivity, e.message + " ")
            }
        }
    }

    private fun showRegisteredDialog() {
        dialog = Dialog(this@RegisterActivity)
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Not cancellable, so OK is the only way out, and OK also finishes the activity.
        dialog!!.setCancelable(false)
        dialog!!.setContentView(R.layout.show_logout_instruction_dialog)
        dialog!!.window!!.attributes.windowAnimations = R.style.DialogAnimation_top_bootom
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        val txtDailog = dialog!!.findViewById<TextView>(R.id.txtDailog)
        txtDailog.gravity = Gravity.CENTER_HORIZONTAL
        txtDailog.text = getString(R.string.accountRegistered)
        dialog!!.findViewById<View>(R.id.txtOk)?.setOnClickListener {
            dialog?.dismiss()
            finish()
        }
        dialog!!.show()
    }
}
