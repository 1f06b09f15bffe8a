/*
 * When its dialog is dismissed, clears the activity's retryDialog reference, but only if it still
 * refers to this same dialog, so dismissing an old dialog never drops a newer one.
 */
package app.update;

import android.content.DialogInterface;

import com.zenrelin.original.MainActivity;
import androidx.appcompat.app.AlertDialog;

public final class ClearDialogOnDismiss implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public final AlertDialog dialog;

    public ClearDialogOnDismiss(MainActivity mainActivity, AlertDialog dialog) {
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
