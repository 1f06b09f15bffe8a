/*
 * Starts an update download when its button is tapped: it disables the button so a second tap
 * cannot start a second job, switches the status and message texts to their downloading and
 * preparing strings, and shows an indeterminate progress bar. It then launches UpdateDownloadJob
 * through BuildersKt.launch with a scope taken from the activity. The launched job goes into
 * jobRef, which CancelDownloadOnDismiss reads and cancels when the dialog is dismissed.
 */
package app.update;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwnerKt;

import com.zenrelin.original.MainActivity;
import com.zenrelin.original.R;
import androidx.appcompat.app.AlertDialog;
import kotlin.jvm.internal.Ref;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

public final class StartDownloadClickListener implements View.OnClickListener {
    public final Button button;
    public final Ref.ObjectRef jobRef;
    public final ProgressBar progressBar;
    public final MainActivity activity;
    public final TextView statusText;
    public final TextView messageText;
    public final String downloadUrl;
    public final String versionName;
    public final AlertDialog dialog;

    public StartDownloadClickListener(Button button, TextView statusText, ProgressBar progressBar, TextView messageText, Ref.ObjectRef jobRef, MainActivity activity, String downloadUrl, String versionName, AlertDialog dialog) {
        this.button = button;
        this.statusText = statusText;
        this.progressBar = progressBar;
        this.messageText = messageText;
        this.jobRef = jobRef;
        this.activity = activity;
        this.downloadUrl = downloadUrl;
        this.versionName = versionName;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        Button button = this.button;
        button.setEnabled(false);
        TextView statusView = this.statusText;
        statusView.setText(R.string.update_downloading_status);
        ProgressBar progressBar = this.progressBar;
        // The bar stays indeterminate until a later step sets a progress value.
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);
        TextView messageView = this.messageText;
        messageView.setText(R.string.update_preparing_message);
        MainActivity activity = this.activity;
        Job job = BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new UpdateDownloadJob(activity, messageView, progressBar, statusView, button, this.downloadUrl, this.versionName, this.dialog));
        // jobRef must be filled here so that a dismiss after this tap has a job to act on.
        this.jobRef.element = job;
    }
}
