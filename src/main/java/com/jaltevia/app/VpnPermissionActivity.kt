package com.jaltevia.app

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle

// Невидимое окошко, которое открывает плитка в шторке. Само ничего не рисует:
// либо сразу запускает туннель (разрешение уже есть), либо коротко просит его,
// и тогда туннель поднимается после согласия.
class VpnPermissionActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // prepare returns null once consent was given. An exception is handled the same way.
        val prep = try { VpnService.prepare(this) } catch (e: Exception) { null }
        if (prep == null) {
            done(true) // разрешение уже выдавалось раньше
            return
        }
        try {
            startActivityForResult(prep, REQ)
        } catch (e: Exception) {
            AltheaLog.add("плитка «Althea»: окно разрешения VPN не открылось: ${e.message}")
            done(false)
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only one request is ever started, so requestCode is not checked. Cancel counts as
        // refusal.
        done(resultCode == RESULT_OK)
    }

    private fun done(ok: Boolean) {
        if (ok) {
            // A false result or an exception is logged as missing server settings.
            val started = try { JalteViaService.startSaved(this) } catch (e: Exception) { false }
            AltheaLog.add(
                if (started) "плитка «Althea»: разрешение на VPN есть, включение"
                else "плитка «Althea»: нет настроек сервера",
            )
        } else {
            AltheaLog.add("плитка «Althea»: разрешение на VPN не дали")
        }
        // Finishes on every path so the invisible window never stays on screen.
        finish()
    }

    private companion object { const val REQ = 7101 }
}
