package com.zenrelin.original

import android.content.Context
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ReleaseServer

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun launchLoadsTheSiteFromThePrimaryConfig() {
        writeConfig(folder.root, "primary/config.json", 7, "https://localhost:8443/home")
        ReleaseServer(folder.root).use {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            waitUntil { shadowOf(activity.webView).lastLoadedUrl != null }
            assertEquals("https://localhost:8443/home", shadowOf(activity.webView).lastLoadedUrl)
            assertEquals(7L, activity.getPreferences(Context.MODE_PRIVATE).getLong("config_revision", 0))
            assertEquals("localhost", activity.allowedHost)
            assertEquals(View.VISIBLE, activity.statusLayout.visibility)
        }
    }
}
