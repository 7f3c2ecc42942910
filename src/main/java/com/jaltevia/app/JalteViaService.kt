/*
 * Runs a foreground VPN service that keeps its state in companion-object fields, so the UI, the
 * tile and other components can read and change it without binding to the service. Callers save a
 * server config in the PREFS preferences and start the service with ACTION_START. onStartCommand
 * goes foreground at once, then hands startCore to a single-thread worker. startCore builds the
 * tun interface, puts its descriptor and a log path into the Xray JSON, and calls XrayBridge. Stop
 * requests, system revocation and failures all close the core and tun on that worker and then call
 * finish, and every state change is pushed out through emit.
 */
package com.jaltevia.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.drawable.Icon
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import java.io.File
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * VPN-сервис: поднимает системный туннель через [VpnService] и запускает ядро
 * Xray, передавая ему файловый дескриптор туннеля параметром env `xray.tun.fd`.
 */
class JalteViaService : VpnService() {

    companion object {
        const val ACTION_START = "com.jaltevia.app.START"
        const val ACTION_STOP = "com.jaltevia.app.STOP"
        const val PREFS = "althea_vpn"      // конфиг, имя сервера и строки уведомления
        private const val CHANNEL = "vpn"
        private const val NOTIF_ID = 1

        @Volatile var state = "off"   // off | connecting | on | error
        @Volatile var server = ""
        @Volatile var error = ""
        /**
         * Stays 0 whenever the tunnel is not up, and buildNotification shows the chronometer only
         * when it is above 0.
         */
        @Volatile var since = 0L      // момент подключения (ms), для хронометра в уведомлении
        /**
         * Receives the same four keys as stateMap on every emit, on whichever thread changed the
         * state, which is often the worker.
         */
        @Volatile var listener: ((Map<String, Any>) -> Unit)? = null
        /**
         * Set in onCreate, startSaved and texts so that emit can refresh the tile even though it
         * takes no Context.
         */
        @Volatile private var app: Context? = null
        /**
         * Lets texts reach the live instance to redraw its notification. onDestroy clears it only
         * if it still points to that instance.
         */
        @Volatile private var self: JalteViaService? = null

        /**
         * Called after each state transition. While app is still null, only the listener hears
         * about the change.
         */
        fun emit() {
            listener?.invoke(mapOf(
                "state" to state, "server" to server, "error" to error, "since" to since,
            ))
            app?.let { AltheaTileService.update(it) }   // плитка в шторке живёт от этого же события
        }

        fun stateMap(): Map<String, Any> =
            mapOf("state" to state, "server" to server, "error" to error, "since" to since)

        /** Старт с сохранённым конфигом прямо из сервиса.
         *  false = сохранённого конфига нет. */
        fun startSaved(ctx: Context): Boolean {
            app = ctx.applicationContext
            val cfg = ctx.getSharedPreferences(PREFS, MODE_PRIVATE).getString("config", null)
            // With no saved config nothing is launched, so the service is never started just to
            // report no_config.
            if (cfg == null) return false
            val i = Intent(ctx, JalteViaService::class.java).setAction(ACTION_START)
            // From API 26 a background start needs startForegroundService, which obliges the
            // service to call startForeground quickly; onStartCommand does that before any other
            // step.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i) else ctx.startService(i)
            return true
        }

        /** Запомнить сервер (имя + Xray-конфиг) и поднять туннель. */
        fun start(ctx: Context, config: String, name: String) {
            ctx.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString("config", config).putString("name", name).apply()
            // apply writes to disk later but updates the in-memory preferences at once, so
            // onStartCommand already sees the new config.
            startSaved(ctx)
        }

        /** Забыть сохранённый сервер (конфиг и имя). */
        fun forget(ctx: Context) {
            // A running tunnel is left as is; only a later start finds nothing saved.
            ctx.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .remove("config").remove("name").apply()
        }

        /** Сохранить конфиг «на будущее» (не подключаясь). */
        fun save(ctx: Context, config: String, name: String) {
            // Same writes as start, without launching the service. A later startSaved, or a sticky
            // restart of the service, picks up this config.
            ctx.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString("config", config).putString("name", name).apply()
        }

        /** Сохранён ли уже сервер. */
        fun hasSaved(ctx: Context): Boolean =
            ctx.getSharedPreferences(PREFS, MODE_PRIVATE).getString("config", null) != null

        /** Вошёл ли пользователь: есть ли ключ flutter.key в FlutterSharedPreferences. */
        fun loggedIn(ctx: Context): Boolean = try {
            // Any failure while reading these preferences counts as not logged in.
            ctx.getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
                .contains("flutter.key")
        } catch (_: Exception) { false }

        /**
         * Сохранить строки интерфейса (JSON) для уведомления и плитки. [name] не null —
         * обновить имя сервера, если VPN включён или подключается.
         */
        fun texts(ctx: Context, json: String, name: String?) {
            app = ctx.applicationContext
            ctx.getSharedPreferences(PREFS, MODE_PRIVATE).edit().apply {
                putString("texts", json)
                // The name is only taken over while a session is live or starting, so an idle
                // service keeps the saved name it had.
                if (name != null && (state == "on" || state == "connecting")) {
                    putString("name", name); server = name
                }
            }.apply()
            // уведомление обновляется сразу, а не только при следующем старте
            self?.refreshNotification()
            AltheaTileService.update(ctx)
        }

        /** Строка интерфейса по ключу из сохранённых texts, иначе [def]. */
        fun tx(ctx: Context, key: String, def: String): String =
            try {
                // Parses the saved JSON on every call. A missing key, an empty value or malformed
                // JSON all give def; for example tx(ctx, "connected", def) returns def until texts
                // has stored a non-empty "connected".
                JSONObject(
                    ctx.getSharedPreferences(PREFS, MODE_PRIVATE)
                        .getString("texts", "{}") ?: "{}",
                ).optString(key, "").ifEmpty { def }
            } catch (_: Exception) {
                def
            }

        /** Выключить VPN, указав причину для лога. */
        fun stop(ctx: Context, reason: String) {
            try {
                // Stops through an intent so the work runs on the service worker, queued behind
                // any start. If the service is not running, this creates it just to handle the
                // stop, which sets state to off and finishes. Exceptions from startService are
                // only logged.
                ctx.startService(Intent(ctx, JalteViaService::class.java)
                    .setAction(ACTION_STOP).putExtra("reason", reason))
            } catch (e: Exception) { AltheaLog.add("stop: ${e.message}") }
        }

        /** Файл лога ошибок ядра Xray. */
        fun xrayLog(ctx: Context): File =
            File(ctx.filesDir, "xray.log")
    }

