/*
 * Lets a signed-in user pick groups not yet marked as retrieved, fetches those groups' payments
 * from a REST endpoint, and recreates each payment as a Parse "payments" row before moving on to
 * MainActivity. refreshGroup fills groupList from the user's visible group_members rows, the
 * recycler touch listener toggles each model's ischeck, and the retrieve button turns the checked
 * ids into a JSON body for callApi. uploadPayment then runs a chain of Parse lookups for each
 * payment: the group, the adding user, the payer, and then either the receiver or the weights.
 * Each chain ends in saveEventually and in setting is_retrived on the group. onCreate must run
 * setupToolbar before the other steps, because it creates loginUser and pd.
 */
package com.renrifen.costsplit.ui.main.oldGroupList

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.renrifen.costsplit.R
import com.renrifen.costsplit.retrofit.APIClient
import com.renrifen.costsplit.retrofit.ApiInterface
import com.renrifen.costsplit.retrofit.model.RetriveGrpRes
import com.renrifen.costsplit.retrofit.model.Result
import com.renrifen.costsplit.ui.base.BaseActivity
import com.renrifen.costsplit.ui.main.MainActivity
import com.renrifen.costsplit.ui.utils.RecyclerTouchListener
import com.renrifen.costsplit.ui.utils.SessionManager
import com.renrifen.costsplit.ui.utils.Utility
import com.parse.FindCallback
import com.parse.GetCallback
import com.parse.ParseAccess
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.parse.SaveCallback
import com.parse.livequery.ParseLiveQueryClient

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

import kotlinx.android.synthetic.main.activity_old_group_list.*

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONArray
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements OnClickListener for the two buttons and BaseActivity.OnComplete, whose getAmazonUri
 * callback restarts the payment upload. The network callbacks share state through fields:
 * groupList backs the adapter, listOfPayment keeps the last API result, and pd is the single
 * progress dialog that every step shows or dismisses.
 */
class OldGroupListActivity : BaseActivity(), View.OnClickListener, BaseActivity.OnComplete {

    private var oldGroupListAdapter: OldGroupListAdapter? = null
    /**
     * The same list instance is passed to OldGroupListAdapter in initData. refreshGroup clears and
     * refills it in place, so the adapter sees the changes after notifyDataSetChanged. It is null
     * until initData runs.
     */
    private var groupList: ArrayList<OldGroupModel>? = null
    /**
     * Set from ParseUser.getCurrentUser in setupToolbar. onCreate and refreshGroup dereference it
     * with !!, so with no signed-in user an exception is thrown and caught in onCreate, which
     * skips the later setup steps.
     */
    private var loginUser: ParseUser? = null

    private var session: SessionManager? = null
    private var verificationDialog: Dialog? = null
    /**
     * Ids of the checked groups, filled by retriveData and read by callApi.
     */
    private val retriveList = arrayListOf<String>()
    /**
     * Results of the latest callApi response. It is a field so that getAmazonUri can upload the
     * same list again; an empty list makes uploadPayment do nothing.
     */
    private var listOfPayment = arrayListOf<Result>()
    /**
     * Progress dialog built in setupToolbar, and every !! call on it relies on that having run
     * first. Most show and dismiss calls check isFinishing first; refreshGroup uses safe calls
     * without that check.
     */
    var pd: Dialog? = null


    /**
     * Order matters here. setupToolbar creates loginUser, session and pd, and initData creates
     * groupList and the adapter. setupAmazonAws builds its path from the user's object id, so user
     * "abc" gives "abc/payment". refreshGroup needs all of these. Any exception aborts the
     * remaining steps, so a failure in setupToolbar leaves no query and no click handlers.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_old_group_list)
        try {
            setupToolbar()
            initData()
            setupAmazonAws("${loginUser!!.objectId}/payment")
            refreshGroup()
            setOnClick()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setOnClick() {
        btnRetrive.setOnClickListener(this)
        btnSkip.setOnClickListener(this)
    }

    /**
     * Dispatches by view id. Both branches swallow exceptions, so a failed retrieve or redirect
     * only logs a stack trace. Skip goes straight to MainActivity without uploading anything.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            btnRetrive.id -> {
                try {
                    retriveData()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            btnSkip.id -> {
                try {
                    redirectToActivity(
                            this@OldGroupListActivity,
                            MainActivity::class.java,
                            true, null
                    )

                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * ischeck is never null here, because refreshGroup sets it to false for every model it adds.
     * retriveList is rebuilt from the current selection on every tap.
     */
    private fun retriveData() {
        retriveList.clear()
        // Only models whose ischeck is true contribute, in list order. With nothing checked the
        // list stays empty and callApi still sends an empty group_id array.
        for (i in 0 until groupList!!.size) {
            if (groupList!![i].ischeck!!) {
                retriveList.add(groupList!![i].id!!)
            }
        }
        Log.i("retriveList", retriveList.toString())
        callApi()
    }

