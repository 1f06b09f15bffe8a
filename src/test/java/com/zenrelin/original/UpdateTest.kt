/*
 * Robolectric tests for the in-app update flow. onPageFinished with a newer config version and an
 * apkUrl opens updateDialog. Its download button fetches the APK into cacheDir/updates and checks
 * the archive's version code and signer against the installed package. If they pass, the installer
 * is started through the FileProvider. Otherwise the file is deleted and the dialog shows an error
 * with a retry button. Tests must install the archive info and signer themselves, and must keep
 * ReleaseServer running until the download ends.
 */
package com.zenrelin.original

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import okhttp3.tls.HeldCertificate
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
import org.robolectric.util.ReflectionHelpers
import stubs.ReleaseServer

/**
 * Robolectric parses an archive's manifest but cannot collect its signatures (StrictJarFile's
 * natives are missing, and the v4 check fails for v2/v3-signed archives), so the APK built here
 * is parsed for real and its signer is added through Robolectric's package manager, for the
 * installed package and for the downloaded file alike.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * One random certificate signs both the installed package and each archive, so signatures
     * match unless a test changes them.
     */
    private val signer = Signature(HeldCertificate.Builder().build().certificate.encoded)

    /**
     * Runs aapt to pack a manifest-only APK with the given version code and name into
     * folder.root/app.apk, the path the server serves as /app.apk.
     */
    private fun buildApk(versionCode: Int, versionName: String): File {
        val dir = folder.newFolder()
        File(dir, "AndroidManifest.xml").writeText(
            """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.zenrelin.original"
                android:versionCode="$versionCode" android:versionName="$versionName"><application/></manifest>"""
        )
        val apk = File(folder.root, "app.apk")
        val aapt = ProcessBuilder("aapt", "package", "-f", "-M", "$dir/AndroidManifest.xml",
            "-I", "target/framework/android-all-14-robolectric-10818077.jar", "-F", apk.path).inheritIO().start()
        check(aapt.waitFor() == 0)
        return apk
    }

    private fun offerUpdate(version: String = "2.0"): Pair<MainActivity, AlertDialog> {
        val activity = launchSite(folder.root, version = version, apkUrl = "https://localhost:8443/app.apk").get()
        // The installed package gets the signer, so an archive signed with it passes the signer
        // check.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).signatures = arrayOf(signer)
        // A finished page is what triggers the update check and the dialog.
        shadowOf(activity.webView).webViewClient.onPageFinished(activity.webView, SITE)
        return activity to activity.updateDialog!!
    }

    /** Starts the download and, once the temp file exists, lets the package manager read the archive. */
    private fun download(activity: MainActivity, dialog: AlertDialog, archive: PackageInfo?): File {
        dialog.findViewById<Button>(R.id.update_download)!!.performClick()
        val updates = File(activity.cacheDir, "updates")
        // With idle false, the main looper does not run, so the temp file is found before the main
        // thread handles the download's result.
        waitUntil(idle = false) { updates.listFiles()?.isNotEmpty() == true }
        val file = updates.listFiles()!!.single()
        // The archive info must be registered for this path before the app inspects the file.
        if (archive != null) shadowOf(activity.packageManager).setPackageArchiveInfo(file.path, archive)
        return file
    }

    private fun archiveOf(apk: File, activity: MainActivity) =
        activity.packageManager.getPackageArchiveInfo(apk.path, 0)!!.apply { signatures = arrayOf(signer) }

    @Test
    fun aMatchingNewerApkOpensTheInstaller() {
        val apk = buildApk(2, "2.0")
        val (activity, dialog) = offerUpdate()
        assertEquals(activity.getString(R.string.update_msg, "2.0"), dialog.findViewById<TextView>(R.id.update_msg)!!.text.toString())
        ReleaseServer(folder.root).use {
            val file = download(activity, dialog, archiveOf(apk, activity))
            waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
            val install = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("application/vnd.android.package-archive", install.type)
            // The install URI points into the FileProvider's updates path, with the downloaded
            // file's own name.
            assertEquals("content://com.zenrelin.original.fileprovider/updates/${file.name}", install.data.toString())
            assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            val bar = dialog.findViewById<ProgressBar>(R.id.update_progress)!!
            // After the download, the bar stays at 100 but switches to indeterminate while the
            // archive is checked.
            assertTrue(bar.isIndeterminate) // checking, after the download reached 100 percent
            assertEquals(100, ReflectionHelpers.getField<Int>(bar, "mProgress"))
            assertFalse(dialog.isShowing)
            assertTrue(file.exists())
        }
    }

    @Test
    fun aMismatchingApkIsRefusedAndDeleted() {
        val apk = buildApk(1, "2.0") // not a higher version code
        val (activity, dialog) = offerUpdate()
        ReleaseServer(folder.root).use {
            val file = download(activity, dialog, archiveOf(apk, activity))
            val button = dialog.findViewById<Button>(R.id.update_download)!!
            // The button text turning into the retry label marks the end of the failed check.
            waitUntil { button.text == activity.getString(R.string.update_retry) }
            assertEquals(activity.getString(R.string.update_error_invalid_apk), dialog.findViewById<TextView>(R.id.update_msg)!!.text.toString())
            assertTrue(button.isEnabled)
            assertFalse(file.exists())
            assertNull(shadowOf(activity).nextStartedActivity)
        }
    }

    @Test
    fun aFailedDownloadShowsItsOwnText() {
        val (activity, dialog) = offerUpdate()
        ReleaseServer(folder.root).use { // serves no app.apk
            // Nothing is served at /app.apk, so there is no archive info to register.
            download(activity, dialog, null)
            val button = dialog.findViewById<Button>(R.id.update_download)!!
            waitUntil { button.text == activity.getString(R.string.update_retry) }
            assertEquals(activity.getString(R.string.update_error_download), dialog.findViewById<TextView>(R.id.update_msg)!!.text.toString())
        }
    }

    @Test
    fun dismissingDuringTheDownloadCancelsItAndDeletesTheFile() {
        buildApk(2, "2.0")
        val (activity, dialog) = offerUpdate()
        ReleaseServer(folder.root).use {
            val file = download(activity, dialog, null)
            // Dismissing while the download runs must stop it, delete the partial file and clear
            // updateDialog.
            dialog.findViewById<TextView>(R.id.update_dismiss)!!.performClick()
            waitUntil { !file.exists() && activity.updateDialog == null }
            assertNull(shadowOf(activity).nextStartedActivity)
        }
    }

    @Test
    fun anEqualVersionOffersNoUpdate() {
        // The config offers version 1.0, the same as the app's version, so finishing the page
        // opens no dialog.
        val activity = launchSite(folder.root, version = "1.0", apkUrl = "https://localhost:8443/app.apk").get()
        shadowOf(activity.webView).webViewClient.onPageFinished(activity.webView, SITE)
        assertNull(activity.updateDialog)
    }
}
