/*
 * Moves each progress percentage onto the main dispatcher and runs UpdateProgressCoroutine there
 * with the bar, the label and the activity. The download loop waits for this each time the
 * percentage changes.
 */
package app.update

import android.widget.ProgressBar
import android.widget.TextView
import com.zenrelin.original.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DownloadProgressUpdater(
    private val progressBar: ProgressBar,
    private val percentText: TextView,
    private val activity: MainActivity
) {

    suspend operator fun invoke(percent: Int) {
        withContext(Dispatchers.Main) {
            (UpdateProgressCoroutine(
                progressBar,
                percent,
                percentText,
                activity,
                null
            ) as suspend CoroutineScope.() -> Unit)(this)
        }
    }
}
