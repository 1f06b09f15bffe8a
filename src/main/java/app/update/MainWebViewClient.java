/*
 * Handles the main WebView's page lifecycle for MainActivity. onPageStarted records the URL and
 * shows the loader for own-host pages. onPageFinished runs when no error or block is active and
 * the URL matches the last start or the current page. It then injects the voice-search hook,
 * updates isReady from cookies, shows the WebView and consumes pendingVersion to offer an update
 * dialog. Main-frame network failures, 5xx responses and SSL errors on the current own-host page
 * record a diagnostic and show the load error. shouldOverrideUrlLoading keeps own-host navigation
 * in place, sends other links out and handles the zenrelin-voice and zenrelin-share schemes.
 */
package app.update;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.LifecycleOwnerKt;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zenrelin.original.MainActivity;
import com.zenrelin.original.R;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import util.UpdateUtils;
import androidx.appcompat.app.AlertDialog;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlin.jvm.internal.Ref;

public final class MainWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public MainWebViewClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onFormResubmission(WebView webView, Message message, Message message2) {
        // The first Message is WebView's dontResend, so sending it declines the form resubmission
        // before the load error is shown.
        if (message != null) {
            message.sendToTarget();
        }
        MainActivity mainActivity = this.activity;
        String string = mainActivity.getString(R.string.err_load);
        mainActivity.showError(string);
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        MainActivity mainActivity = this.activity;
        // Nothing happens while an error or block screen is up, or when the finished URL is
        // neither the last started one nor the one now loaded. This keeps stale finish events from
        // revealing the WebView.
        if (!mainActivity.errorShown && !mainActivity.blocked && url != null) {
            if (url.equals(mainActivity.lastStartedUrl) || url.equals(webView != null ? webView.getUrl() : null)) {
                // Everything below runs only for own-host pages, so external pages finish with no
                // side effects.
                if (mainActivity.isOwnHost(url)) {
                    WebView webView2 = mainActivity.webView;
                    if (webView2 == null) {
                        // webView is lateinit on the activity, and reading it before it is set
                        // throws UninitializedPropertyAccessException, so the throw null after it
                        // is never reached.
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        throw null;
                    }
                    // Route taps on the page's search mic to the native voice search.
                    webView2.evaluateJavascript("(function(){\n                var mic=document.querySelector('.pika-search-mic');\n                if(mic&&!mic.dataset.zenrelinNativeVoice){\n                    mic.dataset.zenrelinNativeVoice='1';\n                    mic.addEventListener('click',function(e){\n                        e.preventDefault();e.stopImmediatePropagation();\n                        location.href='zenrelin-voice://search';\n                    },true);\n                }\n            })()", null);
                    String cookie = CookieManager.getInstance().getCookie(url);
                    if (cookie == null) {
                        cookie = "";
                    }
                    List cookies = StringsKt.split(cookie, new char[]{}, false, 0);
                    boolean hasCookie = false;
                    if (!cookies.isEmpty()) {
                        Iterator it = cookies.iterator();
                        while (true) {
                            if (!it.hasNext()) {
                                break;
                            }
                            if (StringsKt.startsWith(StringsKt.trim((CharSequence) (String) it.next()).toString(), "", false)) {
                                hasCookie = true;
                                break;
                            }
                        }
                    }
                    // isReady follows the cookie check on every own-host finish, and the cookie
                    // store is flushed to disk only when isReady goes from false to true.
                    if (hasCookie && !mainActivity.isReady) {
                        CookieManager.getInstance().flush();
                    }
                    mainActivity.isReady = hasCookie;
                    View view = mainActivity.statusLayout;
                    if (view == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("statusLayout");
                        throw null;
                    }
                    // The status layout is hidden on every own-host finish, but the WebView is
                    // made visible only when no full-screen custom view is covering it.
                    view.setVisibility(View.GONE);
                    if (mainActivity.customView == null) {
                        View view2 = mainActivity.webView;
                        if (view2 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("webView");
                            throw null;
                        }
                        view2.setVisibility(View.VISIBLE);
                    }
                    String latestVersion = mainActivity.pendingVersion;
                    // pendingVersion is cleared before any check, so each stored version gets at
                    // most one prompt attempt, even when the check declines or throws.
                    mainActivity.pendingVersion = null;
                    if (latestVersion != null) {
                        try {
                            String installedVersion = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0).versionName;
                            // A null installed versionName is compared as an empty string.
                            String currentVersion = installedVersion == null ? "" : installedVersion;
                            // The dialog appears only when latestVersion is newer according to
                            // UpdateUtils.isNewerVersion and the activity's apkUrl passes
                            // UpdateUtils.isAllowedUrl.
                            if (!UpdateUtils.isNewerVersion(latestVersion, currentVersion) || !UpdateUtils.isAllowedUrl(mainActivity.apkUrl)) {
                                return;
                            }
                            Dialog dialog = mainActivity.updateDialog;
                            // An update dialog that is already showing is left in place rather
                            // than stacked under a new one.
                            if (dialog == null || !dialog.isShowing()) {
                                View dialogView = mainActivity.getLayoutInflater().inflate(R.layout.dialog_update, null);
                                TextView messageText = (TextView) dialogView.findViewById(R.id.update_msg);
                                messageText.setText(mainActivity.getString(R.string.update_msg, latestVersion));
                                ProgressBar progressBar = (ProgressBar) dialogView.findViewById(R.id.update_progress);
                                TextView dismissText = (TextView) dialogView.findViewById(R.id.update_dismiss);
                                Button downloadButton = (Button) dialogView.findViewById(R.id.update_download);
                                String apkUrl = mainActivity.apkUrl;
                                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mainActivity);
                                builder.setView(dialogView);
                                AlertDialog alertDialog = builder.create();
                                // jobRef is shared by the download click listener and the dismiss
                                // listener, so the dismiss listener can reach whatever the
                                // download listener stores there.
                                Ref.ObjectRef jobRef = new Ref.ObjectRef();
                                dismissText.setOnClickListener(new DialogDismissClickListener(alertDialog, 0));
                                downloadButton.setOnClickListener(new StartDownloadClickListener(downloadButton, dismissText, progressBar, messageText, jobRef, mainActivity, apkUrl, latestVersion, alertDialog));
                                alertDialog.setOnDismissListener(new CancelDownloadOnDismiss(jobRef, mainActivity, alertDialog));
                                // The dialog is stored before it is shown, so the isShowing check
                                // above finds it on a later page finish.
                                mainActivity.updateDialog = alertDialog;
                                alertDialog.show();
                                Window window = alertDialog.getWindow();
                                if (window != null) {
                                    window.setBackgroundDrawableResource(android.R.color.transparent);
                                }
                                // The width is 88% of the screen width, capped at 420 dp. For
                                // example, a 1080 px screen at density 2.75 gives min(950, 1155) =
                                // 950 px, and a 1600 px screen at density 2.0 gives min(1408, 840)
                                // = 840 px.
                                int width = Math.min((int) (mainActivity.getResources().getDisplayMetrics().widthPixels * 0.88f), (int) (420 * mainActivity.getResources().getDisplayMetrics().density));
                                Window window2 = alertDialog.getWindow();
                                if (window2 != null) {
                                    window2.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                                }
                            }
                        } catch (Exception e) {
                            // Any failure in the version check or the dialog setup, including a
                            // missing package record, is reported as UPDATE_CHECK with no code and
                            // logged, and no dialog appears.
                            mainActivity.getDiagnostics().recordFailure(FailureStage.UPDATE_CHECK, null);
                            Log.e("VersionCheck", "Version check failed", e);
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        MainActivity mainActivity = this.activity;
        // lastStartedUrl is recorded on every start, even while an error is shown, so
        // onPageFinished and onReceivedSslError can match against the latest navigation.
        mainActivity.lastStartedUrl = url;
        if (!mainActivity.errorShown && !mainActivity.blocked && mainActivity.isOwnHost(url != null ? url : "")) {
            View view = mainActivity.statusLayout;
            if (view == null) {
                Intrinsics.throwUninitializedPropertyAccessException("statusLayout");
                throw null;
            }
            // The loader is requested only when the status layout is not already visible, so a
            // view that is already up is not shown again.
            if (view.getVisibility() != View.VISIBLE) {
                mainActivity.showLoader(false);
            }
        }
    }

    @Override
    public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        // Only main-frame failures count, and failed subresources are ignored. A null error leaves
        // the code null in both the log and the report.
        if (webResourceRequest != null && webResourceRequest.isForMainFrame()) {
            Log.w("ZenreLinConnection", "Main page network error: " + (webResourceError != null ? Integer.valueOf(webResourceError.getErrorCode()) : null));
            MainActivity mainActivity = this.activity;
            mainActivity.getDiagnostics().recordFailure(FailureStage.WEBVIEW_NETWORK, webResourceError != null ? Integer.valueOf(webResourceError.getErrorCode()) : null);
            String string = mainActivity.getString(R.string.err_load);
            mainActivity.showError(string);
        }
    }

    @Override
    public final void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
        // Main-frame responses below 500, including 4xx, are left for the page to display, and a
        // null response counts as status 0, so it is ignored too.
        if (webResourceRequest != null && webResourceRequest.isForMainFrame() && (webResourceResponse != null ? webResourceResponse.getStatusCode() : 0) >= 500) {
            Log.w("ZenreLinConnection", "Main page HTTP error: " + (webResourceResponse != null ? Integer.valueOf(webResourceResponse.getStatusCode()) : null));
            MainActivity mainActivity = this.activity;
            mainActivity.getDiagnostics().recordFailure(FailureStage.WEBVIEW_HTTP, webResourceResponse != null ? Integer.valueOf(webResourceResponse.getStatusCode()) : null);
            String string = mainActivity.getString(R.string.err_load);
            mainActivity.showError(string);
        }
    }

