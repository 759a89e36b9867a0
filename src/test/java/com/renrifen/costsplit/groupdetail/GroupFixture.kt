package com.renrifen.costsplit.groupdetail

import android.content.Intent
import com.parse.ParseACL
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.renrifen.costsplit.TestSupport
import com.renrifen.costsplit.ui.groupdetail.GroupDetailActivity
import com.renrifen.costsplit.ui.main.groupList.GroupListModel
import org.robolectric.RuntimeEnvironment

/**
 * A group of three made as the app makes it: Alice (logged in) creates it as AddGroupActivity does,
 * Bob and Carol are signed up and added as AddMemberActivity does, each with weight 1.
 */
class GroupFixture {
    val alice = TestSupport.newVerifiedUser("Alice")
    val bob = member("Bob")
    val carol = member("Carol")
    val group: GroupListModel

    init {
        TestSupport.logIn(alice.email, alice.password)
        val g = ParseObject.create("groups")
        g.put("user_id", ParseUser.getCurrentUser())
        g.put("name", "Trip ${System.nanoTime() % 100000}")
        g.put("currency", "INR")
        g.put("is_sharing", true)
        g.put("share_code", (100000..999999).random())
        g.save()
        for (id in listOf(alice.objectId, bob, carol)) {
            val m = ParseObject("group_members")
            m.put("user_id", ParseUser.createWithoutData(ParseUser::class.java, id))
            m.put("weight", 1)
            m.put("group_id", g)
            m.put("is_notification", true)
            m.put("is_user_visible", true)
            m.save()
        }
        group = ParseQuery.getQuery<ParseObject>("groups").get(g.objectId) as GroupListModel
    }

    private fun member(name: String): String {
        val user = ParseUser()
        val email = TestSupport.uniqueEmail(name.lowercase())
        user.username = email
        user.email = email
        user.setPassword("222222")
        user.put("name", name)
        val acl = ParseACL()
        acl.publicReadAccess = true
        acl.publicWriteAccess = true
        user.acl = acl
        user.signUp()
        ParseUser.logOut()
        return user.objectId
    }

    /** The intent GroupListFragment sends when a group is tapped. */
    fun detailIntent() = Intent(RuntimeEnvironment.getApplication(), GroupDetailActivity::class.java)
        .putExtra("group_id", group.objectId)
        .putExtra("group_name", group.getString("name"))
        .putExtra("group_icon", "")
        .putExtra("group_currency", "INR")
        .putExtra("group", group)

    /** Adds a payment as AddExpenseActivity / AddTransferActivity save it (for the rule tests). */
    fun payment(desc: String, amount: Double, payer: String, receiver: String? = null, weights: Map<String, Int>? = null): ParseObject {
        val p = ParseObject("payments")
        p.put("date", java.util.Date())
        p.put("amount", amount)
        p.put("added_by", ParseUser.getCurrentUser())
        p.put("description", desc)
        p.put("group_id", group)
        p.put("pay_by_id", ParseUser.createWithoutData(ParseUser::class.java, payer))
        if (receiver != null) p.put("get_by_id", ParseUser.createWithoutData(ParseUser::class.java, receiver))
        if (weights != null) p.put("weight", org.json.JSONArray(weights.map { org.json.JSONObject().put("id", it.key).put("weight", it.value) }))
        p.save()
        return p
    }
}
