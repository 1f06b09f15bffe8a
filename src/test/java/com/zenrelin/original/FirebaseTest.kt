/*
 * Robolectric tests of push handling and failure reporting. They deliver data messages to
 * MyFirebaseMessagingService and check the notification it posts. They check that starting
 * MainActivity asks for the notification permission, creates the high-importance channel and logs
 * the token result. They also check that DiagnosticsReporter throttles per stage and records only
 * when a FirebaseApp exists. Only the tests that need Firebase initialise it, and every app is
 * deleted after each test.
 */
package com.zenrelin.original

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import app.update.DiagnosticsReporter
import app.update.FailureStage
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock

/**
 * The runner reads the test_config.properties that the build step writes.
 */
@RunWith(RobolectricTestRunner::class)
class FirebaseTest {
    /**
     * A fresh folder per test, used as the root the config is written to.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Fixed test options. Tests that do not call this run with no FirebaseApp at all.
     */
    private fun initFirebase() = FirebaseApp.initializeApp(
        context,
        FirebaseOptions.Builder().setApplicationId("1:1234567890:android:0123456789abcdef")
            .setApiKey("AIzaTestKeyOnlyForRobolectric000000000000").setProjectId("zenrelin-test").build()
    )

    /**
     * Deletes every app so that each test starts without one.
     */
    @After
    fun deleteFirebase() = FirebaseApp.getApps(context).forEach { it.delete() }

    /**
     * Sets up a new service instance on each call and returns the last notification posted, which
     * is the one this message produced.
     */
    private fun receive(vararg data: Pair<String, String>): Notification {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        service.onMessageReceived(RemoteMessage.Builder("1234567890@fcm.googleapis.com").setData(mapOf(*data)).build())
        val manager = context.getSystemService(NotificationManager::class.java)
        return shadowOf(manager).allNotifications.last()
    }

    @Test
    fun aMessagePostsAHighPriorityNotificationThatOpensItsLink() {
        // The gcm.n keys give the message a notification part with a title and body. link is a
        // plain data entry.
        val notification = receive(
            "gcm.n.e" to "1", "gcm.n.title" to "New film", "gcm.n.body" to "Watch it now",
            "link" to "https://localhost:8443/film/3"
        )
        assertEquals("fcm_default_channel", notification.channelId)
        assertEquals(Notification.PRIORITY_HIGH, notification.priority)
        assertEquals("New film", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Watch it now", notification.extras.getString(Notification.EXTRA_TEXT))
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals("https://localhost:8443/film/3", intent.getStringExtra("link"))
    }

    @Test
    fun eachNotificationKeepsItsOwnLink() {
        val older = receive("link" to "https://localhost:8443/film/1")
        // The second message arrives one second later by the shadow clock.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        receive("link" to "https://localhost:8443/film/2")
        // The older notification's PendingIntent still holds its own link after the second
        // notification is posted.
        assertEquals("https://localhost:8443/film/1", shadowOf(older.contentIntent).savedIntent.getStringExtra("link"))
    }

    @Test
    fun aMessageWithoutNotificationUsesTheFallbackTexts() {
        // With no gcm.n keys, the title and text fall back to app strings.
        val notification = receive("link" to "https://localhost:8443/")
        assertEquals(context.getString(R.string.app_title), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(context.getString(R.string.default_notification_body), notification.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun startAsksForNotificationsCreatesTheChannelAndLogsTheToken() {
        initFirebase()
        writeConfig(folder.root, "primary/config.json", 1, SITE)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The start must ask for POST_NOTIFICATIONS among its permission requests.
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))
        val channel = context.getSystemService(NotificationManager::class.java).getNotificationChannel("fcm_default_channel")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        // The token callback logs under this tag whether fetching succeeds or fails, so any entry
        // there ends the wait.
        waitUntil { ShadowLog.getLogsForTag("ZenreLinFCM").isNotEmpty() }
    }

    @Test
    fun failuresAreRecordedOncePerStagePerMinuteAndOnlyWithFirebase() {
        val withoutFirebase = DiagnosticsReporter(context)
        withoutFirebase.recordFailure(FailureStage.WEBVIEW_HTTP, 503)
        // Without a FirebaseApp nothing is recorded, so no timestamp is kept.
        assertTrue(withoutFirebase.lastReported.isEmpty())

        initFirebase()
        val reporter = DiagnosticsReporter(context)
        reporter.recordFailure(FailureStage.WEBVIEW_HTTP, 503)
        val first = reporter.lastReported[FailureStage.WEBVIEW_HTTP]
        // After 30 seconds the stage is still throttled, so its timestamp stays the same.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        reporter.recordFailure(FailureStage.WEBVIEW_HTTP, 503)
        assertEquals(first, reporter.lastReported[FailureStage.WEBVIEW_HTTP])
        // Now 61 seconds in total have passed since the first record, so a new, later timestamp is
        // stored.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31))
        reporter.recordFailure(FailureStage.WEBVIEW_HTTP, 503)
        assertTrue((reporter.lastReported[FailureStage.WEBVIEW_HTTP] as Long) > (first as Long))
        // Waits for some file under filesDir whose name starts with "event" and that holds the
        // stage name.
        waitUntil {
            context.filesDir.walk().any { it.isFile && it.name.startsWith("event") && it.readText().contains("WEBVIEW_HTTP") }
        }
    }
}
