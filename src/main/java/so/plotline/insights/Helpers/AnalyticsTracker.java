/*
 * Static helpers that feed widget analytics into the SDK. trackEvent sends an event at once
 * through Plotline.track, and recordWidgetServed queues one in TaskQueue. isDbAllowed gates cache
 * reads on the Plotline instance's database being open. Failures in the senders are logged and
 * never thrown to the caller.
 */
package so.plotline.insights.Helpers;

import org.json.JSONObject;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import so.plotline.insights.Models.TrackingEvent;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.TaskQueue;

/**
 * Widget analytics: events with the widget's custom properties, served widgets in the batch
 * queue, and whether the widget cache can be read.
 */
public class AnalyticsTracker {

    /** The widget cache can be read once the database is open. */
    public static boolean isDbAllowed() {
        return Plotline.getInstance().getDb() != null && Plotline.getInstance().getDb().isOpen();
    }

    /** Sends the event with the custom properties merged into its properties. */
    public static void trackEvent(String eventName, JSONObject properties, JSONObject customProperties) {
        try {
            // The properties are copied through their JSON string, so merging leaves the caller's
            // object untouched. A null properties throws here and is caught below, so nothing is
            // sent.
            JSONObject merged = new JSONObject(properties.toString());
            if (customProperties != null) {
                for (Iterator<String> it = customProperties.keys(); it.hasNext(); ) {
                    String key = it.next();
                    // Custom properties overwrite event properties that share a key: {a:1} merged
                    // with {a:2} sends {a:2}.
                    merged.put(key, customProperties.get(key));
                }
            }
            Plotline.track(eventName, merged);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /** Queues a served event for the widget; it is uploaded with the batch at session end. */
    public static void recordWidgetServed(String widgetId) {
        try {
            JSONObject event = new JSONObject();
            event.put("eventName", "Plotline Widget Served");
            event.put("properties", new JSONObject().put("widgetId", widgetId));
            // The timestamp records the queueing time in epoch milliseconds, not the later upload
            // time.
            event.put("timestamp", System.currentTimeMillis());
            TaskQueue.addEvent(new TrackingEvent(event));
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public static Set<String> toIdSet(List<String> ids) {
        // A null list gives an empty set, and duplicate ids collapse into one entry.
        return ids != null ? new HashSet<>(ids) : new HashSet<>();
    }
}
