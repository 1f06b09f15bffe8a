/*
 * Client for a secondary WebView whose only job is to capture the URL that WebView is asked to
 * load. It passes that URL to MainWebChromeClient.handleUrl, together with the shared handled flag
 * and the owning activity. Loading in the secondary WebView is stopped or refused, so no page ever
 * renders there.
 */
package app.update;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenrelin.original.MainActivity;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

public final class ExternalLinkWebViewClient extends WebViewClient {
    public final Ref.BooleanRef handled;
    public final MainActivity activity;
    public final WebView webView;

    public ExternalLinkWebViewClient(Ref.BooleanRef handled, MainActivity mainActivity, WebView webView) {
        this.handled = handled;
        this.activity = mainActivity;
        this.webView = webView;
    }

    @Override
    public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        // Null, blank and about:blank starts are skipped, so only a real target reaches handleUrl.
        if (url == null || StringsKt.isBlank(url) || url.equals("about:blank")) {
            return;
        }
        WebView popup = this.webView;
        popup.stopLoading();
        Uri uri = Uri.parse(url);
        MainWebChromeClient.handleUrl(this.handled, this.activity, popup, uri);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        Uri url;
        if (webResourceRequest != null && (url = webResourceRequest.getUrl()) != null) {
            MainWebChromeClient.handleUrl(this.handled, this.activity, this.webView, url);
        }
        // This always returns true, so the secondary WebView never loads a URL itself.
        return true;
    }
}
