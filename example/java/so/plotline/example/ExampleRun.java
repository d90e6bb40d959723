package so.plotline.example;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import so.plotline.insights.PlotlineWidget;
import so.plotline.insights.SdkHarness;
import so.plotline.insights.StandIn;

/**
 * Runs ExampleActivity under Robolectric against the stand-in server until each widget has
 * reported a size, then prints the sizes, the widgets' texts and what the server received.
 */
public class ExampleRun extends SdkHarness {

    @Test
    public void run() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra("apiBaseUrl", StandIn.base());
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
        waitFor(() -> {
            for (String elementId : ExampleActivity.ELEMENT_IDS) {
                boolean ready = false;
                for (String report : activity.reports) {
                    ready |= report.startsWith(elementId + " ") && !report.endsWith(" 0 x 0");
                }
                if (!ready) return false;
            }
            return true;
        });
        // One "show" each: the banner, the story group, the two strip cards and the strip as a group.
        waitFor(() -> {
            try {
                return StandIn.received().getJSONArray("events").toString().split("\"eventName\":\"show\"").length > 5;
            } catch (Exception e) {
                return false;
            }
        });
        System.out.println("=== Sizes reported through onWidgetReady");
        activity.reports.forEach(System.out::println);
        System.out.println("=== Texts of the widget views");
        for (PlotlineWidget widget : activity.widgets) {
            System.out.println(widget.elementId + ": " + texts(widget));
        }
        System.out.println("=== Received by the stand-in server (event name and ids)");
        JSONObject received = StandIn.received();
        JSONArray events = received.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            JSONObject properties = event.optJSONObject("properties");
            System.out.println(event.optString("eventName") + " " + (properties == null ? "" : properties.optString("widgetId", "")
                    + " " + properties.optString("stepId", "") + " " + properties.optString("analyticsCode", "")).trim());
        }
        System.out.println("identify: " + received.getJSONArray("identify"));
    }
}
