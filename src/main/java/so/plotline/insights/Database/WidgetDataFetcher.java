/*
 * Reads the cached widget row for one element id, parses its JSON array of widget configs and
 * filters them through step, permission, expiry and condition checks to get the widgets to show.
 * The constructor opens the database; doInBackground then runs loadEligibleWidgets and hands the
 * list to the listener either on the worker thread or in onPostExecute, never both. The static
 * sets are shared by every instance and suppress repeat analytics events and content requests per
 * widget id for the life of the process, while failedStepIds lets other code exclude steps.
 */
package so.plotline.insights.Database;

import android.content.Context;
import android.os.AsyncTask;

import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Helpers.AnalyticsTracker;
import so.plotline.insights.Helpers.DebugCode;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.DebugPayloadBuilder;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.TargetGroupEntry;
import so.plotline.insights.Models.WidgetData;
import so.plotline.insights.Network.ContentFetcher;
import so.plotline.insights.Plotline;

/**
 * Fetches cached widget data from the DB for a given element_id.
 *
 * When deliverOnBackground is true, the result is delivered to the listener directly on the
 * background thread instead of in onPostExecute; the caller is then responsible for switching
 * to the main thread.
 */
public class WidgetDataFetcher extends AsyncTask<Void, Void, List<WidgetData>> {
    // Widget IDs for which the target group assignment event was already tracked.
    public static final HashSet<String> targetGroupAssignedIds = new HashSet<>();
    // Widget IDs for which a content request was already issued.
    public static final HashSet<String> requestedWidgetIds = new HashSet<>();
    // Step IDs whose widgets are skipped.
    public static final ConcurrentHashMap<String, Boolean> failedStepIds = new ConcurrentHashMap<>();

    /**
     * Marks a step as failed so widgets using it are skipped.
     */
    public static void markStepFailed(String stepId) {
        // ConcurrentHashMap rejects null keys, so a null stepId throws NullPointerException here.
        failedStepIds.put(stepId, Boolean.TRUE);
    }

    public interface WidgetDataListener {
        void onWidgetsLoaded(List<WidgetData> widgetDataList);
    }

    /**
     * May be null; both delivery paths check it before calling.
     */
    public final WidgetDataListener widgetDataListener;
    public final String elementId;
    public final Context appContext;
    /**
     * Chooses the delivery path: true means doInBackground calls the listener, and onPostExecute
     * then does nothing.
     */
    public final boolean deliverOnBackground;

    public WidgetDataFetcher(Context context, String elementId, WidgetDataListener listener) {
        this(context, elementId, listener, false);
    }

    public WidgetDataFetcher(Context context, String elementId, WidgetDataListener listener,
                             boolean deliverOnBackground) {
        this.elementId = elementId;
        this.widgetDataListener = listener;
        // The application context is kept for the notification-permission check that runs later on
        // the worker thread.
        this.appContext = context.getApplicationContext();
        this.deliverOnBackground = deliverOnBackground;

        DebugHelper.log("PLW_TIMING [FETCH_CTOR_INITDB_START] elementId=" + elementId);
        // Runs on the constructing thread, before execute, so that getDb() in loadEligibleWidgets
        // finds an initialized database.
        Plotline.getInstance().initializeDb(context);
        DebugHelper.log("PLW_TIMING [FETCH_CTOR_INITDB_END] elementId=" + elementId);
    }