    /**
     * One thread runs startCore and stopCore in order, so a stop never overlaps a start, and only
     * this thread touches tun and running, except onDestroy.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Set once establish succeeds and released only through closeTun.
     */
    private var tun: ParcelFileDescriptor? = null
    /**
     * True only between a successful runXray and stopCore. stopCore sends stopXray only while it
     * is set.
     */
    @Volatile private var running = false

    override fun onCreate() {
        super.onCreate()
        app = applicationContext
        self = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            // The notification's Disconnect action sends ACTION_STOP with no reason extra, so it
            // gets this default.
            val reason = intent.getStringExtra("reason") ?: "кнопка «Отключить» в уведомлении"
            worker.execute { stopCore(reason); finish(startId) }
            // Not sticky, so the system does not recreate the service after a deliberate stop.
            return START_NOT_STICKY
        }
        // Конфиг и имя сервера — из prefs (пишут start/save).
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        val cfg = prefs.getString("config", null)
        val name = prefs.getString("name", "") ?: ""

        // startForeground сразу, до любого выхода с ошибкой (в т.ч. 'no_config').
        goForeground(tx(this, "connecting", "Подключение…")
            + if (name.isNotEmpty()) " · $name" else "")
        // The no-config path has already gone foreground, as a startForegroundService launch
        // requires even when the service quits at once. finish then removes the notification.
        if (cfg == null) {
            state = "error"; error = "no_config"
            emit(); finish(); return START_NOT_STICKY
        }

