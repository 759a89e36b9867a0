/*
 * Runs end-to-end tests of the member features through the app's real activities, backed by groups
 * that MembersFixture stores. Each test builds a fixture, opens the screens with the intent extras
 * they expect and drives them with the fixture's helpers (rows, tap, longPress, dialogWith,
 * clickInDialog, follow). Backend queries and LiveQuery answer asynchronously, so each check polls
 * with waitFor rather than asserting at once. The tests cover the member list, adding and editing
 * members, the member detail screen, payment counts over one hundred and settle-up. NoPathProvider
 * stands in for a gallery whose cursor has no file path column.
 */
package com.renrifen.costsplit.members

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.renrifen.costsplit.R
import com.renrifen.costsplit.TestSupport
import com.renrifen.costsplit.members.MembersFixture.Companion.clickInDialog
import com.renrifen.costsplit.members.MembersFixture.Companion.dialogWith
import com.renrifen.costsplit.members.MembersFixture.Companion.follow
import com.renrifen.costsplit.members.MembersFixture.Companion.longPress
import com.renrifen.costsplit.members.MembersFixture.Companion.rows
import com.renrifen.costsplit.members.MembersFixture.Companion.tap
import com.renrifen.costsplit.members.MembersFixture.Companion.waitFor
import com.renrifen.costsplit.ui.groupdetail.groupexpense.transferdetails.TransferDetailsActivity
import com.renrifen.costsplit.ui.groupdetail.groupmember.GroupMemberFragment
import com.renrifen.costsplit.ui.groupdetail.groupmember.addmember.AddMemberActivity
import com.renrifen.costsplit.ui.groupdetail.groupmember.memberdetail.MemberDetailActivity
import com.renrifen.costsplit.ui.groupdetail.groupmember.showpayment.ShowPaymentActivity
import com.renrifen.costsplit.ui.login.LoginActivity
import com.renrifen.costsplit.ui.utils.SessionManager
import kotlinx.android.synthetic.main.activity_add_member.*
import kotlinx.android.synthetic.main.activity_show_payment.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import kotlin.math.abs

/** J21-J24 through the app's screens against the running backend. */
@RunWith(RobolectricTestRunner::class)
class MembersJobsTest {
    /**
     * The application context is used to build intents, grant permissions and open a
     * SessionManager.
     */
    private val app = RuntimeEnvironment.getApplication()
    // Ann paid 90 for all, Bob 40 split 1:1:2, Cid 10 for all: 46.67 / -3.33 / -43.33 (CEILING)
    private val balances = setOf("Ann|INR 46.67", "Bob|INR -3.33", "Cid|INR -43.33")

    @After
    fun tearDown() = TestSupport.tearDown()

    /**
     * Only three weights are passed, so a fourth member gets no entry in any split and stays at 0.
     */
    private fun spent(names: List<String>) = MembersFixture(names).apply {
        payment(0, 90.0, 1, 1, 1); payment(1, 40.0, 1, 1, 2); payment(2, 10.0, 1, 1, 1)
    }

    /**
     * Gives the index of the row whose text starts with the name and a '|', or -1 when no row
     * matches.
     */
    private fun row(list: RecyclerView, name: String) = rows(list).indexOfFirst { it.startsWith("$name|") }