    @Override
    public List<WidgetData> doInBackground(Void... voids) {
        DebugHelper.log("PLW_TIMING [FETCH_BG_START] elementId=" + elementId
                + " deliverOnBg=" + deliverOnBackground);
        List<WidgetData> result = loadEligibleWidgets();
        DebugHelper.log("PLW_TIMING [FETCH_BG_COMPUTED] elementId=" + elementId
                + " widgets=" + result.size());
        // A listener exception is caught and logged, so the list is still returned and
        // onPostExecute still runs, though it delivers nothing in this mode.
        if (deliverOnBackground) {
            try {
                DebugHelper.log("PLW_TIMING [FETCH_BG_DELIVER] elementId=" + elementId
                        + " widgets=" + result.size());
                if (widgetDataListener != null) {
                    widgetDataListener.onWidgetsLoaded(result);
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
        return result;
    }

    /**
     * Main-thread callback for callers not using deliverOnBackground.
     */
    @Override
    public void onPostExecute(List<WidgetData> result) {
        super.onPostExecute(result);
        // Without this return the listener would get the same list twice.
        if (deliverOnBackground) return;  // already delivered in doInBackground
        DebugHelper.log("PLW_TIMING [FETCH_POSTEXEC_DELIVER] elementId=" + elementId
                + " widgets=" + result.size());
        if (widgetDataListener != null) {
            widgetDataListener.onWidgetsLoaded(result);
        }
    }

    /**
     * Core DB-query + eligibility-filter logic. Runs on the AsyncTask worker thread.
     */
    public final List<WidgetData> loadEligibleWidgets() {
        List<WidgetData> eligibleWidgets = new ArrayList<>();
        try {
            WidgetDao widgetDao = Plotline.getInstance().getDb().widgetDao();
            DebugHelper.log("PLW_TIMING [FETCH_DB_QUERY_START] elementId=" + elementId);
            // One cache row holds all widget configs for the element; with no row the list comes
            // back empty.
            WidgetCacheEntry widgetCacheEntry = widgetDao.findByElementId(elementId);
            DebugHelper.log("PLW_TIMING [FETCH_DB_QUERY_END] elementId=" + elementId
                    + " found=" + (widgetCacheEntry != null));
            if (widgetCacheEntry == null) {
                return eligibleWidgets;
            }
            JSONArray configs = new JSONArray(widgetCacheEntry.widgetsJson);
            for (int i = 0; i < configs.length(); i++) {
                WidgetData widget = new WidgetData(configs.getJSONObject(i));
                FlowStep flowStep = widget.flowStep;

                // Only enabled steps, multi-group widgets or widgets without content are processed.
                if (!((flowStep != null && flowStep.enabled) || widget.targetGroups.multiGroup
                        || !widget.contentAvailable)) {
                    continue;
                }
                // Widgets with no flowStep never match here.
                if (flowStep != null && WidgetDataFetcher.failedStepIds.containsKey(flowStep.stepId)) {
                    DebugHelper.log("Skipping failed step " + flowStep.stepId);
                    continue;
                }
                // A push-permission step is pointless once notifications are on, so the widget is
                // skipped and a debug event is sent instead.
                if (flowStep != null && flowStep.isPushPermissionStep) {
                    boolean permissionGranted = NotificationManagerCompat.from(appContext).areNotificationsEnabled();
                    if (permissionGranted) {
                        DebugHelper.sendDebugEvent(DebugCode.PL_I_PUSH_PERMISSION_ALREADY_ACTIVE,
                                DebugPayloadBuilder.build(new String[]{"stepId", flowStep.stepId,
                                        "widgetId", widget.widgetId}));
                        continue;
                    }
                }

                // Expiry check
                if (System.currentTimeMillis() - widgetCacheEntry.storedAt > widget
                        .validityMillis) {
                    DebugHelper.log("Widget Data Expired; Not used");
                    continue;
                }
                DebugHelper.log("Loaded Widget Data Successfully, " + widget.widgetId);
                DebugHelper.log("PLW_TIMING [FETCH_ELIGIBILITY_START] elementId=" + elementId
                        + " widgetId=" + widget.widgetId);
                // Evaluates the widget-level conditions; the last two arguments are passed as
                // null.
                boolean eligible = EligibilityChecker.isEligible(widget.conditions, widget.widgetId, null, null);
                DebugHelper.log("PLW_TIMING [FETCH_ELIGIBILITY_END] elementId=" + elementId
                        + " widgetId=" + widget.widgetId + " eligible=" + eligible);
                if (!eligible) {
                    continue;
                }

                // DEFAULT-target-group + eligible = assigned, tracked once per widget.
                if (widget.contentAvailable) {
                    // The static set makes this event fire at most once per widget id while the
                    // process lives, no matter how many fetches run.
                    if (Objects.equals(widget.targetGroup, "DEFAULT") && !targetGroupAssignedIds.contains(widget.widgetId)) {
                        JSONObject properties = new JSONObject().put("widgetId", widget.widgetId);
                        AnalyticsTracker.trackEvent("Plotline Target Group Assigned", properties,
                                widget.metadata);
                        targetGroupAssignedIds.add(widget.widgetId);
                    }
                }
                // Multi-group widgets are trimmed to the groups whose own conditions pass; the
                // widget object's entry list is changed in place, and a widget left with no groups
                // is dropped. This branch never requests content, even when none is cached.
                if (widget.targetGroups.multiGroup) {
                    List<TargetGroupEntry> filteredTargetGroups = new ArrayList<>();
                    for (TargetGroupEntry targetGroup : widget.targetGroups.entries) {
                        if (EligibilityChecker.isEligible(targetGroup.conditions, targetGroup.id, null, null)) {
                            filteredTargetGroups.add(targetGroup);
                        }
                    }
                    widget.targetGroups.entries.clear();
                    widget.targetGroups.entries.addAll(filteredTargetGroups);
                    if (widget.targetGroups.entries.isEmpty()) {
                        continue;
                    }
                } else {
                    // A single-group widget without content is never shown in this pass; its
                    // content is requested at most once per widget id, so later fetches can find
                    // it.
                    if (!widget.contentAvailable) {
                        if (!requestedWidgetIds.contains(widget.widgetId)) {
                            ContentFetcher.fetchWidget(widget.widgetId);
                            requestedWidgetIds.add(widget.widgetId);
                        }
                        continue;
                    }
                }
                // Picks the result: a non-step-based widget reached while the list is empty is
                // returned alone and ends the loop. Step-based widgets collect, and once one is in
                // the list, any later non-step-based widget is dropped. For example, widgets
                // [stepBased A, plain B, stepBased C] yield [A, C].
                if (eligibleWidgets.isEmpty() && !(widget.flowStep != null && widget.flowStep.stepBasedDisplay)) {
                    eligibleWidgets.add(widget);
                    // Runs inside doInBackground (worker thread).
                    AnalyticsTracker.markWidgetLoaded(widget.widgetId);
                    break;
                } else {
                    if (widget.flowStep != null && widget.flowStep.stepBasedDisplay) {
                        eligibleWidgets.add(widget);
                        // Runs inside doInBackground (worker thread).
                        AnalyticsTracker.markWidgetLoaded(widget.widgetId);
                    }
                }
            }

        } catch (Exception e) {
            // Any parse or query error ends the loop, so the widgets collected so far are
            // returned, possibly none.
            DebugHelper.logException(e);
        }
        return eligibleWidgets;
    }
}
