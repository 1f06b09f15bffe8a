/*
 * Switches the progress bar back to indeterminate mode and sets the status text to the installing
 * string, marking a step with no known percentage. invoke makes a fresh instance through create
 * with the new completion and runs invokeSuspend once.
 */
package app.update;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrelin.original.R;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class ShowIndeterminateCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final ProgressBar progressBar;
    public final TextView statusText;

    public ShowIndeterminateCoroutine(ProgressBar progressBar, TextView textView, Continuation completion) {
        super(2, completion);
        this.progressBar = progressBar;
        this.statusText = textView;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((ShowIndeterminateCoroutine) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new ShowIndeterminateCoroutine(progressBar, statusText, completion);
    }

    @Override
    public final Object invokeSuspend(Object value) {
        ResultKt.throwOnFailure(value);
        progressBar.setIndeterminate(true);
        statusText.setText(R.string.update_installing_status);
        return Unit.INSTANCE;
    }
}
