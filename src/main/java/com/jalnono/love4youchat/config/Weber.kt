/*
 * Hosts a WebView that opens the address stored in shared preferences under CheckConfig.KEY and
 * keeps that address's scheme and host in target_url_prefix. When a page opens a new window, the
 * chrome client builds a popup WebView inside mContainer and hands it back through the
 * WebViewTransport message. The web client closes that popup once a link leads back to the stored
 * scheme and host. File inputs store the page's callback in uploadMessage and start a chooser
 * activity, and onActivityResult delivers the chosen Uris and clears the callback. onCreate must
 * run first, because the other callbacks use webView and mContainer with !!.
 */
package com.jalnono.love4youchat.config

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Build.VERSION_CODES.LOLLIPOP
import android.os.Bundle
import android.os.Message
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity

import com.jalnono.love4youchat.R

class Weber : AppCompatActivity() {

    /**
     * Set in onCreate from the layout; state saving, state restoring and back handling all
     * dereference it with !!.
     */
    internal var webView: WebView? = null

    private var mUploadMessage: ValueCallback<Uri>? = null
    /**
     * Passed to startActivityForResult by onShowFileChooser and matched again in onActivityResult
     * to route the result.
     */
    val REQUEST_SELECT_FILE = 100
    private val FILECHOOSER_RESULTCODE = 101
    /**
     * Pending multi-file callback; only one is held, since a new chooser request first answers the
     * old one with null.
     */
    var uploadMessage: ValueCallback<Array<Uri>>? = null

    private var mContainer: FrameLayout? = null

    /**
     * Tracks one popup: each onCreateWindow call overwrites this reference with the window it
     * creates.
     */
    private var mWebviewPop: WebView? = null

    private var target_url_prefix: String? = null

