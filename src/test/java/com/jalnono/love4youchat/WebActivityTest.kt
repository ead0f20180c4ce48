/*
 * Robolectric tests of WebActivity: a link is written to the package's private preferences under
 * "LINK", the key CheckConfig.KEY holds, before the activity is built, and the WebView must load
 * it. Popups come from openPopup in WeberTest.kt, so they arrive the way a page's new-window
 * request would. A popup must stay open while it navigates to another host and close once it
 * reaches a URL under the stored link. Back must step the popup alone while it is open and the
 * main page after it closes.
 */
package com.jalnono.love4youchat

import android.content.Context

import com.jalnono.love4youchat.config.openPopup

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {
    @Test
    fun showsTheStoredLinkWithPopupsAndBack() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE).edit().putString("LINK", "https://chat.test/").commit()
        val activity = Robolectric.buildActivity(WebActivity::class.java).setup().get()
        val webView = activity.webView!!
        assertEquals("https://chat.test/", shadowOf(webView).lastLoadedUrl)

        val popup = openPopup(webView).first
        val client = shadowOf(popup).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(popup, "https://other.test/"))
        assertNotNull(popup.parent)
        // This URL begins with the stored link, so the popup is expected to leave the view tree.
        assertFalse(client.shouldOverrideUrlLoading(popup, "https://chat.test/room"))
        assertNull(popup.parent)

        // Back steps the popup alone while it can go back, and the main page once it is closed.
        val second = openPopup(webView).first
        // The popup gets three entries and the main page two, so each can go back one step before
        // the first Back.
        listOf("a", "b", "c").forEach { shadowOf(second).pushEntryToHistory("https://other.test/$it") }
        listOf("", "room").forEach { shadowOf(webView).pushEntryToHistory("https://chat.test/$it") }
        activity.onBackPressed()
        // The main page can still go back, so the first Back was spent on the open popup.
        assertTrue(webView.canGoBack())
        shadowOf(second).webChromeClient.onCloseWindow(second)
        activity.onBackPressed()
        // With the popup closed, Back stepped the main page from "room" to its first entry,
        // leaving no history.
        assertFalse(webView.canGoBack())
    }
}
