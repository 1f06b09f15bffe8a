/*
 * Runnable work that adjusts activity views, chosen by kind. Kind 0 shows the loader only when no
 * error is shown and the status layout is still visible, so a run after the status layout was
 * hidden does nothing. Any other kind gives focus back to the WebView when no custom view is set,
 * the WebView is on screen and it lacks focus.
 */
package app.update;

import android.view.View;

import com.zenrelin.original.MainActivity;
import kotlin.jvm.internal.Intrinsics;

public final class DeferredViewRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public DeferredViewRunnable(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        View view;
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = this.activity;
                // errorShown takes priority: once it is set, this runnable never shows the loader.
                if (!mainActivity.errorShown) {
                    view = mainActivity.statusLayout;
                    if (view == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("statusLayout");
                        throw null;
                    }
                    // Visibility 0 is View.VISIBLE; a gone or invisible status layout leaves the
                    // loader unchanged.
                    if (view.getVisibility() == 0) {
                        view = mainActivity.loader;
                        if (view != null) {
                            view.setVisibility(0);
                            return;
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("loader");
                            throw null;
                        }
                    }
                    return;
                }
                return;
            default:
                MainActivity mainActivity2 = this.activity;
                // While customView is set, this step never requests focus for the WebView.
                if (mainActivity2.customView == null) {
                    view = mainActivity2.webView;
                    if (view == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        throw null;
                    }
                    if (view.isShown()) {
                        View webView = mainActivity2.webView;
                        if (webView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("webView");
                            throw null;
                        } else if (!webView.hasFocus()) {
                            view = mainActivity2.webView;
                            if (view != null) {
                                view.requestFocus();
                                return;
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("webView");
                                throw null;
                            }
                        }
                    }
                }
                return;
        }
    }
}
