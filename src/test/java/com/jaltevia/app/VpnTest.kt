/*
 * Robolectric tests drive the VPN app from outside, through the Dart channel, the quick settings
 * tile and the consent activity. They check the posted notification, the tun settings, the
 * requests the core recorded, the log lines and the state maps that Dart heard. setUp marks VPN
 * consent as granted and launches a fresh Dart before each test. connect then waits until the
 * service has reached the wanted state, and most tests build on that. JalteViaService statics,
 * ShadowCore and ShadowTun records carry state from call to call within a test.
 */
package com.jaltevia.app

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.service.quicksettings.Tile
import java.io.File
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class VpnTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var dart: Dart
    /**
     * A minimal config with one vless outbound; the connect test checks that this outbound
     * survives the patching of the config.
     */
    private val config = """{"outbounds":[{"protocol":"vless"}]}"""

    @Before fun setUp() {
        Services.reset()
        // A null prepare result means VpnService.prepare reports consent as already given, so
        // start goes ahead without a consent activity.
        ShadowVpnService.setPrepareResult(null)
        // launch returns a pair; only the Dart end is kept here, while the consent test also uses
        // the activity in first.
        dart = Dart.launch().second
    }

    /**
     * Null once the service has cancelled notification 1.
     */
    private fun notification(): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
    /**
     * toString on a null chain gives the string "null", so a missing notification fails the text
     * assertions instead of throwing.
     */
    private fun text(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TEXT).toString()

    // The last state map that Dart heard, without error and since.
    private fun heard() = (dart.heard.lastOrNull()?.arguments as Map<*, *>?)?.filterKeys { it == "state" || it == "server" }
    /**
     * True after the service has called stopSelf.
     */
    private fun stopped() = shadowOf(Services.service()).isStoppedBySelf
    /**
     * Only the connected notification shows a chronometer, so connect takes it as the sign that
     * the on notification is posted.
     */
    private fun chrono() = notification()?.extras?.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER) == true

    /**
     * start must answer true; with until = "error" the wait needs the service stopped and its
     * notification gone instead of the chronometer.
     */
    private fun connect(name: String, cfg: String = config, until: String = "on") {
        assertEquals(true, dart.call("start", "config" to cfg, "name" to name))
        Services.deliver()
        // The worker posts the on notification just after the emit, and drops the notification just after it stops.
        waitFor { heard() == mapOf("state" to until, "server" to name) && if (until == "on") chrono() else (stopped() && notification() == null) }
    }

    @Test fun connectBuildsTunAndRunsCoreWithPatchedConfig() {
        connect("Home")

        // The foreground notification still holds the connecting text from the start, while
        // notification 1 has since been replaced with the connected text.
        assertEquals("Подключение… · Home", text(shadowOf(Services.service()).lastForegroundNotification))
        assertEquals("Подключено · Home", text(notification()))
        assertEquals("Отключить", notification()!!.actions[0].title)
        assertTrue(ShadowTun.set.containsAll(listOf("address 172.19.0.1/30", "route 0.0.0.0/0", "dns 172.19.0.2")))
        // single() also proves the core got exactly one request; xrayJson is a string and is
        // parsed a second time.
        val sent = JSONObject(ShadowCore.requests.single().getJSONObject("payload").getString("xrayJson"))
        assertEquals(ShadowTun.tuns.single().fd.toString(), sent.getJSONObject("env").getString("xray.tun.fd"))
        assertEquals(File(app.filesDir, "xray.log").absolutePath, sent.getJSONObject("log").getString("error"))
        assertEquals("vless", sent.getJSONArray("outbounds").getJSONObject(0).getString("protocol"))
        val state = dart.call("state") as Map<*, *>
        assertEquals("on", state["state"]); assertTrue(state["since"] as Long > 0)
        // No state other than connecting and on reached Dart, so no error was emitted.
        assertEquals(listOf("connecting", "on"), dart.heard.map { (it.arguments as Map<*, *>)["state"] })
    }

    @Test fun badConfigOrRefusedCoreEndsInError() {
        connect("Bad", cfg = "not json", until = "error")
        assertTrue(JalteViaService.error.isNotEmpty())
        ShadowCore.refuse = "no outbound"
        connect("Refused", until = "error")
        assertEquals("no outbound", JalteViaService.error)
        // Both failures close every tun they opened, and stopXray is never sent to a core that
        // never ran.
        assertFalse(ShadowTun.tuns.any { it.fileDescriptor.valid() })
        assertFalse("stopXray" in ShadowCore.methods())
        assertNull(notification())
    }

    @Test fun startAnswersFalseWithoutConsentOrSavedServer() {
        assertFalse(JalteViaService.startSaved(app))
        ShadowVpnService.setPrepareResult(Intent("consent"))
        val (act, d) = Dart.launch()
        // The answer stays pending while the consent activity is open; cancelling it makes the
        // answer false and starts no service.
        val answer = d.send("start", "config" to config, "name" to "X")
        assertFalse(answer.given)
        shadowOf(act).receiveResult(shadowOf(act).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(false, answer.value)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun stopNotificationActionAndRevokeEachDisconnect() {
        val ways = listOf<() -> Unit>(
            { dart.call("stop", "reason" to "из приложения") },
            { notification()!!.actions[0].actionIntent.send() },
            { Services.service().onRevoke() },
        )
        val reasons = listOf("из приложения", "кнопка «Отключить» в уведомлении", "выключен системой или другим VPN")
        for ((way, reason) in ways.zip(reasons)) {
            connect("Home")
            // Stops are counted before each round, because the rounds share the core's record and
            // each way must add exactly one.
            val stops = ShadowCore.methods().count { it == "stopXray" }
            way(); Services.deliver()
            waitFor { heard() == mapOf("state" to "off", "server" to "Home") && stopped() && notification() == null }
            assertEquals(stops + 1, ShadowCore.methods().count { it == "stopXray" })
            assertFalse(ShadowTun.tuns.last().fileDescriptor.valid())
            // since goes back to 0 on disconnect; it is above 0 while on.
            assertEquals(0L, JalteViaService.since)
            assertTrue(AltheaLog.text().endsWith("VPN выключен: $reason"))
        }
    }

    @Test fun reconnectQueuedBehindStopKeepsServiceUp() {
        connect("Home")
        // The latch is set before stop and released only after the new start has been delivered,
        // so the start arrives while the latch is still held. The test then expects run, stop and
        // run again, with the service neither stopped nor out of the foreground.
        ShadowCore.hold = CountDownLatch(1)
        dart.call("stop")
        dart.call("start", "config" to config, "name" to "Home")
        Services.deliver()
        ShadowCore.hold!!.countDown()
        waitFor { ShadowCore.methods() == listOf("runXray", "stopXray", "runXray") && heard() == mapOf("state" to "on", "server" to "Home") }
        assertFalse(stopped())
        assertFalse(shadowOf(Services.service()).isForegroundStopped)
    }

    @Test fun connectingWhileOnSwitchesServerWithoutOff() {
        connect("Home")
        connect("Work")
        val states = dart.heard.map { (it.arguments as Map<*, *>)["state"] }
        // A second connect while on goes straight to connecting with no off between, and the first
        // tun is closed.
        assertEquals(listOf("connecting", "on", "connecting", "on"), states)
        assertEquals(listOf("runXray", "stopXray", "runXray"), ShadowCore.methods())
        assertFalse(ShadowTun.tuns.first().fileDescriptor.valid())
    }

    @Test fun savedServerAndLogin() {
        dart.call("save", "config" to config, "name" to "Home")
        assertEquals(true, dart.call("hasSaved"))
        dart.call("forget")
        assertEquals(false, dart.call("hasSaved"))
        assertFalse(JalteViaService.loggedIn(app))
        login()
        assertTrue(JalteViaService.loggedIn(app))
    }

    @Test fun textsChangeNotificationTileAndLiveServerName() {
        val tile = tile()
        connect("Home")
        // The json carries no connecting key, so the next connect still shows the default
        // "Подключение…" text. Connected, disconnect and tile_off apply at once, and name renames
        // the live server.
        dart.call("texts", "json" to """{"connected":"On","disconnect":"Off","tile_off":"Idle"}""", "name" to "Office")
        assertEquals("On · Office", text(notification()))
        assertEquals("Off", notification()!!.actions[0].title)
        assertEquals("Office", (dart.call("state") as Map<*, *>)["server"])
        assertEquals("Office", tile.qsTile.subtitle)
        dart.call("stop"); Services.deliver()
        waitFor { stopped() && notification() == null }
        assertEquals("Idle", tile.qsTile.subtitle)
        connect("Next")
        assertEquals("Подключение… · Next", text(shadowOf(Services.service()).lastForegroundNotification))
    }

    @Test fun xrayRequestsAndAnswersPassUnchanged() {
        val run = JSONObject().put("method", "runXray")
            .put("payload", JSONObject().put("xrayJson", """{"env":{"xray.tun.fd":"5"}}"""))
        // The request string reaches the core unchanged and the core's answer comes back as it
        // was; an unknown method gets success false.
        assertEquals("""{"success":true}""", dart.call("xray", "request" to run.toString()))
        assertEquals(run.toString(), ShadowCore.requests.single().toString())
        val refused = JSONObject(dart.call("xray", "request" to """{"method":"nothing"}""") as String)
        assertFalse(refused.getBoolean("success"))
    }

    @Test fun tileShowsStateAndClickStartsThenStops() {
        val tile = tile()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        assertEquals("Выключен", tile.qsTile.subtitle)
        JalteViaService.save(app, config, "Home"); login()
        // The tile shows "Подключение…" before the start is delivered, and turns inactive at once
        // on the second click.
        tile.onClick()
        assertEquals("Подключение…", tile.qsTile.subtitle)
        Services.deliver()
        waitFor { heard() == mapOf("state" to "on", "server" to "Home") }
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        assertEquals("Home", tile.qsTile.subtitle)
        tile.onClick()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        Services.deliver()
        waitFor { JalteViaService.state == "off" && stopped() && notification() == null }
    }

    @Test fun tileOpensConsentOrAppWhenItCannotStart() {
        val tile = tile()
        fun opened() = shadowOf(app).nextStartedActivity
        JalteViaService.save(app, config, "Home")
        // First, not logged in: MainActivity opens without althea_connect. Second, logged in but
        // consent needed: the consent activity opens. Third, nothing saved: MainActivity opens
        // with althea_connect true. No case starts the service.
        tile.onClick()
        opened().let { assertEquals(MainActivity::class.java.name, it.component!!.className); assertFalse(it.hasExtra("althea_connect")) }
        login()
        ShadowVpnService.setPrepareResult(Intent("consent"))
        tile.onClick()
        assertEquals(VpnPermissionActivity::class.java.name, opened().component!!.className)
        JalteViaService.forget(app)
        tile.onClick()
        opened().let { assertEquals(MainActivity::class.java.name, it.component!!.className); assertTrue(it.getBooleanExtra("althea_connect", false)) }
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun consentActivityStartsSavedServerOnlyWhenAllowed() {
        JalteViaService.save(app, config, "Home")
        // With consent already given, the activity finishes at once and starts ACTION_START. With
        // a consent intent, only RESULT_OK starts the service, and the refusal is logged.
        val held = Robolectric.buildActivity(VpnPermissionActivity::class.java).setup().get()
        assertTrue(held.isFinishing)
        assertEquals(JalteViaService.ACTION_START, shadowOf(app).nextStartedService.action)
        ShadowVpnService.setPrepareResult(Intent("consent"))
        for (answer in listOf(Activity.RESULT_OK, Activity.RESULT_CANCELED)) {
            val act = Robolectric.buildActivity(VpnPermissionActivity::class.java).setup().get()
            shadowOf(act).receiveResult(shadowOf(act).nextStartedActivityForResult.intent, answer, null)
            assertTrue(act.isFinishing)
            assertEquals(answer == Activity.RESULT_OK, shadowOf(app).nextStartedService != null)
        }
        assertTrue(AltheaLog.text().endsWith("разрешение на VPN не дали"))
    }

    private fun login() =
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString("flutter.key", "k").commit()

    /**
     * onStartListening makes the tile load the current state before the test reads qsTile.
     */
    private fun tile() = Robolectric.buildService(AltheaTileService::class.java).create().get().apply { onStartListening() }
}
