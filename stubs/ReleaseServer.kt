/*
 * Stand-in for the app's own servers (the release API, the APK host and the QR image host): a
 * small HTTPS file server on localhost that serves the files of one folder, with a content type
 * taken from the file's extension, and 404 for anything else. Its certificate for localhost is
 * made at start and trusted through the JVM's trust store settings (javax.net.ssl.trustStore), so
 * the app's own HTTP clients connect to it unchanged.
 */
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class ReleaseServer(private val root: File, val port: Int = 8443) : Closeable {
    private val server: HttpsServer = HttpsServer.create(InetSocketAddress("localhost", port), 0)

    init {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        trust(certificate)
        server.httpsConfigurator = HttpsConfigurator(
            HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext()
        )
        server.createContext("/") { exchange ->
            val file = File(root, exchange.requestURI.path).canonicalFile
            exchange.use {
                if (!file.isFile || !file.path.startsWith(root.canonicalPath)) {
                    it.sendResponseHeaders(404, -1)
                    return@use
                }
                it.responseHeaders.add("Content-Type", TYPES[file.extension] ?: "application/octet-stream")
                it.sendResponseHeaders(200, file.length())
                it.responseBody.use { body -> file.inputStream().use { input -> input.copyTo(body) } }
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun trust(certificate: HeldCertificate) {
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("release-server", certificate.certificate)
        }
        val file = File.createTempFile("release-server-trust", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, PASSWORD.toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    private companion object {
        const val PASSWORD = "release-server"
        val TYPES = mapOf(
            "json" to "application/json",
            "png" to "image/png",
            "apk" to "application/vnd.android.package-archive",
            "html" to "text/html"
        )
    }
}