        // START_STICKY lets the system restart the service after it is killed. The restart brings
        // a null intent, which falls through to this branch and reconnects with the saved config.
        worker.execute { startCore(cfg, name) }
        return START_STICKY
    }

    private fun startCore(cfgText: String, name: String) {
        try {
            // Switching servers while connected tears down the old core and tun but keeps the
            // state, so listeners never see off between the two sessions.
            if (running) stopCore("смена сервера", keepState = true)
            state = "connecting"; server = name; error = ""; emit()

            // configure-интент VPN открывает приложение
            val configure = PendingIntent.getActivity(
                this, 0, Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )

            // 1) Адреса и маршруты туннеля; IPv6 — по возможности.
            val builder = Builder()
                .setSession("Althea VPN")
                .setMtu(1500)
                .addAddress("172.19.0.1", 30)
                .addRoute("0.0.0.0", 0)
                .addDnsServer("172.19.0.2")
                .setConfigureIntent(configure)
            try {
                // Some devices reject the IPv6 address or route. The error is logged and the
                // tunnel comes up with IPv4 only.
                builder.addAddress("fdfe:dcba:9876::1", 126).addRoute("::", 0)
            } catch (e: Exception) {
                AltheaLog.add("IPv6 в туннеле не включился: ${e.message}")
            }
            // 2) Исключаем само приложение из туннеля, чтобы Xray мог сам
            //    выходить наружу не через tun (иначе петля).
            try {
                builder.addDisallowedApplication(packageName)
            } catch (e: Exception) {
                AltheaLog.add("исключение приложения из туннеля: ${e.message}")
            }
            // 3) Туннель не помечается как лимитный.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false)
            val pfd = builder.establish()
            if (pfd == null) throw IllegalStateException("no_permission") // VPN-право не выдано
            // Stored before the core starts, so the catch block can close it if any later step
            // fails.
            tun = pfd

            // Malformed config text throws here and ends in the catch, which reports state error
            // with the parser's message.
            val cfg = JSONObject(cfgText)
            (cfg.optJSONObject("env") ?: JSONObject().also { cfg.put("env", it) })
                .put("xray.tun.fd", pfd.fd.toString())
            // лог ошибок ядра — в xray.log, каждый запуск с чистого файла
            (cfg.optJSONObject("log") ?: JSONObject().also { cfg.put("log", it) })
                .put("error", xrayLog(this).also { it.delete() }.absolutePath)
            XrayBridge.service = this

            // The patched config goes to the bridge as a string under xrayJson. A reply without
            // success set to true becomes an exception with the reply's error text, or "runXray"
            // if there is none.
            val res = XrayBridge.invoke("runXray", JSONObject().put("xrayJson", cfg.toString()))
            if (!res.optBoolean("success")) throw IllegalStateException(res.optString("error", "runXray"))

            // Set only after the core reports success, so a failed start never sends stopXray.
            running = true
            state = "on"; since = System.currentTimeMillis(); emit()
            refreshNotification()
            AltheaLog.add("VPN включён: $name")
        } catch (e: Throwable) {
            // Catching Throwable means even errors from the bridge close the tun and end in state
            // error rather than leaving it at connecting.
            AltheaLog.add("VPN не включился: ${e.message}")
            closeTun(); running = false
            // error takes the exception message, for example no_permission when establish returned
            // null.
            state = "error"; error = e.message ?: "error"; since = 0L; emit()
            finish()
        }
    }

    /**
     * keepState is true only for the server switch in startCore. A failing stopXray is logged, and
     * cleanup continues.
     */
    private fun stopCore(reason: String, keepState: Boolean = false) {
        if (running) {
            try { XrayBridge.invoke("stopXray", JSONObject()) } catch (e: Throwable) {
                AltheaLog.add("остановка ядра: ${e.message}")
            }
        }
        running = false
        closeTun()
        if (!keepState) { state = "off"; since = 0L; emit() }
        AltheaLog.add("VPN выключен: $reason")
    }

    private fun closeTun() {
        // Close errors are ignored and tun is cleared either way, so a second call does nothing.
        try { tun?.close() } catch (_: Exception) {}
        tun = null
    }

    private fun finish(startId: Int = -1) {
        // stopSelfResult stops only if no start came in after startId (-1: any), so a start queued
        // behind this stop keeps a live, foreground service. Once stopped, STOP_FOREGROUND_REMOVE
        // drops the notification along with foreground status.
        if (stopSelfResult(startId)) try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Exception) {}
    }

    // Системное отключение (другой VPN поднялся или пользователь выключил в
    // настройках) — закрываемся аккуратно.
    override fun onRevoke() {
        // Runs on the worker like the other stops, so it waits for any start still in progress.
        worker.execute { stopCore("выключен системой или другим VPN"); finish() }
    }

    override fun onDestroy() {
        // This call runs on the main thread rather than the worker. It covers a service destroyed
        // while the core is still up.
        if (running) stopCore("служба закрыта")
        // Clears the bridge reference and self only if they still point to this instance.
        if (XrayBridge.service === this) XrayBridge.service = null
        if (self === this) self = null
        // shutdown lets queued tasks run but accepts no new ones.
        worker.shutdown()
        // служба закрыта — обновить плитку
        AltheaTileService.update(this)
        super.onDestroy()
    }

    private fun goForeground(text: String) {
        val nm = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an existing id updates its name and description, so the
            // description follows the currently saved texts.
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "VPN", NotificationManager.IMPORTANCE_LOW).apply {
                    setShowBadge(false)
                    description = tx(this@JalteViaService, "channel", "Показывает, что VPN включён")
                },
            )
        }
        val note = buildNotification(text, false)
        // Android 14+: тип foreground-службы указывается явно
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIF_ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIF_ID, note)
        }
    }

    private fun updateNotification(text: String, chrono: Boolean = false) {
        // Posting with the same NOTIF_ID replaces the foreground notification in place.
        getSystemService(NotificationManager::class.java).notify(NOTIF_ID, buildNotification(text, chrono))
    }

    /**
     * Пересобрать уведомление под текущее состояние, сохранённое имя сервера
     * и сохранённые строки.
     */
    fun refreshNotification() {
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        val name = prefs.getString("name", "") ?: server
        // For off or error nothing is posted; finish removes the notification in those cases. The
        // chronometer is requested only when on and running.
        when {
            state == "on" && running -> updateNotification(
                tx(this, "connected", "Подключено") +
                    if (name.isNotEmpty()) " · $name" else "", true)
            state == "connecting" -> updateNotification(
                tx(this, "connecting", "Подключение…") +
                    if (name.isNotEmpty()) " · $name" else "")
        }
    }

    private fun buildNotification(text: String, chrono: Boolean = false): Notification {
        // tap по уведомлению открывает приложение (SINGLE_TOP)
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Request code 1 keeps this PendingIntent distinct from the open intent's 0. It reaches
        // onStartCommand as ACTION_STOP with no reason extra.
        val stop = PendingIntent.getService(
            this, 1, Intent(this, JalteViaService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL)
            else Notification.Builder(this)
        b.setSmallIcon(R.drawable.ic_stat_althea)
            .setContentTitle("Althea VPN")
            .setContentText(text)
            .setContentIntent(open)
            // setOngoing — уведомление не смахивается; setOnlyAlertOnce — обновления
            // строки не повторяют звук/вибрацию
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setColor(0xFF2A7F7A.toInt()) // цвет бренда — тинт иконки в шторке
            .addAction(
                Notification.Action.Builder(
                    Icon.createWithResource(this, R.drawable.ic_stat_althea),
                    tx(this, "disconnect", "Отключить"), stop,
                ).build(),
            )
        // хронометр аптайма — только для реально поднятого туннеля
        if (chrono && since > 0) b.setWhen(since).setShowWhen(true).setUsesChronometer(true)
        else b.setShowWhen(false)
        return b.build()
    }
}
