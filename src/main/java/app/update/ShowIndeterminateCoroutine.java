/*
 * Switches the progress bar back to indeterminate mode and sets the status text to the installing
 * string, marking a step with no known percentage. g makes a fresh instance through j with the new
 * completion and runs n once.
 */
package app.update;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrelin.original.R;

public final class ShowIndeterminateCoroutine extends S2.h_2 implements Z2.p_2 {
    public final ProgressBar progressBar;
    public final TextView statusText;

    public ShowIndeterminateCoroutine(ProgressBar progressBar, TextView textView, Q2.d completion) {
        super(2, completion);
        this.progressBar = progressBar;
        this.statusText = textView;
    }

    @Override
    public final Object g(Object scope, Object completion) {
        return ((ShowIndeterminateCoroutine) j((Q2.d) completion, (j3.t_2) scope)).n(N2.k_2.a);
    }

    @Override
    public final Q2.d j(Q2.d completion, Object value) {
        return new ShowIndeterminateCoroutine(progressBar, statusText, completion);
    }

    @Override
    public final Object n(Object value) {
        R1.b_2.q(value);
        progressBar.setIndeterminate(true);
        statusText.setText(R.string.update_installing_status);
        return N2.k_2.a;
    }
}
