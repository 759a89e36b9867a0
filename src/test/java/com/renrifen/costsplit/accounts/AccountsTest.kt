/*
 * Drives the account screens under Robolectric against the backend that TestSupport configures,
 * and checks dialogs, field errors, started screens, sent mail and stored users. Each test fetches
 * the config and sets Parse up in setUp, and tearDown logs out and destroys Parse again. Screens
 * are filled and tapped through the small extension helpers. Waits run the main looper through
 * waitUntil, because sign-up, log-in and mail happen in the background and their results are
 * posted there.
 */
package com.renrifen.costsplit.accounts

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.text.Html
import android.widget.EditText
import android.widget.TextView
import com.parse.ParseUser
import com.renrifen.costsplit.R
import com.renrifen.costsplit.TestSupport
import com.renrifen.costsplit.TestSupport.waitUntil
import com.renrifen.costsplit.ui.forgotpassword.ForgotPasswordActivity
import com.renrifen.costsplit.ui.login.FacebookActivity
import com.renrifen.costsplit.ui.login.LoginActivity
import com.renrifen.costsplit.ui.main.MainActivity
import com.renrifen.costsplit.ui.register.RegisterActivity
import com.renrifen.costsplit.ui.splash.SplashActivity
import com.renrifen.costsplit.ui.utils.SessionManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** J3 register, J4 log in, J5 forgot password, J6 old user via Facebook. */
@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    /**
     * A getter, so each use asks Robolectric for the current sandbox's application instead of
     * holding one.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Needed before every test because tearDown destroys Parse's static state.
        TestSupport.setUpConfig()
    }

    @After
    fun tearDown() {
        // Clears the account file path that facebookLogin sets, so a later test's FacebookActivity
        // does not see this test's account.
        System.clearProperty("facebook.account")
        TestSupport.tearDown()
    }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.tap(id: Int) = findViewById<android.view.View>(id).performClick()
    /**
     * Null when the field shows no error, so a test can compare against null or a message.
     */
    private fun Activity.error(id: Int) = findViewById<EditText>(id).error?.toString()

    /** The text of the dialog that shows up next (txtDailog of the app's dialogs). */
    private fun dialogText(before: Dialog?): String {
        // Polls while running the main looper. Getting the latest dialog keeps returning the last
        // one shown, so a caller passes that one as before to wait for a newer one. Requiring
        // txtDailog skips dialogs without that text view.
        waitUntil("a dialog") {
            ShadowDialog.getLatestDialog().let { it != null && it !== before && it.isShowing && it.findViewById<TextView>(R.id.txtDailog) != null }
        }
        return ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.txtDailog).text.toString()
    }

    /**
     * Each call takes the next started intent off the queue, and gives null when none is left. A
     * poll inside waitUntil therefore consumes any other screen started first.
     */
    private fun started(): String? = shadowOf(app).nextStartedActivity?.component?.className

    private fun logIn(email: String, password: String, remember: Boolean = false): LoginActivity {
        // A fresh LoginActivity on each call, which the tests use to check field errors.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.type(R.id.edtEmail, email)
        login.type(R.id.edtPassword, password)
        login.findViewById<android.widget.CheckBox>(R.id.checkRemberPass).isChecked = remember
        login.tap(R.id.btnLogin)
        return login
    }

    @Test
    fun registerVerifyAndLogIn() {
        val email = TestSupport.uniqueEmail("Reg")
        val since = System.currentTimeMillis()
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        register.type(R.id.edtName, "Riya Sen")
        register.type(R.id.edtEmail, email)
        register.type(R.id.edtMobile, "9876543210")
        register.type(R.id.edtPassword, "secret1")
        register.tap(R.id.btnSignUp)
        // Sign-up is expected to show the registered dialog without logging the user in.
        assertEquals(app.getString(R.string.accountRegistered), dialogText(null))
        assertEquals(null, ParseUser.getCurrentUser())

        // Opening the mailed link verifies the account. Without this step, log-in would end in the
        // verify-first dialog checked in unverifiedEmailIsToldToVerify.
        TestSupport.get(TestSupport.awaitMail("verify", email.toLowerCase(), since).getString("link"))
        logIn(email, "secret1")
        // Log-in finishes in the background, so the test waits for MainActivity to be started.
        waitUntil("main screen") { started() == MainActivity::class.java.name }
        assertEquals("Riya Sen", ParseUser.getCurrentUser().getString("name"))
        assertEquals(email.toLowerCase(), ParseUser.getCurrentUser().username)
    }

    @Test
    fun registerAndLoginValidationMessages() {
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        // An empty form is expected to flag the name first. Each later tap makes one more field
        // valid to reach the next message.
        register.tap(R.id.btnSignUp)
        assertEquals("Please Enter Name", register.error(R.id.edtName))
        register.type(R.id.edtName, "A")
        register.type(R.id.edtEmail, "a@b")
        register.tap(R.id.btnSignUp)
        assertEquals("Please Enter Valid Email Address", register.error(R.id.edtEmail))
        register.type(R.id.edtEmail, "a@b.com")
        register.type(R.id.edtMobile, "123")
        register.tap(R.id.btnSignUp)
        assertEquals("Please Enter Valid Mobile Number", register.error(R.id.edtMobile))

        // Empty credentials flag the email field first.
        val login = logIn("", "")
        assertEquals("Please Enter Email / Username", login.error(R.id.edtEmail))
        login.type(R.id.edtEmail, "someone@example.com")
        login.tap(R.id.btnLogin)
        assertEquals("Please Enter Password", login.error(R.id.edtPassword))
        login.type(R.id.edtPassword, "12345")
        login.tap(R.id.btnLogin)
        // "12345" has five characters, one under the six the message asks for.
        assertEquals("Please Enter Minimum 6 Character", login.error(R.id.edtPassword))
    }

    @Test
    fun unverifiedEmailIsToldToVerify() {
        val email = TestSupport.uniqueEmail("unverified")
        // Signed up through the SDK and never verified, so log-in should stop at the verify dialog
        // and start no screen.
        ParseUser().apply { username = email; this.email = email; setPassword("secret1") }.signUp()
        ParseUser.logOut()
        logIn(email, "secret1")
        assertEquals("Please verify your email first.", dialogText(null))
        assertEquals(null, started())
    }

    @Test
    fun rememberMeAndAutoLogin() {
        val user = TestSupport.newVerifiedUser()
        // Remember is on here, so the next login screen should fill in the stored email and log in
        // by itself.
        logIn(user.email, user.password, remember = true)
        waitUntil("main screen") { started() == MainActivity::class.java.name }
        val session = SessionManager(app)
        assertTrue(session.getBoolSession(SessionManager.IS_LOGIN))

        // the next start of the login screen fills the fields in and logs in by itself
        ParseUser.logOut()
        // Built after logOut, so reaching MainActivity again can only come from the remembered
        // credentials.
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(user.email, again.findViewById<EditText>(R.id.edtEmail).text.toString())
        waitUntil("main screen again") { started() == MainActivity::class.java.name }
    }

    @Test
    fun legacyPasswordGetsResetMailAndWrongKeyShowsInvalidKeyMessage() {
        // an old user still on the old default password, logging in with another one
        val email = TestSupport.uniqueEmail("legacy")
        // makeOldUser creates a verified user with a v2_id through the master key. Logging in with
        // a different password is expected to show the reset dialog and send a reset mail.
        TestSupport.makeOldUser(email, "111111")
        val since = System.currentTimeMillis()
        logIn(email, "whatever1")
        // The string resource holds markup. Html.fromHtml(...).toString() gives the plain text the
        // dialog shows.
        assertEquals(Html.fromHtml(app.getString(R.string.strResetPass)).toString(), dialogText(null))
        TestSupport.awaitMail("reset", email, since)

        // the app's key no longer accepted by the server
        val info = TestSupport.setUpConfig()
        // Parse must be torn down before setUpParse can run again, this time with a copy of the
        // config whose only change is master_key.
        TestSupport.tearDown()
        SplashActivity.setUpParse(app, info.api_live.copy(master_key = "an-old-key"))
        // The reset dialog is still the latest one, so it is passed on to make dialogText wait for
        // a new dialog.
        val before = ShadowDialog.getLatestDialog()
        logIn(email, "whatever1")
        assertEquals(info.api_live.invalid_key_message, dialogText(before))
    }

    @Test
    fun forgotPasswordSendsResetMail() {
        val user = TestSupport.newVerifiedUser()
        // The "email" extra is expected to fill the field, so the first tap fails validation
        // without any typing.
        val intent = Intent(app, ForgotPasswordActivity::class.java).putExtra("email", "not-an-email")
        val forgot = Robolectric.buildActivity(ForgotPasswordActivity::class.java, intent).setup().get()
        forgot.tap(R.id.btnSubmit)
        assertEquals("Please Enter Valid Email Address", forgot.error(R.id.edtEmail))

        val since = System.currentTimeMillis()
        forgot.type(R.id.edtEmail, user.email)
        forgot.tap(R.id.btnSubmit)
        assertEquals("Email was successfully sent with reset instructions.", dialogText(null))
        assertTrue(TestSupport.awaitMail("reset", user.email, since).getString("link").isNotEmpty())
    }

    private fun facebookLogin(email: String): FacebookActivity {
        // Each call writes a new temp account with a fresh id; its path goes into the
        // facebook.account property before the screen is built.
        val account = File.createTempFile("facebook", ".json")
        account.writeText(JSONObject().put("id", "1" + System.nanoTime()).put("name", "Old Friend").put("email", email).toString())
        System.setProperty("facebook.account", account.path)
        val facebook = Robolectric.buildActivity(FacebookActivity::class.java).setup().get()
        facebook.tap(R.id.btnfbLogin)
        return facebook
    }

    @Test
    fun facebookOldUserSetsNewEmailAndNewUserIsToldToRegister() {
        val oldEmail = TestSupport.uniqueEmail("fbold")
        // An old user whose email matches the Facebook account, which should bring up the old-user
        // instruction dialog.
        val id = TestSupport.makeOldUser(oldEmail, "YOUR_DEFAULT_PASSWORD")
        facebookLogin(oldEmail)
        assertEquals(app.getString(R.string.strOldUserInstruction), dialogText(null))
        // Kept so the same dialog can be filled twice and later passed to dialogText as the one to
        // skip.
        val dialog = ShadowDialog.getLatestDialog()
        // an address another account has: the server refuses it, and the app says so
        val taken = TestSupport.newVerifiedUser().email
        dialog.findViewById<EditText>(R.id.edtEmail).setText(taken)
        dialog.findViewById<TextView>(R.id.txtOk).performClick()
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "Account already exists for this email address." }
        // After the refusal the dialog stays open and the stored email is unchanged, so the user
        // can try another address.
        assertTrue(dialog.isShowing)
        assertEquals(oldEmail, TestSupport.rest("GET", "users/$id").getString("email"))
        val newEmail = TestSupport.uniqueEmail("fbnew")
        dialog.findViewById<EditText>(R.id.edtEmail).setText(newEmail)
        dialog.findViewById<TextView>(R.id.txtOk).performClick()
        waitUntil("the e-mail saved") { ShadowToast.getTextOfLatestToast() == "Your email updated successfully." }
        assertEquals(newEmail, TestSupport.rest("GET", "users/$id").getString("email"))

        facebookLogin(TestSupport.uniqueEmail("fbnobody"))
        // An address no account has gets the new-user instruction. Passing dialog makes the wait
        // skip the old-user dialog.
        assertEquals(app.getString(R.string.strNewUserInstruction), dialogText(dialog))
    }
}
