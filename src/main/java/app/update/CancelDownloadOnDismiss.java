/*
 * On dismissal, cancels any job stored in jobRef and clears the activity's updateDialog
 * only if it still refers to this dialog, so a newer dialog that replaced it stays registered.
 */
package app.update;

import android.content.DialogInterface;

import com.zenrelin.original.MainActivity;

import kotlinx.coroutines.Job;
import androidx.appcompat.app.AlertDialog;
import kotlin.jvm.internal.Ref;

public final class CancelDownloadOnDismiss implements DialogInterface.OnDismissListener {
    public final Ref.ObjectRef jobRef;
    public final MainActivity activity;
    public final AlertDialog dialog;

    public CancelDownloadOnDismiss(Ref.ObjectRef jobRef, MainActivity mainActivity, AlertDialog dialog) {
        this.jobRef = jobRef;
        this.activity = mainActivity;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        Job job = (Job) this.jobRef.element;
        // jobRef holds null when no download was started, and then no call is made.
        if (job != null) {
            job.cancel(null);
        }
        MainActivity mainActivity = this.activity;
        if (mainActivity.updateDialog == this.dialog) {
            mainActivity.updateDialog = null;
        }
    }
}
