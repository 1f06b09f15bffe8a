package com.zenrelin.original

import android.os.Looper
import java.io.File
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until the condition holds; background work (OkHttp, IO) runs meanwhile. */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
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
