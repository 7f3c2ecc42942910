/*
 * Stand-in for Flutter's BinaryMessenger. There is no codec: calls pass as Java objects. The
 * platform side registers its handlers through MethodChannel; the Dart side (the tests, or any
 * driver in place of the Flutter framework) calls them with send and hears invokeMethod through
 * setDartHandler. Like Flutter's channel buffers, calls sent to Dart before it set a handler wait
 * for it.
 */
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> platform = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dart = new HashMap<>();
    private final Map<String, List<MethodCall>> waiting = new HashMap<>();

    synchronized void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        platform.put(channel, handler);
    }

    void toDart(String channel, MethodCall call) {
        MethodChannel.MethodCallHandler handler;
        synchronized (this) {
            handler = dart.get(channel);
            if (handler == null) {
                waiting.computeIfAbsent(channel, k -> new ArrayList<>()).add(call);
                return;
            }
        }
        handler.onMethodCall(call, new NoReply());
    }

    /** Dart side: calls the handler that the platform registered for the channel. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler;
        synchronized (this) {
            handler = platform.get(channel);
        }
        if (handler == null) result.notImplemented();
        else handler.onMethodCall(call, result);
    }

    /** Dart side: receives what the platform sends on the channel with invokeMethod. */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        List<MethodCall> queued;
        synchronized (this) {
            dart.put(channel, handler);
            queued = waiting.remove(channel);
        }
        if (queued != null) for (MethodCall call : queued) handler.onMethodCall(call, new NoReply());
    }

    // invokeMethod without a callback drops Dart's answer.
    private static final class NoReply implements MethodChannel.Result {
        public void success(Object result) {}
        public void error(String code, String message, Object details) {}
        public void notImplemented() {}
    }
}
