/*
 * Downloads an update package over HTTPS, verifies it, and hands it to the Android package
 * installer, reporting back to a Flutter method channel. Calls arrive through attach. The download
 * call streams into a .part file on a worker thread while hashing it, then checkFile requires the
 * same package name and a higher version code. The install call first asks for the unknown-sources
 * permission if needed, then runInstall writes the file into a PackageInstaller session and
 * commits it. The counters done and total let the Dart side poll progress, and busy allows one
 * download at a time. activeSid, confirm and the preferences named by PREFS track the single live
 * install session, and later outcomes saved by saveResult are read once through the result call.
 */
package com.jaltevia.app

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

object InAppUpdate {
    private const val NAME = "althea-update.apk"
    const val PREFS = "althea_update"
    private const val NOTIF_CHANNEL = "update"
    private const val NOTIF_CHANNEL_PROGRESS = "update_progress"
    private const val NOTIF_ID = 4207
    const val ACTION_STATUS = "com.jaltevia.app.UPDATE_STATUS"

    /**
     * The updates folder is created on every call, so download and install always agree on one
     * fixed path, and each new download replaces the previous file.
     */
    fun file(ctx: Context): File = File(File(ctx.cacheDir, "updates").apply { mkdirs() }, NAME)

    /**
     * Streams the file through SHA-256 in 64 KiB blocks and returns lowercase hex, two digits per
     * byte, so it can be compared case-insensitively with the caller's hash.
     */
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                val r = input.read(buffer)
                if (r < 0) break
                digest.update(buffer, 0, r)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Only one download can run: download takes this flag with compareAndSet, and its finally
     * block always clears it.
     */
    private val busy = AtomicBoolean(false)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Read by the progress call without locking; total stays 0 when neither the caller nor the
     * server gives a size.
     */
    val done = AtomicLong(0)
    val total = AtomicLong(0)

