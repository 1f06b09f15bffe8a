package com.zenrelin.original

import android.view.View
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ReleaseServer

/**
 * The app's start (README): MainActivity launched in Robolectric, its host here, against the stub
 * release server serving stubs/www; prints what the screen then shows and the URL the WebView
 * loaded. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        ReleaseServer(File("stubs/www")).use {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            runCatching { waitUntil { shadowOf(activity.webView).lastLoadedUrl != null || activity.errorShown } }
            fun shown(view: View) = if (view.visibility == View.VISIBLE) "shown" else "hidden"
            println("Status screen: ${shown(activity.statusLayout)}, loader: ${shown(activity.loader)}, " +
                "retry button: ${shown(activity.btnRetry)}")
            println("Status text: ${if (activity.statusText.visibility == View.VISIBLE) activity.statusText.text else "(none)"}")
            println("WebView loaded: ${shadowOf(activity.webView).lastLoadedUrl}")
        }
    }
}
