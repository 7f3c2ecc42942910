/*
 * Handles the broadcast the system sends after the app's own package is replaced, but acts only if
 * an update marker in the althea_update preferences is less than an hour old. It reads the title,
 * text and VPN flag stored with the marker, clears the marker, deletes the downloaded file, then
 * logs and shows a notification. If the VPN was on, it is started again from the saved config
 * after a delay.
 */
package com.jaltevia.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Handler
import android.os.Looper

/**
 * Завершение встроенного обновления: после замены пакета пишет итог в лог,
 * показывает уведомление и, если во время обновления VPN был включён,
 * включает его снова (приёмник держится через [goAsync]).
 */
class InAppUpdateDone : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return

        val prefs = ctx.getSharedPreferences(InAppUpdate.PREFS, Context.MODE_PRIVATE)
        val at = prefs.getLong("at", 0L)
        // только если обновление запущено из приложения не больше часа назад
        if (at == 0L || System.currentTimeMillis() - at > 60 * 60_000L) return

        val wasVpn = prefs.getBoolean("vpn", false)
        val title = prefs.getString("title", "Althea VPN") ?: "Althea VPN"
        val text = prefs.getString("text", "") ?: ""
        // флаги снимаем сразу, чтобы следующая замена пакета не выглядела как это обновление
        prefs.edit().remove("at").remove("vpn").remove("result").remove("sid").apply()
        // скачанный файл обновления больше не нужен
        try { InAppUpdate.file(ctx).delete() } catch (_: Throwable) {}

        AltheaLog.add("обновление: новая версия на месте" +
            if (wasVpn) ", VPN был включён" else "")
        InAppUpdate.notifyDone(ctx, title, text)

        if (wasVpn) {
            // goAsync держит приёмник, пока VPN включается после короткой паузы
            val pending = goAsync()
            Handler(Looper.getMainLooper()).postDelayed({
                // включаем, только если VPN выключен, пользователь вошёл и VPN-право выдано
                try {
                    // prepare returning null means VPN consent is already held. The checks
                    // short-circuit, so startSaved runs only when all earlier ones pass.
                    if (JalteViaService.state == "off" &&
                        JalteViaService.loggedIn(ctx) &&
                        VpnService.prepare(ctx) == null &&
                        JalteViaService.startSaved(ctx)
                    ) {
                        AltheaLog.add("после обновления: VPN включаю снова")
                    }
                } catch (t: Throwable) {
                    AltheaLog.add("после обновления: VPN не включился: ${t.javaClass.simpleName}")
                } finally {
                    pending.finish()
                }
            }, 2500L)
        }
    }
}
