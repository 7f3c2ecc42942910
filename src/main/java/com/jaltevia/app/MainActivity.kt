/*
 * The Flutter screen. configureFlutterEngine joins the Dart side to the rest of the app: channel
 * althea/update goes to InAppUpdate, and channel althea/vpn carries one method per call of the
 * service, the bridge, the log, the reminders and the support files. Calls that need another
 * screen (VPN consent, the file picker) answer from onActivityResult; slow work runs off the main
 * thread and answers on it.
 */
package com.jaltevia.app

import android.content.Intent
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import kotlin.concurrent.thread

class MainActivity : FlutterActivity() {

    private val main = Handler(Looper.getMainLooper())
    private var channel: MethodChannel? = null
    /** Ждёт согласия на VPN: конфиг, имя и ответ для Dart. */
    private var pendingStart: Triple<String, String, MethodChannel.Result>? = null
    /** Ждёт файл из системного выбора. */
    private var pendingPick: MethodChannel.Result? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        InAppUpdate.attach(messenger, this)
        val ch = MethodChannel(messenger, "althea/vpn")
        channel = ch
        ch.setMethodCallHandler { call, result ->
            when (call.method) {
                "start" -> {
                    val config = call.argument<String>("config") ?: ""
                    val name = call.argument<String>("name") ?: ""
                    // prepare gives an intent while the user has not agreed to the VPN yet.
                    val consent = VpnService.prepare(this)
                    if (consent == null) {
                        JalteViaService.start(this, config, name); result.success(true)
                    } else {
                        pendingStart = Triple(config, name, result)
                        @Suppress("DEPRECATION") startActivityForResult(consent, REQ_VPN)
                    }
                }
                "save" -> {
                    JalteViaService.save(this, call.argument<String>("config") ?: "", call.argument<String>("name") ?: "")
                    result.success(null)
                }
                "forget" -> { JalteViaService.forget(this); result.success(null) }
                "hasSaved" -> result.success(JalteViaService.hasSaved(this))
                "stop" -> {
                    JalteViaService.stop(this, call.argument<String>("reason") ?: "кнопка в приложении")
                    result.success(null)
                }
                "state" -> result.success(JalteViaService.stateMap())
                "texts" -> {
                    JalteViaService.texts(this, call.argument<String>("json") ?: "{}", call.argument<String>("name"))
                    result.success(null)
                }
                "xray" -> {
                    val request = call.argument<String>("request") ?: ""
                    thread {
                        val answer = try { XrayBridge.invokeRaw(request) } catch (e: Throwable) { null }
                        main.post {
                            if (answer != null) result.success(answer)
                            else result.error("xray", "libXray не ответил", null)
                        }
                    }
                }
                "log" -> result.success(AltheaLog.text())
                "xrayLog" -> {
                    val f = JalteViaService.xrayLog(this)
                    result.success(if (f.exists()) f.readText() else "")
                }
                "reminders" -> { Reminders.set(this, call.argument<String>("json") ?: "[]"); result.success(null) }
                "pickFile" -> {
                    pendingPick = result
                    @Suppress("DEPRECATION") startActivityForResult(SupportFiles.pickIntent(), REQ_PICK)
                }
                "openPdf" -> result.success(SupportFiles.openPdf(this, call.argument<ByteArray>("data") ?: ByteArray(0)))
                else -> result.notImplemented()
            }
        }
        // Каждое изменение состояния VPN уходит в Dart, всегда с главного потока.
        JalteViaService.listener = { m -> main.post { ch.invokeMethod("state", m) } }
        // Будильники живут до перезагрузки — при старте ставим сохранённые заново.
        Reminders.schedule(this)
        connectIfAsked(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        connectIfAsked(intent)
    }

    // Плитка открывает приложение с althea_connect, когда просит сразу подключиться.
    private fun connectIfAsked(i: Intent?) {
        if (i?.getBooleanExtra("althea_connect", false) != true) return
        // The extra is taken once, so a recreated screen does not connect again.
        i.removeExtra("althea_connect")
        channel?.invokeMethod("connect", null)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION") super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQ_VPN -> {
                val (config, name, result) = pendingStart ?: return
                pendingStart = null
                if (resultCode == RESULT_OK) {
                    JalteViaService.start(this, config, name); result.success(true)
                } else {
                    AltheaLog.add("разрешение на VPN не дали")
                    result.success(false)
                }
            }
            REQ_PICK -> {
                val result = pendingPick ?: return
                pendingPick = null
                val uri = data?.data
                if (resultCode != RESULT_OK || uri == null) { result.success(null); return }
                // Copying and shrinking a photo takes time, so it runs off the main thread.
                thread {
                    val r = SupportFiles.prepare(this, uri)
                    main.post { result.success(r) }
                }
            }
        }
    }

    private companion object {
        const val REQ_VPN = 7001
        const val REQ_PICK = 7002
    }
}
