/*
 * Robolectric tests for how MainActivity handles back presses, full-screen video, voice search,
 * taps, system-bar insets and TV mode. Each test starts from launchSite, so the activity has
 * already loaded SITE from the local HTTPS server. A back press is offered to the page first.
 * backWithPageAnswer presses back, checks that the evaluated script mentions appback, and then
 * feeds the page's answer to the script callback. Only after that answer does the activity fall
 * back to goBack, the retry dialog or the cached URL. The tests read activity fields such as
 * timestamp, retryDialog and customView directly.
 */
package com.zenrelin.original

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.speech.RecognizerIntent
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.webkit.WebChromeClient
import android.widget.Button
import android.widget.FrameLayout
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.update.ListenerHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    @get:Rule
    val folder = TemporaryFolder()

    private fun backWithPageAnswer(activity: MainActivity, answer: String) {
        activity.onBackPressedDispatcher.onBackPressed()
        val webView = shadowOf(activity.webView)
        assertTrue(webView.lastEvaluatedJavascript.contains("appback"))
        // The answer is the raw string a JavaScript evaluation returns. "true" means the page used
        // the press, while "false" and "null" leave it to the activity.
        webView.lastEvaluatedJavascriptCallback.onReceiveValue(answer)
    }

    @Test
    fun backGoesBackOrToTheCachedUrlAndAQuickSecondPressAsksToRetry() {
        val activity = launchSite(folder.root).get()
        val webView = shadowOf(activity.webView)

        backWithPageAnswer(activity, "true") // the page handled it
        assertEquals(0, webView.goBackInvocations)
        // timestamp stays 0 when the page handles back, so the quick-second-press timer starts
        // only on presses the activity handles itself.
        assertEquals(0L, activity.timestamp)

        activity.webView.loadUrl("$SITE/film/1")
        // The shadow now reports history, so the next unhandled press calls goBack instead of
        // loading a URL.
        webView.setCanGoBack(true)
        backWithPageAnswer(activity, "false")
        assertEquals(1, webView.goBackInvocations)

        // This press comes right after the press above recorded its timestamp, so it shows the
        // retry dialog instead of going back again.
        backWithPageAnswer(activity, "false") // within a second
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<Button>(R.id.dialogRetry).performClick()
        assertFalse(dialog.isShowing)
        // The dialog field is cleared only after the main looper runs, so the test waits instead
        // of asserting at once.
        waitUntil { activity.retryDialog == null }

        // This moves the clock past the one-second window, so the next press counts as a fresh
        // one.
        SystemClock.sleep(1500)
        webView.setCanGoBack(false)
        backWithPageAnswer(activity, "null")
        // With no history and the answer "null", the activity reloads SITE, the site URL from the
        // release config.
        assertEquals(SITE, webView.lastLoadedUrl)
    }

    @Test
    fun backAtTheHomePageAsksToRetryAndCancelFinishes() {
        val activity = launchSite(folder.root).get()
        activity.webView.loadUrl("https://localhost:8443/home/")
        // On the home page, even a first unhandled press shows the retry dialog rather than
        // leaving.
        backWithPageAnswer(activity, "false")
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.dialogCancel).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fullScreenVideoCoversTheWindowUntilHiddenBackOrAnError() {
        val activity = launchSite(folder.root).get()
        val chrome = shadowOf(activity.webView).webChromeClient
        val decor = activity.window.decorView as FrameLayout
        var hidden = 0
        // Counts how often the activity tells the video to hide, so each exit path can be told
        // apart.
        val callback = WebChromeClient.CustomViewCallback { hidden++ }

        val video = View(activity)
        chrome.onShowCustomView(video, callback)
        assertSame(decor, video.parent)
        assertEquals(View.GONE, activity.webView.visibility)
        // When the WebView ends full screen itself, the view is detached and the WebView shown
        // again, but the callback is not called (hidden stays 0).
        chrome.onHideCustomView()
        assertNull(video.parent)
        assertEquals(View.VISIBLE, activity.webView.visibility)
        assertEquals(0, hidden)

        chrome.onShowCustomView(video, callback)
        // Back while a video is shown leaves full screen instead of navigating, and calls the
        // callback once.
        activity.onBackPressedDispatcher.onBackPressed()
        assertNull(activity.customView)
        assertEquals(1, hidden)

        chrome.onShowCustomView(video, callback)
        // Showing the error screen also removes the video and calls the callback. The WebView
        // stays GONE because the error screen replaces it.
        activity.showError(activity.getString(R.string.err_load))
        assertNull(video.parent)
        assertEquals(2, hidden)
        assertEquals(View.GONE, activity.webView.visibility)
        chrome.onShowCustomView(View(activity), callback) // refused over the error screen
        assertNull(activity.customView)
        // The refused view's callback is still called, so the count goes from 2 to 3.
        assertEquals(3, hidden)
    }

    @Test
    fun voiceSearchLaunchesTheRecogniserAndPutsItsTextIntoThePageSearch() {
        val activity = launchSite(folder.root).get()
        val client = shadowOf(activity.webView).webViewClient
        // The voice URL is consumed (true) and starts the speech recogniser for a result instead
        // of loading.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("zenrelin-voice://search")))
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.action)
        assertEquals(activity.getString(R.string.voice_search_prompt), started.getStringExtra(RecognizerIntent.EXTRA_PROMPT))

        // Only the first result is used. Its quotes come out escaped inside the script call, as
        // the endsWith check shows.
        val result = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("it's \"big\"", "other"))
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result)
        val script = shadowOf(activity.webView).lastEvaluatedJavascript
        assertTrue(script.contains(".pika-search-mic"))
        assertTrue(script.endsWith("""("it's \"big\"")"""))

        // From here on, Robolectric resolves intents only against installed activities; none
        // handles speech, so a toast is shown.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true) // no recogniser installed
        client.shouldOverrideUrlLoading(activity.webView, request("zenrelin-voice://search"))
        assertEquals(activity.getString(R.string.voice_search_unavailable), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aTapThatDidNotMovePlaysHapticFeedback() {
        val activity = launchSite(folder.root).get()
        val webView = activity.webView
        // Every event uses time 0 and y 10, so only x separates a tap from a drag.
        fun touch(action: Int, x: Float) = webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10f, 0))
        touch(MotionEvent.ACTION_DOWN, 10f)
        touch(MotionEvent.ACTION_MOVE, 200f)
        touch(MotionEvent.ACTION_UP, 200f)
        // A 190 px move makes the gesture a drag, and -1 means no haptic feedback was played.
        assertEquals(-1, shadowOf(webView).lastHapticFeedbackPerformed())
        touch(MotionEvent.ACTION_DOWN, 10f)
        touch(MotionEvent.ACTION_UP, 11f)
        // A 1 px move is still a tap, which plays CLOCK_TICK.
        assertEquals(HapticFeedbackConstants.CLOCK_TICK, shadowOf(webView).lastHapticFeedbackPerformed())
    }

    @Test
    fun contentIsPaddedByTheSystemBars() {
        val activity = launchSite(folder.root).get()
        // A different value on each side makes a swapped side show up in the padding check.
        val insets = WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 24, 3, 48)).build()
        ViewCompat.dispatchApplyWindowInsets(activity.contentRoot, insets)
        with(activity.contentRoot) { assertEquals(listOf(1, 24, 3, 48), listOf(paddingLeft, paddingTop, paddingRight, paddingBottom)) }
    }

    @Test
    @Config(qualifiers = "television")
    fun tvModeMakesRetryFocusableWithItsSelectorAndMarksTheUserAgent() {
        val activity = launchSite(folder.root).get()
        assertTrue(activity.btnRetry.isFocusableInTouchMode)
        assertEquals(R.drawable.btn_retry_selector, shadowOf(activity.btnRetry.background).createdFromResId)
        assertTrue(activity.webView.settings.userAgentString.endsWith(" ZenreLinApp ZenreLinTV"))
    }
}
