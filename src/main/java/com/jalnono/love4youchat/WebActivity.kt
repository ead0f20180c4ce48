/*
 * Shows a web page in a full-screen WebView whose address is read from shared preferences under
 * "LINK", and places pages it opens as new windows in a second WebView stacked in the same frame
 * layout. onCreate configures the main view, attaches both custom clients and, on a fresh start,
 * loads the stored address and records its scheme and host in target_url_prefix. The chrome client
 * creates the popup view when a page requests a new window and removes it when the page closes
 * that window. The web client also removes the popup once a navigation returns to the recorded
 * scheme and host. Back presses act on the popup before the main view, and onDestroy destroys
 * both.
 */
package com.jalnono.love4youchat

import android.content.Context
import android.content.pm.ActivityInfo
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity

class WebActivity : AppCompatActivity() {
    internal var webView: WebView? = null
    private var target_url_prefix: String? = null
    /**
     * Holds the popup WebView made by onCreateWindow; it is null when no popup is attached, and
     * each new window request assigns a fresh view to it.
     */
    private var mWebviewPop: WebView? = null
    private var mContainer: FrameLayout? = null


    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        // This runs after onCreate, so webView is already set; on a restart onCreate skips loading
        // and the history comes from this bundle instead.
        webView!!.restoreState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Save the state of the WebView
        webView!!.saveState(outState)
    }

    override fun onBackPressed() {
        // The popup's history is used first, then the main view's, and only when neither can go
        // back does the default back handling run.
        if (mWebviewPop != null && mWebviewPop!!.canGoBack()) {
            mWebviewPop?.goBack()
            return
        }
        if (webView!!.canGoBack()) {
            webView!!.goBack()
        } else {
            super.onBackPressed()
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.web_activity)

        webView = findViewById(R.id.webView)
        mContainer = findViewById(R.id.frame_layout)

        val prefs = this.getSharedPreferences(packageName, Context.MODE_PRIVATE)

        webView!!.webViewClient = UriWebViewClient()
        webView!!.webChromeClient = UriChromeClient()


        webView!!.settings.javaScriptEnabled = true
        // Multiple-window support plus automatic window opening is what makes the WebView call
        // UriChromeClient.onCreateWindow for script-opened windows.
        webView!!.settings.setSupportMultipleWindows(true)
        webView!!.settings.javaScriptCanOpenWindowsAutomatically = true
        webView!!.settings.loadWithOverviewMode = true
        webView!!.settings.useWideViewPort = true
        // From Lollipop on, third-party cookies are enabled per WebView; the older branch only
        // queries acceptCookie, which returns the current setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        } else {
            CookieManager.getInstance().acceptCookie()
        }
        webView!!.settings.setSupportZoom(true)
        webView!!.settings.builtInZoomControls = true
        webView!!.settings.displayZoomControls = false
        webView!!.settings.pluginState = WebSettings.PluginState.ON
        webView!!.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY)
        webView!!.isScrollbarFadingEnabled = false
        webView!!.settings.domStorageEnabled = true


        if (savedInstanceState == null) { // load only on fresh start
            val url = prefs.getString("LINK", null)
            if (url == "politics") // this stored value means nothing is loaded
                webView!!.loadUrl("")
            else
                if (url != null) {
                    webView!!.loadUrl(url)
                    val parsed_url = Uri.parse(url)
                    target_url_prefix = parsed_url.scheme + "://" + parsed_url.host
                }

        }

    }

    /**
     * A popup already detached by onCloseWindow or the web client is no longer referenced here.
     */
    override fun onDestroy() {
        if (webView != null) webView!!.destroy()
        if (mWebviewPop != null) mWebviewPop!!.destroy()
        super.onDestroy()
    }

    ///////////////// CUSTOM WEB CLIENTS //////////////////
    internal inner class UriWebViewClient : WebViewClient() {

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            Log.d("tag", "onReceivedSslError")
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            val parsed_url = Uri.parse(url)
            val domain = parsed_url.host
            Log.d("tag", "url $url" + "host $domain")
            return if (parsed_url.scheme + "://" + domain == target_url_prefix) { // if on the linked site (same scheme and host), close the popup and load normally
                if (mWebviewPop != null) {
                    mWebviewPop!!.visibility = View.GONE
                    mContainer!!.removeView(mWebviewPop)
                    mWebviewPop = null
                }
                false
            } else {
                false
            }
        }
    }

    internal inner class UriChromeClient : WebChromeClient() {

        /**
         * The new view fills the container above the main view; handing it to the transport in
         * resultMsg and sending the message binds the requested window to it, and returning true
         * reports the window as created.
         */
        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
            mWebviewPop = WebView(this@WebActivity)
            mWebviewPop?.isVerticalScrollBarEnabled = false
            mWebviewPop?.isHorizontalScrollBarEnabled = false
            mWebviewPop?.webViewClient = UriWebViewClient()
            mWebviewPop?.webChromeClient = UriChromeClient()
            mWebviewPop?.settings?.javaScriptEnabled = true
            mWebviewPop?.settings?.pluginState = WebSettings.PluginState.ON
            mWebviewPop?.settings?.setSupportMultipleWindows(true)
            mWebviewPop?.settings?.javaScriptCanOpenWindowsAutomatically = true
            mWebviewPop?.settings?.domStorageEnabled = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().setAcceptThirdPartyCookies(mWebviewPop, true)
            } else {
                CookieManager.getInstance().acceptCookie()
            }
            mWebviewPop?.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            mContainer!!.addView(mWebviewPop)
            val transport = resultMsg.obj as WebView.WebViewTransport
            transport.webView = mWebviewPop
            resultMsg.sendToTarget()
            return true
        }


        override fun onCloseWindow(window: WebView) {
            super.onCloseWindow(window)
            mContainer!!.removeView(window)
            // The reference is cleared only when the closed window is the current popup.
            if (window == mWebviewPop) mWebviewPop = null
        }


    }


}
