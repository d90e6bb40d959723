/*
 * Robolectric tests of DebugHelper's logging and event reporting. Helpers read log lines under the
 * Plotline tag, wait for the debug event thread by posting a marker, upload queued events through
 * the batch uploader, fill the widget cache with ClearWidgetDataTask and show a widget in a new
 * activity. The tests cover the debug flag, events sent at once versus queued ones, resource
 * failure reports, once-per-key analytics and widget choice by identified attributes.
 */
package so.plotline.insights.Helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import so.plotline.insights.Database.ClearWidgetDataTask;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlineWidget;
import so.plotline.insights.SdkHarness;
import so.plotline.insights.StandIn;

public class DebugHelperTest extends SdkHarness {

    static String logs() {
        StringBuilder out = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Plotline")) out.append(item.msg).append('\n');
        return out.toString();
    }

    /** Waits until the debug event thread has run everything posted to it so far. */
    static void drainEventThread() {
        AtomicBoolean done = new AtomicBoolean();
        DebugHelper.ensureEventThread();
        // The handler runs posts in order, so when the marker has run, every earlier post has
        // finished.
        DebugHelper.eventHandler.post(() -> done.set(true));
        waitFor(done::get);
    }

    static String uploadedEvents() throws Exception {
        drainEventThread();
        // Queued events reach the server only on upload, so the server is read after it.
        Plotline.getInstance().getEventsBatchUploader().uploadEvents();
        return receivedEvents();
    }

    void cache(String widgets) throws Exception {
        // $base in the JSON becomes StandIn.base() before the cache is filled.
        background(() -> new ClearWidgetDataTask(new JSONArray(widgets.replace("$base", StandIn.base()))).doInBackground());
    }

