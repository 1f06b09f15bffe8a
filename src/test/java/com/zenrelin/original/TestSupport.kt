package com.zenrelin.original

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import androidx.core.content.FileProvider
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import stubs.ReleaseServer

/**
 * Runs the main looper (unless idle is false) until the condition holds; background work (OkHttp,
 * IO) runs meanwhile.
 */
fun waitUntil(timeoutMs: Long = 10_000, idle: Boolean = true, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        if (idle) shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/** Writes a release config, as the release API serves it, under root/path. */
fun writeConfig(root: File, path: String, revision: Long, siteUrl: String, version: String = "1.0", apkUrl: String = "") {
    File(root, path).apply { parentFile.mkdirs() }.writeText(
        """{"app_config": {"revision": $revision, "siteUrl": "$siteUrl", "version": "$version", "apkUrl": "$apkUrl"}}"""
    )
}

const val SITE = "https://localhost:8443/site"

/** MainActivity launched as the app starts, once it has loaded SITE from the stub release server. */
fun launchSite(root: File, intent: Intent? = null, version: String = "1.0", apkUrl: String = ""): ActivityController<MainActivity> {
    writeConfig(root, "primary/config.json", 1, SITE, version, apkUrl)
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    // FileProvider keeps the roots of the first test's data folder in a static cache; each test has its own.
    ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache").clear()
    ReleaseServer(root).use {
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        waitUntil { shadowOf(controller.get().webView).lastLoadedUrl == SITE }
        return controller
    }
}

fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
