/*
 * Collects tracking events in one static list shared by all callers. addEvent appends under the
 * list's lock and drainEvents copies and clears under the same lock, so an event added
 * concurrently is neither lost nor returned twice.
 */
package so.plotline.insights.Tasks;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.Models.TrackingEvent;

/**
 * Thread-safe in-memory queue of events waiting for the batch upload.
 */
public class TaskQueue {
    private static final List<TrackingEvent> events = new ArrayList<>();

    public static void addEvent(TrackingEvent event) {
        if (event == null) return;
        synchronized (events) {
            events.add(event);
        }
    }

    /**
     * Returns every queued event, oldest first, and empties the queue.
     */
    public static List<TrackingEvent> drainEvents() {
        synchronized (events) {
            List<TrackingEvent> drained = new ArrayList<>(events);
            events.clear();
            return drained;
        }
    }
}
