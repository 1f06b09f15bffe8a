/*
 * Back-press callback with two modes chosen by the constructor. Kind 0 serves a MainActivity and
 * starts enabled, and kind 1 wraps a Fragment and starts disabled. Only kind 0 acts on a back
 * press. It leaves full-screen video if a custom view is showing, and otherwise runs BACK_SCRIPT
 * on the page and lets BackPressCallback act on the reported result.
 */
package app.update;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;

import com.zenrelin.original.MainActivity;

import java.util.concurrent.CopyOnWriteArrayList;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class ListenerHolder extends OnBackPressedCallback {
    // Dispatched on the page as a cancelable "appback" event; true when a listener handled it.
    static final String BACK_SCRIPT = "(function(){var e=new Event('appback',{cancelable:true});return !window.dispatchEvent(e);})()";

    public boolean active;
    public final CopyOnWriteArrayList listeners;
    public int kind;
    public Object owner;
    public FunctionReferenceImpl observer;

    /**
     * active mirrors the enabled state given to OnBackPressedCallback, and the listener list
     * starts empty.
     */
    public ListenerHolder(boolean active) {
        super(active);
        this.active = active;
        this.listeners = new CopyOnWriteArrayList();
    }

    public ListenerHolder(MainActivity mainActivity) {
        this(true);
        this.kind = 0;
        this.owner = mainActivity;
    }

    public ListenerHolder(Fragment fragment) {
        this(false);
        this.kind = 1;
        this.owner = fragment;
    }

    @Override
    public final void handleOnBackPressed() {
        // A kind 1 holder ignores back presses entirely.
        if (this.kind != 0) {
            return;
        }
        MainActivity mainActivity = (MainActivity) this.owner;
        // Full-screen video is left first; otherwise the page may handle back itself.
        if (mainActivity.customView != null) {
            mainActivity.exitCustomView(true);
            return;
        }
        // evaluateJavascript runs asynchronously and delivers the script's boolean result to
        // BackPressCallback as a string.
        mainActivity.webView.evaluateJavascript(BACK_SCRIPT, new BackPressCallback(mainActivity));
    }
}