    /**
     * Sends the selected ids to the REST service through Retrofit and hands the returned payments
     * to uploadPayment. The dialog shown here stays open through the whole upload chain; it is
     * closed either by an error branch or by the final group save.
     */
    private fun callApi() {
        if (!this@OldGroupListActivity.isFinishing) {
            pd!!.show()
        }
        val apiService = APIClient.getClient().create(ApiInterface::class.java)

        // The JSONArray is built from the string list, so ids g1 and g2 produce the body
        // {"group_id":["g1","g2"]}, sent with an application/json media type.
        val jsonArray = JSONArray(retriveList)

        val obj =
                JSONObject().put("group_id", jsonArray)
        val body = RequestBody.create(MediaType.parse("application/json"), obj.toString())
        Log.e("body--> ", obj.toString())
        apiService.getDataFromApi(body).enqueue(object : Callback<RetriveGrpRes> {
            override fun onResponse(call: Call<RetriveGrpRes>, response: Response<RetriveGrpRes>) {
                try {
                    // A null body or null results throws here. The catch closes the progress
                    // dialog and tells the user.
                    listOfPayment = response.body()!!.results as java.util.ArrayList<Result>
                    Log.e("RESULT", "$listOfPayment")

                    // A non-empty result starts the upload. An empty one leaves nothing to copy,
                    // so the user goes straight to MainActivity.
                    if (listOfPayment.size != 0) {
                        uploadPayment(listOfPayment)
                    } else {
                        redirectToActivity(
                                this@OldGroupListActivity,
                                MainActivity::class.java,
                                true, null
                        )
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    if (!this@OldGroupListActivity.isFinishing) {
                        pd!!.dismiss()
                    }
                    Toast.makeText(
                            this@OldGroupListActivity,
                            R.string.errInternet,
                            Toast.LENGTH_SHORT
                    ).show()
                }
            }

            override fun onFailure(call: Call<RetriveGrpRes>, t: Throwable) {
                // The progress dialog is closed. The toast tells of a missing connection, or
                // else gives the failure's message.
                if (!this@OldGroupListActivity.isFinishing) {
                    pd!!.dismiss()
                }
                if (!checkInternet(this@OldGroupListActivity)) {
                    Toast.makeText(
                            this@OldGroupListActivity,
                            R.string.errInternet,
                            Toast.LENGTH_SHORT
                    ).show()
                } else {
                    Toast.makeText(this@OldGroupListActivity, t.message, Toast.LENGTH_SHORT).show()
                }

                t.printStackTrace()
            }

        })
    }

    /**
     * OnComplete callback from BaseActivity. It ignores strUri and message and starts a new upload
     * of whatever listOfPayment held from the last API response.
     */
    override fun getAmazonUri(strUri: String, message: String) {
        uploadPayment(listOfPayment)
    }

    /**
     * Each iteration starts its own asynchronous chain and the loop does not wait for it, so
     * payments upload in parallel and can finish in any order. A chain fills one new payments
     * object step by step: group pointer, added_by user, pay_by_id user and description. It then
     * adds either get_by_id (for payment_type "1") or a weight array, and saves with
     * saveEventually. A failed lookup ends that chain with a toast and closes pd.
     */
    private fun uploadPayment(listOfPayment: List<Result>) {
        for (i in listOfPayment.indices) {
            val transferObj = ParseObject("payments")
            // The date field stores the Date from the Calendar built out of the timestamp; a null
            // timestamp or a null Calendar throws before any query starts. The amount string is
            // parsed as a Double, and a non-numeric value throws NumberFormatException.
            transferObj.put("date", Utility.getCalenderFromTimestamp(listOfPayment[i].date!!)!!.time)
            transferObj.put("amount", listOfPayment[i].amount!!.toDouble())

            // Only the empty string skips this branch; a null icon also passes the check. The
            // stored value is a hash, not the icon itself: description "Team Lunch" at millis
            // 12345 is hashed as md5("team_lunch_12345"), so two runs give different values.
            if (listOfPayment[i].icon != "") {
                transferObj.put(
                        "icon",
                        md5("${listOfPayment[i].description!!.replace(" ", "_").toLowerCase()}_${(System.currentTimeMillis()).toString()}")
                )
            }
            // Declared inside each iteration, so each chain keeps its own group. The lookup
            // callback assigns it, and later steps set is_retrived on it.
            var groupObj: ParseObject? = null
            val groupObjQuery = ParseQuery.getQuery<ParseObject>("groups")
            groupObjQuery.whereEqualTo("objectId", listOfPayment[i].group_id)

            groupObjQuery.getFirstInBackground(object : GetCallback<ParseObject> {
                override fun done(grpObj: ParseObject?, e1: ParseException?) {
                    // grpObj is null when the lookup fails; that case goes to the else branch.
                    groupObj = grpObj
                    if (e1 == null) {

                        // Stores a pointer to the looked-up group row, not the raw id string.
                        transferObj.put("group_id", grpObj)
                        //table row object of _User
                        val queryaddUser = ParseUser.getQuery()
                        queryaddUser.whereEqualTo("objectId", listOfPayment[i].added_by)

                        queryaddUser.getFirstInBackground(object : GetCallback<ParseUser> {
                            override fun done(userObj: ParseUser?, e2: ParseException?) {
                                if (e2 == null) {
                                    transferObj.put("added_by", userObj!!)

                                    //table row object of _User
                                    val queryPayByUser = ParseUser.getQuery()
                                    queryPayByUser.whereEqualTo(
                                            "objectId",
                                            listOfPayment[i].pay_by_id
                                    )

                                    // The inner callbacks reuse the names userObj and e2 and
                                    // shadow the outer ones, so each check refers to the nearest
                                    // lookup.
                                    queryPayByUser.getFirstInBackground(object : GetCallback<ParseUser> {
                                        override fun done(userObj: ParseUser?, e2: ParseException?) {
                                            if (e2 == null) {
                                                transferObj.put("pay_by_id", userObj!!)
                                                transferObj.put(
                                                        "description",
                                                        listOfPayment[i].description!!
                                                )

                                                // Only the exact string "1" takes the receiver
                                                // branch. Every other value, null included, is saved
                                                // with per-member weights instead.
                                                if (listOfPayment[i].payment_type == "1") {
                                                    //table row object of _User
                                                    val querygetUser = ParseUser.getQuery()
                                                    querygetUser.whereEqualTo(
                                                            "objectId",
                                                            listOfPayment[i].receiver_id
                                                    )

                                                    querygetUser.getFirstInBackground(object : GetCallback<ParseUser> {
                                                        override fun done(
                                                                userObj: ParseUser?,
                                                                e2: ParseException?
                                                        ) {
                                                            if (e2 == null) {
                                                                transferObj.put(
                                                                        "get_by_id",
                                                                        userObj!!
                                                                )
                                                                // saveEventually queues the save when the device is
                                                                // offline, so this callback may run long after the
                                                                // activity has gone. The isFinishing checks keep pd
                                                                // from being dismissed on a finishing activity.
                                                                transferObj.saveEventually(object : SaveCallback {
                                                                    override fun done(e3: ParseException?) {
                                                                        if (e3 == null) {
                                                                            // Every saved payment marks its own group as
                                                                            // retrieved. The payment at the last index also sends
                                                                            // the user on; the check is on the index i, not on
                                                                            // which save finishes last. A payment's save failure
                                                                            // skips this step for its group.
                                                                            if (i == listOfPayment.size - 1) {
                                                                                groupObj!!.put(
                                                                                        "is_retrived",
                                                                                        true
                                                                                )

                                                                                // The redirect and the pd dismiss run in this
                                                                                // callback whether or not e3 is null, so a failed
                                                                                // group save still moves the user on.
                                                                                groupObj!!.saveEventually(object : SaveCallback {
                                                                                    override fun done(e3: ParseException?) {
                                                                                        redirectToActivity(
                                                                                                this@OldGroupListActivity,
                                                                                                MainActivity::class.java,
                                                                                                true, null
                                                                                        )
                                                                                        Log.e(
                                                                                                "saved",
                                                                                                "success"
                                                                                        )

                                                                                        if (!this@OldGroupListActivity.isFinishing) {
                                                                                            pd!!.dismiss()
                                                                                        }
                                                                                    }
                                                                                })
                                                                            } else {
                                                                                // Payments other than the last one set the flag on
                                                                                // their group without a callback. When several
                                                                                // payments share a group, each of them sets the same
                                                                                // flag.
                                                                                groupObj!!.put("is_retrived", true)
                                                                                groupObj!!.saveEventually()
                                                                            }
                                                                        } else {
                                                                            if (!this@OldGroupListActivity.isFinishing) {
                                                                                pd!!.dismiss()
                                                                            }
                                                                            Log.e(
                                                                                    "error",
                                                                                    e3.message!!
                                                                            )
                                                                        }
                                                                    }
                                                                })
                                                            } else {
                                                                if (!this@OldGroupListActivity.isFinishing) {
                                                                    pd!!.dismiss()
                                                                }
                                                                Toast.makeText(this@OldGroupListActivity, e2.message, Toast.LENGTH_SHORT).show()
                                                            }
                                                        }
                                                    })
                                                } else {
                                                    // Builds the weight list from weight_details and
                                                    // drops entries whose weight is exactly the string
                                                    // "0". For example, (a,"2"), (b,"0"), (c,"1") gives
                                                    // [{"id":"a","weight":2},{"id":"c","weight":1}]. A
                                                    // weight that is not an integer string throws in
                                                    // toInt.
                                                    val listUserVise = JSONArray()
                                                    for (j in listOfPayment[i].weight_details!!.indices) {
                                                        val id =
                                                                listOfPayment[i].weight_details!![j].id
                                                        val weight =
                                                                listOfPayment[i].weight_details!![j].weight
                                                        if (weight != "0") {
                                                            val jsonObject = JSONObject()
                                                            jsonObject.put("id", id)
                                                            jsonObject.put("weight", weight.toInt())
                                                            listUserVise.put(jsonObject)
                                                        }
                                                        // The put and the save fire inside the loop on its
                                                        // last index, so they run once after every entry has
                                                        // been seen. An empty weight_details never reaches
                                                        // this point, so that payment is not saved and its
                                                        // group is not flagged.
                                                        if (j == listOfPayment[i].weight_details!!.size - 1) {

                                                            transferObj.put(
                                                                    "weight",
                                                                    listUserVise
                                                            )

                                                            transferObj.saveEventually(object : SaveCallback {
                                                                override fun done(e3: ParseException?) {
                                                                    if (e3 == null) {
                                                                        // Same completion rule as the receiver branch: the
                                                                        // last index redirects after its group save, and the
                                                                        // other indexes only flag their group.
                                                                        if (i == listOfPayment.size - 1) {
                                                                            groupObj!!.put(
                                                                                    "is_retrived",
                                                                                    true
                                                                            )

                                                                            groupObj!!.saveEventually(object : SaveCallback {
                                                                                override fun done(e3: ParseException?) {
                                                                                    redirectToActivity(
                                                                                            this@OldGroupListActivity,
                                                                                            MainActivity::class.java,
                                                                                            true, null
                                                                                    )
                                                                                    Log.e(
                                                                                            "saved",
                                                                                            "success"
                                                                                    )

                                                                                    if (!this@OldGroupListActivity.isFinishing) {
                                                                                        pd!!.dismiss()
                                                                                    }
                                                                                }
                                                                            })
                                                                        } else {
                                                                            groupObj!!.put("is_retrived", true)
                                                                            groupObj!!.saveEventually()
                                                                        }
                                                                    } else {
                                                                        if (!this@OldGroupListActivity.isFinishing) {
                                                                            pd!!.dismiss()
                                                                        }
                                                                        Log.e(
                                                                                "error",
                                                                                e3.message!!
                                                                        )
                                                                    }
                                                                }
                                                            })

                                                        }
                                                    }
                                                }
                                            } else {
                                                if (!this@OldGroupListActivity.isFinishing) {
                                                    pd!!.dismiss()
                                                }
                                                Toast.makeText(this@OldGroupListActivity, e2.message, Toast.LENGTH_SHORT).show()
                                            }
                                        }
                                    })
                                } else {

                                    if (!this@OldGroupListActivity.isFinishing) {
                                        pd!!.dismiss()
                                    }
                                    Toast.makeText(this@OldGroupListActivity, e2.message, Toast.LENGTH_SHORT).show()
                                }
                            }
                        })
                    } else {
                        // A failed group lookup stops this payment before any user lookup and
                        // shows the Parse error text.
                        if (!this@OldGroupListActivity.isFinishing) {
                            pd!!.dismiss()
                        }
                        Toast.makeText(this@OldGroupListActivity, e1.message, Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }
    }


    /**
     * Besides the toolbar, this creates the live query client, loginUser, session and pd, so it
     * must run first in onCreate. A malformed live query URL makes the URI constructor throw, and
     * onCreate catches that.
     */
    private fun setupToolbar() {
        val liveQueryUrl =
                getLiveQueryUrl()
        parseLiveQueryClient = ParseLiveQueryClient.Factory.getClient(URI(liveQueryUrl))
        loginUser = ParseUser.getCurrentUser()
        session = SessionManager(this)
        pd = getProgressDialog(this)

        toolbarTitle.text = "CostSplit"
        toolbarTitle.gravity = Gravity.CENTER
        common_toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.colorWhite))
        setSupportActionBar(common_toolbar)
    }

    /**
     * Created in setupToolbar from getLiveQueryUrl.
     */
    private var parseLiveQueryClient: com.parse.livequery.ParseLiveQueryClient? = null

    /**
     * Lists the groups the user can still retrieve. When online, it queries group_members rows for
     * loginUser with is_user_visible true, newest updatedAt first. include("group_id") brings the
     * group row along, so getParseObject needs no extra fetch. When offline, it shows
     * offlineLayout and a toast instead.
     */
    private fun refreshGroup() {
        pd?.show()
        if (checkInternet(this)) {

            offlineLayout.visibility = View.GONE
            grouplistFragMain.visibility = View.VISIBLE
            //grouplist Query
            val innerQuery = ParseQuery.getQuery<ParseObject>("group_members")

            innerQuery.whereEqualTo("user_id", loginUser!!)
            innerQuery.whereEqualTo("is_user_visible", true)
            innerQuery.include("group_id");
            innerQuery.orderByDescending("updatedAt")

            innerQuery.findInBackground(object : FindCallback<ParseObject> {
                override fun done(objects: MutableList<ParseObject>?, e: ParseException?) {
                    if (e == null) {
                        pd?.dismiss()
                        // The list is cleared only on success, so a failed query leaves the
                        // previous list on screen.
                        groupList!!.clear()
                        if (objects != null && objects.isNotEmpty()) {
                            for (i in 0 until objects.size) {
                                val obj = objects[i].getParseObject("group_id")
                                if (obj != null) {
                                    // Rows without a group are skipped, and so are groups already
                                    // flagged is_retrived. getBoolean reads a missing key as
                                    // false, so a group that lacks the flag is listed.
                                    if (!obj.getBoolean("is_retrived")) {
                                        val model = OldGroupModel()
                                        model.id = obj.objectId
                                        model.name = obj.getString("name")
                                        model.date = obj.createdAt
                                        model.ischeck = false
                                        groupList!!.add(model)
                                    }
                                }
                            }

                        }
                        Log.e("groupList", "$groupList")
                        oldGroupListAdapter!!.notifyDataSetChanged()
                        // When no group qualifies, this screen is skipped and MainActivity opens.
                        hideGroupList()
                    } else {
                        pd?.dismiss()
                        // If the message contains "unauthorized", Parse access is cleared and a
                        // blocking dialog shows the text stored in the session under
                        // costsplit_parse_invalid_key_message. Other errors are only logged.
                        if (e.message!!.contains("unauthorized")) {
                            ParseAccess.destroy()
                            showUnAuthDialog(session!!.getStringSession("costsplit_parse_invalid_key_message"))
                            return
                        }
                        Log.e("error", e.message!!)
                    }
                }
            })
        } else {
            offlineLayout.visibility = View.VISIBLE
            grouplistFragMain.visibility = View.GONE
            pd?.dismiss()
            Toast.makeText(
                    this,
                    resources.getString(R.string.errInternet),
                    Toast.LENGTH_SHORT

            ).show()

        }

    }

    /**
     * Builds a full-width dialog that cannot be cancelled, so the user can only leave through Ok.
     * Ok opens the home screen as a new task, finishes this activity and ends the process with
     * System.exit(1).
     */
    private fun showUnAuthDialog(message: String) {
        try {
            verificationDialog = Dialog(this@OldGroupListActivity)
            verificationDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
            verificationDialog?.setCancelable(false)
            verificationDialog?.setContentView(R.layout.show_logout_instruction_dialog)
            verificationDialog?.window!!.attributes.windowAnimations =
                    R.style.DialogAnimation_top_bootom
            verificationDialog?.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            verificationDialog?.window!!.setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT
            )

            verificationDialog?.findViewById<TextView>(R.id.txtDailog)!!.gravity = Gravity.CENTER_HORIZONTAL

            verificationDialog?.findViewById<TextView>(R.id.txtDailog)!!.text = message

            verificationDialog?.findViewById<TextView>(R.id.txtOk)?.text = "Ok"

            verificationDialog?.findViewById<TextView>(R.id.txtOk)?.setOnClickListener {
                verificationDialog?.dismiss()
                val intent = Intent(Intent.ACTION_MAIN)
                intent.addCategory(Intent.CATEGORY_HOME)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                finish()
                System.exit(1)
            }
            verificationDialog?.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Called after each successful refresh; an empty list means there is nothing to retrieve.
     */
    private fun hideGroupList() {
        if (groupList!!.size == 0) {
            redirectToActivity(
                    this@OldGroupListActivity,
                    MainActivity::class.java,
                    true, null
            )
        }
    }

    /**
     * Connects the recycler to groupList through OldGroupListAdapter. With itemAnimator set to
     * null, notifyDataSetChanged redraws rows without change animations.
     */
    private fun initData() {
        groupList = arrayListOf()
        val mLayoutManager = LinearLayoutManager(this)
        recyclerGroupList.layoutManager = mLayoutManager
        recyclerGroupList.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        recyclerGroupList.itemAnimator = null
        oldGroupListAdapter =
                OldGroupListAdapter(this, groupList!!)

        recyclerGroupList.adapter = oldGroupListAdapter

        recyclerGroupList.addOnItemTouchListener(
                RecyclerTouchListener(
                        this,
                        recyclerGroupList, object : RecyclerTouchListener.ClickListener {
                    override fun onToch(view: View?, motionEvent: MotionEvent) {}

                    // A tap anywhere on the row flips the row's checkbox and copies the new state
                    // into the model at that position. retriveData later reads ischeck from the
                    // models, not from the views.
                    override fun onClick(view: View, position: Int) {
                        val checkbox = view.findViewById<CheckBox>(R.id.checkbox)
                        checkbox.isChecked = !checkbox.isChecked
                        groupList!![position].ischeck = checkbox.isChecked

                    }

                    override fun onLongClick(view: View?, position: Int, motionEvent: MotionEvent) {}
                })
        )
    }

    interface TaskCompleted {
        fun onTaskComplete(result: Int?)
    }

    class DownloadImageTask : AsyncTask<String, Void, Bitmap>() {
        /**
         * Runs off the main thread and treats params[0] as the address; a malformed one throws in
         * the URL constructor. It opens an HttpURLConnection for input and decodes the response
         * stream into a Bitmap with BitmapFactory.
         */
        override fun doInBackground(vararg params: String): Bitmap {
            val url = URL(params[0])
            val connection = url
                    .openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()
            val input = connection.inputStream
            return BitmapFactory.decodeStream(input)
        }

        override fun onPostExecute(result: Bitmap) {
        }
    }

}
