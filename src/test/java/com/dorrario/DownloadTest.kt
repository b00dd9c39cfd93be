/*
 * Runs downloadMedia against a local HTTPS MockWebServer whose certificate the JVM is set to
 * trust. The three queued responses are served in order to the only three requests that should go
 * out. The test checks which headers pass through and that the saved file lands in the cache with
 * the body's bytes. It also checks that 404 and an unfollowed 302 reject as HTTP_<code>, and that
 * http or another host is refused before any request.
 */
package com.dorrario

import com.dorrario.stubs.ReactHost
import java.io.File
import java.security.KeyStore
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** files.example resolves to this machine (the hosts file in surefire's argLine); the server holds its certificate. */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private val host = ReactHost()
    private val server = MockWebServer()

    /**
     * Shutting down after each test frees port 443 for the next server.
     */
    @After
    fun stop() = server.shutdown()

    @Test
    fun downloadsFromTheFileHostOnly() {
        // A new authority signs a leaf certificate for the file host. The authority goes into a
        // PKCS12 store that the javax.net.ssl properties below make the JVM's default trust store.
        val authority = HeldCertificate.Builder().certificateAuthority(0).build()
        val certificate = HeldCertificate.Builder().signedBy(authority).addSubjectAlternativeName("files.example").build()
        val trust = File.createTempFile("trust", ".p12")
        KeyStore.getInstance("PKCS12").apply {
            load(null)
            setCertificateEntry("files", authority.certificate)
            trust.outputStream().use { store(it, "secret".toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", trust.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "secret")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        // false serves TLS directly instead of behind a tunnelling proxy.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        val png = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10, 1, 2, 3)
        // The content type has a parameter, yet the file still gets the png extension.
        server.enqueue(MockResponse().setHeader("Content-Type", "image/png; charset=x").setBody(Buffer().write(png)))
        server.enqueue(MockResponse().setResponseCode(404))
        server.enqueue(MockResponse().setResponseCode(302).setHeader("Location", "https://files.example/api/other"))
        // Port 443 lets https URLs without a port reach this server.
        server.start(443)
        val headers = """{"Authorization":"Bearer t","X-Apopo-User":"u1","Cookie":"c"}"""

        val saved = host.call { host.module.downloadMedia("https://files.example/api/a.png", headers, it.promise) }
        assertNull(saved.error)
        val file = File(saved.value as String)
        assertTrue(file.path.startsWith(host.context.cacheDir.path) && file.name.endsWith(".png"))
        assertArrayEquals(png, file.readBytes())
        val request = server.takeRequest()
        assertEquals("Bearer t", request.getHeader("Authorization"))
        assertEquals("u1", request.getHeader("X-Apopo-User"))
        // Cookie is dropped while Authorization and X-Apopo-User pass through.
        assertNull(request.getHeader("Cookie"))

        assertEquals("HTTP_404", host.call { host.module.downloadMedia("https://files.example/api/b", "{}", it.promise) }.code)
        // The 302 is not followed and rejects with its status.
        assertEquals("HTTP_302", host.call { host.module.downloadMedia("https://files.example/api/c", "{}", it.promise) }.code)
        assertEquals("DOWNLOAD", host.call { host.module.downloadMedia("http://files.example/api/d", "{}", it.promise) }.code)
        assertEquals("DOWNLOAD", host.call { host.module.downloadMedia("https://other.example/api/e", "{}", it.promise) }.code)
        // Three requests prove the http and other-host calls never reached the network.
        assertEquals(3, server.requestCount)
    }
}
