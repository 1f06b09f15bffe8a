/*
 * Dismisses its dialog on click; both branches do the same thing, so any kind value, 0 or 7 alike,
 * gives the same result.
 */
package app.update;

import android.view.View;

import com.zenrelin.original.MainActivity;

public final class DialogDismissClickListener implements View.OnClickListener {
    public final int kind;
    public final f.f_2 dialog;

    public DialogDismissClickListener(f.f_2 dialog, int kind) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        f.f_2 dialog = this.dialog;
        switch (this.kind) {
            case 0:
                int initialFlag = MainActivity.INITIAL_FLAG;
                dialog.dismiss();
                return;
            default:
                initialFlag = MainActivity.INITIAL_FLAG;
                dialog.dismiss();
                return;
        }
    }
}
