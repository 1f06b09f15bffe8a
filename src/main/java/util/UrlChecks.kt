package util

import android.net.Uri

object UrlChecks {
    // True for an http or https URL that has a host.
    @JvmStatic
    fun isWebUrl(url: String?): Boolean {
        val uri = Uri.parse(url ?: return false)
        val scheme = uri.scheme ?: return false
        return (scheme.equals("http", ignoreCase = true) || scheme.equals("https", ignoreCase = true)) &&
            !uri.host.isNullOrEmpty()
    }
}
