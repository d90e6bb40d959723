/*
 * Reads the cached widget list for one element from the local database on a background thread,
 * filters it down to the widgets that may be shown, and passes the result to a listener on the
 * main thread. A stored widget is skipped when its flow step has failed before, when it asks for
 * push permission that is already granted, when the stored data is older than its ttl, or when its
 * cohorts do not match. It is also skipped when no segment matches or it is outside the target
 * group. Static sets, shared by all loaders, limit the target-group reports to one per widget id
 * for the life of the process. A widget without allowMultiple is returned alone as soon as it
 * passes.
 */
package so.plotline.insights.Database;

import android.content.Context;
import android.os.AsyncTask;

import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Helpers.AnalyticsCode;
import so.plotline.insights.Helpers.AnalyticsTracker;
import so.plotline.insights.Helpers.ArrayMapHelper;
import so.plotline.insights.Helpers.DebugCode;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.WidgetData;
import so.plotline.insights.Models.WidgetSegment;
import so.plotline.insights.Network.EventTracker;
import so.plotline.insights.Plotline;

public class WidgetDataLoader extends AsyncTask<Void, Void, List<WidgetData>> {
    public interface WidgetDataListener {
        void onWidgetsLoaded(List<WidgetData> widgets);
    }

    public final Context appContext;
    public final String elementId;
    public final WidgetDataListener listener;
    /**
     * Widget ids already reported as outside the target group; static, so each id is reported
     * once.
     */
    public static final HashSet<String> notifiedWidgetIds = new HashSet<>();
    public static final HashSet<String> assignedTargetWidgetIds = new HashSet<>();

    /**
     * Steps marked through markStepFailed; widgets on these steps are skipped by every later load,
     * and no entry is removed here.
     */
    public static final ConcurrentHashMap<String, Boolean> failedSteps = new ConcurrentHashMap<>();

    public static void markStepFailed(String stepId) {
        failedSteps.put(stepId, true);
    }

    public WidgetDataLoader(Context context, String elementId, WidgetDataListener listener) {
        this.elementId = elementId;
        this.listener = listener;
        // Only the application context is kept, so a loader that outlives its activity does not
        // hold on to that activity.
        this.appContext = context.getApplicationContext();

        // Ensure DB
        Plotline.getInstance().initializeDb(context);
    }