    PlotlineWidget show(String elementId) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlotlineWidget widget = widget(activity, elementId);
        activity.setContentView(widget);
        waitFor(() -> !sizes.isEmpty());
        return widget;
    }

    @Test
    public void debugAndExceptionLogsFollowTheDebugFlag() throws Exception {
        initSdk();
        Robolectric.buildActivity(Activity.class).setup();
        DebugHelper.logException(new IllegalStateException("first"));
        // With debug off, neither the activity resume nor the exception writes a Plotline log
        // line; after debug is enabled, both appear.
        assertEquals("", logs());
        Plotline.getInstance().setShouldEnableDebug(true);
        Robolectric.buildActivity(Activity.class).setup();
        DebugHelper.logException(new IllegalStateException("second"));
        assertTrue(logs().contains("Activity onResume:android.app.Activity"));
        assertTrue(logs().contains("IllegalStateException: second"));
    }

    @Test
    public void metricEventsAreSentAtOnceOthersQueuedForTheSessionEnd() throws Exception {
        initSdk();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        Map<String, String> props = new HashMap<>();
        props.put("screen", "home");
        DebugHelper.trackEvent("Plotline Widget Lifecycle", "metric", props);
        DebugHelper.trackEvent("Cart Viewed", "other", props);
        drainEventThread();
        String events = receivedEvents();
        // The metric event is sent as soon as the event thread drains, with its category merged
        // into the properties; the other event waits for the session end 200 ms after the last
        // stop.
        assertTrue(events.contains("Lifecycle\",\"properties\":{\"category\":\"metric\",\"screen\":\"home\"}"));
        assertFalse(events.contains("Cart Viewed"));
        activity.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(receivedEvents().contains("Cart Viewed"));
        // With metricEventsType set to METRIC, a non-metric event is dropped: not even the upload
        // contains it.
        Plotline.getInstance().metricEventsType = "METRIC";
        DebugHelper.trackEvent("Cart Left", "other", props);
        assertFalse(uploadedEvents().contains("Cart Left"));
    }

    @Test
    public void aFailedWidgetResourceIsReportedAsDebugAnalyticsAndLifecycleEvents() throws Exception {
        initSdk();
        cache("[{widgetId:w_bad,widgetType:DEFAULT,flowId:f_bad,clientElementId:bad,inTargetGroup:true,scale:90,"
                + "flowStep:{stepId:s_bad,active:true,hasExternalContent:true,externalContentUrl:'$base/layouts/none.json'}}]");
        show("bad");
        String events = uploadedEvents();
        assertEquals(1, count(events, "\"eventName\":\"Plotline Debug Event\""));
        assertEquals(1, count(events, "\"eventName\":\"Plotline Analytics Event\""));
        // Both the debug and the analytics event carry the failure category, with the element id
        // bad as flowId, not f_bad, and the step id; the lifecycle code appears in the analytics
        // event and the log.
        assertEquals(2, count(events, "\"category\":\"PL_E_RESOURCE_LOADING_FAILED\",\"flowId\":\"bad\",\"stepId\":\"s_bad\""));
        assertTrue(events.contains("\"analyticsCode\":\"PL_W_RESOURCE_FAILED\""));
        assertTrue(logs().contains("WIDGET_LIFECYCLE: PL_W_RESOURCE_FAILED"));
    }

    @Test
    public void debugEventsAreGatedAndAnalyticsSentOncePerKeyForEnabledCodes() throws Exception {
        initSdk();
        AnalyticsCode failed = AnalyticsCode.PL_E_RESOURCE_LOADING_FAILED;
        DebugHelper.trackAnalytics(failed, Map.of("flowId", "f", "stepId", "s", "attempt", 1));
        DebugHelper.trackAnalytics(failed, Map.of("flowId", "f", "stepId", "s", "attempt", 2)); // same key
        DebugHelper.trackAnalytics(failed, Map.of("flowId", "f", "stepId", "s2"));
        DebugHelper.trackAnalytics(AnalyticsCode.PL_E_ELEMENT_NOT_VISIBLE, Map.of("flowId", "f")); // not enabled
        Plotline.getInstance().shouldEnableDebugEvents = false;
        DebugHelper.sendDebugEvent(DebugCode.PL_E_RESOURCE_LOADING_FAILED, null);
        Plotline.getInstance().initialized = false;
        DebugHelper.trackWidgetLifecycle(AnalyticsCode.PL_W_RELOAD, null);
        String events = uploadedEvents();
        // Two analytics events: one for step s and one for s2. The second call for s shares its
        // key and is dropped, and no event is sent for ELEMENT_NOT_VISIBLE.
        assertEquals(2, count(events, "Plotline Analytics Event"));
        assertTrue(events.contains("\"attempt\":1"));
        assertFalse(events.contains("\"attempt\":2"));
        assertFalse(events.contains("Plotline Debug Event"));
        assertFalse(events.contains("PL_W_RELOAD"));
        // With initialized false, the lifecycle event is only logged as skipped.
        assertTrue(logs().contains("SKIPPED (SDK not initialized) for PL_W_RELOAD"));
        // A key joins the code, flowId and stepId with colons, plus two empty trailing parts;
        // attempt is not part of it.
        assertEquals("[PL_E_RESOURCE_LOADING_FAILED:f:s2::, PL_E_RESOURCE_LOADING_FAILED:f:s::]",
                new TreeSet<>(DebugHelper.sentEvents.keySet()).toString());
    }

    @Test
    public void identifiedAttributesChooseAndFillWidgetsAndAreSent() throws Exception {
        initSdk();
        Plotline.identify(new JSONObject().put("tier", "gold").put("city", "Pune"));
        // Waits until the server has received exactly one identify call; until the array exists,
        // getJSONArray throws and the wait goes on.
        waitFor(() -> {
            try {
                return StandIn.received().getJSONArray("identify").length() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        String step = ",flowStep:{stepId:s,clientElementId:offer,active:true,contentLayout:{type:TEXT,content:'Deals in {{city}}'}}}";
        cache("[{widgetId:w_silver,widgetType:DEFAULT,clientElementId:offer,cohorts:[{attribute:tier,operator:EQUALS,value:silver}]" + step
                + ",{widgetId:w_gold,widgetType:DEFAULT,clientElementId:offer,cohorts:[{attribute:tier,operator:EQUALS,value:gold}]" + step + "]");
        PlotlineWidget widget = show("offer");
        // The gold widget is chosen, and its placeholder is filled from the identified city
        // attribute.
        assertEquals("[Deals in Pune]", texts(widget).toString());
        assertEquals("{\"tier\":\"gold\",\"city\":\"Pune\"}", StandIn.received().getJSONArray("identify").get(0).toString());
    }
}
