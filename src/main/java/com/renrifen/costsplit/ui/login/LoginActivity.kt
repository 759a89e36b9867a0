/*
 * Runs the login screen. It fills the form from saved credentials, checks what the user types and
 * signs in through ParseUser, then opens OldGroupListActivity or MainActivity depending on whether
 * the account has a v2_id. onCreate calls its helpers in a fixed order, because checkLogin needs
 * the SessionManager built in initData and makeLogin needs the progress dialog pd. A failed
 * sign-in falls through nested background logins with two fixed fallback passwords. That chain
 * ends in a verify-email dialog, a password-reset dialog, a toast or a process-ending dialog. The
 * screen writes its shared state to the session keys and to the fbhide flag in the private FB
 * preferences.
 */
package com.renrifen.costsplit.ui.login

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.renrifen.costsplit.R
import com.renrifen.costsplit.ui.base.BaseActivity
import com.renrifen.costsplit.ui.forgotpassword.ForgotPasswordActivity
import com.renrifen.costsplit.ui.main.MainActivity
import com.renrifen.costsplit.ui.main.oldGroupList.OldGroupListActivity
import com.renrifen.costsplit.ui.register.RegisterActivity
import com.renrifen.costsplit.ui.utils.SessionManager
import com.renrifen.costsplit.ui.utils.Utils
import com.parse.ParseAccess
import com.parse.ParseUser
import kotlinx.android.synthetic.main.activity_login.*
import kotlin.system.exitProcess

/**
 * The activity is its own View.OnClickListener, so one onClick handles every registered view by
 * id. Network work runs in Parse background callbacks, which touch pd, the dialogs and the session
 * directly.
 */
class LoginActivity : BaseActivity(), View.OnClickListener {
    private var bundle: Bundle? = null
    /**
     * True while the password is shown as plain text. It starts false to match the masked field,
     * and only the imgPassword branch of onClick flips it.
     */
    private var isPassShow: Boolean = false
    /* ################################ Verify Email ####################################### */
    private var verificationDialog: Dialog? = null

