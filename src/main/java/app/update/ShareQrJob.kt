/*
 * Builds a QR image file off the main thread and shares it, with a text, through the system
 * chooser. When no file could be made, it shows a short toast and stops.
 */
package app.update

import android.content.ClipData
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import com.zenrelin.original.MainActivity
import com.zenrelin.original.R
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ShareQrJob(
    private val activity: MainActivity,
    private val url: String,
    private val shareText: String
) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        val file = withContext(Dispatchers.IO) {
            (CreateQrFileCoroutine(activity, url, null) as suspend CoroutineScope.() -> File?)(this)
        }
        if (file == null) {
            Toast.makeText(
                activity,
                R.string.qr_share_failed,
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // The content URI comes from the FileProvider whose authority is the package name plus the
        // .fileprovider suffix, so that provider must be able to serve this file.
        val uri = FileProvider.getUriForFile(
            activity,
            activity.packageName + ".fileprovider",
            file
        )
        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, shareText)
            // The URI is also put in the ClipData so that the read-grant flag below covers it for
            // the receiving app.
            clipData = ClipData.newRawUri("Vidora QR", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.action_share)))
    }
}
