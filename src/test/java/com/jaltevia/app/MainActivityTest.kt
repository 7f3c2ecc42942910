/*
 * Launches the screen with the connect extra and checks that each channel answers: one connect
 * reaches Dart, the state and saved queries give their defaults, the update channel reports
 * progress, and an unknown method is not implemented.
 */
package com.jaltevia.app

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsAndBothChannelsAnswer() {
        // Clears the shared service state that other tests may leave, so state reads off.
        Services.reset()
        val ctx = RuntimeEnvironment.getApplication()
        val (_, dart) = Dart.launch(Intent(ctx, MainActivity::class.java).putExtra("althea_connect", true))

        assertEquals(listOf("connect"), dart.heard.map { it.method })
        assertEquals("off", (dart.call("state") as Map<*, *>)["state"])
        assertEquals(false, dart.call("hasSaved"))
        assertEquals(setOf("done", "total"), (dart.call("progress", channel = "althea/update") as Map<*, *>).keys)
        assertEquals("notImplemented", dart.call("nothing"))
    }
}
