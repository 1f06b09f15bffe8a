/*
 * Runs one of two activity actions on click, chosen by kind: 0 finishes the activity and any other
 * value calls loadContent, so kind 1 and kind 2 behave the same.
 */
package app.update;

import android.view.View;

import com.zenrelin.original.MainActivity;

public final class ActivityActionClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public ActivityActionClickListener(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                mainActivity.finish();
                return;
            default:
                mainActivity.loadContent();
                return;
        }
    }
}
