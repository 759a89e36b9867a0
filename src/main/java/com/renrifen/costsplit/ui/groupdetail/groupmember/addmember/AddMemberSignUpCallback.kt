/*
 * Handles the result of signing up the new member's account. On success it logs the inviting user
 * back in from the credentials held in the session and passes control to AddMemberLogInCallback.
 * On failure it closes the progress dialog and logs the error.
 */
package com.renrifen.costsplit.ui.groupdetail.groupmember.addmember

import com.parse.ParseException
import com.parse.ParseUser
import timber.log.Timber

internal class AddMemberSignUpCallback(
    val lookup: AddMemberUserLookupCallback
) : com.parse.SignUpCallback
{
    override fun done(e: ParseException?)
    {
        if (e == null)
        {
            // Signing up switches the session to the new user; log the current user back in
            ParseUser.logOut()
            ParseUser.logInInBackground(lookup.outer.session!!.getStringSession("costsplit_userid"), lookup
                    .outer.session!!.getStringSession("costsplit_password"), AddMemberLogInCallback(this))
        }
        else
        {
            if (!lookup.outer.isFinishing) lookup.outer.pd!!.dismiss()
            Timber.e("resp-->" + e.message)
        }
    }
}
