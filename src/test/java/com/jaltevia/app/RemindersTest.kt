/*
 * Drives the reminders method through the Dart helper and checks the alarms and notifications it
 * leaves. Entries are JSON objects with an id, a time, a title, a text and a silent flag. The
 * tests expect past entries to be skipped, each new list to replace the earlier alarms, and bad
 * JSON to leave none. Firing the alarms by hand should post one notification per entry, on the
 * quiet channel when silent.
 */
package com.jaltevia.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val dart = Dart.launch().second
    /**
     * Read once per test instance, so every offset below counts from the same moment.
     */
    private val now = System.currentTimeMillis()

    private fun entry(id: Int, at: Long, silent: Boolean = false) =
        JSONObject().put("id", id).put("at", at).put("title", "Конец $id").put("text", "Осталось $id").put("silent", silent)

    @Test fun remindersArmFutureEntriesAndTheAlarmNotifies() {
        // Entry 1 is a minute in the past, so only entries 2 and 3, one and two hours ahead,
        // should become alarms, and the log should count 2.
        val list = JSONArray().put(entry(1, now - 60_000)).put(entry(2, now + 3_600_000)).put(entry(3, now + 7_200_000, silent = true))
        dart.call("reminders", "json" to list.toString())
        assertEquals(listOf(now + 3_600_000, now + 7_200_000), alarms.scheduledAlarms.map { it.triggerAtTime }.sorted())
        assertTrue(AltheaLog.text().endsWith("напоминаний о конце подписки: 2"))

        // Sending each alarm's PendingIntent and then idling the main looper takes the place of
        // the system firing them.
        alarms.scheduledAlarms.forEach { it.operation!!.send() }
        shadowOf(Looper.getMainLooper()).idle()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        for ((id, channel) in listOf(2 to "remind", 3 to "remind_quiet")) {
            val n = nm.getNotification(id)
            assertEquals(channel, n.channelId)
            assertEquals("Конец $id", n.extras.getString(Notification.EXTRA_TITLE))
            assertEquals("Осталось $id", n.extras.getString(Notification.EXTRA_TEXT))
            assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        }
    }

    @Test fun remindersReplaceTheEarlierAlarmsAndIgnoreBadJson() {
        dart.call("reminders", "json" to JSONArray().put(entry(2, now + 3_600_000)).put(entry(3, now + 7_200_000)).toString())
        dart.call("reminders", "json" to JSONArray().put(entry(4, now + 60_000)).toString())
        assertEquals(listOf(now + 60_000), alarms.scheduledAlarms.map { it.triggerAtTime })
        // Unparseable input is expected to clear the alarm set by the call before it.
        dart.call("reminders", "json" to "not json")
        assertEquals(0, alarms.scheduledAlarms.size)
    }
}
