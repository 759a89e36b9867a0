/*
 * Lets the user pick a currency from rows of the Parse "currency" class, with a toolbar search
 * that filters the list, and returns the choice to the caller as JSON. onCreate sets up the
 * toolbar, builds the progress dialog and starts the query. The query callback fills currencyList,
 * then builds the adapter and the click listener that returns the picked item and finishes. The
 * search callbacks pass the query text to the adapter's filter and show either the list or the
 * instructions text, depending on the filtered count. currencyAdapter is assigned only inside the
 * query callback.
 */
package com.renrifen.costsplit.ui.selectcurrency

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.renrifen.costsplit.R
import com.renrifen.costsplit.interfaces.CurrencyTouchListner
import com.renrifen.costsplit.ui.base.BaseActivity
import com.renrifen.costsplit.ui.utils.ToolbarUtils
import com.renrifen.costsplit.ui.utils.Utils
import com.parse.ParseObject
import com.parse.ParseQuery

import kotlinx.android.synthetic.main.activity_select_currency.*

import java.util.ArrayList

class SelectCurrencyActivity : BaseActivity(), SearchView.OnQueryTextListener {
    private var searchView: SearchView? = null
    /**
     * Filled by the query callback; the adapter receives this same list instance.
     */
    var currencyList = ArrayList<Currency>()
    var currencyAdapter: CurrencyAdapter? = null
    /**
     * Created in onCreate before getCurrencyData runs, because getCurrencyData uses it with a
     * non-null assertion.
     */
    var pd: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_currency)
        // Only exceptions thrown during setup are caught here; the query callback runs later,
        // outside this block.
        try {
            setupToolbar()
            pd = getProgressDialog(this)
            getCurrencyData()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun getCurrencyData() {
        if (!isFinishing) {
            // The dialog is shown and dismissed only while the activity is not finishing.
            pd!!.show()
        }
        val query = ParseQuery.getQuery<ParseObject>("currency")
        query.findInBackground { objects, e ->

            if (e == null) {
                // Each row becomes a Currency holding code, name, symbol and the object id as
                // currency_id. For example, three rows give i = 0, 1, 2, and the dialog closes at
                // i == 2.
                for (i in objects.indices) {
                    val currency = Currency()
                    val `object`: ParseObject = objects.get(i)
                    currency.code = `object`.getString("code")
                    currency.currency_id = `object`.getObjectId()
                    currency.name = `object`.getString("name")
                    currency.symbol = `object`.getString("symbol")
                    currencyList.add(currency)
                    // The dialog is dismissed only once, after the last record is added. A query
                    // with no rows never reaches this branch.
                    if (i == objects.size - 1) {
                        if (!isFinishing) {
                            pd!!.dismiss()
                        }

                    }
                }
            } else {
                // A failed query closes the dialog and shows the error; the list stays empty.
                if (!isFinishing) {
                    pd!!.dismiss()
                }
                Utils.showToast(this, e.message + " ")
            }
            // This setup runs after both success and failure, so a failed query still binds an
            // adapter over the empty list.
            recyclerCurrency.addItemDecoration(
                DividerItemDecoration(
                    this,
                    DividerItemDecoration.VERTICAL
                )
            );
            recyclerCurrency.layoutManager = LinearLayoutManager(this)
            // The vertical divider is added before the adapter is set; this horizontal one is
            // added after it.
            val dividerItemDecoration = DividerItemDecoration(
                this,
                DividerItemDecoration.HORIZONTAL
            )
            // Returns the picked currency to the caller as JSON
            val listner = object : CurrencyTouchListner {
                override fun onItemClick(currency: Currency) {
                    val gson = Gson()
                    // The whole Currency is serialized with Gson, and the caller reads it from the
                    // "currencyResult" extra.
                    val currencyJson = gson.toJson(currency);
                    val returnIntent = Intent()
                    returnIntent.putExtra("currencyResult", currencyJson)
                    setResult(RESULT_OK, returnIntent)
                    finish()
                }
            }
            currencyAdapter = CurrencyAdapter(this, currencyList, listner)
            recyclerCurrency.setAdapter(currencyAdapter)
            recyclerCurrency.addItemDecoration(dividerItemDecoration)

        }


    }


    /**
     * Every menu item gets the white search icon; the search view styling below is looked up by id
     * and reapplied on each pass of the loop.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        for (i in 0 until menu!!.size()) {
            menu.getItem(i).setIcon(R.drawable.ic_search_white)
            val searchItem = menu.findItem(R.id.action_search)
            val searchView = searchItem!!.actionView as SearchView
            searchView.queryHint = "Currency search"

            val searchPlate = searchView.findViewById<EditText>(R.id.search_src_text)
            // The query text is white and the hint is light white, so both show on the toolbar.
            searchPlate.setTextColor(ContextCompat.getColor(this, android.R.color.white))
            searchView.findViewById<EditText>(R.id.search_src_text).setHintTextColor(
                ContextCompat.getColor(this, R.color.colorLightWhite)
            )


            val closeButton = searchView.findViewById<ImageView>(R.id.search_close_btn)
            closeButton.setColorFilter(ContextCompat.getColor(this, R.color.colorWhite))
            val searchIcon = searchView.findViewById<ImageView>(R.id.search_button)
            // The safe call skips the tint if the search button view is not found.
            searchIcon?.setColorFilter(ContextCompat.getColor(this, android.R.color.white))

        }
        return super.onPrepareOptionsMenu(menu)
    }


    /**
     * Inflates the search menu and connects the SearchView to this activity's query, close and
     * focus listeners.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_menu, menu)
        val searchItem = menu.findItem(R.id.action_search)
        if (searchItem != null) {
            searchView = searchItem.actionView as SearchView
            searchView?.setOnQueryTextListener(this)
            searchView!!.setOnCloseListener(object : SearchView.OnCloseListener {
                // Shows the full list area again and hides the instructions. Returning true tells
                // SearchView that the listener overrides its default close behaviour.
                override fun onClose(): Boolean {
                    recyclerCurrency.visibility = View.VISIBLE
                    txtCurrencyInstructions.visibility = View.GONE
                    return true
                }
            })
            // When the query field loses focus, the action view collapses and the search view
            // returns to its icon form.
            searchView!!.setOnQueryTextFocusChangeListener(View.OnFocusChangeListener { v, hasFocus ->
                if (!hasFocus) {
                    searchItem.collapseActionView()
                    searchView!!.isIconified = true
                }

            })
        }
        return super.onCreateOptionsMenu(menu)
    }


    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.common_toolbar)
        val title = resources.getString(R.string.strSelectCurrency)
        val titleView = findViewById<TextView>(R.id.toolbarTitle)
        // Sets the toolbar title from the strSelectCurrency string with no icon.
        ToolbarUtils.setToolBarNoIcon(toolbar, this, title, true, titleView)

    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        // An empty filtered list swaps the list for the instructions text. A non-empty one swaps
        // them back. The count is read once the filter has finished.
        currencyAdapter!!.getFilter().filter(query) {
            if (recyclerCurrency?.adapter!!.itemCount == 0) {
                recyclerCurrency.visibility = View.GONE
                txtCurrencyInstructions.visibility = View.VISIBLE

            } else {
                recyclerCurrency.visibility = View.VISIBLE
                txtCurrencyInstructions.visibility = View.GONE
            }
        }
        // Returning false leaves the default submit action to SearchView.
        return false
    }


    /**
     * Runs on every text change, so the list and the instructions swap as the user types. For
     * example, text that matches no currency hides the list and shows the instructions.
     */
    override fun onQueryTextChange(newText: String?): Boolean {
        // The count is read once the filter has finished.
        currencyAdapter!!.getFilter().filter(newText) {
            if (recyclerCurrency?.adapter!!.itemCount == 0) {
                recyclerCurrency.visibility = View.GONE
                txtCurrencyInstructions.visibility = View.VISIBLE

            } else {
                recyclerCurrency.visibility = View.VISIBLE
                txtCurrencyInstructions.visibility = View.GONE
            }
        }
        return false
    }

}
