/*
 * Robolectric tests for MainActivity's WebViewClient and WebChromeClient. The tests call the
 * clients' callbacks directly and check which of the loader, page and error screens is visible.
 * They also check which URLs stay in the WebView or go to another app, and how popup windows are
 * refused or routed back. Each test starts from launchSite, after SITE has loaded.
 */
package com.zenrelin.original

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.WebResourceResponse
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PageTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun pageCallbacksSwitchAmongLoaderPageAndErrorScreens() {
        val activity = launchSite(folder.root).get()
        val webView = activity.webView
        val client = shadowOf(webView).webViewClient

        // A finished page hides the status layout, shows the WebView and injects the script that
        // touches the page's .pika-search-mic element.
        client.onPageFinished(webView, SITE)
        assertEquals(View.GONE, activity.statusLayout.visibility)
        assertEquals(View.VISIBLE, webView.visibility)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains(".pika-search-mic"))

        // Starting the next page brings the loader back and makes the WebView INVISIBLE rather
        // than GONE.
        client.onPageStarted(webView, "$SITE/next", null)
        assertEquals(View.VISIBLE, activity.statusLayout.visibility)
        assertEquals(View.INVISIBLE, webView.visibility)

        // A client error of the main frame or a server error of a subresource leaves the page alone.
        client.onReceivedHttpError(webView, request(SITE), WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null))
        client.onReceivedHttpError(webView, request(SITE, mainFrame = false), WebResourceResponse("text/html", "utf-8", 503, "Down", null, null))
        assertFalse(activity.errorShown)
        // The same 503 on the main frame shows the error screen: err_load text, a visible retry
        // button and a GONE WebView.
        client.onReceivedHttpError(webView, request(SITE), WebResourceResponse("text/html", "utf-8", 503, "Down", null, null))
        assertEquals(activity.getString(R.string.err_load), activity.statusText.text.toString())
        assertEquals(View.VISIBLE, activity.btnRetry.visibility)
        assertEquals(View.GONE, webView.visibility)
    }

    @Test
    fun ownHostStaysInTheWebViewAndOtherLinksLeave() {
        val activity = launchSite(folder.root).get()
        val client = shadowOf(activity.webView).webViewClient

        // A URL on the site's own host returns false, so the WebView loads it itself, and no
        // activity is started.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("$SITE/film/1")))
        assertNull(shadowOf(activity).nextStartedActivity)

        // A foreign HTTPS link and a tg link are both consumed and handed to another app as
        // ACTION_VIEW with the unchanged URI.
        for (url in listOf("https://elsewhere.example/page", "tg://resolve?domain=films")) {
            assertTrue(client.shouldOverrideUrlLoading(activity.webView, request(url)))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(Uri.parse(url), started.data)
        }
        // Neither a web link nor a tg link with a host: dropped.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("intent://x#Intent;end")))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun popupsNeedAGestureAndTheirTargetIsRouted() {
        val activity = launchSite(folder.root).get()
        val chrome = shadowOf(activity.webView).webChromeClient
        // Builds the Message a WebView passes to onCreateWindow; the chrome client puts its new
        // popup WebView into the transport in obj.
        fun popup(): Message = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = activity.webView.WebViewTransport() }

        // Without a user gesture (third argument false), the popup is refused and no window is
        // created.
        assertFalse(chrome.onCreateWindow(activity.webView, false, false, popup()))

        val own = popup()
        assertTrue(chrome.onCreateWindow(activity.webView, false, true, own))
        val ownWindow = (own.obj as WebView.WebViewTransport).webView
        // When the popup starts loading a page on the own site, that URL is loaded in the main
        // WebView instead.
        shadowOf(ownWindow).webViewClient.onPageStarted(ownWindow, "$SITE/film/2", null)
        assertEquals("$SITE/film/2", shadowOf(activity.webView).lastLoadedUrl)

        val foreign = popup()
        assertTrue(chrome.onCreateWindow(activity.webView, false, true, foreign))
        val foreignWindow = (foreign.obj as WebView.WebViewTransport).webView
        // A foreign URL in a popup is opened in another app, like a foreign link in the main
        // WebView.
        shadowOf(foreignWindow).webViewClient.shouldOverrideUrlLoading(foreignWindow, request("https://ads.example/x"))
        assertEquals(Uri.parse("https://ads.example/x"), shadowOf(activity).nextStartedActivity.data)
    }
}
