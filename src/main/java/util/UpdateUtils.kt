package util

import android.net.Uri
import app.update.IsNotEmptyFunction
import app.update.TrimStringFunction

object UpdateUtils {
    // True for an https URL that has a host, as APK and shared links must be.
    @JvmStatic
    fun isAllowedUrl(url: String?): Boolean =
        UrlChecks.isWebUrl(url) && Uri.parse(url).scheme.equals("https", ignoreCase = true)

    // Compares dotted numeric versions part by part, a missing part counting as 0: 1.10 is newer
    // than 1.9, and 1.2 is not newer than 1.2.0.
    @JvmStatic
    fun isNewerVersion(latest: String, current: String): Boolean {
        val latestParts = versionParts(latest)
        val currentParts = versionParts(current)
        for (i in 0 until maxOf(latestParts.size, currentParts.size)) {
            val a = latestParts.getOrElse(i) { 0L }
            val b = currentParts.getOrElse(i) { 0L }
            if (a != b) return a > b
        }
        return false
    }

    private fun versionParts(version: String): List<Long> =
        version.split('.')
            .map { TrimStringFunction.INSTANCE.invoke(it) as String }
            .filter { IsNotEmptyFunction.INSTANCE.invoke(it) as Boolean }
            .map { it.toLongOrNull() ?: 0L }
}
