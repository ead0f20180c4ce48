/*
 * openPopup and Robolectric tests of Weber as the launcher opens it: launch() builds CheckConfig,
 * checks that it finished and builds Weber from the intent it started. The tests check the loaded
 * URL and WebView settings, popups over the frame layout, Back across popup and page, history
 * across recreation, and the file input. The fields app, link and prefs are shared by every test.
 * The answers list collects what the file callback receives.
 */
package com.jalnono.love4youchat.config

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout

import com.jalnono.love4youchat.R

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** A page's new-window request, as the engine makes it; returns the popup and whether the message was sent. */
fun openPopup(webView: WebView): Pair<WebView, Boolean> {
    var sent = false
    val transport = webView.WebViewTransport()
    // The handler flips sent only when the message is dispatched, which the chrome client triggers
    // by sending it after putting the popup in the transport.
    val msg = Message.obtain(Handler(Looper.getMainLooper()) { sent = true; true }, 1, transport)
    // The chrome client must accept the window request by returning true.
    assertTrue(shadowOf(webView).webChromeClient.onCreateWindow(webView, false, true, msg))
    // Running the main looper's queue dispatches the sent message before sent is read.
    shadowOf(Looper.getMainLooper()).idle()
    return Pair(transport.webView, sent)
}

@RunWith(RobolectricTestRunner::class)
class WeberTest {
    private val app = RuntimeEnvironment.getApplication()
    private val link = app.getString(R.string.link)
    private val prefs = app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE)

    /** Weber as the launcher opens it. */
    private fun launch(): ActivityController<Weber> {
        val checkConfig = Robolectric.buildActivity(CheckConfig::class.java).setup().get()
        assertTrue(checkConfig.isFinishing)
        // Weber is built from the intent CheckConfig started, so it sees exactly what the launcher
        // passed.
        return Robolectric.buildActivity(Weber::class.java, shadowOf(checkConfig).nextStartedActivity).setup()
    }

    @Test
    fun launcherStoresTheLinkAndWeberLoadsIt() {
        val webView = launch().get().webView!!
        assertEquals(link, prefs.getString(CheckConfig.KEY, null))
        assertEquals(link, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertTrue(webView.settings.supportZoom() && webView.settings.builtInZoomControls)
    }

    @Test
    fun storedPoliticsLoadsEmptyAndNoLinkLoadsNothing() {
        prefs.edit().putString(CheckConfig.KEY, "politics").commit()
        // A stored "politics" value is expected to produce a load of the empty string.
        assertEquals("", shadowOf(Robolectric.buildActivity(Weber::class.java).setup().get().webView).lastLoadedUrl)
        prefs.edit().remove(CheckConfig.KEY).commit()
        // With the key removed, nothing is loaded at all, so lastLoadedUrl stays null.
        assertNull(shadowOf(Robolectric.buildActivity(Weber::class.java).setup().get().webView).lastLoadedUrl)
    }

    @Test
    fun popupCoversThePageAndClosesOnTheLinkedSite() {
        val weber = launch().get()
        val frame = weber.findViewById<FrameLayout>(R.id.frame_layout)
        val (popup, sent) = openPopup(weber.webView!!)
        assertTrue(sent)
        assertSame(frame, popup.parent)
        // The popup fills the frame's height and so covers the main page.
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, popup.layoutParams.height)
        shadowOf(popup).webChromeClient.onCloseWindow(popup)
        assertNull(popup.parent)

        val second = openPopup(weber.webView!!).first
        val client = shadowOf(second).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(second, "http://example.org/"))
        // A URL differing from the link only in scheme does not count as the linked site, so the
        // popup stays.
        assertFalse(client.shouldOverrideUrlLoading(second, link.replace("http:", "https:")))
        assertSame(frame, second.parent)
        // A URL under the link closes the popup, which is detached and hidden.
        assertFalse(client.shouldOverrideUrlLoading(second, link + "chat"))
        assertNull(second.parent)
        assertEquals(View.GONE, second.visibility)
    }

    @Test
    fun backGoesBackInThePopupUntilClosedThenThePageThenCloses() {
        val weber = launch().get()
        val webView = weber.webView!!
        shadowOf(webView).pushEntryToHistory(link)
        shadowOf(webView).pushEntryToHistory(link + "chat")
        val popup = openPopup(webView).first
        shadowOf(popup).pushEntryToHistory(link + "a")
        shadowOf(popup).pushEntryToHistory(link + "b")
        shadowOf(popup).pushEntryToHistory(link + "c")

        // The first Back only moves the popup from c to b, so both views can still go back.
        weber.onBackPressed()
        assertTrue(popup.canGoBack())
        assertTrue(webView.canGoBack())
        // Once the page closes the popup, Back is the main page's again.
        shadowOf(popup).webChromeClient.onCloseWindow(popup)
        // With the popup closed, Back moves the main page from link+"chat" to link.
        weber.onBackPressed()
        assertFalse(webView.canGoBack())
        assertFalse(weber.isFinishing)
        // Once the page has no history, Back finishes the activity.
        weber.onBackPressed()
        assertTrue(weber.isFinishing)
    }

    @Test
    fun recreationRestoresHistoryWithoutLoadingAgain() {
        val controller = launch()
        controller.recreate()
        // A recreated Weber does not load the link again; lastLoadedUrl stays null.
        assertNull(shadowOf(controller.get().webView).lastLoadedUrl)

        shadowOf(controller.get().webView).pushEntryToHistory(link)
        shadowOf(controller.get().webView).pushEntryToHistory(link + "chat")
        // Two history entries must survive recreation, with link+"chat" still current.
        controller.recreate()
        val webView = controller.get().webView!!
        assertTrue(webView.canGoBack())
        assertEquals(link + "chat", webView.copyBackForwardList().currentItem!!.url)
    }

    /**
     * Minimal chooser parameters that ask for any file through ACTION_GET_CONTENT.
     */
    private val chooser = object : WebChromeClient.FileChooserParams() {
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
    }

    /** What the page's file input receives. */
    private val answers = mutableListOf<Array<Uri>?>()
    /**
     * Each value handed to the page, including null, is appended. JUnit builds a new instance per
     * test, so the list starts empty in each.
     */
    private val callback = ValueCallback<Array<Uri>> { answers.add(it) }

    @Test
    fun fileInputHandsThePickedFileOrNullToThePage() {
        val weber = launch().get()
        val webView = weber.webView!!
        val chrome = shadowOf(webView).webChromeClient

        // The request returns true and starts a picker for result under REQUEST_SELECT_FILE. A
        // RESULT_OK carrying a Uri reaches the page as a one-element array.
        assertTrue(chrome.onShowFileChooser(webView, callback, chooser))
        val started = shadowOf(weber).nextStartedActivityForResult
        assertEquals(weber.REQUEST_SELECT_FILE, started.requestCode)
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        val file = Uri.parse("content://files/photo.jpg")
        shadowOf(weber).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), answers.single())

        // A second request answers the pending one with null; a cancel hands null; then none is left.
        chrome.onShowFileChooser(webView, callback, chooser)
        // The second request answers the still-pending first one with null, so there are two
        // answers.
        chrome.onShowFileChooser(webView, callback, chooser)
        assertEquals(2, answers.size)
        assertNull(answers[1])
        val intent = shadowOf(weber).nextStartedActivityForResult.intent
        // The cancel hands null to the pending callback. The later RESULT_OK finds none pending,
        // so the count stays at 3.
        shadowOf(weber).receiveResult(intent, Activity.RESULT_CANCELED, null)
        shadowOf(weber).receiveResult(intent, Activity.RESULT_OK, Intent().setData(file))
        assertEquals(3, answers.size)
        assertNull(answers[2])
    }

    @Test
    fun noFileChooserAppShowsAToastAndReturnsFalse() {
        // Starting an activity that no app resolves now fails, as it would on a device without a
        // file picker.
        shadowOf(app).checkActivities(true)
        val weber = launch().get()
        assertFalse(shadowOf(weber.webView).webChromeClient.onShowFileChooser(weber.webView!!, callback, chooser))
        assertEquals("Cannot open file chooser", ShadowToast.getTextOfLatestToast())
        assertTrue(answers.isEmpty())
    }
}
