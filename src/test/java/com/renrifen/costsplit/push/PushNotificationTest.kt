package com.renrifen.costsplit.push

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.RemoteMessage
import com.parse.ParseObject
import com.parse.ParseUser
import com.renrifen.costsplit.R
import com.renrifen.costsplit.TestSupport
import com.renrifen.costsplit.groupdetail.GroupFixture
import com.renrifen.costsplit.firebase.MyFirebaseInstanceIDService
import com.renrifen.costsplit.ui.groupdetail.GroupDetailActivity
import com.renrifen.costsplit.ui.groupdetail.groupexpense.addexpense.AddExpenseActivity
import com.renrifen.costsplit.ui.splash.SplashActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

/** J28: an expense added by A reaches the FCM stand-in for B; the message turns into a notification that opens the group. */
@RunWith(RobolectricTestRunner::class)
class PushNotificationTest {

    @Before
    fun setUp() {
        // Configures the SDK before each test; the test logs users in right away.
        TestSupport.setUpConfig()
    }

    @After
    fun tearDown() = TestSupport.tearDown()

    /** The FCM stand-in's records of messages sent to a token. */
    private fun fcmRecords(token: String) = File("data/fcm").listFiles()!!
        .filter { !it.name.startsWith(".") && it.readText().contains(token) }.map { JSONObject(it.readText()) }

    @Test
    fun expensePushReachesMemberAndOpensGroup() {
        val bea = TestSupport.newVerifiedUser("Bea")
        val beaToken = "token-bea-" + System.nanoTime()
        // Bea's account stores the firebase_token that the push must be addressed to. Bea is then
        // logged out so Ann can log in.
        TestSupport.logIn(bea.email, bea.password).apply { put("firebase_token", beaToken); save() }
        ParseUser.logOut()
        val ann = TestSupport.newVerifiedUser("Ann")
        val me = TestSupport.logIn(ann.email, ann.password)

        val group = ParseObject.create("groups")
        group.put("name", "Trip ${System.nanoTime()}")
        group.put("currency", "INR")
        group.put("is_sharing", true)
        group.put("share_code", 123456)
        group.put("user_id", me)
        group.save()
        // Bea is referenced by a pointer built from her id, with no fetch.
        for (user in listOf(me, ParseUser.createWithoutData(ParseUser::class.java, bea.objectId))) {
            ParseObject("group_members").apply {
                put("group_id", group); put("user_id", user); put("weight", 1)
                put("is_notification", true); put("is_user_visible", true)
            }.save()
        }

        val intent = Intent(RuntimeEnvironment.getApplication(), AddExpenseActivity::class.java)
            .putExtra("isNewExpense", true).putExtra("group", group).putExtra("group_currency", "INR")
        val screen = Robolectric.buildActivity(AddExpenseActivity::class.java, intent).setup().get()
        screen.findViewById<EditText>(R.id.edtExpensePurpose).setText("Taxi")
        // Only the purpose is filled in, and the notification is sent directly without saving an
        // expense; the body is built from the user's name, this purpose and the group name.
        screen.sendExpenseNotification("added")

        TestSupport.waitUntil("FCM message to Bea", 15_000) { fcmRecords(beaToken).isNotEmpty() }
        // This waits half a second more so that any second record would also be on disk before
        // single() checks that there is exactly one.
        Thread.sleep(500)
        val record = fcmRecords(beaToken).single()
        val text = "Ann added Taxi in ${group.getString("name")}"
        assertEquals("key=YOUR_FCM_SERVER_KEY", record.getString("authorization"))
        val message = record.getJSONObject("message")
        // The message goes to Bea's token and no other.
        assertEquals(listOf(beaToken), (0 until message.getJSONArray("registration_ids").length()).map { message.getJSONArray("registration_ids").getString(it) })
        assertEquals(text, message.getJSONObject("notification").getString("body"))
        assertEquals(group.objectId, message.getJSONObject("data").getString("group_id"))

        // B's phone: the data message reaches the app's messaging service
        val data = message.getJSONObject("data")
        // Each data field is copied into the Bundle as a string, the form a RemoteMessage carries.
        val extras = Bundle().apply { data.keys().forEach { putString(it, data.get(it).toString()) } }
        val service = Robolectric.buildService(MyFirebaseInstanceIDService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(extras))

        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val posted = shadowOf(manager).allNotifications
        // Two notifications are posted; the one whose text matches the expense is the one checked.
        assertEquals(2, posted.size)
        val notification = posted.first { it.extras.getCharSequence("android.text").toString() == text }
        assertEquals(group.getString("name"), notification.extras.getString("android.title"))

        // tapping it opens SplashActivity with the group's extras
        notification.contentIntent.send()
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, opened.component!!.className)
        assertEquals(group.objectId, opened.getStringExtra("group_id"))
        assertEquals(group.getString("name"), opened.getStringExtra("group_name"))
        assertEquals("INR", opened.getStringExtra("currency_id"))
        // The notification flag is passed as the string "true".
        assertEquals("true", opened.getStringExtra("notification"))

        // ...which leads to that group's detail
        val splash = Robolectric.buildActivity(SplashActivity::class.java, opened).setup().get()
        var next: Intent? = null
        // SplashActivity may start the next screen only later, so the test polls for it.
        TestSupport.waitUntil("SplashActivity to open the group") { next = shadowOf(splash).nextStartedActivity; next != null }
        assertEquals(GroupDetailActivity::class.java.name, next!!.component!!.className)
        assertEquals(group.objectId, next!!.getStringExtra("group_id"))

        // ...whose expense list follows the group live, though the group object is fetched there
        val detail = Robolectric.buildActivity(GroupDetailActivity::class.java, next).setup().get()
        // This switches the detail screen to its expense tab.
        detail.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.nav_expenses
        TestSupport.idle()
        val list = detail.findViewById<RecyclerView>(R.id.recyclerViewExpenseList)
        // Counts the ParseLiveQuery log lines that contain the given text.
        fun live(s: String) = ShadowLog.getLogsForTag("ParseLiveQuery").count { it.msg.contains(s) }
        TestSupport.waitUntil("subscribed") {
            // The test is ready once the list has an adapter, a payments subscription has been
            // sent, and every subscribe has had a subscribed reply.
            list.adapter != null && live("\"className\":\"payments\"") > 0 && live("\"op\":\"subscribe\"") == live("\"op\":\"subscribed\"")
        }
        // A payment named Bus is added for the group outside this screen, and the list must grow
        // to one item.
        GroupFixture.remotePayment(group, "Bus", 9.0, bea.objectId)
        TestSupport.waitUntil("live payment") { list.adapter!!.itemCount == 1 }
    }
}