    @JvmStatic
    fun attach(messenger: BinaryMessenger, act: Activity) {
        // Each branch answers its result once. Work done on a worker thread posts the reply
        // through main, because Flutter results must be sent on the platform main thread.
        MethodChannel(messenger, "althea/update").setMethodCallHandler { call, result ->
            when (call.method) {
                "download" -> {
                    // Missing arguments become empty or zero. An empty url is rejected as bad_url,
                    // an empty hash fails as bad_hash after the transfer, and size 0 skips the
                    // space check.
                    val url = call.argument<String>("url") ?: ""
                    val sha = call.argument<String>("sha256") ?: ""
                    val size = call.argument<Number>("size")?.toLong() ?: 0L
                    thread { val r = download(act.applicationContext, url, sha, size);
                        main.post { result.success(r) } }
                }
                "progress" -> result.success(mapOf("done" to done.get(), "total" to total.get()))
                "install" -> {
                    install(act, call.argument<String>("title") ?: "Althea VPN",
                        call.argument<String>("text") ?: "", call.argument<Boolean>("vpn") ?: false,
                        call.argument<String>("progTitle") ?: "", call.argument<String>("progText") ?: "",
                        call.argument<String>("chan") ?: "Althea VPN") { r ->
                        main.post { result.success(r) } }
                }
                "confirm" -> {
                    // Read once into a local because the volatile field can be cleared by another
                    // thread between the check and the use.
                    val c = confirm
                    var reply = "none"
                    // With no stored confirmation intent and no live session, leftover session
                    // state and the install notification are cleared, and the reply stays none.
                    if (c == null && !installing(act.applicationContext)) clearSession(act.applicationContext)
                    if (c != null) {
                        // Reopens the stored system confirmation screen; the reply becomes ok only
                        // if startActivity does not throw.
                        try { act.startActivity(Intent(c).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            AltheaLog.add("обновление: окно «Обновить?» открыто снова"); reply = "ok"
                        } catch (e: Throwable) { AltheaLog.add("обновление: окно «Обновить?» не открылось снова: ${e.javaClass.simpleName}") }
                    }
                    result.success(reply)
                }
                "installing" -> result.success(installing(act.applicationContext))
                "result" -> {
                    // Read-and-clear: a stored result is returned once and removed, so a second
                    // call gets an empty string.
                    val sp = act.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    val r = sp.getString("result", "") ?: ""
                    if (r.isNotEmpty()) sp.edit().remove("result").apply()
                    result.success(r)
                }
                else -> result.notImplemented()
            }
        }
    }

    fun download(ctx: Context, url: String, sha256: String, size: Long): String {
        // Checked before busy is taken, so a rejected URL never blocks another download.
        if (!url.startsWith("https://")) return "bad_url"
        if (!busy.compareAndSet(false, true)) return "busy"
        try {
            val dst = file(ctx); val part = File(dst.path + ".part")
            done.set(0); total.set(if (size > 0) size else 0)
            try {
            // ГОТОВЫЙ ФАЙЛ: если такой версии уже скачали и хеш сходится — качать заново НЕЛЬЗЯ.
            if (dst.exists() && dst.length() > 0 && sha256(dst).equals(sha256.trim(), ignoreCase = true)) {
                // Готовый файл ещё должен пройти правильную проверку перед установщиком.
                if (checkFile(ctx, dst) == null) {
                    // Setting both counters to the file length makes a progress poll report the
                    // download as complete.
                    done.set(dst.length()); total.set(dst.length())
                    AltheaLog.add("обновление: файл уже скачан и проверен")
                    return "ok"
                }
                dst.delete()
            }
            // From here the package is fetched from scratch; a leftover part file is never
            // resumed.
            dst.delete(); part.delete()
            // В кэше нужно места вдвое больше файла и ещё 20 МБ запаса.
            if (size > 0 && ctx.cacheDir.usableSpace < size * 2 + 20 * 1024 * 1024) {
                // For example, a 40 MB package needs 40·2 + 20 = 100 MB free. The log divides by
                // 1048576 to show whole megabytes.
                AltheaLog.add("обновление: мало места (${ctx.cacheDir.usableSpace / 1048576} МБ)")
                return "no_space"
            }
            var u = URL(url)
            var con = u.openConnection() as HttpURLConnection
            // Automatic redirects are off so the loop below can check every Location itself.
            // Timeouts are 15 s to connect and 30 s between reads.
            fun cfg(c: HttpURLConnection) { c.connectTimeout = 15000; c.readTimeout = 30000
                c.instanceFollowRedirects = false; c.setRequestProperty("User-Agent", "JalteVia-update") }
            cfg(con)
            var code = con.responseCode; var hops = 0
            // идём за перенаправлениями (не больше 5), но только по https; любой другой адрес — остановка.
            while (code in 300..399 && hops < 5) {
                // A redirect without a Location header ends with its own status, for example
                // http_302.
                val loc = con.getHeaderField("Location") ?: return "http_$code"
                // URL(u, loc) resolves a relative Location against the current address before the
                // scheme is checked.
                val n = URL(u, loc); con.disconnect()
                if (n.protocol != "https") return "bad_url"
                u = n; con = u.openConnection() as HttpURLConnection; cfg(con); code = con.responseCode; hops++
            }
            // After five redirects a 3xx code is still outside 200..299 and also ends here as
            // http_3xx.
            if (code !in 200..299) { con.disconnect(); AltheaLog.add("обновление: сайт ответил $code"); return "http_$code" }
            // A known server length overrides the size argument, so progress uses the real length.
            if (con.contentLengthLong > 0) total.set(con.contentLengthLong)
            val md = MessageDigest.getInstance("SHA-256")
            // хеш считаем в том же проходе, что и запись файла.
            con.inputStream.use { input -> java.io.FileOutputStream(part).use { out ->
                val buf = ByteArray(65536)
                // Each block is written, hashed and counted in the same order, so done always
                // equals the bytes already in the part file.
                while (true) { val r = input.read(buf); if (r < 0) break; out.write(buf, 0, r)
                    md.update(buf, 0, r); done.addAndGet(r.toLong()) } } }
            con.disconnect()
            val hash = md.digest().joinToString("") { "%02x".format(it) }
            // A mismatch removes the part file; dst was deleted earlier, so no package is left on
            // disk.
            if (!hash.equals(sha256.trim(), ignoreCase = true)) { part.delete(); AltheaLog.add("обновление: отпечаток файла не совпал"); return "bad_hash" }
            // The file appears under the final name only after the hash matched, so install never
            // sees a partial download.
            if (!part.renameTo(dst)) return "net"
            // Пакет проверяем уже после сверки хеша.
            val pb = checkFile(ctx, dst)
            if (pb != null) { dst.delete(); AltheaLog.add("обновление: файл не подходит — $pb"); return "bad_file" }
            AltheaLog.add("обновление скачано и проверено: ${dst.length()/1024} КБ"); return "ok"
            } catch (e: IOException) { part.delete()
                val ns = e.message?.contains("ENOSPC") == true || e.message?.contains("No space") == true
                AltheaLog.add("обновление не скачалось: ${e.javaClass.simpleName}"); return if (ns) "no_space" else "net"
            } catch (e: Throwable) { part.delete(); AltheaLog.add("обновление не скачалось: ${e.javaClass.simpleName}"); return "net" }
        } finally { busy.set(false) }
    }

    // Перед тем как отдать файл установщику, проверяем, что внутри — ИМЕННО НАШЕ.
    // package-name не даст поставить чужое; versionCode не даст откатить на старое.
    private fun checkFile(ctx: Context, f: File): String? {
        // Returns null when the package is acceptable, otherwise a short reason that download
        // writes to the log.
        val pm = ctx.packageManager
        // Reads the archive's manifest without installing it; a null result means the file cannot
        // be parsed. API 33 requires the PackageInfoFlags overload.
        val info = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            pm.getPackageArchiveInfo(f.path, PackageManager.PackageInfoFlags.of(0))
        else @Suppress("DEPRECATION") pm.getPackageArchiveInfo(f.path, 0))
            ?: return "файл не разобрать"
        if (info.packageName != ctx.packageName) return "другое приложение (${info.packageName})"
        val cur = pm.getPackageInfo(ctx.packageName, 0)
        // From API 28 longVersionCode includes the major part of the version; older devices only
        // have the int versionCode.
        val newCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION")
            info.versionCode.toLong()
        val curCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) cur.longVersionCode else @Suppress("DEPRECATION")
            cur.versionCode.toLong()
        // Equal codes are rejected too. For example, with current 120, a file with 120 fails and
        // only 121 or higher passes.
        if (newCode <= curCode) return "сборка $newCode не новее этой ($curCode)"
        return null
    }

    // Идёт ли установка сейчас: sid из настроек совпадает с текущей сессией,
    // прошло не больше 15 минут, и Android эту сессию ещё помнит.
    fun installing(ctx: Context): Boolean {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val sid = sp.getInt("sid", -1)
        // activeSid lives only in memory, so after the process restarts it is -1 and this returns
        // false even if the preferences still hold a sid.
        if (sid < 0 || sid != activeSid) return false
        // at is written by runInstall once the session is filled. A missing value reads as 0, far
        // older than the 15-minute window.
        if (System.currentTimeMillis() - sp.getLong("at", 0) > 15 * 60_000L) return false
        // Once the system forgets the session, getSessionInfo gives null; any exception also
        // counts as not installing.
        return try { ctx.packageManager.packageInstaller.getSessionInfo(sid) != null } catch (_: Throwable) { false }
    }
    /**
     * Clears the in-memory state and the stored sid, and cancels whichever notification holds
     * NOTIF_ID, since notifyProgress and notifyDone share it.
     */
    fun clearSession(ctx: Context) { confirm = null; activeSid = -1; ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("sid").apply()
        // убираем уведомление об установке
        try { (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIF_ID) } catch (_: Throwable) {} }

    /**
     * Id of the session this process created; installing compares it with the stored sid.
     */
    @Volatile private var activeSid: Int = -1

    /**
     * System confirmation intent that the confirm call reopens; this object only ever resets it to
     * null.
     */
    @Volatile var confirm: Intent? = null

    fun install(act: Activity, title: String, text: String, vpn: Boolean,
                progTitle: String, progText: String, chan: String, done: (String) -> Unit) {
        val f = file(act)
        val appCtx = act.applicationContext
        if (installing(appCtx)) {
            AltheaLog.add("обновление: уже устанавливается — второй раз не начинаю")
            done("installing"); return
        }
        if (!f.exists() || f.length() == 0L) { done("missing"); return }
        // From API 26 the app needs per-source install permission. Without it the settings screen
        // opens, the caller gets permission, and install has to be called again after the user
        // grants it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !act.packageManager.canRequestPackageInstalls()) {
            val reply = try { act.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + act.packageName))); AltheaLog.add("обновление: прошу разрешить установку из этого источника"); "permission" }
            catch (e: Throwable) { AltheaLog.add("обновление: настройка разрешения не открылась: ${e.javaClass.simpleName}"); "error" }
            done(reply); return
        }
        // Тяжёлую часть (копирование в сессию) — НЕ на главном потоке, иначе экран зависает.
        // The done callback runs on this worker thread; attach posts it back to the main thread.
        thread { runInstall(appCtx, progTitle, progText, chan, done, f, vpn, title, text) }
    }

    private fun runInstall(ctx: Context, progTitle: String, progText: String, chan: String,
                           done: (String) -> Unit, f: File, vpn: Boolean, title: String, text: String) {
        // Stays error unless every step up to the commit succeeds.
        var reply = "error"
        try {
            // Подчищаем свои брошенные (не отправленные) сессии; отправленную (committed) не трогаем.
            val installer = ctx.packageManager.packageInstaller
            // Abandoning uncommitted sessions left by earlier attempts frees their storage.
            // isCommitted exists only from API 29, so on older versions every own session is
            // abandoned.
            for (s in installer.mySessions) { // mySessions — только наши сессии
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && s.isCommitted) continue // не трогаем живую
                try { installer.abandonSession(s.sessionId) } catch (_: Throwable) {}
            }
            // MODE_FULL_INSTALL replaces the whole app, setAppPackageName ties the session to this
            // package, and setSize lets the system check space up front.
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(ctx.packageName); setSize(f.length())
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) setInstallReason(PackageManager.INSTALL_REASON_USER)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // пробуем без лишнего окна подтверждения, если система это позволит
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                }
            }
            val id = installer.createSession(params)
            // use closes the session after commit. fsync forces the copied bytes to disk before
            // the session is committed.
            installer.openSession(id).use { s ->
                f.inputStream().use { ins -> s.openWrite("base.apk", 0, f.length()).use { out ->
                    ins.copyTo(out, 65536); s.fsync(out) } }
                // запоминаем эту установку и забываем прежнюю: остаётся только текущая сессия
                ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong("at", System.currentTimeMillis()).putBoolean("vpn", vpn).putInt("sid", id).putString("title", title).putString("text", text).remove("result").apply()
                // Setting activeSid right after storing sid makes installing return true for this
                // session, and any confirmation intent from an older session is dropped.
                confirm = null; activeSid = id

                // The status broadcast goes to InAppUpdateStatus. Using the session id as request
                // code gives each session its own PendingIntent.
                val intent = Intent(ctx, InAppUpdateStatus::class.java).setAction(ACTION_STATUS)
                // FLAG_MUTABLE on API 31+ lets the installer add its status extras to the
                // broadcast intent.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                val sender = PendingIntent.getBroadcast(ctx, id, intent, flags).intentSender
                // commit returns at once and the outcome arrives later through sender, so reply
                // "ok" here only means the session was handed over.
                s.commit(sender)
            }
            // The progress notification is shown only when the caller passed a title.
            if (progTitle.isNotEmpty()) notifyProgress(ctx, progTitle, progText, chan)
            AltheaLog.add("обновление: файл передан установщику Android"); reply = "ok"
        } catch (e: Throwable) { AltheaLog.add("обновление: установка не открылась: ${e.javaClass.simpleName} ${e.message ?: ""}".trim()) }
        // Called exactly once, after success or after any failure caught above.
        done(reply)
    }

    /**
     * Stores the outcome for the next result call, which returns and removes it.
     */
    fun saveResult(ctx: Context, r: String) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("result", r).apply()

    // По нажатию на уведомление — открыть само приложение
    private fun openApp(ctx: Context): PendingIntent {
        // CLEAR_TOP brings an existing MainActivity forward. Both notifications use the same
        // request code, so FLAG_UPDATE_CURRENT keeps refreshing one PendingIntent.
        val i = Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        return PendingIntent.getActivity(ctx, NOTIF_ID, i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    // Уведомление о ходе установки: тихое, с бесконечным прогрессом, не смахивается.
    fun notifyProgress(ctx: Context, title: String, text: String, chan: String) {
        try {
            // On API 33+ posting needs POST_NOTIFICATIONS; without it the method returns silently.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating an existing channel again is allowed; low importance keeps it silent,
                // and chan supplies the visible channel name.
                nm.createNotificationChannel(NotificationChannel(NOTIF_CHANNEL_PROGRESS, chan, NotificationManager.IMPORTANCE_LOW))
            }
            val n = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(ctx, NOTIF_CHANNEL_PROGRESS) else @Suppress("DEPRECATION") Notification.Builder(ctx)
            n.setSmallIcon(R.drawable.ic_stat_althea)
                .setContentTitle(title).setContentText(text)
                .setStyle(Notification.BigTextStyle().bigText(text))
                .setProgress(0, 0, true)
                .setOngoing(true).setOnlyAlertOnce(true)
                .setContentIntent(openApp(ctx))   // тап по уведомлению открывает приложение
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) n.setTimeoutAfter(600_000) // само пропадёт через 10 минут
            // Uses the same id as notifyDone, so the final notice replaces this one.
            nm.notify(NOTIF_ID, n.build())
        } catch (e: Throwable) {
            AltheaLog.add("обновление: уведомление об установке не показалось: ${e.javaClass.simpleName}")
        }
    }

    // финальное уведомление об итоге установки
    fun notifyDone(ctx: Context, title: String, text: String) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Default importance, unlike the silent progress channel, so the outcome can alert
                // the user.
                nm.createNotificationChannel(NotificationChannel(NOTIF_CHANNEL, "Althea VPN", NotificationManager.IMPORTANCE_DEFAULT))
            }
            val n = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(ctx, NOTIF_CHANNEL)
                    else @Suppress("DEPRECATION") Notification.Builder(ctx)
            n.setSmallIcon(R.drawable.ic_stat_althea)
                .setContentTitle(title).setContentText(text)
                .setStyle(Notification.BigTextStyle().bigText(text))
                .setContentIntent(openApp(ctx))
                .setAutoCancel(true)
            // Replaces the progress notification under the shared id; auto-cancel removes it once
            // tapped.
            nm.notify(NOTIF_ID, n.build())
        } catch (e: Throwable) {
            AltheaLog.add("обновление: уведомление не показалось: ${e.javaClass.simpleName}")
        }
    }

}
