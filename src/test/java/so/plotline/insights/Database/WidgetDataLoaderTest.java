/*
 * Tests which cached widgets WidgetDataLoader returns for an element and which events it records,
 * using JSON widget definitions built by short helpers. m builds a widget whose step id is s_ plus
 * the widget id, c builds one cohort condition, load runs the loader's background step off the
 * main thread, and ids keeps only the widget ids. Widgets are either served through
 * WidgetRefreshClickTest's serve helper or written straight into the widget data table.
 */
package so.plotline.insights.Database;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static so.plotline.insights.WidgetRefreshClickTest.serve;
import static so.plotline.insights.WidgetRefreshClickTest.text;
import static so.plotline.insights.WidgetRefreshClickTest.w;

import android.app.Activity;
import android.app.NotificationManager;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.Models.TrackingEvent;
import so.plotline.insights.Models.WidgetData;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlineWidget;
import so.plotline.insights.SdkHarness;
import so.plotline.insights.Tasks.TaskQueue;

public class WidgetDataLoaderTest extends SdkHarness {
    /**
     * Put at the front of a step to let that widget be returned together with other eligible ones;
     * a widget without it is single.
     */
    static final String MULTI = "allowMultiple:true,";

    /** A widget for the element with step s_ID; more goes into the widget, step into its step. */
    static String m(String el, String id, String more, String step) {
        // For example, m("e", "a", "", MULTI) gives
        // {widgetId:'a',clientElementId:'e',flowStep:{allowMultiple:true,stepId:'s_a'}}.
        return "{widgetId:'" + id + "',clientElementId:'" + el + "'," + more + "flowStep:{" + step + "stepId:'s_" + id + "'}}";
    }

    static String c(String attribute, String operator, String value) {
        return "{attribute:'" + attribute + "',operator:'" + operator + "',value:'" + value + "'}";
    }

    List<WidgetData> load(String el) throws Exception {
        return background(() -> new WidgetDataLoader(app, el, null).doInBackground());
    }

    List<String> ids(String el) throws Exception {
        List<String> ids = new ArrayList<>();
        for (WidgetData widget : load(el)) ids.add(widget.widgetId);
        return ids;
    }

    void storeAttributes() throws Exception {
        background(() -> {
            // Stores plan=gold and age=30 for the cohort conditions to match against.
            Plotline.getInstance().getDb().attributeDao().upsert(List.of(new AttributeEntry("plan", "gold"), new AttributeEntry("age", "30")));
            return null;
        });
    }

    @Test
    public void onlyEligibleWidgetsAreShown() throws Exception {
        initSdk();
        WidgetDataLoader.markStepFailed("s_fail");
        // Each skipped widget is single: one let through would be shown alone.
        String multi = MULTI + "stepId";
        serve(w("w_off", "e", "s_off", "", text("off")).replace("stepId", "active:false,stepId"),
                w("w_fail", "e", "s_fail", "", text("fail")),
                w("w_push", "e", "s_push", "", text("push")).replace("stepId", "isPushPermissionStep:true,stepId"),
                w("w_coh", "e", "s_coh", "cohorts:[" + c("plan", "EQUALS", "gold") + "],", text("cohort")),
                w("w_out", "e", "s_out", "inTargetGroup:false,", text("out")),
                w("w_a", "e", "s_a", "scale:100,", text("A")).replace("stepId", multi),
                w("w_b", "e", "s_b", "", text("B")),
                w("w_c", "e", "s_c", "scale:100,", text("C")).replace("stepId", multi));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlotlineWidget widget = widget(activity, "e");
        activity.setContentView(widget);
        waitFor(this::reportedNonZero);
        // Only A and C are expected: the widgets before them are all ineligible, w_a is the first
        // eligible widget and allows multiple, and w_b is single and left out.
        assertEquals("[A, C]", texts(widget).toString());
    }

    @Test
    public void failedPushPermissionExpiredAndInactiveStepsAreSkipped() throws Exception {
        initSdk();
        WidgetDataLoader.markStepFailed("s_fail");
        String json = "[" + m("e", "off", "", MULTI + "active:false,") + "," + m("e", "fail", "", MULTI) + ","
                + m("e", "push", "", MULTI + "isPushPermissionStep:true,") + "," + m("e", "old", "ttl:300000,", MULTI) + ","
                + m("e", "ok", "ttl:900000,", MULTI) + "]";
        // Stored 600000 ms ago: a ttl of 300000 has expired, one of 900000 has not.
        background(() -> {
            Plotline.getInstance().getDb().widgetDataDao().insert(new WidgetDataEntity("e", json, System.currentTimeMillis() - 600000));
            return null;
        });
        assertEquals(List.of("ok"), ids("e"));
        // With notifications disabled, the push permission step becomes eligible; while they are
        // enabled, it is skipped.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals(List.of("push", "ok"), ids("e"));
    }

