package com.jaltevia.app

import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

// The Dart side of the Flutter stand-in: calls the app's channels and keeps what the app sends.
class Dart(private val messenger: BinaryMessenger) {
    val heard = mutableListOf<MethodCall>()

    init {
        messenger.setDartHandler("althea/vpn") { call, _ -> heard.add(call) }
    }

    /** Calls [method]; the app's answer lands in [Answer.value], now or later. */
    fun send(method: String, vararg args: Pair<String, Any?>, channel: String = "althea/vpn"): Answer {
        val answer = Answer()
        messenger.send(channel, MethodCall(method, if (args.isEmpty()) null else mapOf(*args)),
            object : MethodChannel.Result {
                override fun success(result: Any?) { answer.value = result }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer.value = "error:$errorCode" }
                override fun notImplemented() { answer.value = "notImplemented" }
            })
        return answer
    }

    /** Calls [method] and waits, idling the main looper, until the app answers. */
    fun call(method: String, vararg args: Pair<String, Any?>, channel: String = "althea/vpn"): Any? =
        send(method, *args, channel = channel).also { a -> waitFor { a.given } }.value

    class Answer {
        @Volatile var value: Any? = Waiting
        val given get() = value !== Waiting
    }

    private object Waiting

    companion object {
        fun launch(intent: android.content.Intent? = null): Pair<MainActivity, Dart> {
            val act = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
            return act to Dart(act.flutterEngine.dartExecutor.binaryMessenger)
        }
    }
}

/** Waits for work on real threads (the service's worker, downloads), idling the main looper. */
fun waitFor(seconds: Int = 10, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(5)
    }
}
