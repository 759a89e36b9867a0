/*
 * Runs after the inviting user is logged back in following the new member's sign-up. On failure it
 * closes the progress dialog, shows the error, clears the stored session and sends the user to
 * LoginActivity. On success it stores the current user on the activity and looks up the new member
 * by email, which continues in AddMemberEmailLookupCallback.
 */
package com.renrifen.costsplit.ui.groupdetail.groupmember.addmember

import com.parse.ParseException
import com.parse.ParseUser
import com.renrifen.costsplit.ui.login.LoginActivity
import com.renrifen.costsplit.ui.utils.Utils

internal class AddMemberLogInCallback(
    val signUp: AddMemberSignUpCallback
) : com.parse.LogInCallback
{
    override fun done(parseUser: ParseUser?, e: ParseException?)
    {
        if (e != null)
        {
            // Signing up ended the session; without the re-login there is none to go on with
            if (!signUp.lookup.outer.isFinishing) signUp.lookup.outer.pd!!.dismiss()
            Utils.showToast(signUp.lookup.outer, e.message.toString())
            signUp.lookup.outer.session!!.clearPreference()
            signUp.lookup.outer.redirectToActivity(signUp.lookup.outer, LoginActivity::class.java, true, null)
            return
        }
        signUp.lookup.outer.loginUser = ParseUser.getCurrentUser()

        val query = ParseUser.getQuery()
        query.whereEqualTo("email", signUp.lookup.email)
        query.getFirstInBackground(AddMemberEmailLookupCallback(this))
    }
}
