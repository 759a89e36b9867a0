/*
 * Starts the add-member flow from a user lookup. It carries the entered weight, name, email and
 * mobile, which later callbacks read back through it. A found user goes on to a membership check
 * through AddMemberGroupMemberCallback. When the lookup fails, a new account is created instead:
 * any picked image is uploaded first, then a ParseUser is signed up, and AddMemberSignUpCallback
 * continues the chain.
 */
package com.renrifen.costsplit.ui.groupdetail.groupmember.addmember

import com.parse.ParseACL
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.renrifen.costsplit.ui.utils.Utils

internal class AddMemberUserLookupCallback(
    val outer: AddMemberActivity,
    val weight: String,
    val name: String,
    val email: String,
    val mobile: String
) : com.parse.GetCallback<com.parse.ParseUser>
{
    override fun done(parseObject: com.parse.ParseUser?, e: ParseException?)
    {
        if (e == null)
        {
            // The user already exists; check whether they are already in this group
            val query = ParseQuery.getQuery<ParseObject>("group_members")
            query.whereEqualTo("user_id", parseObject)
            query.whereEqualTo("group_id", outer.groupObj)

            query.getFirstInBackground(AddMemberGroupMemberCallback(this, parseObject))
        }
        else
        {

            if (outer.path != null)
            {
                outer.strPath = outer.getRealPathFromURIPath(outer.path!!, outer)

              if (!outer.strPath.equals(""))
              {
                  val underscoredName = name.replace(" ", "_")

                  // The image name is outer.md5 of the lowercased, underscored name plus the
                  // current time in milliseconds, then ".png". For example, "Ann Lee" at 1700 ms
                  // hashes "ann_lee_1700". The timestamp keeps repeated uploads for one name
                  // apart.
                  outer.imgName = outer.md5(underscoredName.toLowerCase() + "_" + System.currentTimeMillis().toString()) + ".png"

                  outer.uploadImageOnAws(outer.applicationContext, outer.strPath!!, outer
                          .imgName!!, outer.pd, outer, outer
                          .groupId!!)
              }
            }

            val parseACL = ParseACL()
            parseACL.setPublicReadAccess(true)
            parseACL.setPublicWriteAccess(true)

            val user = ParseUser()
            user.put("username", email)
            user.put("mobile", mobile)
            user.put("email", email)
            user.put("password", Utils.generateToken(16))
            user.put("name", name)
            user.put("device_type", "android")
            user.setACL(parseACL)

            if (outer.path != null)
            {
                user.put("icon", outer.imgName.toString())
            }

            user.signUpInBackground(AddMemberSignUpCallback(this))
        }
    }
}
