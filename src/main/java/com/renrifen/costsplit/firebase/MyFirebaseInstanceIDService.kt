/*
 * Turns incoming push data messages into system notifications. It copies the known keys of the
 * data map into an intent for SplashActivity and posts three notifications under one group key in
 * one channel. The companion's NOTIFICATION_ID is a counter shared by every message. Each message
 * advances it twice: once for the PendingIntent request code and once for the notification ID. Any
 * exception in the handler is caught and printed, so a failure ends handling of that message
 * without rethrowing.
 */
package com.renrifen.costsplit.firebase

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.renrifen.costsplit.R
import com.renrifen.costsplit.ui.splash.SplashActivity

class MyFirebaseInstanceIDService : FirebaseMessagingService()
{

    private lateinit var mNotificationManager: NotificationManager
    private var notificationBody: Spanned? = null
    private var viewIntent: Intent? = null
    private var pendingIntent: PendingIntent? = null
    private val NOTIFICATION_GROUP_KEY = "CostSplit"
    private val NOTIFICATION_CHANNEL_ID = "10001"
    private lateinit var notificationChannel: NotificationChannel

    override fun onMessageReceived(remoteMessage: RemoteMessage)
    {
        try {
            // A message with an empty data map posts nothing.
            if (remoteMessage.data.isNotEmpty()) {

                var grpID = ""
                var grpName = ""
                var currencyID = ""
                var isShare = ""
                var title = ""
                var shareCode = ""
                var groupImage = ""
                var isGroup = ""
                Log.e("remoteMsg", remoteMessage.data.toString())

                // Unknown keys are skipped and a missing key leaves its value empty. notificationBody is
                // a field, so a message without "body" reuses the last body parsed by this instance.
                for (firebaseMsgData in remoteMessage.data) {
                    when (firebaseMsgData.key) {
                        "group_id" -> grpID = firebaseMsgData.value
                        "group_icon" -> groupImage = firebaseMsgData.value
                        "group_name" -> grpName = firebaseMsgData.value
                        "title" -> title = firebaseMsgData.value
                        "body" -> {
                            Log.i("str", firebaseMsgData.value)
                            notificationBody = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Html.fromHtml(firebaseMsgData.value, Html.FROM_HTML_MODE_LEGACY)
                            } else {
                                Html.fromHtml(firebaseMsgData.value)
                            }
                        }
                        "currency_id" -> currencyID = firebaseMsgData.value
                        "is_group" -> isGroup = firebaseMsgData.value
                        "is_sharing" -> isShare = firebaseMsgData.value
                        "share_code" -> shareCode = firebaseMsgData.value
                    }
                }

                // Resetting keeps the counter far below Int.MAX_VALUE. For example, a counter of
                // 1073741825 becomes 0 before it is used.
                if (NOTIFICATION_ID > 1073741824) {
                    NOTIFICATION_ID = 0
                }

                viewIntent = Intent(this, SplashActivity::class.java)
                // NEW_TASK is needed to start an activity from a service context, and CLEAR_TASK
                // clears any existing task so SplashActivity becomes its root.
                viewIntent!!.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                viewIntent!!.putExtra("group_id", grpID)
                viewIntent!!.putExtra("group_name", grpName)
                // The same currency value is also stored under "currency_id" below.
                viewIntent!!.putExtra("group_currency", currencyID)
                viewIntent!!.putExtra("is_share", isShare)
                viewIntent!!.putExtra("share_code", shareCode)
                viewIntent!!.putExtra("group_icon", groupImage)
                // Stored as the string "true", not as a boolean extra.
                viewIntent!!.putExtra("notification", "true")
                viewIntent!!.putExtra("currency_id", currencyID)

                // A fresh request code per message keeps PendingIntents with different extras from
                // being matched to one another. For example, a counter of 4 gives request code 4
                // and leaves the counter at 5.
                pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID++, viewIntent, PendingIntent.FLAG_ONE_SHOT)

                val summaryNotification = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID).setSmallIcon(R.drawable.logo_small)
                        .setContentTitle(title)
                        .setStyle(NotificationCompat.BigTextStyle().bigText(notificationBody))
                        .setContentText(notificationBody).setAutoCancel(true).setContentIntent(pendingIntent)
                        .setGroup(NOTIFICATION_GROUP_KEY).build()

                val notification = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID).setSmallIcon(R.drawable.logo_small)
                        .setContentTitle(title)
                        .setStyle(NotificationCompat.BigTextStyle().bigText(notificationBody))
                        .setContentText(notificationBody).setGroup(NOTIFICATION_GROUP_KEY).setAutoCancel(true)
                        .setContentIntent(pendingIntent).build()

                // Marked with setGroupSummary(true), so the system can collapse the grouped
                // notifications under this entry.
                val groupSummaryNotification = NotificationCompat.Builder(baseContext, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.logo_small)
                        .setContentTitle(title)
                        .setStyle(NotificationCompat.BigTextStyle().bigText(notificationBody))
                        .setContentText(notificationBody).setAutoCancel(true).setContentIntent(pendingIntent)
                        .setGroup(NOTIFICATION_GROUP_KEY).setGroupSummary(true).build()

                mNotificationManager = baseContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                // Notification channels exist only from Android O. Creating a channel whose ID
                // already exists does not reset the importance the user chose for it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationChannel = NotificationChannel(NOTIFICATION_CHANNEL_ID, "CostSplit", NotificationManager.IMPORTANCE_HIGH)
                    mNotificationManager.createNotificationChannel(notificationChannel)
                }

                // Continuing the example, a counter of 5 gives ID 5 and leaves the counter at 6.
                val notificationId = NOTIFICATION_ID++
                mNotificationManager.notify(notificationId, summaryNotification)
                // It uses the same ID as the previous notify, so this notification replaces the
                // one posted just before it.
                mNotificationManager.notify(notificationId, notification)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On M and later the summary always uses ID 0, so each message replaces the
                    // previous summary. Below M it shares the message's ID and replaces the
                    // notification just posted.
                    mNotificationManager.notify(0, groupSummaryNotification)
                } else {
                    mNotificationManager.notify(notificationId, groupSummaryNotification)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * Held in the companion, so all service instances in the process share it, and it starts
         * again from 0 in a new process.
         */
        var NOTIFICATION_ID = 0
    }
}
