/*
 * Keeps the reminder list as a JSON string in private SharedPreferences and turns its future
 * entries into wake-up broadcast alarms aimed at ReminderReceiver. set cancels the alarms of the
 * stored entries, replaces the string and then calls schedule. schedule can also be called alone
 * to re-arm from the saved list. Both build their PendingIntents through pending, so cancelling
 * and arming address the same alarm for a given id.
 */
package com.jaltevia.app

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import org.json.JSONArray

/**
 * Локальные напоминания о конце подписки, планируемые через AlarmManager.
 * Список событий хранится в SharedPreferences как JSON-массив объектов
 * `{id, at, title, text, silent}`.
 */
object Reminders {

    private const val PREFS = "althea_remind"
    private const val KEY = "list"
    const val CH_SOUND = "remind"
    const val CH_QUIET = "remind_quiet"

    /**
     * Заменить список событий: снять будильники прежнего списка, сохранить [json]
     * и перепланировать. Прошлые события отбрасываются внутри [schedule].
     */
    fun set(ctx: Context, json: String) {
        // Отменяем все ранее поставленные срабатывания, чтобы перепланировать
        // актуальный список с нуля.
        val cur = load(ctx)
        val am = ctx.getSystemService(AlarmManager::class.java)
        for (i in 0 until cur.length()) {
            val id = cur.getJSONObject(i).optInt("id")
            // Cancellation matches on action, component and request code but not on extras, so
            // empty title and text still hit the alarm armed for this id.
            am.cancel(pending(ctx, id, "", "", false))
        }
        // The new string is stored without checking. If it is not a valid array, load returns an
        // empty one and nothing is armed.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, json).apply()
        schedule(ctx)
    }

    /** Поставить все ещё будущие срабатывания из сохранённого списка. */
    fun schedule(ctx: Context) {
        val list = load(ctx)
        val am = ctx.getSystemService(AlarmManager::class.java)
        val now = System.currentTimeMillis()
        var armed = 0
        for (i in 0 until list.length()) {
            val o = list.getJSONObject(i)
            val at = o.optLong("at")
            // A missing or non-numeric at reads as 0 and is skipped like any past time. For
            // example, with three entries of which one is past, two alarms are set and the log
            // reports 2.
            if (at <= now) continue
            val id = o.optInt("id")
            val title = o.optString("title")
            val text = o.optString("text")
            val pi = pending(ctx, id, title, text, o.optBoolean("silent"))
            try {
                // RTC_WAKEUP takes wall-clock millis and wakes the device, and this call lets the
                // alarm fire while the device is idle in Doze.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            } catch (t: Throwable) {
                AltheaLog.add("напоминание не поставлено: ${t.message}")
                continue
            }
            armed++
        }
        if (armed > 0) AltheaLog.add("напоминаний о конце подписки: $armed")
    }

    // --- приватное хранение и PendingIntent ---

    private fun load(ctx: Context): JSONArray {
        // Any read or parse failure yields an empty array, so callers simply see no reminders.
        return try {
            val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "[]")
            JSONArray(raw ?: "[]")
        } catch (_: Throwable) {
            JSONArray()
        }
    }

    private fun pending(ctx: Context, id: Int, title: String, text: String, silent: Boolean): PendingIntent {
        // Отдельный action на каждый id, чтобы PendingIntent разных напоминаний
        // не считались одним и тем же.
        val i = Intent(ctx, ReminderReceiver::class.java)
            .setAction("com.jaltevia.app.REMIND.$id")
            .putExtra("id", id).putExtra("title", title)
            .putExtra("text", text).putExtra("silent", silent)
        // The id is also the request code. FLAG_UPDATE_CURRENT replaces the extras of an existing
        // PendingIntent for this id with the new ones.
        return PendingIntent.getBroadcast(ctx, id, i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    fun channels(ctx: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CH_SOUND, "Конец подписки", NotificationManager.IMPORTANCE_DEFAULT),
        )
        val q = NotificationChannel(CH_QUIET, "Конец подписки (тихие часы)", NotificationManager.IMPORTANCE_LOW)
        q.setSound(null, null); q.enableVibration(false)
        nm.createNotificationChannel(q)
    }
}
