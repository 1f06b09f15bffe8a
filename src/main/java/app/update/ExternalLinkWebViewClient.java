package app.update;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenrelin.original.MainActivity;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

public final class ExternalLinkWebViewClient extends WebViewClient {
    public final Ref.BooleanRef scope;
    public final MainActivity activity;
    public final WebView webView;

    public ExternalLinkWebViewClient(Ref.BooleanRef scope, MainActivity mainActivity, WebView webView) {
        this.scope = scope;
        this.activity = mainActivity;
        this.webView = webView;
    }

    @Override
    public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        if (url == null || StringsKt.isBlank(url) || url.equals("about:blank")) {
            return;
        }
        WebView webView2 = this.webView;
        webView2.stopLoading();
        Uri parse = Uri.parse(url);
        Intrinsics.checkNotNullExpressionValue(parse, "parse(...)");
        MainWebChromeClient.handleUrl(this.scope, this.activity, webView2, parse);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        Uri url;
        if (webResourceRequest != null && (url = webResourceRequest.getUrl()) != null) {
            MainWebChromeClient.handleUrl(this.scope, this.activity, this.webView, url);
        }
        return true;
    }
}
