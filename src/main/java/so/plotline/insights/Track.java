/*
 * Builds an event JSON object and either posts it at once through EventTracker or appends it to
 * TaskQueue for the batch upload. getActivity finds an Activity behind any context by unwrapping
 * ContextWrapper layers, and isActive reports the SDK's initialized flag.
 */
package so.plotline.insights;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.TrackingEvent;
import so.plotline.insights.Network.EventTracker;
import so.plotline.insights.Network.NetworkCallback;
import so.plotline.insights.Tasks.TaskQueue;

/**
 * Sends events to the server, at once or through the batch queue that is uploaded when the
 * session ends.
 */
public class Track {

    /**
     * The activity behind a context: the context itself or one it wraps, else the last resumed
     * activity.
     */
    public static Activity getActivity(Context context) {
        // Each getBaseContext call peels one wrapper. The loop stops at the first Activity, or at
        // a context that is not a wrapper, and then falls back to the resumed activity reference.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return EventAction.resumedActivity.get();
    }

    public boolean isActive() {
        return Plotline.getInstance().getInitialized();
    }

    public void sendEvent(String eventName, JSONObject properties, String flowId, String stepId,
                          NetworkCallback callback, boolean isScreenEvent, boolean sendNow) {
        try {
            JSONObject event = new JSONObject();
            event.put("eventName", eventName);
            // A null properties object becomes an empty one, so the payload always has a
            // properties key. With org.json, putting a null flowId or stepId leaves that key out.
            event.put("properties", properties != null ? properties : new JSONObject());
            event.put("flowId", flowId);
            event.put("stepId", stepId);
            event.put("isScreenEvent", isScreenEvent);
            event.put("timestamp", System.currentTimeMillis());
            // sendNow wraps the single event in a one-element array for an immediate request with
            // the caller's callback; queued events take no callback.
            if (sendNow) {
                EventTracker.sendEvents(new JSONArray().put(event), callback);
            } else {
                TaskQueue.addEvent(new TrackingEvent(event));
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
