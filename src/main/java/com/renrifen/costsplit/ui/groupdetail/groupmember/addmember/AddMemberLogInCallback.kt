package com.renrifen.costsplit.ui.groupdetail.groupmember.addmember

import com.parse.ParseException
import com.parse.ParseUser

internal class AddMemberLogInCallback(
    val signUp: AddMemberSignUpCallback
) : com.parse.LogInCallback
{
    override fun done(parseUser: ParseUser?, e: ParseException?)
    {
        signUp.lookup.outer.loginUser = ParseUser.getCurrentUser()

        val query = ParseUser.getQuery()
        query.whereEqualTo("email", signUp.lookup.email)
        query.getFirstInBackground(AddMemberEmailLookupCallback(this))
    }
}