    @Override
    public List<WidgetData> doInBackground(Void... voids) {
        List<WidgetData> widgets = new ArrayList<>();
        try {
            WidgetDataEntity entity = Plotline.getInstance().getDb().widgetDataDao().getByElementId(elementId);
            // With no cached entry for the element, an empty list still reaches the listener.
            if (entity == null)
                return widgets;

            JSONArray widgetArray = new JSONArray(entity.widgetsJson);
            for (int i = 0; i < widgetArray.length(); i++) {
                WidgetData widgetData = new WidgetData(widgetArray.getJSONObject(i));
                FlowStep flowStep = widgetData.flowStep;

                // A widget is considered only if its flow step is active, its segment group is
                // active, or it is outside the target group; the last case lets it reach the
                // one-time report below.
                if ((flowStep != null && flowStep.active) || widgetData.segmentGroup.active || !widgetData.inTargetGroup) {

                    if (flowStep != null && failedSteps.containsKey(flowStep.stepId)) {
                        DebugHelper.log("Skipping failed step " + flowStep.stepId);
                        HashMap<String, Object> debugProps = new HashMap<>();
                        debugProps.put("stepId", flowStep.stepId);
                        debugProps.put("elementId", elementId);
                        debugProps.put("widgetId", widgetData.widgetId);
                        DebugHelper.trackWidgetLifecycle(AnalyticsCode.PL_W_FETCH_SKIP_FAILED_STEP, debugProps);
                        continue;
                    }

                    if (flowStep != null && flowStep.isPushPermissionStep) {
                        // Push-permission steps are skipped, with a debug event, when
                        // notifications are already enabled.
                        if (NotificationManagerCompat.from(appContext).areNotificationsEnabled()) {
                            DebugHelper.sendDebugEvent(DebugCode.PL_I_PUSH_PERMISSION_ALREADY_ACTIVE,
                                    ArrayMapHelper.toMap(new String[]{"stepId", flowStep.stepId, "widgetId", widgetData.widgetId}));
                            continue;
                        }
                    }

                    // Age is measured from when the entity was stored, in the unit of
                    // currentTimeMillis. Example: data stored 10000 ago with a ttl of 5000 gives
                    // 10000 > 5000, so the widget is skipped.
                    if (System.currentTimeMillis() - entity.timestamp > widgetData.ttl) {
                        DebugHelper.log("Widget Data Expired; Not used");
                        HashMap<String, Object> debugProps = new HashMap<>();
                        debugProps.put("elementId", elementId);
                        debugProps.put("widgetId", widgetData.widgetId);
                        debugProps.put("ttl", widgetData.ttl);
                        debugProps.put("age", System.currentTimeMillis() - entity.timestamp);
                        DebugHelper.trackWidgetLifecycle(AnalyticsCode.PL_W_FETCH_WIDGET_EXPIRED, debugProps);
                        continue;
                    }
                    DebugHelper.log("Loaded Widget Data Successfully, " + widgetData.widgetId);

                    {
                        HashMap<String, Object> debugProps = new HashMap<>();
                        debugProps.put("elementId", elementId);
                        debugProps.put("widgetId", widgetData.widgetId);
                        debugProps.put("widgetType", widgetData.widgetType);
                        debugProps.put("inTargetGroup", widgetData.inTargetGroup);
                        DebugHelper.trackWidgetLifecycle(AnalyticsCode.PL_W_FETCH_WIDGET_LOADED, debugProps);
                    }

                    // Check Cohorts
                    if (!CohortMatcher.matches(widgetData.cohorts, widgetData.widgetId, null, null)) {
                        continue;
                    }

                    // The target-group assignment is tracked once per widget id, and only for
                    // DEFAULT widgets.
                    if (widgetData.inTargetGroup && Objects.equals(widgetData.widgetType, "DEFAULT") && !assignedTargetWidgetIds.contains(widgetData.widgetId)) {
                        JSONObject properties = new JSONObject();
                        properties.put("widgetId", widgetData.widgetId);
                        AnalyticsTracker.trackEvent("Plotline Target Group Assigned", properties, widgetData.customProperties);
                        assignedTargetWidgetIds.add(widgetData.widgetId);
                    }

                    if (widgetData.segmentGroup.active) {
                        // Check Segment Group Cohorts
                        List<WidgetSegment> validSegments = new ArrayList<>();
                        for (WidgetSegment segment : widgetData.segmentGroup.segments) {
                            if (CohortMatcher.matches(segment.cohorts, segment.id, null, null))
                                validSegments.add(segment);
                        }
                        // Clearing and refilling replaces the segments of the parsed widget in
                        // place, so only the matching segments are returned; a group with none
                        // left drops the widget.
                        widgetData.segmentGroup.segments.clear();
                        widgetData.segmentGroup.segments.addAll(validSegments);
                        if (widgetData.segmentGroup.segments.isEmpty()) {
                            continue;
                        }
                    } else if (!widgetData.inTargetGroup) {
                        // Not in target group
                        if (!notifiedWidgetIds.contains(widgetData.widgetId)) {
                            // A widget outside the target group is never returned; it only
                            // triggers this one-time report.
                            EventTracker.reportNotInTargetGroup(widgetData.widgetId);
                            notifiedWidgetIds.add(widgetData.widgetId);
                        }
                        continue;
                    }

                    // Example: if the first widget to pass has no allowMultiple, the list holds
                    // just that widget and is returned at once. If widgets A and B both allow
                    // multiple, both are added and the scan goes on, and a later widget without
                    // allowMultiple is dropped.
                    if (widgets.isEmpty() && (flowStep == null || !flowStep.allowMultiple)) {
                        widgets.add(widgetData);
                        AnalyticsTracker.recordWidgetServed(widgetData.widgetId);
                        return widgets;
                    } else if (flowStep != null && flowStep.allowMultiple) {
                        widgets.add(widgetData);
                        AnalyticsTracker.recordWidgetServed(widgetData.widgetId);
                    }
                }
            }
        } catch (Exception e) {
            // A parse or database error ends the scan and returns the widgets collected so far.
            DebugHelper.logException(e);
        }
        return widgets;
    }

    @Override
    public void onPostExecute(List<WidgetData> widgets) {
        // Runs on the main thread; the listener always gets a non-null list, which may be empty.
        super.onPostExecute(widgets);
        if (listener != null) {
            listener.onWidgetsLoaded(widgets);
        }
    }
}
