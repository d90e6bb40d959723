/*
 * Builds event and identify payloads and POSTs them to the base URL held by Plotline. Each public
 * entry point hands its payload to send. send queues a task on a single sender thread. That task
 * calls the blocking post and then passes the outcome to the optional NetworkCallback on the same
 * thread. userId, the API key and the base URL are read from the singleton when a request is
 * actually sent, not when it is queued.
 */
package so.plotline.insights.Network;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Plotline;

/**
 * Sends events and identified attributes to the server, one request at a time, off the main thread.
 */
public class EventTracker {
    /**
     * One daemon thread, so requests leave in the order they were made.
     */
    private static final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "PlotlineEvents");
        // A daemon thread does not keep the process alive while requests are still waiting.
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Sends one widget event (eventName = eventType, e.g. "show" or "click") at once; null values are left out.
     */
    public static void trackEvent(String widgetId, String stepId, FlowStep step, String flowId, String eventType,
                                  String type, boolean isEnd, String redirectUrl, String effect, String value,
                                  JSONObject trackingParams) {
        try {
            // putOpt leaves out null values, while isEnd is always sent. From the step, only its
            // source is used.
            JSONObject properties = new JSONObject()
                    .putOpt("widgetId", widgetId)
                    .putOpt("stepId", stepId)
                    .putOpt("flowId", flowId)
                    .putOpt("type", type)
                    .put("isEnd", isEnd)
                    .putOpt("redirectUrl", redirectUrl)
                    .putOpt("effect", effect)
                    .putOpt("value", value)
                    .putOpt("trackingParams", trackingParams)
                    .putOpt("source", step != null ? step.source : null);
            JSONObject event = new JSONObject().put("eventName", eventType).put("properties", properties);
            // Each call sends a one-event array right away, bypassing the batch queue.
            sendEvents(new JSONArray().put(event), null);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Reports once that the user is outside a widget's target group.
     */
    public static void reportNotInTargetGroup(String widgetId) {
        try {
            JSONObject event = new JSONObject().put("eventName", "Plotline Not In Target Group")
                    .put("properties", new JSONObject().putOpt("widgetId", widgetId));
            sendEvents(new JSONArray().put(event), null);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * POSTs {base}/events {"userId", "events"}; the callback, if any, gets the outcome on the sender thread.
     */
    public static void sendEvents(JSONArray events, NetworkCallback callback) {
        // A null array is sent as an empty array instead of failing.
        send("/events", "events", events != null ? events : new JSONArray(), callback);
    }

    /**
     * POSTs {base}/identify {"userId", "attributes"}; the callback, if any, gets the outcome on the sender thread.
     */
    public static void identify(JSONObject attributes, NetworkCallback callback) {
        send("/identify", "attributes", attributes != null ? attributes : new JSONObject(), callback);
    }

    /**
     * POSTs {"userId", key: value} to {base}{path} on the sender thread, then tells the callback, if any.
     */
    private static void send(String path, String key, Object value, NetworkCallback callback) {
        // The task runs only after earlier queued requests finish, which keeps requests in order.
        sender.execute(() -> {
            String body = null;
            try {
                body = post(path, new JSONObject()
                        .putOpt("userId", Plotline.getInstance().getUserId())
                        .put(key, value));
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
            if (callback == null) return;
            try {
                // A 2xx answer with an empty body still yields "" and so counts as success. Any
                // failure yields (false, null).
                callback.onResponse(body != null, body);
            } catch (Exception e) {
                // Logging here keeps a throwing callback from ending the task with an exception.
                DebugHelper.logException(e);
            }
        });
    }

    /**
     * Blocking JSON POST to {base}{path}. Returns the response body on a 2xx answer, else null
     * (also when no API base URL is set or the request fails).
     */
    private static String post(String path, JSONObject body) {
        String base = Plotline.getInstance().getApiBaseUrl();
        // Checked before any connection is opened, so nothing is sent until a base URL is set.
        if (base == null || base.isEmpty()) {
            DebugHelper.log("No API base URL; not sending " + path);
            return null;
        }
        HttpURLConnection connection = null;
        try {
            // Strips one trailing slash, so "h/" plus "/events" gives "h/events" rather than
            // "h//events".
            if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
            connection = (HttpURLConnection) new URL(base + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(ContentFetcher.TIMEOUT_MS);
            connection.setReadTimeout(ContentFetcher.TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            String apiKey = Plotline.getInstance().getApiKey();
            if (apiKey != null) connection.setRequestProperty("apiKey", apiKey);
            // The try-with-resources closes the body stream before the response code is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            int code = connection.getResponseCode();
            // A non-2xx answer returns null without reading the body.
            if (code < 200 || code > 299) {
                DebugHelper.log("POST " + path + " answered " + code);
                return null;
            }
            return ContentFetcher.read(connection.getInputStream());
        } catch (Exception e) {
            DebugHelper.logException(e);
            return null;
        } finally {
            // connection is still null if opening it failed, hence the check.
            if (connection != null) connection.disconnect();
        }
    }
}