    /**
     * Created in initData. Every other use dereferences it with !!, so any method that reads the
     * session must run after initData.
     */
    internal var session: SessionManager? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // The call order matters: initData creates session, which checkLogin reads, and pd must
        // exist before checkLogin can reach makeLogin. Any exception here is only printed, which
        // leaves the screen partly set up.
        try {
            sharedPreferences = this.getSharedPreferences("FB", Context.MODE_PRIVATE)
            pd = getProgressDialog(this@LoginActivity)
            bundle = intent.extras
            initData()
            setClicklistner()
            // checkLogin runs before getFCMToken starts. An automatic login whose Parse reply
            // arrives before the token callback therefore saves the empty default token.
            checkLogin()
            getFCMToken()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Holds the instance ID token once getFCMToken's callback succeeds and stays empty until then.
     * makeLogin writes whatever value it holds into the user's firebase_token field.
     */
    var refreshedToken: String = ""

    /**
     * Requests the instance ID asynchronously. On failure it logs the exception and leaves
     * refreshedToken as it was. On success, result!! relies on a successful task carrying a
     * result.
     */
    private fun getFCMToken() {
        val instance = FirebaseInstanceId.getInstance()
        instance.instanceId.addOnCompleteListener(OnCompleteListener { taskResult: Task<InstanceIdResult> ->
            if (!taskResult.isSuccessful) {
                Log.w("resp", "getInstanceId failed", taskResult.exception)
                return@OnCompleteListener
            }

            // Get new Instance ID token
            refreshedToken = taskResult.result!!.token

            // Log
            Log.w("resp", "Token:- $refreshedToken")
        })
    }

    /**
     * Replays a saved login. When an earlier successful makeLogin set IsLoggedIn, the stored user
     * id and password are submitted again without a button press, so working credentials move the
     * user straight on.
     */
    private fun checkLogin() {
        if (session!!.getBoolSession("IsLoggedIn")) {
            makeLogin(session!!.getStringSession("costsplit_userid"), session!!.getStringSession("costsplit_password"))
        }
    }

    /**
     * Converts the HTML strings for the register button and the old-user link, then creates the
     * session. When IsRemember is set, it fills both fields from the same keys makeLogin writes.
     * The text watcher shows the eye icon on any edit, undoing the GONE that validLoginData sets
     * on a password error.
     */
    private fun initData() {
        btnRegister.text = Html.fromHtml(getString(R.string.new_user_register))
        txtFb.text = Html.fromHtml(getString(R.string.oldUserClick))

        session = SessionManager(this@LoginActivity)
        if (session!!.getBoolSession("IsRemember")) {
            edtEmail.setText(session!!.getStringSession("costsplit_userid"))
            edtPassword.setText(session!!.getStringSession("costsplit_password"))
            checkRemberPass.isChecked = true
        }
        edtPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                imgPassword.visibility = View.VISIBLE
            }

            override fun afterTextChanged(editable: Editable) {

            }
        })
    }

    private fun setClicklistner() {
        tvForgotPassword.setOnClickListener(this)
        btnRegister.setOnClickListener(this)
        btnLogin.setOnClickListener(this)
        imgPassword.setOnClickListener(this)
        txtFb.setOnClickListener(this)
    }

    /**
     * v is dereferenced with !!, so this relies on the framework passing a non-null view to the
     * click listener.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            // The email extra is added only when the field holds a valid address, and it is
            // lowercased. Otherwise ForgotPasswordActivity opens without it.
            R.id.tvForgotPassword -> try {
                val intent = Intent(this@LoginActivity, ForgotPasswordActivity::class.java)
                if (!TextUtils.isEmpty(edtEmail.text.toString())) {
                    if (Utils.isValidEmail(edtEmail.text.toString().toLowerCase())) {
                        intent.putExtra("email", edtEmail.text.toString().toLowerCase())
                    }
                }
                startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            R.id.btnRegister -> try {
                startActivity(Intent(this@LoginActivity, RegisterActivity::class.java))
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Validation and login start only when checkInternet reports a connection. Otherwise a
            // toast shows the error and nothing else changes.
            R.id.btnLogin -> try {
                if (checkInternet(this@LoginActivity)) {
                    validLoginData()
                } else {
                    Toast.makeText(this, resources.getString(R.string.errInternet), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Switches between masked and plain-text display and sets the matching icon.
            // setSelection moves the cursor back to the end after the transformation method is
            // replaced.
            R.id.imgPassword -> {
                if (isPassShow) {
                    isPassShow = false
                    edtPassword.transformationMethod = PasswordTransformationMethod.getInstance()
                    imgPassword.setImageResource(R.drawable.ic_hide_pass)
                    edtPassword.setSelection(edtPassword.text.length)
                } else {
                    isPassShow = true
                    edtPassword.transformationMethod = HideReturnsTransformationMethod.getInstance()
                    imgPassword.setImageResource(R.drawable.ic_show_pass)
                    edtPassword.setSelection(edtPassword.text.length)
                }
            }
            R.id.txtFb -> redirectToActivity(this, FacebookActivity::class.java, false, null)
            R.id.txtCancel -> {
                edtPassword.text = null
                edtEmail.text = null
                onBackPressed()
            }
        }
    }

    /**
     * Queries for a Parse user whose email equals strFBEmail and who also has a v2_id. A match
     * leads to showDialogForOldUser. Any error leads to showDialogForNewUser, including the error
     * getFirstInBackground reports when nothing matches. Either way, pd is dismissed first unless
     * the activity is finishing.
     */
    private fun checkEmailExist() {
        val query = ParseUser.getQuery()
        query.whereEqualTo("email", strFBEmail)
        query.whereNotEqualTo("v2_id", null)
        query.getFirstInBackground { `object`, e ->
            if (e == null) {
                try {
                    if (!isFinishing) {
                        pd!!.dismiss()
                    }
                    showDialogForOldUser()
                } catch (e2: Exception) {
                    e2.printStackTrace()
                }

            } else {
                try {
                    if (!isFinishing) {
                        pd!!.dismiss()
                    }
                    showDialogForNewUser()
                } catch (e3: Exception) {
                    e3.printStackTrace()
                }

            }
        }
    }

    internal var dialogNewUser: Dialog? = null

    /**
     * Shows the new-user instruction text. Only the OK button sets fbhide to true in the FB
     * preferences; the close icon dismisses the dialog without writing the flag.
     */
    private fun showDialogForNewUser() {
        // Like the other dialog builders here, it uses no title, a transparent window background
        // so the layout draws its own shape, full width and content height.
        dialogNewUser = Dialog(this@LoginActivity)
        dialogNewUser!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogNewUser!!.setCancelable(true)
        dialogNewUser!!.setContentView(R.layout.instruction_dialog)
        dialogNewUser!!.window!!.attributes.windowAnimations = R.style.DialogAnimation_top_bootom
        dialogNewUser!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogNewUser!!.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        val txtDailog = dialogNewUser!!.findViewById<TextView>(R.id.txtDailog)
        txtDailog.text = getString(R.string.strNewUserInstruction)
        dialogNewUser!!.findViewById<View>(R.id.txtOk)?.setOnClickListener {
            val editor = sharedPreferences!!.edit()
            editor.putBoolean("fbhide", true)
            editor.apply()
            dialogNewUser?.dismiss()
        }

        dialogNewUser!!.findViewById<View>(R.id.imgClose).setOnClickListener { dialogNewUser?.dismiss() }
        dialogNewUser!!.show()
    }

    internal var dialogOldUser: Dialog? = null

    /**
     * Asks for an email. On OK it logs in as strFBEmail with a fixed password, sets the typed
     * address as the account email and saves it with saveEventually. fbhide is written and the
     * dialog closed only when that save reports no error. A failed save shows its message, and a
     * failed login does nothing, so in both cases the dialog stays open.
     */
    private fun showDialogForOldUser() {
        dialogOldUser = Dialog(this@LoginActivity)
        dialogOldUser!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogOldUser!!.setCancelable(true)
        dialogOldUser!!.setContentView(R.layout.reset_email_dialog)
        dialogOldUser!!.window!!.attributes.windowAnimations = R.style.DialogAnimation_top_bootom
        dialogOldUser!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogOldUser!!.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)

        val txtDailog = dialogOldUser!!.findViewById<TextView>(R.id.txtDailog)
        txtDailog.text = getString(R.string.strOldUserInstruction)
        val emailID = dialogOldUser!!.findViewById<EditText>(R.id.edtEmail)
        dialogOldUser!!.findViewById<View>(R.id.txtOk)?.setOnClickListener {
            val email = emailID!!.text.toString()
            ParseUser.logInInBackground(strFBEmail, "111111") { user, e ->
                if (e == null) {
                    user!!.email = email
                    user.saveEventually { e ->
                        if (e != null) {
                            Toast.makeText(applicationContext, e.message, Toast.LENGTH_LONG).show()
                            return@saveEventually
                        }
                        val editor = sharedPreferences!!.edit()
                        editor.putBoolean("fbhide", true)
                        editor.apply()
                        dialogOldUser?.dismiss()
                        Toast.makeText(applicationContext, "Your email updated successfully.", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }

        dialogOldUser!!.show()
    }

    /**
     * Only finishes this activity; the superclass onBackPressed is not called.
     */
    override fun onBackPressed() {
        finish()
    }

    /**
     * Opened in onCreate as the private FB preferences file. fbhide is the only key this class
     * writes to it.
     */
    internal var sharedPreferences: SharedPreferences? = null

    /**
     * The progress dialog from getProgressDialog. makeLogin shows it and its callbacks dismiss it,
     * and every show or dismiss here is guarded by isFinishing.
     */
    internal var pd: Dialog? = null

    /**
     * The email that checkEmailExist queries and that showDialogForOldUser uses for its fallback
     * login.
     */
    internal var strFBEmail: String? = null

    /**
     * Holds the dialog from showInstructionDialog, which shows the strAccessTokenInvalid text with
     * an OK button that only dismisses it.
     */
    internal var dialogInstance: Dialog? = null

    private fun showInstructionDialog() {
        dialogInstance = Dialog(this@LoginActivity)
        dialogInstance!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogInstance!!.setCancelable(true)
        dialogInstance!!.setContentView(R.layout.show_logout_instruction_dialog)
        dialogInstance!!.window!!.attributes.windowAnimations = R.style.DialogAnimation_top_bootom
        dialogInstance!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogInstance!!.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        val txtDailog = dialogInstance!!.findViewById<TextView>(R.id.txtDailog)
        txtDailog.text = resources.getString(R.string.strAccessTokenInvalid)
        dialogInstance!!.findViewById<View>(R.id.txtOk)?.setOnClickListener { dialogInstance?.dismiss() }
        dialogInstance!!.show()
    }

    private fun validLoginData() {
        val email = edtEmail.text.toString().trim().toLowerCase()
        val password = edtPassword.text.toString().trim()
        when {
            TextUtils.isEmpty(email) -> {
                edtEmail.error = "Please Enter Email / Username"
                edtEmail.requestFocus()
                return
            }
            !Utils.isValidEmail(email) -> {
                edtEmail.error = "Please Enter Valid Email Address"
                edtEmail.requestFocus()
                return
            }
            TextUtils.isEmpty(password) -> {
                edtPassword.error = "Please Enter Password"
                edtPassword.requestFocus()
                imgPassword.visibility = View.GONE
                return
            }
            else -> imgPassword.visibility = View.VISIBLE
        }
        if (password.length < 6) {
            edtPassword.error = "Please Enter Minimum 6 Character"
            edtPassword.requestFocus()
            imgPassword.visibility = View.GONE
            return
        } else {
            imgPassword.visibility = View.VISIBLE
        }
        makeLogin(email, password)
    }

    /**
     * Signs in with ParseUser.logInInBackground and branches on the result. A verified user gets
     * the FCM token saved, the session filled and a redirect. An unverified user sees the
     * verify-email dialog. On failure, an "unauthorized" message tears down ParseAccess and shows
     * a blocking dialog. Any other failure retries with two fixed passwords in turn.
     */
    private fun makeLogin(email: String, password: String) {
        if (!isFinishing) pd!!.show()
        ParseUser.logInInBackground(email, password) { user, e ->
            if (user != null) {
                if (user.getBoolean("emailVerified")) {
                    // The token is generated before the save but stored as login_token only inside
                    // the save callback.
                    val token = Utils.generateToken(16)
                    user.put("firebase_token", refreshedToken)
                    // The save callback does not check its error argument, so the session writes
                    // and the redirect run whenever saveEventually calls back.
                    user.saveEventually {
                        // Stores the email and password exactly as submitted, meaning trimmed,
                        // with the email lowercased. checkLogin and initData read these keys back.
                        // IsRemember records the checkbox state at this moment.
                        session!!.setBoolSession("IsLoggedIn", true)
                        session!!.setStringSession("costsplit_password", password)
                        session!!.setStringSession("costsplit_userid", email)
                        session!!.setBoolSession("IsRemember", checkRemberPass.isChecked)
                        session!!.setStringSession("login_token", token)
                        Utils.showToast(this@LoginActivity, "Login Successfully.")
                        setBooleanPreference(this@LoginActivity, "isLoggedIn", true)
                        val editor = sharedPreferences!!.edit()
                        editor.putBoolean("fbhide", true)
                        editor.apply()
                        // An account that has a v2_id goes to OldGroupListActivity; any other
                        // account goes to MainActivity.
                        if (user.getNumber("v2_id") != null) {
                            redirectToActivity(this@LoginActivity, OldGroupListActivity::class.java, true, null)
                        } else {
                            redirectToActivity(this@LoginActivity, MainActivity::class.java, true, null)
                        }
                    }
                } else {
                    // The verify-email dialog appears at once. The unchanged email is then saved
                    // back in the background without waiting for the result.
                    showVerificationDialog(true, "")
                    if (!user.getBoolean("emailVerified")) {
                        user.email = user.email
                        user.saveInBackground()
                    }
                }
            } else {
                ParseUser.logOut()
                // This branch assumes a failed login always supplies e with a message. The text
                // "unauthorized" anywhere in that message selects the shutdown path.
                if (e!!.message!!.contains("unauthorized")) {
                    if (!isFinishing) {
                        pd!!.dismiss()
                    }
                    // ParseAccess.destroy() runs before the dialog is shown, and that dialog's
                    // button ends the process. Its text comes from the
                    // costsplit_parse_invalid_key_message session key.
                    ParseAccess.destroy()
                    showUnAuthDialog(session!!.getStringSession("costsplit_parse_invalid_key_message"))
                    return@logInInBackground
                } else {
                    // Retry with the default password given to accounts created by friends or migrated users
                    ParseUser.logInInBackground(email, "111111") { user, _ ->
                        if (user != null) {
                            // For an unverified account, the email is saved back, and once the
                            // save completes the user is logged out and IsLoggedIn is cleared. The
                            // verify dialog is shown without waiting for that save.
                            if (!user.getBoolean("emailVerified")) {
                                user.email = user.email
                                user.saveInBackground {
                                    ParseUser.logOut()
                                    session!!.setBoolSession("IsLoggedIn", false)
                                }
                                showVerificationDialog(true, "")
                            } else {
                                // == compares against both "" and null, so a missing or empty
                                // v2_id ends here with a toast. The e in that toast is the first
                                // login's error, because this callback names its own error _.
                                if (user.get("v2_id") == "" || user.get("v2_id") == null) {
                                    ParseUser.logOut()
                                    Utils.showToast(this@LoginActivity, e.message + " ")
                                } else {
                                    // An account with a v2_id gets a reset email. Success
                                    // dismisses pd and shows the generic reset text; failure shows
                                    // the reset error in a toast. Both paths log out.
                                    ParseUser.requestPasswordResetInBackground(email) { e ->
                                        if (e == null) {
                                            if (!isFinishing) {
                                                pd!!.dismiss()
                                            }
                                            showVerificationDialog(false, "")
                                            ParseUser.logOut()
                                        } else {
                                            ParseUser.logOut()
                                            Utils.showToast(this@LoginActivity, e.message + " ")
                                        }
                                    }
                                }
                            }
                        } else {
                            // The second fallback logs out and tries the other fixed password. Its
                            // callback's e shadows the first login's error, so the final toast
                            // shows this attempt's message.
                            ParseUser.logOut()
                            ParseUser.logInInBackground(email, "222222") { user, e ->
                                if (user != null) {
                                    if (!user.getBoolean("emailVerified")) {
                                        user.email = user.email
                                        user.saveInBackground {
                                            ParseUser.logOut()
                                            session!!.setBoolSession("IsLoggedIn", false)
                                        }
                                        // Unlike the first fallback, an unverified account here
                                        // gets the friend-added notice naming the email instead of
                                        // the verify prompt.
                                        showVerificationDialog(false, email)
                                    } else {
                                        // A verified account here gets the same reset-email
                                        // sequence as in the first fallback.
                                        ParseUser.requestPasswordResetInBackground(email) { e ->
                                            if (e == null) {
                                                if (!isFinishing) {
                                                    pd!!.dismiss()
                                                }
                                                showVerificationDialog(false, "")
                                                ParseUser.logOut()
                                            } else {
                                                ParseUser.logOut()
                                                Utils.showToast(this@LoginActivity, e.message + " ")
                                            }
                                        }
                                    }
                                } else {
                                    ParseUser.logOut()
                                    Utils.showToast(this@LoginActivity, e.message + " ")
                                }
                            }
                        }
                    }
                }
            }
            // This runs as soon as the outer callback has started its branch, not when the nested
            // saves or logins finish. For a verified user, pd closes right after saveEventually is
            // queued. In the fallback paths, it closes while the retry login is still pending.
            // Only the unauthorized branch returns before reaching this line.
            if (!isFinishing) pd!!.dismiss()
        }
    }

    /**
     * Shows a non-cancelable dialog with the message centred. Its Ok button sends the user to the
     * home screen, finishes the activity and ends the process with exitProcess(1).
     */
    internal fun showUnAuthDialog(message: String?) {
        try {
            verificationDialog = Dialog(this@LoginActivity)
            verificationDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            verificationDialog!!.setCancelable(false)
            verificationDialog!!.setContentView(R.layout.show_logout_instruction_dialog)
            verificationDialog!!.window!!.attributes.windowAnimations = R.style.DialogAnimation_top_bootom
            verificationDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            verificationDialog!!.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            val txtDailog = verificationDialog!!.findViewById<TextView>(R.id.txtDailog)
            txtDailog.gravity = Gravity.CENTER_HORIZONTAL
            txtDailog.text = message
            val txtOk = verificationDialog!!.findViewById<TextView>(R.id.txtOk)
            txtOk?.text = "Ok"
            txtOk?.setOnClickListener {
                verificationDialog?.dismiss()
                val homeIntent = Intent(Intent.ACTION_MAIN)
                homeIntent.addCategory(Intent.CATEGORY_HOME)
                homeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(homeIntent)
                finish()
                exitProcess(1)
            }
            verificationDialog!!.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /* ################################ Verify Email ####################################### */
    internal fun showVerificationDialog(verification: Boolean, email: String) {
        // Builds one of three texts. With verification true, it asks the user to verify and labels
        // the button Check mail. With false and an email, it shows the friend-added notice naming
        // that email. With false and "", it shows strResetPass, converted from HTML and then to a
        // plain String by toString, which drops the markup spans.
        try {
            verificationDialog = Dialog(this@LoginActivity)
            verificationDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            verificationDialog!!.setCancelable(true)
            verificationDialog!!.setContentView(R.layout.show_logout_instruction_dialog)
            verificationDialog!!.window!!.attributes.windowAnimations = R.style.DialogAnimation_top_bootom
            verificationDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            verificationDialog!!.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            if (verification) {
                val txtDailog = verificationDialog!!.findViewById<TextView>(R.id.txtDailog)
                txtDailog.gravity = Gravity.CENTER_HORIZONTAL
                txtDailog.text = "Please verify your email first."
                verificationDialog!!.findViewById<TextView>(R.id.txtOk)?.text = "Check mail"
            } else {
                if (email != "") {

                    val txtDailog = verificationDialog!!.findViewById<TextView>(R.id.txtDailog)
                    txtDailog.gravity = Gravity.START
                    txtDailog.text = "You were added in our user lists from one of your friend with this email. Please reset your password from clicking on the link sent you in " + email + " for enhancing the security."
                    verificationDialog!!.findViewById<TextView>(R.id.txtOk)?.text = "OK"
                } else {
                    val txtDailog = verificationDialog!!.findViewById<TextView>(R.id.txtDailog)
                    txtDailog.gravity = Gravity.START
                    txtDailog.text = Html.fromHtml(getString(R.string.strResetPass)).toString()
                    verificationDialog!!.findViewById<TextView>(R.id.txtOk)?.text = "OK"
                }
            }
            // Every variant dismisses on tap. Only the verify variant then tries to open the
            // launch intent of the com.google.android.gm package. getLaunchIntentForPackage
            // returns null when that package is not installed. Passing null to startActivity then
            // throws a NullPointerException, which the second catch logs, while the first catch
            // covers an activity that cannot be found.
            verificationDialog!!.findViewById<View>(R.id.txtOk)?.setOnClickListener {
                verificationDialog?.dismiss()
                if (verification) {
                    try {
                        val launchIntent = packageManager.getLaunchIntentForPackage("com.google.android.gm")
                        startActivity(launchIntent)
                    } catch (e: ActivityNotFoundException) {
                        Log.e("resp", e.message)
                    } catch (e: NullPointerException) {
                        Log.e("resp", e.message)
                    }

                }
            }
            verificationDialog!!.show()
        } catch (exception: Exception) {
            exception.printStackTrace()
        }

    }
}
