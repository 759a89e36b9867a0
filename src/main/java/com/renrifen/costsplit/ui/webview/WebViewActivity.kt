/*
 * Opens one fixed address in a JavaScript-enabled WebView scaled to fit the screen. Followed links
 * stay in the same view, and the progress bar takes the page's place until onPageFinished swaps
 * them back.
 */
package com.renrifen.costsplit.ui.webview

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import com.renrifen.costsplit.R
import com.renrifen.costsplit.ui.base.BaseActivity

class WebViewActivity : BaseActivity() {

    private var mWebview: WebView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.web_view)

        // Any exception here, such as findViewById returning null to the !! below, is only
        // printed, and no page is loaded.
        try{

            mWebview = findViewById(R.id.webView)
            mWebview!!.settings.javaScriptEnabled = true
            mWebview!!.settings.useWideViewPort = true
            mWebview!!.settings.loadWithOverviewMode = true
            mWebview!!.webViewClient = object : WebViewClient() {

                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                    mWebview!!.visibility = View.GONE

                    // Returning true after loadUrl keeps the navigation in this WebView instead of
                    // handing it to another app.
                    view.loadUrl(url)
                    return true
                }

                override fun onPageFinished(view: WebView, url: String) {
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    mWebview!!.visibility = View.VISIBLE
                }
            }
            mWebview!!.loadUrl("http://app.example/")
        }catch (e: Exception){
            e.printStackTrace()
        }


    }
}
