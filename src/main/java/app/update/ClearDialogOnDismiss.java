/*
 * When its dialog is dismissed, clears the activity's retryDialog reference, but only if it still
 * refers to this same dialog, so dismissing an old dialog never drops a newer one.
 */
package app.update;

import android.content.DialogInterface;

import com.zenrelin.original.MainActivity;

public final class ClearDialogOnDismiss implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public final f.f_2 dialog;

    public ClearDialogOnDismiss(MainActivity mainActivity, f.f_2 dialog) {
        this.activity = mainActivity;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        MainActivity mainActivity = this.activity;
        if (mainActivity.retryDialog == this.dialog) {
            mainActivity.retryDialog = null;
        }
    }
}
