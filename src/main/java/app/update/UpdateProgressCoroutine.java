/*
 * Applies one download progress value to the UI: it makes the progress bar determinate, sets it to
 * progress, and shows the value in the status text through a format string resource. invoke builds
 * a fresh instance through create with the new completion and runs invokeSuspend straight away.
 */
package app.update;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrelin.original.MainActivity;
import com.zenrelin.original.R;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class UpdateProgressCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final ProgressBar progressBar;
    public final int progress;
    public final TextView statusText;
    public final MainActivity activity;

    public UpdateProgressCoroutine(ProgressBar progressBar, int progress, TextView textView, MainActivity mainActivity, Continuation completion) {
        super(2, completion);
        this.progressBar = progressBar;
        this.progress = progress;
        this.statusText = textView;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((UpdateProgressCoroutine) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new UpdateProgressCoroutine(progressBar, progress, statusText, activity, completion);
    }

    @Override
    public final Object invokeSuspend(Object value) {
        ResultKt.throwOnFailure(value);
        // Indeterminate mode must be switched off first, or setProgress has no visible effect;
        // progress 42, for example, fills the bar to 42 of its maximum and passes 42 to the format
        // string.
        progressBar.setIndeterminate(false);
        progressBar.setProgress(progress);
        statusText.setText(activity.getString(R.string.update_download_progress_format, progress));
        return Unit.INSTANCE;
    }
}
