/*
 * Hosts a single WebView and switches the screen among loading, error and blocked states. onCreate
 * binds the layout views, sets up notifications, cookies, touch handling and web settings, and
 * attaches the clients. It then either shows the blocked page or starts loadContent. showLoader,
 * showError and showBlockedPage all share statusLayout and toggle the WebView's visibility. The
 * errorShown and blocked flags let exitCustomView and onResume tell whether the WebView may be
 * shown again. New intents and every resume go back through loadContent or the blocked check, so
 * the installed-app test is repeated each time.
 */
package com.zenrelin.original

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import app.update.ActivityActionClickListener
import app.update.ClearDialogOnDismiss
import app.update.ConfigFetcher
import app.update.DeferredViewRunnable
import app.update.DialogDismissClickListener
import app.update.DiagnosticsReporter
import app.update.ListenerHolder
import app.update.MainWebChromeClient
import app.update.MainWebViewClient
import app.update.PlatformCompat
import app.update.TouchSlopListener
import app.update.UpdateConfig
import app.update.UpdateDependencyFactory
import callbacks.StatelessCallback
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import compat.Api26Helpers
import handlers.ActivityResultHandler
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import util.UrlChecks

@Suppress("DEPRECATION")
class MainActivity : AppCompatActivity() {
    lateinit var webView: WebView
    @JvmField
    var isReady = false
    @JvmField
    var updateDialog: AlertDialog? = null

    /**
     * Each lazy runs its UpdateDependencyFactory initializer once, on first access of value. The
     * integer argument (1 here, 2 for diagnosticsLazy, 0 for updateConfigLazy) is the only
     * difference among the three initializers.
     */
    val downloaderLazy = lazy(UpdateDependencyFactory(this, 1))

    val diagnosticsLazy = lazy(UpdateDependencyFactory(this, 2))

    /**
     * The first read creates the object through diagnosticsLazy. The cast throws
     * ClassCastException if factory 2 yields anything other than a DiagnosticsReporter.
     */
    val diagnostics: DiagnosticsReporter get() = diagnosticsLazy.value as DiagnosticsReporter

    lateinit var statusLayout: LinearLayout
    lateinit var btnRetry: Button
    lateinit var loader: ProgressBar
    lateinit var statusText: TextView
    lateinit var contentRoot: RelativeLayout

    val updateConfigLazy = lazy(UpdateDependencyFactory(this, 0))

    val updateConfig: UpdateConfig get() = updateConfigLazy.value as UpdateConfig

