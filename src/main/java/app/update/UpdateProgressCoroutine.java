/*
 * Applies one download progress value to the UI: it makes the progress bar determinate, sets it to
 * progress, and shows the value in the status text through a format string resource. g builds a
 * fresh instance through j with the new completion and runs n straight away.
 */
package app.update;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrelin.original.MainActivity;
import com.zenrelin.original.R;

public final class UpdateProgressCoroutine extends S2.h_2 implements Z2.p_2 {
    public final ProgressBar progressBar;
    public final int progress;
    public final TextView statusText;
    public final MainActivity activity;

    public UpdateProgressCoroutine(ProgressBar progressBar, int progress, TextView textView, MainActivity mainActivity, Q2.d completion) {
        super(2, completion);
        this.progressBar = progressBar;
        this.progress = progress;
        this.statusText = textView;
        this.activity = mainActivity;
    }

    @Override
    public final Object g(Object scope, Object completion) {
        return ((UpdateProgressCoroutine) j((Q2.d) completion, (j3.t_2) scope)).n(N2.k_2.a);
    }

    @Override
    public final Q2.d j(Q2.d completion, Object value) {
        return new UpdateProgressCoroutine(progressBar, progress, statusText, activity, completion);
    }

    @Override
    public final Object n(Object value) {
        R1.b_2.q(value);
        // Indeterminate mode must be switched off first, or setProgress has no visible effect;
        // progress 42, for example, fills the bar to 42 of its maximum and passes 42 to the format
        // string.
        progressBar.setIndeterminate(false);
        progressBar.setProgress(progress);
        statusText.setText(activity.getString(R.string.update_download_progress_format, progress));
        return N2.k_2.a;
    }
}
