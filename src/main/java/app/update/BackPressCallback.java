/*
 * Handles the result of a script run in the WebView during a back press: any result other than the
 * string true lets the current page path decide between going back, loading the cached URL, or
 * showing the retry dialog. The activity's timestamp field holds the time of the last navigating
 * press, so a second press within 1000 ms shows the retry dialog instead of navigating again.
 * Every branch either sets or clears that timestamp, keeping the double-press window tied to the
 * last handled press.
 */
package app.update;

import android.net.Uri;
import android.os.SystemClock;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.zenrelin.original.MainActivity;
import kotlin.jvm.internal.Intrinsics;

public final class BackPressCallback implements ValueCallback {
    public final MainActivity activity;

    public BackPressCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        String result = (String) obj;
        // Only the exact string true stops here; clearing timestamp makes the next press start a
        // new window.
        if (Intrinsics.areEqual(result, "true")) {
            this.activity.timestamp = 0;
            return;
        }
        MainActivity mainActivity = this.activity;
        WebView webView = mainActivity.webView;
        if (webView != null) {
            String url = webView.getUrl();
            Uri uri;
            String path = null;
            if (url != null && (uri = Uri.parse(url)) != null) {
                path = uri.getPath();
            }
            if (path == null) {
                path = "";
            }
            // Strip trailing slashes.
            int end = path.length();
            while (end > 0 && path.charAt(end - 1) == '/') {
                end--;
            }
            String trimmedPath = path.substring(0, end);
            // An empty path or /home after trimming goes straight to the retry dialog; a path of
            // /home/ trims to /home and takes this branch.
            if (trimmedPath.length() == 0 || trimmedPath.equals("/home")) {
                mainActivity.timestamp = 0;
                mainActivity.showRetryDialog();
                return;
            }
            long elapsedRealtime = SystemClock.elapsedRealtime();
            long lastPress = mainActivity.timestamp;
            // A first press, or one more than 1000 ms after the last, navigates: with lastPress
            // 5000 and now 5800 the gap is 800, so control drops to the retry dialog below.
            if (lastPress == 0 || elapsedRealtime - lastPress > 1000) {
                mainActivity.timestamp = elapsedRealtime;
                WebView navigationView = mainActivity.webView;
                if (navigationView != null) {
                    // Back history wins over the cached URL, which is loaded only when the WebView
                    // cannot go back; with neither, the retry dialog appears.
                    if (navigationView.canGoBack()) {
                        WebView backView = mainActivity.webView;
                        if (backView != null) {
                            backView.goBack();
                            return;
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("webView");
                            throw null;
                        }
                    }
                    String fallbackUrl = mainActivity.cachedUrl;
                    if (fallbackUrl != null) {
                        WebView loadView = mainActivity.webView;
                        if (loadView != null) {
                            loadView.loadUrl(fallbackUrl);
                            return;
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("webView");
                            throw null;
                        }
                    }
                    mainActivity.showRetryDialog();
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("webView");
                throw null;
            }
            // A quick second press clears the timestamp, so the press after it starts a fresh
            // window.
            mainActivity.timestamp = 0;
            mainActivity.showRetryDialog();
            return;
        }
        Intrinsics.throwUninitializedPropertyAccessException("webView");
        throw null;
    }
}
