/*
 * Holds helpers for input checks, toasts, random codes and push messages. sendPushNotification
 * wraps caller data in an FCM legacy-format payload and runs postToFCM on an AsyncTask worker
 * thread, because postToFCM blocks on the network. The reply text then reaches onPostExecute on
 * the main thread.
 */
package com.renrifen.costsplit.ui.utils

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import android.util.Patterns
import android.widget.Toast
import java.security.SecureRandom
import java.util.ArrayList
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object Utils {
    /*--------------------Validate Email----------------------*/
    fun isValidEmail(target: CharSequence?): Boolean {
        // Null is rejected up front; otherwise the whole text must match Android's built-in email
        // pattern, not just a part of it.
        return if (target == null) {
            false
        } else {
            Patterns.EMAIL_ADDRESS.matcher(target).matches()
        }
    }

    /*--------------------Toast Data----------------------*/
    fun showToast(context: Context, message: String) {
        val text = "$message "
        val duration = Toast.LENGTH_LONG

        val toast = Toast.makeText(context, text, duration)
        toast.show()
    }

    fun sendPushNotification(context: Context, recipients: JSONArray, data: JSONObject) {
        // data must carry "message" and "title" strings. If either is missing, getString throws,
        // the catch prints it, null is returned and nothing is sent.
        object : AsyncTask<String?, String?, String?>() {
            override fun doInBackground(vararg strings: String?): String? {
                try {
                    val root = JSONObject()

                    val `object` = JSONObject()
                    `object`.put("body", data.getString("message"))
                    `object`.put("title", data.getString("title"))

                    if (data.has("action")) {
                        `object`.put("click_action", data.getString("action"))
                    }

                    `object`.put("sound", "default")
                    `object`.put("icon", "logo_small")
                    root.put("notification", `object`)
                    // The whole caller object also goes out as the data payload, next to the
                    // display fields copied into notification.
                    root.put("data", data)
                    root.put("registration_ids", recipients)
                    val body = root.toString()
                    val result = postToFCM(body)
                    Log.d("Main Activity", "Result: $result")
                    return result
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return null
            }

            override fun onPostExecute(result: String?) {
                // A failed request yields no result
                if (result == null) return
                try {
                    JSONObject(result)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }.execute()
    }

    @Throws(Exception::class)
    fun postToFCM(bodyString: String): String {

        val JSON = MediaType.parse("application/json; charset=utf-8")
        val FCM_MESSAGE_URL = "https://fcm.googleapis.com/fcm/send"
        val SERVER_KEY =
            "key=YOUR_FCM_SERVER_KEY"
        val client = OkHttpClient()
        val body = RequestBody.create(JSON, bodyString)
        val request = Request.Builder()
            .url(FCM_MESSAGE_URL)
            .post(body)
            .addHeader(
                "Authorization",
                SERVER_KEY
            )
            .build()
        val response = client.newCall(request).execute()
        // Returns the body text whatever the HTTP status, so an error reply reaches the caller as
        // an ordinary string.
        return response.body()!!.string()
    }

    fun generateToken(length: Int): String {
        val source = "A1BCDEF4G0H8IJKLM7NOPQ3RST9UVWX52YZab1cd60ef2ghij3klmn49opq5rst6uvw7xyz8"
        // Shuffles the characters with SecureRandom and keeps the first length of them; a length
        // larger than the source string's size makes subList throw.
        return source.toCollection(ArrayList()).shuffled(SecureRandom()).subList(0, length)
            .joinToString("")
    }

    fun generateShareCode(): String {
        // nextInt(999999) yields 0 to 999998, and %06d zero-pads it, so 42 becomes "000042".
        val sixDigit = SecureRandom().nextInt(999999)
        return String.format("%06d", sixDigit)
    }
}
