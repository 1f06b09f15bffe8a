/*
 * On dismissal, calls a(null) on any job stored in jobRef and clears the activity's updateDialog
 * only if it still refers to this dialog, so a newer dialog that replaced it stays registered.
 */
package app.update;

import android.content.DialogInterface;

import com.zenrelin.original.MainActivity;

import j3.Q_2;

public final class CancelDownloadOnDismiss implements DialogInterface.OnDismissListener {
    public final a3.q_2 jobRef;
    public final MainActivity activity;
    public final f.f_2 dialog;

    public CancelDownloadOnDismiss(a3.q_2 jobRef, MainActivity mainActivity, f.f_2 dialog) {
        this.jobRef = jobRef;
        this.activity = mainActivity;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        int initialFlag = MainActivity.INITIAL_FLAG;
        Q_2 job = (Q_2) this.jobRef.p;
        // jobRef holds null when no download was started, and then no call is made.
        if (job != null) {
            job.a(null);
        }
        MainActivity mainActivity = this.activity;
        if (mainActivity.updateDialog == this.dialog) {
            mainActivity.updateDialog = null;
        }
    }
}