    public override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // When a saved state exists, onCreate skips loading the stored URL, so the page history
        // comes back only through this call.
        webView!!.restoreState(savedInstanceState)
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView!!.saveState(outState)
    }



    inner class UriWebViewClient() : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, urlNewString: String): Boolean {
            val uri = Uri.parse(urlNewString)
            val host = uri.host
            Log.d("tag", "url " + urlNewString + "host " + host)
            // Both branches return false, so WebView always loads the URL itself. A URL on the
            // linked site (the link's scheme and host) only adds closing the open popup first.
            if (uri.scheme + "://" + host == target_url_prefix) {
                // Close any open popup window
                if (mWebviewPop != null) {
                    mWebviewPop!!.visibility = View.GONE
                    // The popup is detached from the container before its reference is dropped, so
                    // the view does not stay on screen.
                    mContainer!!.removeView(mWebviewPop)
                    mWebviewPop = null
                }
                return false
            }
            return false
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, e: SslError) {
            Log.d("tag", "onReceivedSslError")

        }

    }

    inner class UriChromeClient() : WebChromeClient() {
        override fun onCloseWindow(window: WebView) {
            super.onCloseWindow(window)
            // Removes whichever window is closing. The reference is cleared only when that window
            // is the tracked popup, so a different window closing leaves the current popup alone.
            mContainer!!.removeView(window)
            if (window == mWebviewPop) mWebviewPop = null
        }

        @SuppressLint("SetJavaScriptEnabled")
        override fun onCreateWindow(
            view: WebView,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message
        ): Boolean {

            // The popup gets the same client classes, so its links and any windows it opens follow
            // the same rules as the main view.
            mWebviewPop = WebView(this@Weber)
            mWebviewPop!!.isVerticalScrollBarEnabled = false
            mWebviewPop!!.isHorizontalScrollBarEnabled = false
            mWebviewPop!!.webViewClient = UriWebViewClient()
            mWebviewPop!!.webChromeClient = UriChromeClient()
            mWebviewPop!!.settings.javaScriptEnabled = true
            mWebviewPop!!.settings.pluginState = WebSettings.PluginState.ON
            mWebviewPop!!.settings.setSupportMultipleWindows(true)
            mWebviewPop!!.settings.setJavaScriptCanOpenWindowsAutomatically(true)
            mWebviewPop!!.settings.domStorageEnabled = true

            if (Build.VERSION.SDK_INT >= LOLLIPOP) {

                // Third-party cookie acceptance is set per WebView, so the popup needs its own
                // call alongside the one in onCreate.
                CookieManager.getInstance().setAcceptThirdPartyCookies(mWebviewPop, true)
            } else {
                CookieManager.getInstance().acceptCookie()
            }

            mWebviewPop!!.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams
                    .MATCH_PARENT
            )
            mContainer!!.addView(mWebviewPop)
            // Putting the popup into the WebViewTransport and sending the message makes WebView
            // load the requested window there; returning true reports that a window was created.
            val transport = resultMsg.obj as WebView.WebViewTransport
            transport.webView = mWebviewPop
            resultMsg.sendToTarget()

            return true
        }

        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams
        ): Boolean {
            // Double check that we don't have any existing callbacks
            if (uploadMessage != null) {
                // Answering the earlier request with null ends it, so the page is not left waiting
                // on a callback that will never fire.
                uploadMessage!!.onReceiveValue(null)
                uploadMessage = null
            }

            uploadMessage = filePathCallback

            // Below Lollipop no chooser is started, yet the method still returns true while
            // holding the callback.
            if (Build.VERSION.SDK_INT >= LOLLIPOP) {
                val intent = fileChooserParams.createIntent()
                try {
                    startActivityForResult(intent, REQUEST_SELECT_FILE)
                } catch (e: ActivityNotFoundException) {
                    uploadMessage = null
                    Toast.makeText(
                        this@Weber, "Cannot open file chooser",
                        Toast.LENGTH_LONG
                    ).show()
                    // The callback is cleared before false is returned, which tells WebView no
                    // chooser was shown.
                    return false
                }

            }

            return true
        }

    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // With requestCode 100 the else branch runs. There, parseResult turns the result code and
        // intent into a Uri array, or null when the user cancels.
        if (requestCode != REQUEST_SELECT_FILE) {
            if (requestCode != FILECHOOSER_RESULTCODE || null == mUploadMessage) {
                return
            }
            var result: Uri? = null
            if (intent != null && resultCode == RESULT_OK) {
                result = intent.data
            }
            mUploadMessage!!.onReceiveValue(result)
            // Cleared after answering, because each callback is answered once.
            mUploadMessage = null
        } else {
            if (null == uploadMessage) return
            if (Build.VERSION.SDK_INT >= LOLLIPOP) {
                uploadMessage!!.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent))
            }
            uploadMessage = null
        }
    }

    override fun onBackPressed() {

        // A popup with no history of its own does not consume the press; the main WebView goes
        // back instead and the popup stays open.
        if (mWebviewPop != null) {
            if (mWebviewPop!!.canGoBack()) {
                mWebviewPop?.goBack()
                return
            }
        }

        if (webView!!.canGoBack()) {
            webView!!.goBack()
        } else {
            super.onBackPressed()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @RequiresApi(api = Build.VERSION_CODES.O)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Locks the screen to portrait.
        requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.web_activity)
        webView = this.findViewById(R.id.webView)
        mContainer = findViewById(R.id.frame_layout)

        val sharedPreferences = this.getSharedPreferences(
            this.packageName,
            Context.MODE_PRIVATE
        )

        webView!!.webViewClient = UriWebViewClient()
        webView!!.webChromeClient = UriChromeClient()
        webView!!.settings.javaScriptEnabled = true
        webView!!.settings.setSupportMultipleWindows(true)
        webView!!.settings.setJavaScriptCanOpenWindowsAutomatically(true)
        webView!!.settings.loadWithOverviewMode = true
        webView!!.settings.useWideViewPort = true

        if (Build.VERSION.SDK_INT >= LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true)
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

        // On recreation the saved state supplies the page through onRestoreInstanceState instead
        // of a fresh load; target_url_prefix is not set on this path.
        if (savedInstanceState == null) {

            val url = sharedPreferences.getString(CheckConfig.KEY, null)

            if (url == "politics") {
                webView!!.loadUrl("")
            } else if (url != null) {
                // Any other stored string is loaded as given and also becomes the site whose links
                // close popups.
                webView!!.loadUrl(url)
                val target_url_prefix_uri = Uri.parse(url)
                target_url_prefix =
                    target_url_prefix_uri.scheme + "://" + target_url_prefix_uri.host
            }

        }
    }

    public override fun onDestroy() {
        // Both WebViews are destroyed before the activity finishes tearing down.
        webView?.destroy()
        mWebviewPop?.destroy()
        super.onDestroy()
    }

}
