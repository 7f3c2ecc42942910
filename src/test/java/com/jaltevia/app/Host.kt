package com.jaltevia.app

import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.service.quicksettings.TileService
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import libXray.LibXray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowTileService
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.util.reflector.Static

// Stands in for the device's tun, which this host lacks: records what the service sets and
// establishes a real descriptor on a temporary file.
@Implements(VpnService.Builder::class)
class ShadowTun {
    @RealObject lateinit var builder: VpnService.Builder

    @Implementation fun addAddress(a: String, prefix: Int) = record("address $a/$prefix")
    @Implementation fun addRoute(a: String, prefix: Int) = record("route $a/$prefix")
    @Implementation fun addDnsServer(a: String) = record("dns $a")
    @Implementation fun addDisallowedApplication(p: String) = record("disallowed $p")

    @Implementation fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
            .also { tuns += it }

    private fun record(s: String): VpnService.Builder { set += s; return builder }

    companion object {
        val set = mutableListOf<String>()
        val tuns = mutableListOf<ParcelFileDescriptor>()
    }
}

// The system's rule for a stop request: stopSelfResult(id) stops the service only if no start came after id.
@Implements(VpnService::class)
class ShadowStops : ShadowVpnService() {
    @Implementation override fun stopSelfResult(id: Int) = (id == -1 || id == Services.lastId) && super.stopSelfResult(id)
}

// Watches the requests that reach the libXray stand-in; answers a refusal when the test asks for one,
// and holds the worker while the test keeps hold closed.
@Implements(LibXray::class)
class ShadowCore {
    @ForType(LibXray::class)
    interface Real { @Static @Direct fun invoke(request: String): String }

    companion object {
        val requests = java.util.Collections.synchronizedList(mutableListOf<JSONObject>())
        @Volatile var refuse: String? = null
        @Volatile var hold: java.util.concurrent.CountDownLatch? = null

        @JvmStatic @Implementation
        fun invoke(request: String): String {
            hold?.await()
            requests += JSONObject(request)
            val no = refuse ?: return reflector(Real::class.java).invoke(request)
            return JSONObject().put("success", false).put("error", no).toString()
        }

        fun methods() = requests.map { it.getString("method") }
    }
}

// The system UI's startActivityAndCollapse(PendingIntent): sends the PendingIntent.
@Implements(TileService::class)
class ShadowCollapse : ShadowTileService() {
    @Implementation fun startActivityAndCollapse(pi: PendingIntent) = pi.send()
}

// The system's installer: keeps what a session writes and its status receiver, and answers later with
// a status (Robolectric's own session answers at commit, without one).
@Implements(PackageInstaller.Session::class)
class ShadowInstall : ShadowPackageInstaller.ShadowSession() {
    @Implementation override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream =
        ByteArrayOutputStream().also { written[name] = it }

    @Implementation override fun commit(statusReceiver: IntentSender) { receiver = statusReceiver }

    companion object {
        val written = mutableMapOf<String, ByteArrayOutputStream>()
        var receiver: IntentSender? = null

        fun answer(status: Int, confirm: Intent? = null) {
            val i = Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirm)
            receiver!!.sendIntent(RuntimeEnvironment.getApplication(), 0, i, null, null)
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
    }
}

// The system's side of starting JalteViaService: hands each started intent to the live instance,
// making a new one after the old one stopped itself.
object Services {
    private var live: ServiceController<JalteViaService>? = null
    @Volatile var lastId = 0

    fun deliver() {
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            val i = shadowOf(app).nextStartedService ?: return
            var c = live
            if (c == null || shadowOf(c.get()).isStoppedBySelf) {
                c?.destroy()
                c = Robolectric.buildService(JalteViaService::class.java).create().also { live = it }
                lastId = 0
            }
            c.withIntent(i).startCommand(0, ++lastId)
        }
    }

    fun service(): JalteViaService = live!!.get()

    fun reset() {
        live = null; lastId = 0; ShadowCore.hold = null
        ShadowTun.set.clear(); ShadowTun.tuns.clear()
        ShadowCore.requests.clear(); ShadowCore.refuse = null
        JalteViaService.state = "off"; JalteViaService.server = ""; JalteViaService.error = ""
        JalteViaService.since = 0L; JalteViaService.listener = null
    }
}
