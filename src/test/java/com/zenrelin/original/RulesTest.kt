/*
 * Unit tests for the pure rules behind updates and links: version comparison, URL checks, release
 * config parsing and ObjectPool's release and acquire order.
 */
package com.zenrelin.original

import app.pool.ObjectPool
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import util.UpdateParser
import util.UpdateUtils
import util.UrlChecks

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun versionsCompareNumericallyPartByPart() {
        // 10 > 9 numerically, although "1.10" sorts before "1.9" as text.
        assertTrue(UpdateUtils.isNewerVersion("1.10", "1.9"))
        assertTrue(UpdateUtils.isNewerVersion("2.0.1", "2.0"))
        // A missing part counts as 0, so "1.2" equals "1.2.0" and is not newer.
        assertFalse(UpdateUtils.isNewerVersion("1.2", "1.2.0"))
        assertFalse(UpdateUtils.isNewerVersion("1.9", "1.10"))
    }

    @Test
    fun urlChecksNeedASchemeAndAHost() {
        assertTrue(UrlChecks.isWebUrl("http://localhost/a"))
        assertFalse(UrlChecks.isWebUrl("https://"))
        assertFalse(UrlChecks.isWebUrl("tg://resolve"))
        // isAllowedUrl accepts HTTPS only, unlike isWebUrl, which accepted plain http above.
        assertTrue(UpdateUtils.isAllowedUrl("https://localhost/app.apk"))
        assertFalse(UpdateUtils.isAllowedUrl("http://localhost/app.apk"))
        assertFalse(UpdateParser.isUsableUrl("ftp://localhost/config.json"))
    }

    @Test
    fun configParsingRefusesWhatIsMissingOrMalformed() {
        // An empty apkUrl is still accepted, as long as the key is present.
        val config = UpdateParser.parseConfig(
            """{"k": {"revision": 3, "siteUrl": "https://a.example/", "version": "1.1", "apkUrl": ""}}""", "k"
        )!!
        assertEquals(3L, config.revision)
        assertEquals("https://a.example/", config.siteUrl)
        assertNull(UpdateParser.parseConfig("""{"other": {}}""", "k"))
        // Missing version and apkUrl make the whole config null, not partly filled.
        assertNull(UpdateParser.parseConfig("""{"k": {"revision": 3, "siteUrl": "https://a.example/"}}""", "k"))
        // Malformed JSON yields null rather than an exception.
        assertNull(UpdateParser.parseConfig("{k:", "k"))
    }

    @Test
    fun objectPoolHandsBackTheLastReleasedAndRefusesDoubleReleases() {
        val pool = ObjectPool(2)
        val a = Any()
        val b = Any()
        assertTrue(pool.releaseChecked(a))
        pool.release(b)
        // The pool holds two objects, so this third release is ignored.
        pool.release(Any()) // full: dropped
        // acquire returns the most recently released object first.
        assertSame(b, pool.acquire())
        // Releasing an object that is already in the pool throws IllegalStateException from
        // releaseChecked.
        assertTrue(runCatching { pool.releaseChecked(a) }.exceptionOrNull() is IllegalStateException)
        assertSame(a, pool.acquire())
        assertNull(pool.acquire())
    }
}
