/*
 * Stand-in for libXray's entry points (the Xray core is a Go engine that is not rebuilt here). It
 * reads each request {apiVersion, method, payload} and answers from it: runXray accepts a config
 * that is a JSON object whose env names xray.tun.fd and marks the core running, stopXray marks it
 * stopped, any other method is refused. No traffic is proxied.
 */
package libXray;

import org.json.JSONException;
import org.json.JSONObject;

public final class LibXray {
    private static DialerController controller;
    private static boolean running;

    private LibXray() {}

    public static synchronized void registerDialerController(DialerController c) {
        controller = c;
    }

    public static synchronized String invoke(String request) {
        try {
            JSONObject req = new JSONObject(request);
            String method = req.optString("method");
            JSONObject payload = req.optJSONObject("payload");
            switch (method) {
                case "runXray": {
                    String text = payload == null ? "" : payload.optString("xrayJson");
                    JSONObject env = new JSONObject(text).optJSONObject("env");
                    if (env == null || !env.has("xray.tun.fd")) return fail("config has no env xray.tun.fd");
                    running = true;
                    return new JSONObject().put("success", true).toString();
                }
                case "stopXray":
                    running = false;
                    return new JSONObject().put("success", true).toString();
                default:
                    return fail("unknown method: " + method);
            }
        } catch (JSONException e) {
            return fail(e.getMessage());
        }
    }

    private static String fail(String error) {
        try {
            return new JSONObject().put("success", false).put("error", error).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
