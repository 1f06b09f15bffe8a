package app.update;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenrelin.original.MainActivity;

public final class ExternalLinkWebViewClient extends WebViewClient {
    public final a3.m_2 scope;
    public final MainActivity activity;
    public final WebView webView;

    public ExternalLinkWebViewClient(a3.m_2 scope, MainActivity mainActivity, WebView webView) {
        this.scope = scope;
        this.activity = mainActivity;
        this.webView = webView;
    }

    @Override
    public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        if (url == null || h3.f_2.e0(url) || url.equals("about:blank")) {
            return;
        }
        WebView webView2 = this.webView;
        webView2.stopLoading();
        Uri parse = Uri.parse(url);
        a3.h_2.d(parse, "parse(...)");
        LinkHandler.handleUrl(this.scope, this.activity, webView2, parse);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        Uri url;
        if (webResourceRequest != null && (url = webResourceRequest.getUrl()) != null) {
            LinkHandler.handleUrl(this.scope, this.activity, this.webView, url);
        }
        return true;
    }
}
