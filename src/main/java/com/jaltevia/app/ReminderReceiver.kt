/*
 * Posts one subscription-end reminder when an alarm armed by Reminders fires. It first makes sure
 * the channels exist, then reads the id, title, text and silent flag from the extras. It builds a
 * notification that opens MainActivity on tap and removes itself once tapped.
 */
package com.jaltevia.app

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Срабатывание локального напоминания о конце подписки: показывает уведомление,
 * по нажатию открывается приложение. Ошибку показа ловим и пишем в лог.
 */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        Reminders.channels(ctx)
        // The id doubles as the notification id, so a later reminder with the same id replaces the
        // one already shown. Without the extra it is 100.
        val id = intent.getIntExtra("id", 100)
        val quiet = intent.getBooleanExtra("silent", false)
        val title = intent.getStringExtra("title") ?: "Althea"
        val body = intent.getStringExtra("text").orEmpty()

        val launch = PendingIntent.getActivity(
            ctx, 0,
            Intent(ctx, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP,
            ),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // On Android 8 and later the silent flag picks the low-importance channel without sound or
        // vibration. Older releases have no channels, so the flag has no effect there.
        val notif = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(ctx, if (quiet) Reminders.CH_QUIET else Reminders.CH_SOUND)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(ctx)
        }
        .setSmallIcon(R.drawable.ic_stat_althea)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(Notification.BigTextStyle().bigText(body))
        .setContentIntent(launch)
        .setAutoCancel(true)
        .build()

        try {
            ctx.getSystemService(NotificationManager::class.java).notify(id, notif)
        } catch (t: Throwable) {
            AltheaLog.add("напоминание не показано: ${t.message}")
        }
    }

}
