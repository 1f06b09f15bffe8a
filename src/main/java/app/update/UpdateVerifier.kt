/*
 * Downloads the update APK with the activity's shared downloader and switches the progress display
 * to indeterminate. It then accepts the file only if it matches this app. Any mismatch, or an
 * archive the package manager cannot read, throws ApkMismatchException.
 */
package app.update

import android.content.pm.PackageManager
import android.os.Build
import android.widget.ProgressBar
import android.widget.TextView
import com.zenrelin.original.MainActivity
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UpdateVerifier(
    private val activity: MainActivity,
    private val url: String,
    private val apkFile: File?,
    private val expectedVersion: String,
    private val progressBar: ProgressBar,
    private val percentText: TextView
) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        val downloader = activity.downloaderLazy.value as UpdateDownloader
        // A null apkFile fails here with a NullPointerException before any request is made.
        downloader.download(
            url,
            apkFile!!,
            DownloadProgressUpdater(progressBar, percentText, activity)
        )
        withContext(Dispatchers.Main) {
            (ShowIndeterminateCoroutine(progressBar, percentText, null) as suspend CoroutineScope.() -> Unit)(this)
        }
        // The downloaded APK must be a newer build of this app with the expected version and the same signing keys.
        val context = downloader.context
        val packageManager = context.packageManager
        val currentInfo = packageManager.getPackageInfo(
            context.packageName,
            PackageManager.GET_SIGNATURES
        )
        val archiveInfo = packageManager.getPackageArchiveInfo(
            apkFile.path,
            PackageManager.GET_SIGNATURES
        )
        ?: throw ApkMismatchException()
        val currentSignatures = (currentInfo.signatures ?: emptyArray()).toSet()
        val packageMatches = archiveInfo.packageName == currentInfo.packageName &&
            archiveInfo.versionName == expectedVersion
        // Version codes must strictly increase: current 41 with archive 42 passes, while 41 with
        // 41 fails. The long form is read from Android P on.
        val newerVersion = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            archiveInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            archiveInfo.versionCode.toLong()
        }) > (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            currentInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            currentInfo.versionCode.toLong()
        })
        val archiveSignatures = (archiveInfo.signatures ?: emptyArray()).toSet()
        // The two sets of signers must be equal and non-empty, so if the package manager reports
        // no signatures for this app, every archive is rejected.
        val signaturesMatch = currentSignatures.isNotEmpty() &&
            archiveSignatures == currentSignatures
        if (!packageMatches || !newerVersion || !signaturesMatch) {
            throw ApkMismatchException()
        }
    }
}
