/*
 * Quick settings tile that shows and toggles the VPN state kept in JalteViaService.state. The
 * companion keeps the instance that is currently listening, so update() can redraw it on the main
 * thread; otherwise it asks the system to bind the tile. A tap stops a VPN that is on or
 * connecting. Otherwise, depending on consent, login and saved settings, it starts the saved
 * settings directly, opens VpnPermissionActivity, or opens MainActivity. refresh() turns the state
 * string into the tile's state, icon and subtitle.
 */
package com.jaltevia.app

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

// Плитка быстрых настроек «Althea».
// Тап по плитке: если VPN включён — выключаем; если выключен — запускаем
// сохранённые настройки.
class AltheaTileService : TileService() {

    companion object {
        // Работающий экземпляр плитки — чтобы обновлять её сразу, без
        // requestListeningState.
        @Volatile private var live: AltheaTileService? = null

        fun update(ctx: Context) {
            // Reads the volatile field once into a local, so a concurrent onStopListening that
            // clears it cannot null the instance between the check and the posted refresh.
            val t = live
            if (t != null) {
                // update() can be called from any thread, but the tile is only touched inside a
                // post to the main looper, and errors there are swallowed.
                Handler(Looper.getMainLooper()).post {
                    try {
                        t.refresh()
                    } catch (_: Exception) {
                    }
                }
                return
            }
            // Плитка не слушает — просим систему прибиндить сервис, он обновится
            // при onStartListening.
            try {
                TileService.requestListeningState(
                    ctx, ComponentName(ctx, AltheaTileService::class.java))
            } catch (_: Exception) {
            }
        }
    }

    override fun onStartListening() {
        super.onStartListening()
        live = this
        refresh()
    }

    override fun onStopListening() {
        // The identity check stops an older instance that is shutting down from clearing a newer
        // instance's registration.
        if (live === this) live = null
        super.onStopListening()
    }

    override fun onDestroy() {
        if (live === this) live = null
        super.onDestroy()
    }

    override fun onClick() {
        super.onClick()
        val st = JalteViaService.state
        if (st == "on" || st == "connecting") {
            JalteViaService.stop(this, "плитка «Althea» в шторке")
            // Forces "off" instead of reading the state, so the tile turns inactive at once.
            refresh("off")
            return
        }
        val granted = try {
            // prepare() returns null when the app already holds VPN consent; an exception counts
            // as no consent.
            VpnService.prepare(this) == null
        } catch (_: Exception) {
            false
        }
        val loggedIn = JalteViaService.loggedIn(this)

        // Разрешение на VPN ещё не выдано — нужен системный диалог.
        if (!granted && loggedIn && JalteViaService.hasSaved(this)) {
            AltheaLog.add("плитка «Althea»: прошу разрешение на VPN")
            val intent = Intent(this, VpnPermissionActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Request code 4 here and 3 in openApp keep the two PendingIntents apart under
            // FLAG_UPDATE_CURRENT.
            launch(intent, 4)
            return
        }

        // Разрешение уже есть — включаем прямо здесь, без возврата в приложение.
        if (granted && loggedIn) {
            // A start that throws counts as not started, so the tap falls through and opens the
            // app.
            val started = try {
                JalteViaService.startSaved(this)
            } catch (e: Exception) {
                AltheaLog.add("плитка «Althea»: VPN не запустился: ${e.message}")
                false
            }
            if (started) {
                AltheaLog.add("плитка «Althea»: включение")
                // служба ещё стартует — показываем «подключение» сразу
                refresh("connecting")
                return
            }
        }

        // Во всех остальных случаях открываем приложение.
        AltheaLog.add("плитка «Althea»: открываю приложение и подключаю")
        // A user who is not logged in gets the app without the auto-connect extra.
        openApp(connect = loggedIn)
    }

    // Открывает главный экран; с connect = true просит его сразу подключиться.
    private fun openApp(connect: Boolean = false) {
        val intent = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (connect) intent.putExtra("althea_connect", true)
        launch(intent, 3)
    }

    // Запуск Activity из плитки со сворачиванием шторки; на API 34+ —
    // через PendingIntent.
    private fun launch(i: Intent, req: Int) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val pi = PendingIntent.getActivity(
                    this,
                    req,
                    i,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                startActivityAndCollapse(pi)
            } else {
                @Suppress("DEPRECATION")
                startActivityAndCollapse(i)
            }
        } catch (e: Exception) {
            AltheaLog.add("плитка «Althea»: приложение не открылось: ${e.message}")
        }
    }

    private fun refresh(force: String? = null) {
        val tile = qsTile ?: return
        val st = force ?: JalteViaService.state
        // Any state other than "on" or "connecting", including null, shows the tile as inactive.
        tile.state = if (st == "on" || st == "connecting") {
            Tile.STATE_ACTIVE
        } else {
            Tile.STATE_INACTIVE
        }
        tile.label = "Althea"
        tile.icon = Icon.createWithResource(this, R.drawable.ic_stat_althea)
        // Tile subtitles exist only from API 29, so older devices get no subtitle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val name = getSharedPreferences(JalteViaService.PREFS, MODE_PRIVATE)
                .getString("name", "") ?: ""
            tile.subtitle = when {
                // When connected, the subtitle shows the saved name; an empty name falls back to
                // the translated "connected" text.
                st == "on" -> name.ifEmpty { JalteViaService.tx(this, "connected", "Подключено") }
                st == "connecting" -> JalteViaService.tx(this, "connecting", "Подключение…")
                else -> JalteViaService.tx(this, "tile_off", "Выключен")
            }
        }
        tile.contentDescription = "Althea VPN"
        tile.updateTile()
    }
}
