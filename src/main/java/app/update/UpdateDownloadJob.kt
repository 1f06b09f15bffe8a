/*
 * Downloads an update APK into a temp file under the app cache, verifies it and hands it to an
 * install step. On any error other than cancellation, it shows a failure message for the stage
 * that failed and offers a retry button. The temp file reference and the install-launched flag are
 * shared between the IO steps and the cleanup, so a file that never reached the installer is
 * deleted.
 */
package app.update

import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.whenStarted
import com.zenrelin.original.MainActivity
import com.zenrelin.original.R
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UpdateDownloadJob(
    private val activity: MainActivity,
    private val statusView: TextView,
    private val progressBar: ProgressBar,
    private val detailView: TextView,
    private val retryButton: Button,
    private val downloadUrl: String,
    private val latestTag: String,
    private val dialog: AlertDialog
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Filled in by the temp-file step and the install step; decides whether the download is kept
        val tempFileRef = Ref.ObjectRef<File?>()
        // Only the install step sets this; once it is true, the downloaded file is kept.
        val installPromptLaunched = Ref.BooleanRef()
        // Becomes true only after verification returns, so later errors that are not mismatches
        // count as installer failures.
        var installStage = false

        // Deletes the temp file only if one was created and the install prompt was never launched.
        fun removeFailedDownloadIfNeeded() {
            if (!installPromptLaunched.element) {
                tempFileRef.element?.delete()
            }
        }

        try {
            val updateDirectory = File(activity.cacheDir, "updates")
            val file = withContext(
                Dispatchers.IO,
                CreateTempApkCoroutine(updateDirectory, tempFileRef, null) as suspend CoroutineScope.() -> File
            )
            withContext(
                Dispatchers.IO,
                UpdateVerifier(activity, downloadUrl, file, latestTag, progressBar, statusView)
            )
            installStage = true
            activity.lifecycle.whenStarted(
                InstallApkCoroutine(activity, file, installPromptLaunched, dialog, null) as suspend CoroutineScope.() -> Unit
            )
        } catch (cancellationException: CancellationException) {
            // Rethrown so that cancelling is not shown as an update failure; the finally block
            // still removes the file.
            throw cancellationException
        } catch (exception: Exception) {
            Log.w(
                "ZenreLinUpdate",
                "Update failed: ${exception.javaClass.simpleName}",
            )
            // A mismatch takes priority over the stage flag, whichever step raised it.
            val failureStage = if (exception is ApkMismatchException) {
                FailureStage.UPDATE_INVALID_APK
            } else if (installStage) {
                FailureStage.UPDATE_INSTALLER
            } else {
                FailureStage.UPDATE_DOWNLOAD
            }
            activity.diagnostics.recordFailure(failureStage, null)
            // Any stage other than the two matched here falls back to the download error text.
            val failureText = when (failureStage) {
                FailureStage.UPDATE_INVALID_APK -> R.string.update_error_invalid_apk
                FailureStage.UPDATE_INSTALLER -> R.string.update_error_install
                else -> R.string.update_error_download
            }
            statusView.setText(failureText)
            progressBar.setVisibility(View.GONE)
            detailView.setText(R.string.update_failed_detail)
            retryButton.setText(R.string.update_retry)
            // Left enabled with the retry label once the failure text is shown.
            retryButton.setEnabled(true)
        } finally {
            removeFailedDownloadIfNeeded()
        }
    }
}
