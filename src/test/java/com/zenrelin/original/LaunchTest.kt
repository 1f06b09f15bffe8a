/*
 * Robolectric tests of how MainActivity chooses the page it loads at start. Each test writes
 * config files into a temporary folder and serves them from the stub release server inside use,
 * which closes it afterwards. The cases are: a primary config, a mirror used when the primary's
 * revision is older than the stored one, an unusable config with retry, deep-link extras, and a
 * blocked start while a package with a given name is installed.
 */
package com.zenrelin.original

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.view.View
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ReleaseServer

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Runs the activity through setup, with an optional launch intent.
     */
    private fun launch(intent: Intent? = null) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun loadedUrl(activity: MainActivity): String {
        waitUntil { shadowOf(activity.webView).lastLoadedUrl != null || activity.errorShown }
        // When an error shows instead of a page, this returns "error: " plus the status text, so a
        // failing assert shows the message.
        return shadowOf(activity.webView).lastLoadedUrl ?: "error: ${activity.statusText.text}"
    }

    @Test
    fun launchLoadsTheSiteFromThePrimaryConfig() {
        writeConfig(folder.root, "primary/config.json", 7, "https://localhost:8443/home")
        ReleaseServer(folder.root).use {
            val activity = launch()
            assertEquals("https://localhost:8443/home", loadedUrl(activity))
            // The accepted revision is stored in the activity's preferences under config_revision.
            assertEquals(7L, activity.getPreferences(Context.MODE_PRIVATE).getLong("config_revision", 0))
            // allowedHost holds the site's host without its port.
            assertEquals("localhost", activity.allowedHost)
        }
    }

    @Test
    fun mirrorServesWhenThePrimaryIsOlderThanTheStoredRevision() {
        writeConfig(folder.root, "primary/config.json", 4, "https://localhost:8443/old")
        writeConfig(folder.root, "mirror/config.json", 5, "https://localhost:8443/new")
        ReleaseServer(folder.root).use {
            // "MainActivity" is the preferences file that getPreferences uses for this activity.
            // commit writes it before the launch.
            RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .edit().putLong("config_revision", 5).commit()
            assertEquals("https://localhost:8443/new", loadedUrl(launch()))
        }
    }

    @Test
    fun noUsableConfigShowsTheErrorAndRetryLoadsAgain() {
        File(folder.root, "primary").mkdirs()
        // The primary holds invalid JSON and there is no mirror yet.
        File(folder.root, "primary/config.json").writeText("{not json")
        ReleaseServer(folder.root).use {
            val activity = launch()
            waitUntil { activity.errorShown }
            assertEquals(activity.getString(R.string.error_config_unavailable), activity.statusText.text.toString())
            assertEquals(View.VISIBLE, activity.btnRetry.visibility)
            assertNull(shadowOf(activity.webView).lastLoadedUrl)

            // The mirror appears only after the error, so the retry has to fetch the configs
            // again.
            writeConfig(folder.root, "mirror/config.json", 1, "https://localhost:8443/site")
            activity.btnRetry.performClick()
            // The retry button is hidden as soon as it is clicked, before the load finishes.
            assertEquals(View.GONE, activity.btnRetry.visibility)
            assertEquals("https://localhost:8443/site", loadedUrl(activity))
        }
    }

    @Test
    fun deepLinkOfTheOwnHostWinsOnceAndAForeignOneDoesNot() {
        writeConfig(folder.root, "primary/config.json", 1, "https://localhost:8443/site")
        ReleaseServer(folder.root).use {
            // A link extra on the config's own host is loaded instead of the site URL.
            val link = Intent().putExtra("link", "https://localhost:8443/film/9")
            val controller = Robolectric.buildActivity(MainActivity::class.java, link).setup()
            val activity = controller.get()
            assertEquals("https://localhost:8443/film/9", loadedUrl(activity))

            // A foreign OPEN_URL is not loaded. The site URL loads, and launchUrl is cleared.
            controller.newIntent(Intent().putExtra("OPEN_URL", "https://elsewhere.example/film/9"))
            waitUntil { shadowOf(activity.webView).lastLoadedUrl == "https://localhost:8443/site" }
            assertNull(activity.launchUrl)
        }
    }

    @Test
    fun aProxyAppBlocksAndItsRemovalReloadsOnResume() {
        writeConfig(folder.root, "primary/config.json", 1, "https://localhost:8443/site")
        ReleaseServer(folder.root).use {
            val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
            // While a package with this name is installed, the activity blocks at start.
            packages.installPackage(PackageInfo().apply { packageName = "com.guoshi.httpcanary" })
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            val activity = controller.get()
            assertEquals(activity.getString(R.string.error_proxy_app), activity.statusText.text.toString())
            assertEquals(View.GONE, activity.btnRetry.visibility)
            // The block shows about:blank and no retry button.
            assertEquals("about:blank", shadowOf(activity.webView).lastLoadedUrl)

            packages.deletePackage("com.guoshi.httpcanary")
            // Pausing and resuming checks again, and with the package removed the site loads.
            controller.pause().resume()
            waitUntil { shadowOf(activity.webView).lastLoadedUrl == "https://localhost:8443/site" }
        }
    }
}