    @Override
    public final void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        if (sslErrorHandler != null) {
            // Every SSL error cancels the request whenever a handler is supplied, so the load
            // never proceeds past the error.
            sslErrorHandler.cancel();
        }
        String url = sslError != null ? sslError.getUrl() : null;
        if (url == null) {
            url = "";
        }
        MainActivity mainActivity = this.activity;
        // Only an error whose URL equals the last started URL and is own-host reaches the error
        // screen. Other SSL failures, such as those on subresources, are only logged.
        boolean isMainPage = url.equals(mainActivity.lastStartedUrl) && mainActivity.isOwnHost(url);
        Log.w("ZenreLinConnection", "SSL error: " + (sslError != null ? Integer.valueOf(sslError.getPrimaryError()) : null) + ", main page URL match: " + isMainPage);
        if (isMainPage) {
            mainActivity.getDiagnostics().recordFailure(FailureStage.WEBVIEW_SSL, sslError != null ? Integer.valueOf(sslError.getPrimaryError()) : null);
            String string = mainActivity.getString(R.string.err_load);
            mainActivity.showError(string);
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        // Returning false lets the WebView load the URL itself, and returning true means the
        // request was handled here. Requests that are not for the main frame always load normally.
        if (webResourceRequest != null && webResourceRequest.isForMainFrame()) {
            Uri url = webResourceRequest.getUrl();
            boolean isVoiceSearch = Intrinsics.areEqual(url.getScheme(), "zenrelin-voice");
            MainActivity mainActivity = this.activity;
            String currentUrl = null;
            String imageUrl = "";
            if (isVoiceSearch) {
                if (webView != null) {
                    currentUrl = webView.getUrl();
                }
                // The voice scheme is honored only while the current page is own-host. Otherwise
                // the request is dropped, but true is still returned below.
                if (mainActivity.isOwnHost(currentUrl != null ? currentUrl : "")) {
                    // The speech recognizer uses the free-form model and US English. On a device
                    // with no recognizer, launch throws ActivityNotFoundException and a toast is
                    // shown instead.
                    Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
                    intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
                    intent.putExtra("android.speech.extra.LANGUAGE", Locale.US.toLanguageTag());
                    intent.putExtra("android.speech.extra.PROMPT", mainActivity.getString(R.string.voice_search_prompt));
                    try {
                        mainActivity.fileChooserLauncher.launch(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(mainActivity, R.string.voice_search_unavailable, Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // For any other scheme, own-host URLs load in place and everything else is passed
                // to openExternalLink and blocked here.
                if (!Intrinsics.areEqual(url.getScheme(), "zenrelin-share")) {
                    String link = url.toString();
                    if (mainActivity.isOwnHost(link)) {
                        return false;
                    }
                    MainActivity.openExternalLink(mainActivity, url);
                    return true;
                }
                String pageUrl = webView != null ? webView.getUrl() : null;
                Uri pageUri = pageUrl != null ? Uri.parse(pageUrl) : null;
                // Share requests are only accepted from the site's own share page.
                if (mainActivity.isOwnHost(pageUrl == null ? "" : pageUrl) && Intrinsics.areEqual(pageUri != null ? pageUri.getPath() : null, "/share.html")) {
                    // Before either share action, the url parameter must be at most 2048
                    // characters and must pass UpdateUtils.isAllowedUrl.
                    String sharedUrl = url.getQueryParameter("url");
                    if (sharedUrl == null) {
                        sharedUrl = "";
                    }
                    if (sharedUrl.length() <= 2048 && UpdateUtils.isAllowedUrl(sharedUrl)) {
                        String host = url.getHost();
                        if (host != null) {
                            // The hash comparison only preselects a branch, and host.equals
                            // decides between link and qr. Any other host does nothing.
                            int hashCode = host.hashCode();
                            if (hashCode != 3617) {
                                if (hashCode == 3321850 && host.equals("link")) {
                                    // The link host opens the system share sheet with the URL as
                                    // plain text.
                                    Intent intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", sharedUrl);
                                    mainActivity.startActivity(Intent.createChooser(intent, mainActivity.getString(R.string.action_share)));
                                    return true;
                                }
                            } else if (host.equals("qr")) {
                                String image = url.getQueryParameter("image");
                                if (image != null) {
                                    imageUrl = image;
                                }
                                // The qr host needs an image URL on the own host. ShareQrJob runs
                                // in the activity's lifecycle scope, so it is cancelled when the
                                // activity is destroyed.
                                if (mainActivity.isOwnHost(imageUrl)) {
                                    BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(mainActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ShareQrJob(mainActivity, imageUrl, sharedUrl));
                                }
                            }
                        }
                    }
                }
            }
            // Every main-frame custom-scheme request returns true, even when it is rejected, so
            // the WebView never tries to load the custom scheme itself.
            return true;
        }
        return false;
    }
}