    @Test
    fun memberListShowsBalancesSearchesRefreshesRemovesAndFollowsLiveUpdates() {
        val f = spent(listOf("Ann", "Bob", "Cid", "Dee"))
        val act = f.openGroup()
        val list = act.findViewById<RecyclerView>(R.id.recyclerViewPersonList)
        // Dee is in no split, so Dee's balance is exactly 0.
        waitFor("balances") { rows(list).toSet() == balances + "Dee|INR 0.0" }
        // The rounded balances do not quite cancel: 46.67 - 3.33 - 43.33 = 0.01, which is within
        // the 0.02 allowed.
        val sum = rows(list).sumOf { it.substringAfterLast(' ').toDouble() }
        assertTrue("sum $sum", abs(sum) <= 0.02)
        val colour = { n: String -> list.getChildAt(row(list, n)).findViewById<TextView>(R.id.txtPersonExpense).currentTextColor }
        // Creditors show green, debtors red and zero balances black.
        assertEquals(ContextCompat.getColor(act, R.color.colorGreen), colour("Ann"))
        assertEquals(ContextCompat.getColor(act, R.color.colorRed), colour("Cid"))
        assertEquals(ContextCompat.getColor(act, R.color.colorBlack), colour("Dee"))

        // This fragment owns the searchView that the queries are typed into.
        val frag = act.supportFragmentManager.fragments.filterIsInstance<GroupMemberFragment>().first()
        val search = act.findViewById<androidx.appcompat.widget.Toolbar>(R.id.common_toolbar).menu.findItem(R.id.action_search)
        search.expandActionView(); search.collapseActionView() // the toolbar detaches the bill icon meanwhile
        // The upper-case "BO" still has to match Bob.
        frag.searchView!!.setQuery("BO", false)
        waitFor("search") { rows(list) == listOf("Bob|INR -3.33") }
        frag.searchView!!.setQuery("ZZ", false)
        // With no match, the list is hidden and the search hint is shown.
        waitFor("no match hint") { act.findViewById<View>(R.id.txtMemberSearchInstructions).visibility == View.VISIBLE && list.visibility == View.GONE }
        frag.searchView!!.setQuery("", false)
        waitFor("search cleared") { rows(list).size == 4 }

        // Bob still owes 3.33, so confirming removal brings up the settle-balance warning instead
        // of deleting him.
        longPress(list, row(list, "Bob"))
        clickInDialog(R.id.txt_yes)
        waitFor("warning") { dialogWith(R.id.txtOk)?.findViewById<TextView>(R.id.txtDailog)?.text == act.getString(R.string.str_settle_balance) }
        clickInDialog(R.id.txtOk)
        // Dee is at zero, so confirming removal deletes the membership, and the list drops the row
        // by itself.
        longPress(list, row(list, "Dee"))
        clickInDialog(R.id.txt_yes)
        waitFor("removed, list live-updated") { rows(list).toSet() == balances }
        // The toast follows the recipients query, which may answer after the live update.
        waitFor("deleted toast") { ShadowToast.getTextOfLatestToast() == "Member deleted successfully. " }
        // The backend must hold one membership fewer than the four it started with.
        assertEquals(3, f.memberships().size)

        // Cid pays 30 split evenly, sent from another device, which moves each balance by 10 or
        // 20: Ann 36.67, Bob -13.33, Cid -23.33.
        f.payment(2, 30.0, 1, 1, 1, otherDevice = true)
        waitFor("live expense") { rows(list).toSet() == setOf("Ann|INR 36.67", "Bob|INR -13.33", "Cid|INR -23.33") }
        // The refresh listener is read from SwipeRefreshLayout's private field and called
        // directly, as a pull-down gesture would call it.
        val swipe = act.findViewById<SwipeRefreshLayout>(R.id.swipeMemberList)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The wait ends when the layout is enabled again and the reloaded list still has three
        // members.
        waitFor("refresh") { swipe.isEnabled && rows(list).size == 3 }
    }

