/*
 * EventsBatchUploader puts each wrapped JSON object into the uploaded array unchanged.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * An event waiting in the batch queue, kept as the JSON it is uploaded as.
 */
public class TrackingEvent {
    public final JSONObject event;

    public TrackingEvent(JSONObject event) {
        this.event = event;
    }
}
