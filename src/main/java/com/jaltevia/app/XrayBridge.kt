package com.jaltevia.app

import libXray.DialerController
import libXray.LibXray
import org.json.JSONObject

// Связка libXray с Android VpnService: контроллер dialer защищает сокеты ядра
// через protect() службы. Пока служба не подключена, dialer отдаёт true,
// чтобы ядро само продолжало работу.
object XrayBridge {

    /**
     * Volatile so protectFd sees the latest service without locking.
     */
    @Volatile
    var service: JalteViaService? = null

    private var registered = false
    private var protectFailLogged = false

    @Synchronized
    fun ensureController() {
        // Registered once. @Synchronized stops two first calls from both registering.
        if (registered) return
        LibXray.registerDialerController(object : DialerController {
            override fun protectFd(fd: Long): Boolean {
                val svc = service ?: return true // нечего защищать — не блокируем
                val ok = try { svc.protect(fd.toInt()) } catch (e: Throwable) { false }
                // Неудачу защиты пишем в журнал только один раз.
                if (!ok && !protectFailLogged) {
                    protectFailLogged = true
                    AltheaLog.add("защита сокета не сработала (приложение и так вне туннеля — продолжаем)")
                }
                // Always true, even after a failed protect, so the core never aborts a connection
                // here.
                return true
            }
        })
        registered = true
    }

    // Запрос к libXray: apiVersion, method и payload одним JSON, ответ — JSON.
    fun invoke(method: String, payload: JSONObject): JSONObject {
        // Registers the controller before the first request that may open sockets.
        ensureController()
        val req = JSONObject()
            .put("apiVersion", 3)
            .put("method", method)
            .put("payload", payload)
        val resp = LibXray.invoke(req.toString())
        // Throws JSONException if the response is not a JSON object.
        return JSONObject(resp)
    }

    // Сырой путь: запрос и ответ передаются строкой как есть.
    fun invokeRaw(request: String): String {
        ensureController()
        return LibXray.invoke(request)
    }
}
