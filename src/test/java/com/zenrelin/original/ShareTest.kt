/*
 * Tests for the share URLs that MainActivity's WebView client intercepts. A link share opens a
 * chooser around an ACTION_SEND with the URL as text. A QR share fetches the image from the local
 * HTTPS server and checks it. The image is saved as cacheDir/shared/zenrelin-qr.png and sent
 * through the app's FileProvider, while a rejected image gives a toast and no file. Downloads run
 * in the background, so the tests wait for the started activity or the toast.
 */
package com.zenrelin.original

import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.ReleaseServer

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * The expected image bytes. The file saved by the app must match them byte for byte.
     */
    private val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) + ByteArray(64) { it.toByte() }

    /**
     * Every test sends its share requests while share.html is the current page.
     */
    private fun onSharePage(): MainActivity = launchSite(folder.root).get().also {
        it.webView.loadUrl("https://localhost:8443/share.html")
    }

    private fun share(activity: MainActivity, request: String) =
        shadowOf(activity.webView).webViewClient.shouldOverrideUrlLoading(activity.webView, request(request))

    /**
     * Both values are URI-encoded so that the nested URLs' own characters stay inside their query
     * parameters.
     */
    private fun qrRequest(image: String) =
        "zenrelin-share://qr?url=" + Uri.encode("https://localhost:8443/film/1") + "&image=" + Uri.encode(image)

    @Test
    fun linkShareOpensTheChooserWithTheUrl() {
        val activity = onSharePage()
        assertTrue(share(activity, "zenrelin-share://link?url=" + Uri.encode("https://localhost:8443/film/1")))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("https://localhost:8443/film/1", send.getStringExtra(Intent.EXTRA_TEXT))

        // Only HTTPS links of at most 2048 characters are shared.
        share(activity, "zenrelin-share://link?url=" + Uri.encode("http://localhost:8443/film/1"))
        // 2048 characters after the host prefix make the whole URL longer than 2048, so it is not
        // shared.
        share(activity, "zenrelin-share://link?url=" + Uri.encode("https://localhost:8443/" + "a".repeat(2048)))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun qrShareSavesThePngAndSharesItThroughTheFileProvider() {
        val activity = onSharePage()
        File(folder.root, "qr.png").writeBytes(png)
        // The server must be running while the app downloads the image, and the chooser only
        // starts after that download.
        ReleaseServer(folder.root).use {
            share(activity, qrRequest("https://localhost:8443/qr.png"))
            waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        }
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", send.type)
        assertEquals("https://localhost:8443/film/1", send.getStringExtra(Intent.EXTRA_TEXT))
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The stream is a content URI of the app's FileProvider, not a file path.
        assertEquals("com.zenrelin.original.fileprovider", uri.authority)
        assertArrayEquals(png, File(activity.cacheDir, "shared/zenrelin-qr.png").readBytes())
    }

    @Test
    fun qrImagesThatAreNotPngOrTooLargeOrForeignAreNotShared() {
        val activity = onSharePage()
        File(folder.root, "fake.png").writeBytes("GIF89a not a png".toByteArray())
        // The large file is the valid image plus 4 MiB, making it too large to share.
        File(folder.root, "large.png").writeBytes(png + ByteArray(4 * 1024 * 1024))
        ReleaseServer(folder.root).use {
            for (image in listOf("fake.png", "large.png")) {
                // Clearing the last toast lets waitUntil wait for this image's own toast.
                ShadowToast.reset()
                share(activity, qrRequest("https://localhost:8443/$image"))
                waitUntil { ShadowToast.getTextOfLatestToast() != null }
                assertEquals(activity.getString(R.string.qr_share_failed), ShadowToast.getTextOfLatestToast())
            }
            // This image is on another host; the checks below show it leads to no share and no
            // saved file.
            share(activity, qrRequest("https://images.example/qr.png"))
        }
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(!File(activity.cacheDir, "shared/zenrelin-qr.png").exists())
    }
}