    @Test
    fun addMemberByEmailOrAsNewAccountWithPhotoThenEditFromDetail() {
        // Ann is the only member, and Bob has an account but is not in the group.
        val f = MembersFixture(listOf("Ann"), outsiders = listOf("Bob"))
        val bob = f.outsiders[0]
        // Opens AddMemberActivity in new-member mode for this group.
        val open = {
            Robolectric.buildActivity(AddMemberActivity::class.java, Intent(app, AddMemberActivity::class.java)
                .putExtra("isNewMember", true).putExtra("group_id", f.group.objectId).putExtra("group", f.group)).setup().get()
        }
        // Each fill taps imgAdd once before saving. The stored weights checked later (2 for a new
        // member, 3 after editing from 2) show that each tap adds one.
        val fill = { a: AddMemberActivity, name: String, email: String ->
            a.edtPersonName.setText(name); a.edtPersonEmail.setText(email); a.imgAdd.performClick(); a.btnAddPerson.performClick()
        }
        var add = open()
        fill(add, "Bob", bob.email!!)
        // The screen finishes once the member is saved.
        waitFor("Bob added") { add.isFinishing }
        // Bob's existing account is linked, and his membership has weight 2.
        waitFor("Bob's row") { f.memberships().any { it.getParseUser("user_id")!!.objectId == bob.objectId && it.getInt("weight") == 2 } }
        add = open()
        fill(add, "Bob", bob.email!!)
        // Adding the same email again brings up a dialog instead of a second membership.
        waitFor("already added") { dialogWith(R.id.txtOk)?.findViewById<TextView>(R.id.txtDailog)?.text == "This member already added in this group." }

        add = open()
        // The camera permission is granted up front so the camera choice goes straight to the
        // capture intent.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        add.imgAddPerson.performClick()
        dialogWith(R.id.txtCamera)!!.findViewById<View>(R.id.txtCamera).performClick()
        waitFor("camera") { shadowOf(add).peekNextStartedActivityForResult()?.intent?.action == MediaStore.ACTION_IMAGE_CAPTURE }
        // Returns a 40x40 bitmap in the "data" extra, the form a camera thumbnail result takes.
        shadowOf(add).receiveResult(shadowOf(add).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)))
        val eveEmail = TestSupport.uniqueEmail("eve")
        // An email with no account behind it makes the app sign up a new user for Eve.
        fill(add, "Eve", eveEmail)
        waitFor("Eve signed up and added") { add.isFinishing }
        // Signing Eve up must not leave her logged in: the current user is Ann again.
        assertEquals(f.me.objectId, ParseUser.getCurrentUser().objectId)
        val eve = ParseUser.getQuery().whereEqualTo("email", eveEmail).first
        // The photo taken earlier is saved as Eve's icon under a .png name.
        assertTrue(eve.getString("icon")!!.endsWith(".png"))
        assertEquals("0cc175b9c0f1b6a831c399e269772661", add.md5("a")) // photo names keep each byte's leading zero
        // a gallery answering without a file path column: the URI's own path
        Robolectric.setupContentProvider(NoPathProvider::class.java, "photos.test")
        // The provider's cursor has only a display name, so the result is the URI's own path.
        assertEquals("/p/1", add.getRealPathFromURIPath(Uri.parse("content://photos.test/p/1"), add))
        waitFor("Eve's row") { f.memberships().any { it.getParseUser("user_id")!!.objectId == eve.objectId } }

        // Opens the detail screen with the extras the member list would pass, including weight 2.
        val detail = Robolectric.buildActivity(MemberDetailActivity::class.java, Intent(app, MemberDetailActivity::class.java)
            .putExtra("mId", eve.objectId).putExtra("mWeight", 2).putExtra("mEmail", eveEmail).putExtra("mMobile", "")
            .putExtra("mName", "Eve").putExtra("mGroupID", f.group.objectId).putExtra("mIcon", "").putExtra("isEditable", true)
            .putExtra("member", eve).putExtra("group", f.group)).setup().get()
        shadowOf(detail).clickMenuItem(R.id.action_edit)
        // The intent is peeked before follow consumes it, so the edit's result can be delivered
        // back to it below.
        val editIntent = shadowOf(detail).peekNextStartedActivityForResult().intent
        val edit = follow(detail, AddMemberActivity::class.java)
        assertEquals("Eve", edit.edtPersonName.text.toString())
        edit.edtPersonName.setText("Eva"); edit.imgAdd.performClick(); edit.btnAddPerson.performClick()
        waitFor("updated") { edit.isFinishing }
        // Robolectric does not route a finished activity's result on its own, so it is handed back
        // to the detail screen here.
        shadowOf(detail).receiveResult(editIntent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        assertEquals("Eva", detail.findViewById<TextView>(R.id.toolTitle).text.toString())
        // The weight of 2 becomes 3 through the single imgAdd tap.
        assertEquals("3", detail.findViewById<TextView>(R.id.txtMemberWeight).text.toString())
        assertEquals("Eva", ParseUser.getQuery().get(eve.objectId).getString("name"))

        // signing a new member up ends the session; when logging back in fails, the app goes to login
        SessionManager(app).setStringSession(SessionManager.KEY_PASSWORD, "stale1")
        add = open()
        fill(add, "Fay", TestSupport.uniqueEmail("fay"))
        waitFor("back to login") { shadowOf(add).peekNextStartedActivity()?.component?.className == LoginActivity::class.java.name }
        // The toast text begins with the backend's login error.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Invalid username/password."))
    }

    @Test
    fun memberDetailShowsTotalsHistoryMailCallAndDeletesOnlyTheMembership() {
        // Bob's transfer of 10 raises Bob from -3.33 to 6.67 and lowers Cid from -43.33 to -53.33.
        val f = spent(listOf("Ann", "Bob", "Cid", "Dee")).apply { payment(1, 10.0, to = 2) } // Bob sends Cid 10
        val act = f.openGroup()
        val list = act.findViewById<RecyclerView>(R.id.recyclerViewPersonList)
        waitFor("balances") { rows(list).size == 4 && rows(list).containsAll(setOf("Ann|INR 46.67", "Bob|INR 6.67", "Cid|INR -53.33")) }
        TransferDetailsActivity.isUpdateTransaction = true // as after an edit: onCreate and onResume both load
        // Tapping a member row starts MemberDetailActivity for that member.
        tap(list, row(list, "Bob"))
        val bob = follow(act, MemberDetailActivity::class.java)
        val text = { id: Int -> bob.findViewById<TextView>(id).text.toString() }
        val history = bob.findViewById<RecyclerView>(R.id.recyclerMemberExpense)
        // Bob's history has four entries: the three expenses he shares in and his transfer.
        waitFor("totals") { text(R.id.txtBalance) == "INR 6.67" && rows(history).size == 4 }
        // The test waits three seconds so both loads have run, then checks the totals again;
        // payments counted twice would change them.
        val settled = System.currentTimeMillis() + 3000
        waitFor("both loads") { System.currentTimeMillis() > settled }
        assertEquals("INR 6.67", text(R.id.txtBalance))
        // The total paid is Bob's 40 expense plus his 10 transfer.
        assertEquals("INR 50.00", text(R.id.txtTotalPaid))
        assertEquals("INR 43.34", text(R.id.txtTotalCosts))
        assertEquals(4, rows(history).size)
        tap(history, 0)
        // Tapping a history row opens TransferDetailsActivity.
        assertEquals(TransferDetailsActivity::class.java.name, shadowOf(bob).nextStartedActivity.component!!.className)

        bob.findViewById<View>(R.id.txtEmail).performClick()
        clickInDialog(R.id.txt_yes)
        // Confirming the email opens a chooser whose wrapped intent is an ACTION_SEND to Bob's
        // address.
        val mail = shadowOf(bob).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals(f.users[1].email, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        bob.findViewById<View>(R.id.txtContact).performClick()
        clickInDialog(R.id.txt_yes)
        // Once the call permission is granted and the call confirmed, the screen dials the mobile
        // number that MembersFixture stored.
        assertEquals("tel:9876543210", shadowOf(bob).nextStartedActivity.data.toString())

        // Bob's balance is not zero, so deleting him gives a warning and all four memberships
        // remain.
        shadowOf(bob).clickMenuItem(R.id.action_delete)
        clickInDialog(R.id.txt_yes)
        waitFor("warning") { dialogWith(R.id.txtOk) != null }
        assertEquals(4, f.memberships().size)

        tap(list, row(list, "Dee"))
        val dee = follow(act, MemberDetailActivity::class.java)
        // Dee's balance is zero, so deleting Dee is allowed.
        waitFor("Dee's totals") { dee.findViewById<TextView>(R.id.txtBalance).text == "INR 0.0" }
        shadowOf(dee).clickMenuItem(R.id.action_delete)
        clickInDialog(R.id.txt_yes)
        waitFor("deleted") { dee.isFinishing }
        assertEquals(3, f.memberships().size)
        // Only the membership is deleted; Dee's user account and name remain.
        assertEquals("Dee", ParseUser.getQuery().get(f.users[3].objectId).getString("name"))
    }

    @Test
    fun balancesCountPaymentsPastTheServersFirstHundred() {
        // Ann pays 2.0 a hundred and one times, split evenly with Bob, which gives +1 each time.
        // The expected 101.0 is reached only if every payment is read.
        val f = MembersFixture(listOf("Ann", "Bob")).apply { repeat(101) { payment(0, 2.0, 1, 1) } }
        val act = f.openGroup()
        val list = act.findViewById<RecyclerView>(R.id.recyclerViewPersonList)
        waitFor("balances") { rows(list).toSet() == setOf("Ann|INR 101.0", "Bob|INR -101.0") }
        tap(list, row(list, "Ann"))
        val ann = follow(act, MemberDetailActivity::class.java)
        // Ann's total paid, 101 × 2.0 = 202.00, also counts every payment.
        waitFor("Ann's totals") { ann.findViewById<TextView>(R.id.txtTotalPaid).text == "INR 202.00" }
        assertEquals("INR 101.0", ann.findViewById<TextView>(R.id.txtBalance).text.toString())
    }

    @Test
    fun settleUpProposesPaymentsThatClearEveryBalanceAndSavesThem() {
        val f = spent(listOf("Ann", "Bob", "Cid"))
        val act = f.openGroup()
        val list = act.findViewById<RecyclerView>(R.id.recyclerViewPersonList)
        waitFor("balances") { rows(list).toSet() == balances }
        act.findViewById<View>(R.id.action_bill).performClick()
        val pay = follow(act, ShowPaymentActivity::class.java)
        val proposed = rows(pay.recylerPaymentList)
        // The two debtors each pay Ann their full debt.
        assertEquals(setOf("Cid|pays|Ann|INR 43.33", "Bob|pays|Ann|INR 3.33"), proposed.toSet())
        // The proposals are replayed against the balances shown in the member list.
        val left = rows(list).associate { it.substringBefore('|') to it.substringAfterLast(' ').toDouble() }.toMutableMap()
        proposed.map { it.split('|') }.forEach { (from, _, to, amt) ->
            val a = amt.substringAfter(' ').toDouble(); left[from] = left[from]!! + a; left[to] = left[to]!! - a
        }
        // Ann is left at 46.67 - 43.33 - 3.33 = 0.01, so the limit is 0.015.
        assertTrue("left $left", left.values.all { abs(it) < 0.015 })

        // the rows hold an ImageView with the same id as the screen's settle Button
        val settle = (pay.selectAll.parent.parent as ViewGroup).let { g -> (0 until g.childCount).map { g.getChildAt(it) }.first { it is Button } }
        // Ticking one of the two rows enables the settle button but leaves select-all unticked.
        tap(pay.recylerPaymentList, 0)
        assertTrue(settle.isEnabled && !pay.selectAll.isChecked)
        // The list is rebound and laid out again to check that the tick survives rebinding.
        pay.recylerPaymentList.adapter!!.notifyDataSetChanged(); rows(pay.recylerPaymentList) // rebound, row 0 keeps its tick
        assertTrue(pay.recylerPaymentList.getChildAt(0).findViewById<android.widget.CheckBox>(R.id.checkbox).isChecked)
        pay.selectAll.performClick()
        // With every row ticked, settling saves each proposal as a transfer.
        settle.performClick()
        waitFor("settled") {  pay.findViewById<View>(R.id.txtSettled).visibility == View.VISIBLE }
        // Transfers are the payments that have a get_by_id.
        val transfers = ParseQuery.getQuery<ParseObject>("payments").whereEqualTo("group_id", f.group).whereExists("get_by_id").find()
        assertEquals(setOf(43.33, 3.33), transfers.map { it.getDouble("amount") }.toSet())
        // The member list follows the saved transfers to zero for everyone.
        waitFor("all settled in the list") { rows(list).toSet() == setOf("Ann|INR 0.0", "Bob|INR 0.0", "Cid|INR 0.0") }
    }
}

/** A photo app's provider whose rows have no file path column. */
class NoPathProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * The cursor has one row holding only a display name, whatever the query asks for.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf("_display_name")).apply { addRow(arrayOf("photo.png")) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
}
