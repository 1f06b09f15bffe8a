/*
 * Handles popup and full-screen video requests from the activity's WebView. A popup gets a
 * throwaway WebView whose target URL reaches handleUrl, which loads it in the main WebView or
 * opens it externally, then destroys the throwaway. Full-screen views are placed over the window's
 * decor view with the system bars hidden. Hiding them is passed to the activity's exitCustomView.
 */
package app.update

import android.net.Uri
import android.os.Message
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.zenrelin.original.MainActivity
import kotlin.jvm.internal.Ref

class MainWebChromeClient(
    private val activity: MainActivity
) : WebChromeClient() {
    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        // Popups that come without a user gesture are refused, so no window is created for them.
        if (!isUserGesture) {
            return false
        }
        // Popups load into a throwaway WebView whose client hands the target URL to handleUrl.
        val throwawayWebView = WebView(activity)
        // The shared flag lets handleUrl act only once for each throwaway WebView, even if it is
        // called again for the same view.
        val handled = Ref.BooleanRef()
        throwawayWebView.webViewClient = ExternalLinkWebViewClient(
            handled,
            activity,
            throwawayWebView
        )
        val transport = resultMsg?.obj as? WebView.WebViewTransport
        if (transport == null) {
            throwawayWebView.destroy()
            return false
        }
        transport.webView = throwawayWebView
        // Sending the message gives the throwaway WebView back to the page as its new window.
        resultMsg?.sendToTarget()
        return true
    }

    override fun onShowCustomView(
        view: View?,
        customViewCallback: WebChromeClient.CustomViewCallback?
    ) {
        // Refused views still get onCustomViewHidden so the page leaves its full-screen state, and
        // a stored customView also blocks a second view.
        if (view == null || activity.customView != null || activity.errorShown || activity.blocked) {
            customViewCallback?.onCustomViewHidden()
            return
        }
        activity.customView = view
        activity.customViewCallback = customViewCallback
        (activity.window.decorView as FrameLayout).addView(
            view,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        val window = activity.window
        val decorView = activity.window.decorView
        val controller = WindowInsetsControllerCompat(window, decorView)
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
        activity.webView.visibility = View.GONE
        if (activity.isTv()) {
            view.post {
                view.requestFocus()
            }
        }
    }

    override fun onHideCustomView() {
        activity.exitCustomView(false)
    }

    companion object {
        @JvmStatic
        fun handleUrl(
            handled: Ref.BooleanRef,
            activity: MainActivity,
            view: WebView,
            url: Uri
        ) {
            if (handled.element) return
            handled.element = true
            if (activity.isOwnHost(url.toString())) {
                activity.webView.loadUrl(url.toString())
            } else {
                MainActivity.openExternalLink(activity, url)
            }
            // Destroying is posted so that it runs after the current callback returns, not inside
            // it.
            view.post {
                view.destroy()
            }
        }
    }
}
