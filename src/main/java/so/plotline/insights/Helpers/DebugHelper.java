package so.plotline.insights.Helpers;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Models.TrackingEvent;
import so.plotline.insights.Network.EventTracker;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.TaskQueue;

/**
 * Utility class to print to logcat and to track debug, analytics and
 * widget lifecycle events
 */
public class DebugHelper {
    /**
     * Keys already sent by trackAnalytics. Nothing here removes entries, so they last for the
     * process lifetime.
     */
    public static final ConcurrentHashMap<String, Boolean> sentEvents = new ConcurrentHashMap<>();
    public static Handler eventHandler;
    public static HandlerThread eventThread;

    /**
     * Starts the single background thread on first use, and again if the old thread has died.
     */
    public static synchronized void ensureEventThread() {
        if (eventThread == null || !eventThread.isAlive()) {
            // Create a background thread for posting debug events
            eventThread = new HandlerThread("DebugEventThread");
            eventThread.start();
            eventHandler = new Handler(eventThread.getLooper());
        }
    }

    // Key made of the code name and the flow, step, study and reason properties
    public static String buildEventKey(AnalyticsCode analytics, Map<String, String> params) {
        // Missing or null values become empty, so there are always four separators. For example,
        // flowId "f1" and stepId "s2" give "CODE:f1:s2::". Other params do not change the key.
        StringBuilder sb = new StringBuilder(analytics.name());
        for (String k : new String[]{"flowId", "stepId", "studyId", "reason"}) {
            String v = (params != null && params.get(k) != null) ? params.get(k) : "";
            sb.append(":").append(v);
        }
        return sb.toString();
    }

    // Returns true only the first time a key is seen
    public static boolean markSeen(String key) {
        // putIfAbsent is atomic, so concurrent callers with the same key get true exactly once.
        return sentEvents.putIfAbsent(key, Boolean.TRUE) == null;
    }

    /**
     * Print log of any type
     * @param message String to print
     */
    public static void log(String message) {
        if(Plotline.getInstance().getShouldEnableDebug()) {
            Log.d("Plotline", System.currentTimeMillis() + ", " + message);
        }
    }

    /**
     * Print the exception's stack trace when debugging is enabled
     * @param ex Errored exception
     */
    public static void logException(Exception ex) {
        // Does nothing unless debug is enabled. This also applies to logThrowable and log.
        if(Plotline.getInstance().getShouldEnableDebug()) {
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();
            Log.d("Plotline", System.currentTimeMillis() + ", " + exceptionAsString);
        }
    }

    public static void logThrowable(Throwable th) {
        if(Plotline.getInstance().getShouldEnableDebug()) {
            StringWriter sw = new StringWriter();
            th.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();
            Log.d("Plotline", System.currentTimeMillis() + ", " + exceptionAsString);
        }
    }

    /**
     * Tracks an event on the debug event thread
     * @param eventName Event name
     * @param category Event category
     * @param properties Event properties
     */
    public static void trackEvent(final String eventName, final String category, final Map<String, ?> properties) {
        // Tasks run on the event thread in the order posted. The properties map is read only when
        // the task runs, so changes the caller makes in the meantime are included.
        ensureEventThread();
        eventHandler.post(() -> {
            try {
                // metric events are sent right away, others are queued when all events are tracked
                JSONArray payload = new JSONArray();
                JSONObject urlParams = new JSONObject()
                        .put("eventName", eventName);
                JSONObject components = new JSONObject();
                components.put("category", category);
                if(properties != null && !properties.isEmpty()) {
                    for(String key: properties.keySet()) {
                        Object p = properties.get(key);
                        // Null values are skipped and never reach the payload.
                        if(p!= null)
                            components.put(key, p);
                    }
                }
                urlParams.put("properties", components);
                // Metric events are sent at once as a one-element array with no callback. Other
                // events are queued only when the type is "ALL", and are dropped otherwise.
                if(Plotline.getInstance().getMetricEvents().contains(eventName)) {
                    payload.put(urlParams);
                    EventTracker.sendEvents(payload, null);
                } else if(Plotline.getInstance().getMetricEventsType().equals("ALL")) {
                    TaskQueue.addEvent(new TrackingEvent(urlParams));
                }
            } catch (Exception ex) {
                logException(ex);
            }
        });
    }

    public static void sendDebugEvent(DebugCode debugCode, Map<String, String> props) {
        try {
            // The gate is checked on the caller's thread, before anything is posted.
            if(!Plotline.getInstance().getShouldEnableDebugEvents()) return;
            trackEvent("Plotline Debug Event", debugCode.name(), props);
        } catch (Exception ex) {
            logException(ex);
        }
    }

    public static boolean isAnalyticsEnabled(AnalyticsCode code) {
        try {
            // Any failure while reading the config counts as disabled.
            return Plotline.getInstance().getEnabledAnalyticsCodes().contains(code.name());
        } catch (Exception ex) {
            return false;
        }
    }

    public static void trackAnalytics(AnalyticsCode analytics, Map<String, Object> params) {
        try {
            if (!isAnalyticsEnabled(analytics)) return; // code not enabled, don't capture

            // This string map only builds the dedupe key. The original params, with nulls and
            // non-string values, are what get sent.
            Map<String,String> filtered = new HashMap<>();
            if (params != null) {
                for (String k : params.keySet()) {
                    Object v = params.get(k);
                    if (v != null) filtered.put(k, v.toString());
                }
            }
            String key = buildEventKey(analytics, filtered);
            // A code with the same four key fields is tracked once per process, even when its
            // other params differ.
            if (!markSeen(key)) return;
            trackEvent("Plotline Analytics Event", analytics.name(), params);
        } catch (Exception ex) {
            logException(ex);
        }
    }

    public static void trackWidgetLifecycle(AnalyticsCode lifecycleCode, Map<String, Object> params) {
        try {
            // Always log locally for immediate debugging
            final Map<String, Object> finalParams = new HashMap<>();
            if (params != null) {
                finalParams.putAll(params);
            }
            finalParams.put("timestamp", System.currentTimeMillis());
            finalParams.put("thread", Thread.currentThread().getName());
            // Caller keys "timestamp", "thread" and "analyticsCode" are overwritten.
            finalParams.put("analyticsCode", lifecycleCode.name());
            
            // Log locally immediately - don't wait for API
            Log.d("Plotline", "WIDGET_LIFECYCLE: " + lifecycleCode.name() + " | " + 
                  finalParams.toString());
            
            // Only send to API if SDK is initialized
            if (!Plotline.getInstance().getInitialized()) {
                // Before initialization the event exists only in logcat. It is not kept for a
                // later send. Logcat output here ignores the debug flag.
                Log.d("Plotline", "WIDGET_LIFECYCLE_API: SKIPPED (SDK not initialized) for " + lifecycleCode.name());
                return;
            }
            
            // Use existing event handling for backend logging
            ensureEventThread();
            eventHandler.post(() -> {
                try {
                    JSONObject props = new JSONObject();
                    // Set before the params are copied in, so a "category" param replaces it.
                    props.put("category", "UPSTOX_WIDGET_LOGS");
                    for(String key: finalParams.keySet()) {
                        Object p = finalParams.get(key);
                        if(p != null)
                            props.put(key, p);
                    }
                    
                    // Use existing Plotline.track method for backend logging
                    Plotline.track("Plotline Widget Lifecycle", props);
                    Log.d("Plotline", "WIDGET_LIFECYCLE_API: TRACKED for " + lifecycleCode.name());
                        
                } catch (Exception ex) {
                    logException(ex);
                }
            });
            
        } catch (Exception ex) {
            logException(ex);
        }
    }


}