    /**
     * A non-null customView means a view is attached to the decor view. exitCustomView clears both
     * this field and customViewCallback together.
     */
    @JvmField
    var customView: View? = null
    var customViewCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * showError sets errorShown and showLoader clears it. blocked is set by showBlockedPage and
     * cleared only in onResume, just before the reload.
     */
    @JvmField
    var errorShown = false
    @JvmField
    var blocked = false
    val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission(), StatelessCallback(12))

    @JvmField
    var retryDialog: AlertDialog? = null

    @JvmField
    val fileChooserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ActivityResultHandler(11, this))

    @JvmField
    var timestamp = 0L

    @JvmField
    var cachedUrl: String? = null
    @JvmField
    var lastStartedUrl: String? = null
    @JvmField
    var apkUrl = ""
    @JvmField
    var pendingVersion: String? = null
    /**
     * isOwnHost compares against this value. While it is still null, every URL that has a host
     * fails that check.
     */
    var allowedHost: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate, as the splash screen library requires.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContentView(R.layout.activity_main)
        contentRoot = findViewById(R.id.contentRoot)
        webView = findViewById(R.id.webView)
        statusLayout = findViewById(R.id.statusLayout)
        btnRetry = findViewById(R.id.btnRetry)
        loader = findViewById(R.id.loader)
        statusText = findViewById(R.id.statusText)

        // From API 35 the window is drawn edge to edge, so contentRoot gets an insets listener.
        // Requesting an inset pass right away means the listener applies to the first layout.
        if (Build.VERSION.SDK_INT >= 35) {
            ViewCompat.setOnApplyWindowInsetsListener(contentRoot, StatelessCallback(14))
            ViewCompat.requestApplyInsets(contentRoot)
        }

        // On TV the retry button can hold focus in touch mode. Both the platform and compat tints
        // are cleared so that the selector drawable can show the focused state.
        if (isTv()) {
            btnRetry.run {
                isFocusableInTouchMode = true
                backgroundTintList = null
                ViewCompat.setBackgroundTintList(this, null)
                setBackgroundResource(R.drawable.btn_retry_selector)
            }
        }

        // POST_NOTIFICATIONS is a runtime permission from API 33 onward.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Channels are required from API 26. Creating a channel whose id already exists does not
        // add a duplicate.
        if (Build.VERSION.SDK_INT >= 26) {
            Api26Helpers.prepareChannel()
            val channel = Api26Helpers.createChannel(getString(R.string.default_notification_channel_id))
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(channel)
        }
        // FirebaseMessaging.getInstance throws when no default FirebaseApp exists, so the token
        // request runs only after initialization.
        if (FirebaseApp.getApps(this).isNotEmpty()) {
            FirebaseMessaging.getInstance().token.addOnCompleteListener(StatelessCallback(13))
        }

        CookieManager.getInstance().apply {
            setAcceptCookie(true)
        }

        val slop = ViewConfiguration.get(this).scaledTouchSlop
        val xRef = Ref.FloatRef()
        val yRef = Ref.FloatRef()
        val hasMovedRef = Ref.BooleanRef()
        // The scaled touch slop is the distance in pixels a pointer may travel before the platform
        // treats it as a drag. The listener receives it together with the three holders.
        webView.setOnTouchListener(TouchSlopListener(xRef, yRef, hasMovedRef, slop))

        // JavaScript and DOM storage are enabled, while file and content access stay off. Mixed
        // content is never allowed, so http subresources are refused on https pages.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            if (Build.VERSION.SDK_INT >= 26) {
                Api26Helpers.applyWebSettings(this)
            }
            // Tokens are appended to the WebView's default agent. A TV gets a second token after
            // the first, so pages can tell TVs from other devices.
            userAgentString = "$userAgentString ZenreLinApp"
            if (isTv()) {
                userAgentString = "$userAgentString ZenreLinTV"
            }
        }

        // Document-start scripts need this WebView feature. Each script runs only on pages from
        // the origins passed with it.
        if (isTv() && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            injectScripts(this, "tv-player-controls.js", "https://player.example")
            injectScripts(this, "tv-film-focus.js", "https://films.example", "https://films-mirror.example")
        }

        webView.settings.javaScriptCanOpenWindowsAutomatically = false
        // With multiple windows enabled, window.open and target=_blank requests go to the chrome
        // client's onCreateWindow instead of replacing the current page. Scripts cannot open
        // windows without a user gesture.
        webView.settings.setSupportMultipleWindows(true)

        webView.webViewClient = MainWebViewClient(this)
        webView.webChromeClient = MainWebChromeClient(this)

        // The back callback is tied to this activity's lifecycle and is removed when the activity
        // is destroyed.
        onBackPressedDispatcher.addCallback(this, ListenerHolder(this))

        btnRetry.setOnClickListener(ActivityActionClickListener(this, 1))

        // This check runs after all views and clients are set up, because showBlockedPage uses
        // them. Returning here skips the first load.
        if (hasProxyApp()) {
            showBlockedPage()
            return
        }

        // The "link" extra, which the messaging service sets, wins over OPEN_URL. When neither is
        // present, launchUrl is null.
        launchUrl = intent?.getStringExtra("link")
            ?: intent?.getStringExtra(MyFirebaseMessagingService.EXTRA_OPEN_URL)
        loadContent()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // getIntent keeps returning the first intent, because setIntent is not called. That is why
        // launchUrl is refreshed from the new intent here.
        launchUrl = intent.getStringExtra("link")
            ?: intent.getStringExtra(MyFirebaseMessagingService.EXTRA_OPEN_URL)
        loadContent()
    }

    override fun onResume() {
        super.onResume()

        // Returns if webView was never assigned.
        if (!::webView.isInitialized) return

        // Every resume rechecks the list. Installing a listed app while away blocks the page, and
        // once none is left a previously blocked page reloads.
        if (hasProxyApp()) {
            showBlockedPage()
        } else if (blocked) {
            blocked = false
            loadContent()
        }
    }

    override fun onStop() {
        // Writes cookies from memory to storage before the activity stops, so they survive if the
        // process is killed.
        CookieManager.getInstance().flush()
        super.onStop()
    }

    /**
     * Loading about:blank drops the current page. The retry button is hidden after showError
     * because showError makes it visible, so swapping these two steps would leave it shown.
     */
    fun showBlockedPage() {
        blocked = true
        webView.run {
            stopLoading()
            loadUrl("about:blank")
        }
        showError(getString(R.string.error_proxy_app))
        btnRetry.visibility = View.GONE
    }

    var launchUrl: String? = null

    /**
     * The installed-app check comes first, so no load starts while blocked. The coroutine belongs
     * to lifecycleScope and is cancelled when the activity is destroyed.
     */
    fun loadContent() {
        if (hasProxyApp()) {
            showBlockedPage()
            return
        }

        showLoader(true)
        pendingVersion = null
        lifecycleScope.launch { ConfigFetcher(this@MainActivity)() }
    }

    /**
     * Leaves fullscreen video with callback = true so the page is told its custom view was hidden.
     * On TV, focus moves to retry only when not blocked, because showBlockedPage hides that button
     * right after this call.
     */
    fun showError(message: String) {
        errorShown = true
        pendingVersion = null
        updateDialog?.dismiss()
        exitCustomView(callback = true)
        loader.visibility = View.GONE
        findViewById<View>(R.id.logo).visibility = View.VISIBLE
        btnRetry.visibility = View.VISIBLE
        statusText.run {
            text = message
            visibility = View.VISIBLE
        }
        statusLayout.visibility = View.VISIBLE
        webView.visibility = View.GONE
        if (!blocked && isTv()) {
            btnRetry.requestFocus()
        }
    }

    /**
     * The loader starts hidden, and DeferredViewRunnable(this, 0) is posted to run 1200 ms later.
     * Every call posts its own runnable. INVISIBLE, unlike GONE, keeps the WebView's size, so a
     * page can still lay out while hidden.
     */
    fun showLoader(show: Boolean) {
        errorShown = false
        loader.visibility = View.GONE
        findViewById<View>(R.id.logo).visibility = if (show) View.VISIBLE else View.GONE
        statusLayout.postDelayed(DeferredViewRunnable(this, 0), 1200)
        btnRetry.visibility = View.GONE
        statusText.visibility = View.GONE
        statusLayout.visibility = View.VISIBLE
        webView.visibility = View.INVISIBLE
    }

    /**
     * Only one retry dialog is shown at a time. ClearDialogOnDismiss receives this dialog when it
     * closes. The local btnRetry shadows the activity's retry button.
     */
    fun showRetryDialog() {
        if (retryDialog?.isShowing == true) { return }
        val dialogView = layoutInflater.inflate(R.layout.dialog_retry, null)
        val dialog = MaterialAlertDialogBuilder(this).run {
            setView(dialogView)
            create()
        }

        val btnRetry = dialogView.findViewById<Button>(R.id.dialogRetry)
        val btnCancel = dialogView.findViewById<Button>(R.id.dialogCancel)
        btnRetry.setOnClickListener(DialogDismissClickListener(dialog, 1))
        btnCancel.setOnClickListener(ActivityActionClickListener(this, 0))

        if (isTv()) {
            btnRetry.isFocusableInTouchMode = true
            btnCancel.isFocusableInTouchMode = true
        }

        dialog.setOnDismissListener(ClearDialogOnDismiss(this, dialog))
        retryDialog = dialog

        dialog.show()
        btnRetry.requestFocus()

        // The transparent window background lets the inflated layout's own shape show. Size is set
        // after show(), because the dialog window applies its default layout when shown.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        val maxWidthPx = (resources.displayMetrics.density * 420).toInt()
        val screenWidth = (resources.displayMetrics.widthPixels * 0.88f).toInt()
        // Width is 88% of the screen, capped at 420 dp. For example, with 1080 px at density 2.75
        // the cap is 1155 and 88% is 950, so 950 is used.
        val width = minOf(screenWidth, maxWidthPx)
        dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * True for leanback devices or for a television UI mode type.
     */
    fun isTv(): Boolean =
        packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                (resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
                Configuration.UI_MODE_TYPE_TELEVISION

    // True when one of these traffic-inspection or proxy apps is installed.
    fun hasProxyApp(): Boolean {
        val proxyPackages = listOf(
            "com.reqable.android",
            "com.guoshi.httpcanary",
            "com.guoshi.httpcanary.premium",
            "app.greyshirts.sslcapture",
            "com.minhui.networkcapture",
            "com.evbadroid.witgui",
            "com.egorovandreyavian.httprequestmaker",
            "com.charlesproxy.charles"
    )
        // any stops at the first package found. NameNotFoundException and SecurityException both
        // count as not installed. From API 33 the flags overload is used through PlatformCompat.
        return proxyPackages.any { pkg ->
            try {
                if (Build.VERSION.SDK_INT >= 33) {
                    PlatformCompat.requirePackageInfo(packageManager, pkg, PlatformCompat.noPackageInfoFlags())
                } else {
                    packageManager.getPackageInfo(pkg, 0)
                }
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            } catch (e: SecurityException) {
                false
            }
        }
    }

    // True for a web URL whose host matches the allowed host, ignoring case.
    fun isOwnHost(url: String): Boolean {
        // Uri.parse does not throw on malformed input. A URL that is not a web URL fails before
        // its host is compared.
        val uri = Uri.parse(url)
        return UrlChecks.isWebUrl(url) && uri.host.equals(allowedHost, ignoreCase = true)
    }

    /**
     * Returns at once when no custom view is attached. The callback is copied and cleared before
     * onCustomViewHidden runs, so a nested call finds nothing left to do.
     */
    fun exitCustomView(callback: Boolean) {
        val view = customView ?: return
        (window.decorView as FrameLayout).removeView(view)
        customView = null
        val localCb = customViewCallback
        customViewCallback = null
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        WindowInsetsControllerCompat(window, window.decorView).run {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
            show(WindowInsetsCompat.Type.systemBars())
        }
        if (!errorShown && !blocked) {
            // Only restores the WebView when neither an error nor the block screen is up, so
            // leaving fullscreen never uncovers it.
            webView.visibility = View.VISIBLE
        }
        if (callback) {
            localCb?.onCustomViewHidden()
        }
        if (isTv() && !errorShown && !blocked) {
            // On TV a DeferredViewRunnable is posted, so it runs after the WebView is laid out
            // again.
            webView.post(DeferredViewRunnable(this, 1))
        }
    }

    companion object {
        // Opens web links and tg links that have a host in an external app.
        @JvmStatic
        fun openExternalLink(activity: MainActivity, uri: Uri) {
            val url = uri.toString()
            if (!UrlChecks.isWebUrl(url)) {
                if (!uri.scheme.equals("tg", ignoreCase = true)) return
                val host = uri.host
                if (host.isNullOrBlank()) return
            }
            try {
                val intent = Intent(Intent.ACTION_VIEW, uri)
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                activity.startActivity(intent)
            } catch (e: Exception) {
            }
        }

        /**
         * Reads the asset as UTF-8 text and throws IOException if it is missing. The script
         * applies to documents loaded after registration.
         */
        fun injectScripts(activity: MainActivity, fileName: String, vararg allowedOrigins: String) {
            val scriptContent = activity.assets.open(fileName).bufferedReader().use { it.readText() }
            WebViewCompat.addDocumentStartJavaScript(
                activity.webView,
                scriptContent,
                allowedOrigins.toSet()
            )
        }
    }
}
