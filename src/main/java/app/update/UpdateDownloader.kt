/*
 * Streams an update file over HTTPS into a local file while reporting progress in whole percents.
 * It throws IOException when the response, its size or its completeness is wrong. The loop checks
 * for coroutine cancellation before each read, and the final length check runs after both streams
 * are closed.
 */
package app.update

import android.content.Context
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.OkHttpClient
import okhttp3.Request
import util.UpdateUtils

class UpdateDownloader(val context: Context) {

    /**
     * Redirects that switch between HTTPS and HTTP are not followed, and a whole call may last up
     * to five minutes.
     */
    val client = OkHttpClient.Builder()
        .callTimeout(5L, TimeUnit.MINUTES)
        .followSslRedirects(false)
        .build()

    suspend fun download(
        url: String,
        file: File,
        onProgress: DownloadProgressUpdater
    ) {
        if (!UpdateUtils.isAllowedUrl(url)) throw IOException("Expected an HTTPS download URL")
        val request = Request.Builder()
            .url(url)
            .build()
        val response = client.newCall(request).execute()
        response.use {
            val body = response.body
            val status = response.code
            // The final request URL is checked as well, so only a response served over HTTPS is
            // accepted.
            if (status !in 200..299 || !response.request.url.isHttps || body == null) {
                throw IOException("Update download failed")
            }
            // contentLength is -1 when the server sends no length; then the size is limited only
            // while reading, and no progress is reported.
            val totalBytes: Long = body.contentLength()
            if (totalBytes > MAX_BYTES) {
                throw IOException("Update exceeds download limit")
            }
            var bytesRead = 0L
            var lastPercent = -1
            body.byteStream().use { inputStream ->
                val outputStream = BufferedOutputStream(
                    FileOutputStream(file),
                    DOWNLOAD_BUFFER_SIZE
                )
                outputStream.use {
                    val buffer = ByteArray(DOWNLOAD_BUFFER_SIZE * 4)
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        val read = inputStream.read(buffer)
                        if (read == -1) break
                        bytesRead += read.toLong()
                        if (bytesRead > MAX_BYTES) {
                            throw IOException("Update exceeds download limit")
                        }
                        outputStream.write(buffer, 0, read)
                        if (totalBytes <= 0L) continue
                        // With 4096 of 8192 bytes read this gives 50, and onProgress runs only
                        // when the value changes.
                        val progress = ((bytesRead * 100L) / totalBytes)
                            .toInt()
                            .coerceAtMost(100)
                        if (progress != lastPercent) {
                            lastPercent = progress
                            onProgress(progress)
                        }
                    }
                }
            }
            // An empty body always fails; a known length must match exactly, while an unknown
            // length needs only some bytes.
            if (bytesRead == 0L || totalBytes >= 0L && bytesRead != totalBytes) {
                throw IOException("Incomplete update download")
            }
        }
    }

    private companion object {
        /**
         * 100 MiB, the cap applied to both the declared size and the size actually read.
         */
        const val MAX_BYTES = 104_857_600L
        const val DOWNLOAD_BUFFER_SIZE = 8192
    }
}
