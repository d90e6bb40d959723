/*
 * Takes the events gathered in TaskQueue and sends them as one array through EventTracker.
 * Re-queuing happens inside the callback, on EventTracker's sender thread, once the outcome is
 * known. Events added while an upload is in flight wait for the next call.
 */
package so.plotline.insights.Network;

import java.util.List;

import org.json.JSONArray;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.TrackingEvent;
import so.plotline.insights.Tasks.TaskQueue;

/**
 * Uploads the queued events as one batch; a failed upload puts them back in the queue for the next one.
 */
public class EventsBatchUploader {

    public void uploadEvents() {
        try {
            List<TrackingEvent> events = TaskQueue.drainEvents();
            // An empty queue sends no request at all.
            if (events.isEmpty()) return;
            JSONArray batch = new JSONArray();
            for (TrackingEvent event : events) batch.put(event.event);
            EventTracker.sendEvents(batch, (success, body) -> {
                if (success) return;
                DebugHelper.log("Batch upload failed; " + events.size() + " events queued again");
                // Failed events go back one at a time, in their original order.
                for (TrackingEvent event : events) TaskQueue.addEvent(event);
            });
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
