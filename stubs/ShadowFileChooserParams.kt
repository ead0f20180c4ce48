package com.jalnono.love4youchat.stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

// Stand-in for the device WebView engine's WebChromeClient.FileChooserParams.parseResult, which
// throws under Robolectric. Registered in src/test/resources/robolectric.properties: a file
// chooser's result gives the picked file's Uri for RESULT_OK with data, else null.
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {

    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            val uri = data?.data
            return if (resultCode == Activity.RESULT_OK && uri != null) arrayOf(uri) else null
        }
    }
}
