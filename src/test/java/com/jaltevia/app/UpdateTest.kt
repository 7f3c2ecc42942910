/*
 * Tests the update channel against a local HTTPS server and the installer shadows in Host. Setup
 * makes a certificate for the server's host name and installs a default socket factory that trusts
 * it, so downloads run over real TLS. The download tests cover redirects, hash and build checks,
 * reuse of the verified file and the busy answer. The install tests cover the permission step, the
 * session, the status codes kept in prefs and the notification, and the last test replays the
 * package-replaced broadcasts.
 */
package com.jaltevia.app

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * InAppUpdate keeps its install state in these prefs; the tests read and seed keys such as at,
     * vpn, result and sid directly.
     */
    private val prefs = app.getSharedPreferences(InAppUpdate.PREFS, 0)
    private val server = MockWebServer()
    private lateinit var dart: Dart
    private val apk = File("target/android/update.apk").readBytes()

    @Before fun setUp() {
        val cert = HeldCertificate.Builder().addSubjectAlternativeName(server.hostName).build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate).build().sslSocketFactory())
        dart = Dart.launch().second
    }

    @After fun tearDown() = server.shutdown()

    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
    private fun body(b: ByteArray) = MockResponse().setBody(Buffer().write(b))
    /**
     * Sends the URL along with the expected hash and size of the given bytes, the good APK by
     * default, and waits for the answer.
     */
    private fun download(url: String, b: ByteArray = apk) =
        dart.call("download", "url" to url, "sha256" to sha(b), "size" to b.size, channel = "althea/update")
    private fun update(method: String, vararg args: Pair<String, Any?>) = dart.call(method, *args, channel = "althea/update")

    // Robolectric caches a parsed APK by its path for the whole test, so each test downloads one APK.
    @Test fun downloadFollowsHttpsRedirectVerifiesThenReusesTheFile() {
        // The 302 points to a relative path on the same HTTPS server, so the download follows it
        // and the second response serves the APK.
        server.enqueue(MockResponse().setResponseCode(302).setHeader("Location", "/b.apk"))
        server.enqueue(body(apk))
        assertEquals("ok", download(server.url("/a.apk").toString()))
        assertEquals(mapOf("done" to apk.size.toLong(), "total" to apk.size.toLong()), update("progress"))
        assertArrayEquals(apk, File(app.cacheDir, "updates/althea-update.apk").readBytes())
        // requestCount stays at 2 after this second call, so the verified file is reused without a
        // new request.
        assertEquals("ok", download(server.url("/a.apk").toString()))
        assertEquals(2, server.requestCount)
    }

    @Test fun downloadRefusesWhatItCannotTrust() {
        // A plain HTTP URL answers bad_url, and so does a redirect from HTTPS to HTTP.
        assertEquals("bad_url", download("http://" + server.hostName + ":" + server.port + "/a.apk"))
        server.enqueue(MockResponse().setResponseCode(301).setHeader("Location", "http://" + server.hostName + "/b.apk"))
        assertEquals("bad_url", download(server.url("/a.apk").toString()))
        server.enqueue(MockResponse().setResponseCode(404))
        assertEquals("http_404", download(server.url("/a").toString()))
        server.enqueue(body(apk))
        // A one-byte array gives a wrong expected hash, and no file may be left behind.
        assertEquals("bad_hash", download(server.url("/a").toString(), byteArrayOf(1)))
        assertFalse(InAppUpdate.file(app).exists())
        // downloadOf hashes the very bytes it serves, so the hash matches and bad_file must come
        // from the check of the package itself.
        assertEquals("bad_file", downloadOf("update-other.apk"))
    }

    @Test fun downloadRefusesABuildThatIsNotNewer() = assertEquals("bad_file", downloadOf("update-same.apk"))

    private fun downloadOf(name: String): Any? {
        val other = File("target/android/$name").readBytes()
        server.enqueue(body(other))
        return download(server.url("/a").toString(), other).also { assertFalse(InAppUpdate.file(app).exists()) }
    }

    @Test fun secondDownloadWhileOneRunsIsBusy() {
        // Delaying the headers by a second keeps the first download running while the second one
        // is sent.
        server.enqueue(body(apk).setHeadersDelay(1, java.util.concurrent.TimeUnit.SECONDS))
        // send does not wait for the answer; takeRequest blocks until the server has received the
        // first request.
        val first = dart.send("download", "url" to server.url("/a").toString(), "sha256" to sha(apk), channel = "althea/update")
        server.takeRequest()
        assertEquals("busy", download(server.url("/b").toString()))
        waitFor { first.given }
        assertEquals("ok", first.value)
    }

    /**
     * Notification texts for the finished and the in-progress install, and a vpn flag that the
     * last test shows leads to the VPN being started again after the update.
     */
    private val args = arrayOf("title" to "Готово", "text" to "Новая версия", "vpn" to true, "progTitle" to "Ставлю", "progText" to "…")

    @Test fun installAsksPermissionThenCommitsASession() {
        assertEquals("missing", update("install", *args))
        InAppUpdate.file(app).writeBytes(apk)
        // With installs from this app not allowed, install should answer permission and open the
        // unknown-sources settings screen.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        assertEquals("permission", update("install", *args))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

        installed()
        assertArrayEquals(apk, ShadowInstall.written["base.apk"]!!.toByteArray())
        // The session receives the APK as base.apk, and the vpn flag, the texts and a time stamp
        // are saved in prefs.
        assertEquals(listOf(true, "Готово", "Новая версия"), listOf(prefs.getBoolean("vpn", false), prefs.getString("title", ""), prefs.getString("text", "")))
        assertTrue(prefs.getLong("at", 0) > 0)
        assertEquals(true, update("installing"))
        // While a session is open, another install answers installing and the progress
        // notification shows progTitle.
        assertEquals("installing", update("install", *args))
        assertEquals("Ставлю", notification()!!.extras.getString("android.title"))

        // A storage failure is stored as the result, which reads once and is empty after that; the
        // notification is removed.
        ShadowInstall.answer(PackageInstaller.STATUS_FAILURE_STORAGE)
        assertEquals("storage", update("result"))
        assertEquals("", update("result"))
        assertEquals(false, update("installing"))
        assertNull(notification())
    }

    @Test fun installerStatusesBecomeResultCodes() {
        val codes = mapOf(
            PackageInstaller.STATUS_FAILURE_BLOCKED to "blocked", PackageInstaller.STATUS_FAILURE_ABORTED to "aborted",
            PackageInstaller.STATUS_FAILURE_CONFLICT to "incompatible", PackageInstaller.STATUS_FAILURE_INCOMPATIBLE to "incompatible",
            PackageInstaller.STATUS_FAILURE_STORAGE to "storage", PackageInstaller.STATUS_FAILURE to "fail")
        InAppUpdate.file(app).writeBytes(apk)
        for ((status, code) in codes) {
            installed()
            ShadowInstall.answer(status)
            assertEquals(code, prefs.getString("result", ""))
            // Each failure drops the stored session id, while success keeps it.
            assertFalse(prefs.contains("sid"))
        }
        installed()
        ShadowInstall.answer(PackageInstaller.STATUS_SUCCESS)
        assertTrue(prefs.contains("sid"))

        val ask = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Pending user action starts the confirm intent sent by the installer, and confirm starts
        // the same intent again.
        ShadowInstall.answer(PackageInstaller.STATUS_PENDING_USER_ACTION, ask)
        assertEquals(ask.action, shadowOf(app).nextStartedActivity.action)
        assertEquals("ok", update("confirm"))
        assertEquals(ask.action, shadowOf(app).nextStartedActivity.action)
    }

    private fun installed() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        prefs.edit().remove("result").commit()
        assertEquals("ok", update("install", *args))
    }

    @Test fun afterUpdateClearsFlagsAndRestartsTheVpn() {
        Services.reset()
        ShadowVpnService.setPrepareResult(null)
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString("flutter.key", "k").commit()
        JalteViaService.save(app, "{}", "Home")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        InAppUpdate.file(app).writeBytes(apk)

        // A stamp two hours old is expected to be ignored: the prefs stay, and a plain
        // PACKAGE_REPLACED broadcast changes nothing either.
        replaced(at = System.currentTimeMillis() - 2 * 3600_000L)
        assertTrue(prefs.contains("at"))
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REPLACED))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(prefs.contains("at"))

        replaced(at = System.currentTimeMillis())
        assertFalse(listOf("at", "vpn", "result", "sid").any { prefs.contains(it) })
        assertFalse(InAppUpdate.file(app).exists())
        assertEquals("Готово", notification()!!.extras.getString("android.title"))
        // The VPN start is not sent at once; only after 2.5 seconds of looper time is ACTION_START
        // found.
        assertNull(shadowOf(app).nextStartedService)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        assertEquals(JalteViaService.ACTION_START, shadowOf(app).nextStartedService.action)
    }

    private fun replaced(at: Long) {
        // Seeds prefs as if an install had begun, then sends the broadcast that follows a
        // replacement of this app and runs its receiver.
        prefs.edit().putLong("at", at).putBoolean("vpn", true).putString("result", "fail").putInt("sid", 3)
            .putString("title", "Готово").commit()
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The progress and the finished notices are both looked up under id 4207.
     */
    private fun notification() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(4207)
}
