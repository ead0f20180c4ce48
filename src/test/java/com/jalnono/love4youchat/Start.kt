package com.jalnono.love4youchat

import android.app.Activity

import com.jalnono.love4youchat.config.Weber

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import kotlin.system.exitProcess

// The start (no test; `mvn test` does not run it): runs the app as Android would, in Robolectric.
// It launches the manifest's launcher activity, follows the activity that it starts and prints
// what Weber's WebView loaded.
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The manifest's launcher activity; the !! fails the run if the package declares none.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        // The intent the launcher started is reused so that Weber gets the same extras and flags.
        val started = shadowOf(Robolectric.buildActivity(launcher, launch).setup().get()).nextStartedActivity
        val weber = Robolectric.buildActivity(Weber::class.java, started).setup().get()
        println("${launcher.simpleName} opened ${weber.javaClass.simpleName}, which loaded: " +
            shadowOf(weber.webView).lastLoadedUrl)
    }
}

/**
 * Runs Start directly through JUnit.
 */
fun main() {
    val result = JUnitCore.runClasses(Start::class.java)
    result.failures.forEach { println(it.trace) }
    // The exit code is 0 only when the run passed, and 1 otherwise.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