    @Test
    public void cohortOperatorsMatchTheStoredAttributes() throws Exception {
        initSdk();
        storeAttributes();
        // With plan=gold and age=30, the expected matches are: num, because 30 equals 30.0 as
        // numbers; low, so operators ignore case; and nex, because city is not stored. The misses
        // are and, which fails on age below 18, op with STARTS_WITH, nan comparing text with a
        // number, and bad, which is not an object.
        String[][] cohorts = {{"eq", c("plan", "EQUALS", "gold")}, {"ne", c("plan", "NOT_EQUALS", "gold")},
                {"num", c("age", "EQUALS", "30.0")}, {"gt", c("age", "GREATER_THAN", "18")}, {"lt", c("age", "LESS_THAN", "18")},
                {"has", c("plan", "CONTAINS", "ol")}, {"ex", c("city", "EXISTS", "")}, {"nex", c("city", "NOT_EXISTS", "")},
                {"and", c("plan", "EQUALS", "gold") + "," + c("age", "LESS_THAN", "18")}, {"low", c("plan", "equals", "gold")},
                {"op", c("plan", "STARTS_WITH", "g")}, {"nan", c("plan", "GREATER_THAN", "1")}, {"bad", "'plan'"}};
        List<String> widgets = new ArrayList<>();
        for (String[] cohort : cohorts) widgets.add(m("e", cohort[0], "cohorts:[" + cohort[1] + "],", MULTI));
        serve(widgets.toArray(new String[0]));
        assertEquals(List.of("eq", "num", "gt", "has", "nex", "low"), ids("e"));
    }

    @Test
    public void segmentsAndTargetGroupAreReportedOnce() throws Exception {
        initSdk();
        storeAttributes();
        String gold = "{id:'g',cohorts:[" + c("plan", "EQUALS", "gold") + "]}";
        String silver = "{id:'s',cohorts:[" + c("plan", "EQUALS", "silver") + "]}";
        String outside = "inTargetGroup:false,";
        serve(m("e", "seg", outside + "segmentGroup:{active:true,segments:[" + gold + "," + silver + "]},", MULTI),
                m("e", "noseg", outside + "segmentGroup:{active:true,segments:[" + silver + "]},", MULTI),
                m("e", "in", "customProperties:{campaign:'spring'},", MULTI),
                m("e", "out", outside, MULTI),
                m("e", "story", "widgetType:'STORIES',", MULTI));
        // Only segment g is kept for seg, since plan is gold. noseg, whose only segment fails, is
        // dropped, while seg is returned even though it is outside its target group.
        List<WidgetData> served = load("e");
        assertEquals(1, served.get(0).segmentGroup.segments.size());
        assertEquals("g", served.get(0).segmentGroup.segments.get(0).id);
        assertEquals(List.of("seg", "in", "story"), ids("e"));
        // Events of this test's widgets only: events of an earlier test may still arrive.
        List<String> reports = new ArrayList<>();
        JSONArray events = new JSONArray(receivedEvents());
        for (int i = 0; i < events.length(); i++) {
            String name = events.getJSONObject(i).getString("eventName");
            String props = events.getJSONObject(i).getJSONObject("properties").toString();
            // The pattern keeps only reports whose properties quote one of this test's widget ids.
            if (name.contains("Target Group") && props.matches(".*\"(seg|noseg|in|out|story)\".*")) reports.add(name + props);
        }
        // Only in and out are reported, once each, and only in carries its custom properties; seg,
        // noseg and story get no target group event.
        assertEquals(List.of("Plotline Target Group Assigned{\"widgetId\":\"in\",\"campaign\":\"spring\"}",
                "Plotline Not In Target Group{\"widgetId\":\"out\"}"), reports);
    }

    @Test
    public void aSingleWidgetIsServedAloneAndMultipleOnesTogether() throws Exception {
        initSdk();
        serve(m("e", "a", "", MULTI), m("e", "b", "", ""), m("e", "c", "", MULTI), m("f", "d", "", ""), m("f", "e", "", MULTI));
        // Clears the events already queued, so only those recorded by the loads below are counted.
        TaskQueue.drainEvents();
        // For e, the first widget allows multiple, so a and c are returned and single b is
        // dropped. For f, the first widget, d, is single and is returned alone.
        assertEquals(List.of("a", "c"), ids("e"));
        assertEquals(List.of("d"), ids("f"));
        List<String> recorded = new ArrayList<>();
        for (TrackingEvent event : TaskQueue.drainEvents()) {
            if (event.event.getString("eventName").equals("Plotline Widget Served")) {
                recorded.add(event.event.getJSONObject("properties").getString("widgetId"));
            }
        }
        // One Widget Served event is queued per returned widget, in load order.
        assertEquals(List.of("a", "c", "d"), recorded);
    }
}
