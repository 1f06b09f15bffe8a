/*
 * Fetches the update configuration on the IO dispatcher, asking for nothing older than the
 * revision stored in preferences. It then records any newer revision, copies the site, APK and
 * version values onto the activity, and loads the start page. A missing configuration is logged,
 * reported and shown as an error instead.
 */
package app.update

import android.content.Context
import android.net.Uri
import android.util.Log
import com.zenrelin.original.MainActivity
import com.zenrelin.original.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ConfigFetcher(
    private val activity: MainActivity
) {

    suspend operator fun invoke() {
        val prefs = activity.getPreferences(Context.MODE_PRIVATE)
        val minimumRevision = prefs.getLong("config_revision", 0L)
        val updateConfig = activity.updateConfig
        val config = withContext(Dispatchers.IO) {
            (FetchUpdateCoroutine(updateConfig, minimumRevision, null) as suspend CoroutineScope.() -> AppConfig?)(this)
        }
        if (config == null) {
            Log.w("VidoraConnection", "No usable configuration (minimum revision: $minimumRevision)")
            activity.diagnostics.recordFailure(
                FailureStage.CONFIG_UNAVAILABLE,
                null
            )
            val message = activity.getString(R.string.error_config_unavailable)
            activity.showError(message)
            return
        }
        if (activity.blocked) return
        // The stored revision only ever rises: with 5 stored, a config at revision 7 writes 7, and
        // one at revision 5 writes nothing.
        if (config.revision > minimumRevision) {
            activity.getPreferences(Context.MODE_PRIVATE).edit().putLong(
                "config_revision",
                config.revision
            ).apply()
        }
        var startUrl = config.siteUrl
        activity.allowedHost = Uri.parse(startUrl).host
        activity.cachedUrl = startUrl
        activity.apkUrl = config.apkUrl
        activity.pendingVersion = config.version
        val deep = activity.launchUrl
        // The launch URL is used only once, and it replaces the site URL only when isOwnHost
        // accepts it.
        activity.launchUrl = null
        if (deep != null && activity.isOwnHost(deep)) {
            startUrl = deep
        }
        activity.webView.loadUrl(startUrl)
    }
}
