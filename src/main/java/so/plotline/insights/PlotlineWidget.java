/*
 * A LinearLayout that looks up the widget data configured for its elementId and shows it as one of
 * three things: a single flow step, a stories group, or a horizontally scrolling strip of several
 * steps. renderView loads the data through WidgetDataLoader on TaskRunner, then fetches resources
 * through ResourceLoader, and finally builds views on the main looper through FlowViewFactory.
 * Sizes go to the host through widgetListener.onWidgetReady, where (0, 0) means nothing is shown.
 * Space can be held in two ways: a preloaded minimum height with an optional Lottie loader, or a
 * grow animation from 0 to the target height. widgetIds, stepIds and storyIds record what is on
 * screen, so that checkForWidgetChange can compare them with fresh data on a refresh timer or when
 * the global widget-ready callback fires. The static shownEvents and animatedIds are shared by all
 * instances, so each show event is sent once per key per process, and animateOnce animations play
 * once per elementId.
 */
package so.plotline.insights;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Database.ClearWidgetDataTask;
import so.plotline.insights.Database.StepValueSync;
import so.plotline.insights.Database.WidgetDataLoader;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.FlowViewFactory;
import so.plotline.insights.FlowViews.PlotlineWidgetListener;
import so.plotline.insights.FlowViews.WidgetReloadCallback;
import so.plotline.insights.FlowViews.Stories.StoriesView;
import so.plotline.insights.Helpers.AnalyticsCode;
import so.plotline.insights.Helpers.AnalyticsTracker;
import so.plotline.insights.Helpers.ArrayMapHelper;
import so.plotline.insights.Helpers.DebugCode;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.LottieCache;
import so.plotline.insights.Helpers.RenderCallback;
import so.plotline.insights.Helpers.ResourceLoader;
import so.plotline.insights.Helpers.StringHelper;
import so.plotline.insights.Helpers.WidgetStateRegistry;
import so.plotline.insights.Listeners.PlotlineWidgetChangeListener;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.GridSettings;
import so.plotline.insights.Models.RenderConfig;
import so.plotline.insights.Models.WidgetData;
import so.plotline.insights.Models.WidgetStyles;
import so.plotline.insights.Network.EventTracker;
import so.plotline.insights.Tasks.TaskRunner;

public class PlotlineWidget extends LinearLayout {
    /**
     * Receives every size report. (0, 0) is sent whenever the content is cleared, fails to load,
     * or belongs to another elementId. It may stay null, and then every report is skipped.
     */
    public PlotlineWidgetListener widgetListener;
    /**
     * Root of the current content: the step view, the stories view or its header wrapper, or the
     * swipe-strip scroll view. The layout listeners and reportDimensions read its size, so it must
     * be set before they run.
     */
    public View contentView;
    /**
     * Widget IDs in render order. For a single widget, it must hold exactly that one ID for
     * checkForWidgetChange's list equality to find no change.
     */
    public List<String> widgetIds = new ArrayList<>();
    /**
     * Step IDs of the content on screen. They are compared as a set, so the order of grouped cards
     * does not matter to change checks.
     */
    public Set<String> stepIds = new HashSet<>();
    /**
     * Replaced, not merged, from the story group on each STORIES render, and compared as a whole
     * against fresh story IDs.
     */
    public Set<String> storyIds = new HashSet<>();
    public JSONObject trackingParams;
    public String elementId;
    public String flowId;
    public RenderConfig renderConfig;
    public WidgetReloadCallback reloadCallback = null;
    /**
     * Static, so shared by every widget in the process. Keys are widgetId_stepId for step show
     * events and the bare elementId for group show events. A key that is already present
     * suppresses any further show event for it.
     */
    public static final HashSet<String> shownEvents = new HashSet<>();
    public WidgetStateRegistry widgetRegistry = WidgetStateRegistry.getInstance();
    /**
     * Element IDs whose grow animation has finished. When animateOnce is set, an entry blocks
     * later animations for that element and makes isPreloadEnabled switch to the min-height path.
     */
    public static ConcurrentHashMap<String, Boolean> animatedIds = new ConcurrentHashMap<>(); // element ID

    /**
     * Lottie loader added by setPreloadedHeight and removed and nulled by resetPreloadedHeight. It
     * is non-null only while it is meant to be a child of this view.
     */
    public LottieAnimationView loaderView;
    /**
     * Created lazily on the main looper by the render paths and nulled on detach. runRefreshLoop
     * does nothing while it is null.
     */
    public Handler refreshHandler = null;
    /**
     * The one pending refresh tick, kept so that starting a new loop can cancel it first.
     */
    public Runnable refreshRunnable = null;
    /**
     * Strip height in dp for grouped widgets. At 0, buildSwipeStrip derives it from the widgets'
     * scales, and the value is then reused until the widget-ready callback resets it to 0.
     */
    public double groupedHeight = 0;
    /**
     * Saved horizontal offset of the swipe strip in pixels, carried across a grouped re-render.
     */
    public int scrollX = 0;

    // ==================== DEBUG HELPER ====================

    public final void debugLog(String event, String extra) {
        debugLogWithCode(null, event, extra);
    }
    /**
     * Builds one snapshot of the view's state for an event. Analytics are sent only when
     * analyticsCode is non-null, while the text line is always logged. Any exception while
     * collecting the data is caught and logged, so a logging failure does not stop the render that
     * called it.
     */
    public final void debugLogWithCode(AnalyticsCode analyticsCode, String event, String extra) {
        try {
            // Marks whether the call came from the main thread, since this is called both inside
            // main-looper posts and from loader callbacks.
            String threadName = Looper.getMainLooper().isCurrentThread() ? "[Main]" : "[BG]";
            int childCount = getChildCount();
            int minHeight = getMinimumHeight();
            int measuredHeight = getMeasuredHeight();
            ViewGroup.LayoutParams lp = getLayoutParams();
            // Logs -999 when the view has no layout params at all.
            int layoutParamsHeight = lp != null ? lp.height : -999;
            // Counts the loader only while it is actually attached to a parent.
            boolean hasLoader = loaderView != null && loaderView.getParent() != null;

            HashMap<String, Object> params = new HashMap<>();
            params.put("event", event);
            params.put("elementId", elementId != null ? elementId : "null");
            params.put("widgetIds", widgetIds.toString());
            params.put("stepIds", stepIds.toString());
            params.put("childCount", childCount);
            params.put("minHeight", minHeight);
            params.put("measuredHeight", measuredHeight);
            params.put("layoutParamsHeight", layoutParamsHeight);
            params.put("loaderAttached", hasLoader);
            if (extra != null) {
                params.put("extra", extra);
            }

            if (analyticsCode != null) {
                DebugHelper.trackWidgetLifecycle(analyticsCode, params);
            }

            String message = String.format(
                    "%s [%s] elementId=%s | widgetIds=%s | stepIds=%s | childCount=%d | minH=%d | measuredH=%d | lpH=%d | loader=%b | %s",
                    threadName, event, elementId,
                    widgetIds.toString(), stepIds.toString(),
                    childCount, minHeight, measuredHeight, layoutParamsHeight,
                    hasLoader, extra != null ? extra : ""
            );
            DebugHelper.log("PlotlineWidgetDebug: " + message);
        } catch (Exception e) {
            DebugHelper.log("PlotlineWidgetDebug: Error in debugLog: " + e.getMessage());
        }
    }

    // Logs each onWidgetReady(0, 0) call
    public final void logZeroHeightCallback(String reason) {
        // Passes an analytics code, so every empty report is tracked as well as logged. Callers
        // invoke this just before calling onWidgetReady(0, 0).
        debugLogWithCode(AnalyticsCode.PL_W_ZERO_HEIGHT_CALLBACK, "ZERO_HEIGHT_CALLBACK", "source=" + reason + " - onWidgetReady(0, 0) CALLED!");
    }

    // ==================== CONSTRUCTORS ====================

    public PlotlineWidget(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        try {
            // Full width with the height wrapping its content, so the widget grows with whatever
            // is added and a minimum height can hold space before then.
            setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                inflater.inflate(R.layout.plotline_view_layout, this, true);
            }
            // The XML path sets no elementId, so renderView takes it from the resource entry name
            // of this view's id.
            renderView();
            // renderListener is a field initializer, so it is already set when the constructor
            // body runs. The registry holds it weakly, so this widget's field is what keeps it
            // alive.
            widgetRegistry.register(new WeakReference<>(renderListener));
            // Ties this widget to the global widget-ready callback; see registerCallback.
            registerCallback();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public PlotlineWidget(Context context, String elementId) {
        super(context);
        try {
            // elementId is set before renderView, which needs it to load data. The tag mirrors it,
            // as setElementId also does.
            setTag(elementId);
            this.elementId = elementId;
            setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                inflater.inflate(R.layout.plotline_view_layout, this, true);
            }
            renderView();
            widgetRegistry.register(new WeakReference<>(renderListener));
            registerCallback();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public PlotlineWidget(Context context, String elementId, PlotlineWidgetListener widgetListener) {
        super(context);
        try {
            setTag(elementId);
            this.elementId = elementId;
            // The listener is set before renderView, so the first size reports already reach it.
            this.widgetListener = widgetListener;
            setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                inflater.inflate(R.layout.plotline_view_layout, this, true);
            }
            renderView();
            widgetRegistry.register(new WeakReference<>(renderListener));
            registerCallback();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public PlotlineWidget(Context context) {
        super(context);
        try {
            setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                inflater.inflate(R.layout.plotline_view_layout, this, true);
            }
            // This constructor calls no renderView. With no elementId there is nothing to load, so
            // rendering waits for setElementId.
            widgetRegistry.register(new WeakReference<>(renderListener));
            registerCallback();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    // ==================== PUBLIC UTILITIES ====================

    public static void clearWidgetData(Context context) {
        // Initializes the database before queueing ClearWidgetDataTask on TaskRunner, so this
        // static call needs only a Context. Errors are logged, not thrown.
        try {
            Plotline.getInstance().initializeDb(context);
            TaskRunner.execute(new ClearWidgetDataTask(new JSONArray()));
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Decides whether the min-height preload path applies instead of the grow animation. It
     * returns true when the shouldAnimate map has no true entry for elementId, or when the element
     * has already animated and animation is limited to once; a null renderConfig counts as once.
     * Example: with the map set to true and the element not yet animated, it returns false, so
     * animateAddChild grows the view instead.
     */
    public final boolean isPreloadEnabled() {
        boolean renderConfigEnabled = Plotline.getInstance().getShouldAnimateMap().containsKey(elementId) && Boolean.TRUE.equals(Plotline.getInstance().getShouldAnimateMap().get(elementId));
        boolean animateOnce = renderConfig == null || renderConfig.animateOnce;
        return !renderConfigEnabled || (animatedIds.containsKey(elementId) && animateOnce);
    }

    // ==================== RENDER METHODS ====================

    public void renderView() {
        // Default entry point. It clears the current views at once and shows the preloaded height
        // while new data loads.
        debugLogWithCode(AnalyticsCode.PL_W_RENDER_VIEW, "renderView", "calling renderView(true)");
        renderView(true);
    }

    /**
     * Main render pipeline. With shouldPreloadHeight true, the view is cleared and the preloaded
     * height applied immediately. With false, as reload uses, the old content stays visible until
     * the data arrives, and only then is it removed.
     */
    public void renderView(Boolean shouldPreloadHeight) {
        try {
            debugLogWithCode(AnalyticsCode.PL_W_RENDER_VIEW, "renderView_START", "shouldPreloadHeight=" + shouldPreloadHeight);

            // Records the device RAM in MB on the Plotline instance before any rendering work.
            Plotline.getInstance().setTotalRamInMB(getContext());
            DebugHelper.log("renderView called for " + elementId);

            // A local copy, so the loader lambda below captures a fixed elementId even if
            // setElementId later changes the field.
            String elementId = this.elementId;
            if (elementId == null) {
                try {
                    // For XML-inflated widgets, the id's resource entry name becomes elementId. A
                    // view without a resource id throws NotFoundException, elementId stays null,
                    // and nothing is loaded.
                    elementId = getResources().getResourceEntryName(getId());
                    this.elementId = elementId;
                } catch (Resources.NotFoundException e) {
                    DebugHelper.logException(e);
                }
            }

            // Returns only when the database is disallowed and the SDK is also not initialized.
            // Either condition on its own lets rendering continue.
            if (!AnalyticsTracker.isDbAllowed() && !Plotline.getInstance().getInitialized()) {
                debugLog("renderView", "EARLY RETURN - DB not allowed or not initialized");
                return;
            }

            if (shouldPreloadHeight) {
                debugLogWithCode(AnalyticsCode.PL_W_REMOVE_ALL_VIEWS, "renderView", "BEFORE removeAllViews() - childCount=" + getChildCount());
                removeAllViews();
                debugLogWithCode(AnalyticsCode.PL_W_REMOVE_ALL_VIEWS, "renderView", "AFTER removeAllViews() - childCount=" + getChildCount() + " - VIEWS CLEARED!");
                // An empty loader URL applies only the minimum height. No Lottie loader is added
                // on this path.
                setPreloadedHeight("");
            }

            if (elementId != null) {
                // Test users see a fixed placeholder labelled with elementId instead of real
                // content. The method then returns without loading data or starting a refresh
                // loop.
                if (Plotline.getInstance().getIsTestUser()) {
                    if (!shouldPreloadHeight) {
                        removeAllViews();
                    }
                    resetPreloadedHeight();

                    TextView tv = new TextView(getContext());
                    tv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                    tv.setPadding(0, (int) DimensionUtils.dpToPx(20), 0, (int) DimensionUtils.dpToPx(20));
                    tv.setText("Plotline Widget: " + elementId);
                    tv.setGravity(Gravity.CENTER);
                    tv.setBackgroundColor(Color.parseColor("#e8e6f7"));
                    tv.setTextColor(Color.parseColor("#6255ff"));

                    addView(tv);
                    // Reports the placeholder's size once, after its first layout, in dp with
                    // margins included.
                    tv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        public void onGlobalLayout() {
                            tv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) tv.getLayoutParams();
                            int width = tv.getWidth() + mlp.leftMargin + mlp.rightMargin;
                            int height = tv.getHeight() + mlp.topMargin + mlp.bottomMargin;
                            int widthDp = (int) DimensionUtils.pxToDp(width);
                            int heightDp = (int) DimensionUtils.pxToDp(height);
                            DebugHelper.log("Plotline Widget:" + widthDp + ", " + heightDp);
                            if (widgetListener != null) {
                                widgetListener.onWidgetReady(widthDp, heightDp);
                            }
                        }
                    });
                    return;
                }
                // Data is loaded on TaskRunner. Everything from here on runs in the loader's
                // callback, which is why state is cleared there and not before.
                TaskRunner.execute(new WidgetDataLoader(getContext(), elementId, widgets -> {
                    // More than one widget means a swipe strip will be rebuilt, so its current
                    // offset is saved first. Otherwise any saved offset is dropped.
                    if (widgets.size() > 1) {
                        saveScrollPosition();
                    } else {
                        resetScrollPosition();
                    }

                    // On the reload path, this is the point where the old content is finally
                    // removed.
                    if (!shouldPreloadHeight) {
                        removeAllViews();
                    }
                    // Clears the recorded IDs so the render path below fills them fresh.
                    // checkForWidgetChange relies on them matching the new data.
                    clearState();
                    // Dispatches on the count: 0 goes to handleNoWidget, 1 to the single-widget
                    // path, and 2 or more to the grouped strip.
                    if (widgets.isEmpty()) {
                        handleNoWidget();
                    } else if (widgets.size() == 1) {
                        renderSingleWidget(shouldPreloadHeight, widgets.get(0));
                    } else {
                        renderGroupedWidgets(widgets);
                    }
                }));
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public final void renderSingleWidget(Boolean shouldPreloadHeight, WidgetData widget) {
        // A null widget, or one with neither a flow step nor stories, is handled as no widget.
        // When flowStep is null, storyGroup is read, so it must be present.
        if (widget != null && (widget.flowStep != null || widget.storyGroup.hasStories)) {
            if (!shouldPreloadHeight) {
                // The reload path skipped the preload earlier. It is applied here with this
                // widget's loader URL, so a Lottie loader can show while the resources load.
                setPreloadedHeight(widget.loaderUrl);
            }
            DebugHelper.log("Loading widget for " + elementId + " with widgetId " + widget.widgetId);
            // These three values are read later by the click tracking in loadView and by
            // animateAddChild.
            trackingParams = widget.trackingParams;
            flowId = widget.flowId;
            renderConfig = widget.renderConfig;
            switch (widget.widgetType) {
                case "DEFAULT": {
                    final FlowStep step = widget.flowStep;
                    // The IDs are recorded before the resources load, so a change check made while
                    // loading already compares against this widget.
                    widgetIds.add(widget.widgetId);
                    if (step != null) {
                        stepIds.add(step.stepId);
                    }
                    // The step is drawn only after its resources are fetched. A failure reports
                    // (0, 0) instead.
                    ResourceLoader.loadStepResources(getContext(), step, new ResourceLoader.ResourceLoaderListener() {
                        public void onLoaded() {
                            debugLogWithCode(AnalyticsCode.PL_W_RESOURCE_LOADED, "onResourceLoaded", "Resources loaded for stepId=" + step.stepId);
                            // widget.scale serves as the target height in dp for the grow
                            // animation.
                            loadView(step, widget.scale);
                            // The loader and min height are dropped as soon as loadView has been
                            // posted. The step view itself is built later on the main looper.
                            resetPreloadedHeight();
                            // Steps with live values start a sync. Each update is merged into
                            // valueMap and causes a rebuild only when something differs.
                            if (step.values.size() > 0) {
                                StepValueSync.start(new StepValueSync(step.values, values -> {
                                    boolean hasChangedValues = false;
                                    for (String key : values.keySet()) {
                                        String oldValue = step.valueMap.containsKey(key) ? step.valueMap.get(key) : null;
                                        String newValue = values.get(key);
                                        // A key that is new or has a different value counts as a
                                        // change. For example, valueMap {a=1} with update {a=1,
                                        // b=2} adds b and rebuilds once, while an identical update
                                        // rebuilds nothing.
                                        if (oldValue == null || !oldValue.equals(newValue)) {
                                            hasChangedValues = true;
                                            step.valueMap.put(key, values.get(key));
                                        }
                                    }

                                    if (hasChangedValues) {
                                        loadView(step, widget.scale);
                                    }
                                }));
                            }

                            // Show is tracked once per widgetId_stepId for the whole process,
                            // because shownEvents is static.
                            if (!getShownEvents().contains(widget.widgetId + "_" + step.stepId)) {
                                EventTracker.trackEvent(widget.widgetId, step.stepId, step, widget.flowId, "show", "", false, null, null, null, trackingParams);
                                getShownEvents().add(widget.widgetId + "_" + step.stepId);
                            }
                        }

                        public void onError(String error) {
                            debugLogWithCode(AnalyticsCode.PL_W_RESOURCE_FAILED, "onResourceFailed", "RESOURCE LOAD FAILED: " + error);
                            DebugHelper.log("Failed to load widget resources: " + error);
                            DebugHelper.sendDebugEvent(DebugCode.PL_E_RESOURCE_LOADING_FAILED, ArrayMapHelper.toMap(new String[]{
                                    "stepId", step.stepId, "flowId", elementId
                            }));
                            if (step != null) {
                                DebugHelper.trackAnalytics(AnalyticsCode.PL_E_RESOURCE_LOADING_FAILED, new LinkedHashMap<>(ArrayMapHelper.toMap(new String[]{
                                        "stepId", step.stepId, "flowId", elementId
                                })));
                            }
                            // Clears the IDs, so a later change check finds nothing recorded and
                            // reports a change, which re-renders.
                            clearState();
                            resetPreloadedHeight();
                            if (widgetListener != null) {
                                logZeroHeightCallback("onResourceFailed");
                                widgetListener.onWidgetReady(0, 0);
                            }
                            WidgetDataLoader.markStepFailed(step.stepId);
                        }
                    });
                    // The refresh loop starts here straight away, whether or not resource loading
                    // succeeds. refreshInterval is in milliseconds, since runRefreshLoop passes it
                    // to postDelayed.
                    if (widget.refreshEnabled) {
                        if (refreshHandler == null) {
                            refreshHandler = new Handler(Looper.getMainLooper());
                        }
                        runRefreshLoop(widget.refreshInterval);
                    }
                    break;
                }
                case "STORIES": {
                    // With legacy material enabled, stories are not rendered and no size report is
                    // sent.
                    if (Plotline.getInstance().getShouldUseLegacyMaterial()) {
                        return;
                    }
                    storyIds = AnalyticsTracker.toIdSet(widget.storyGroup.storyIds);
                    // When the story group has header styles, a header step is built with source
                    // WIDGET and an ID derived from elementId, and its resources are loaded before
                    // the stories are shown.
                    if (widget.storyGroup.storyStep.styleSet != null) {
                        FlowStep headerStep = new FlowStep();
                        headerStep.source = "WIDGET";
                        headerStep.styleSet = widget.storyGroup.storyStep.styleSet;
                        headerStep.stepId = "PL_STORY_HEADER_" + this.elementId;
                        ResourceLoader.loadStepResources(getContext(), headerStep, new ResourceLoader.ResourceLoaderListener() {
                            @Override
                            public void onLoaded() {
                                trackStoryGroupShown();
                                loadStoriesWithHeader(widget, headerStep);
                            }

                            @Override
                            public void onError(String error) {
                                DebugHelper.log("Failed to load widget resources: " + error);
                                DebugHelper.sendDebugEvent(DebugCode.PL_E_RESOURCE_LOADING_FAILED, ArrayMapHelper.toMap(new String[]{
                                        "stepId", headerStep.stepId, "flowId", elementId
                                }));
                                if (headerStep != null) {
                                    DebugHelper.trackAnalytics(AnalyticsCode.PL_E_RESOURCE_LOADING_FAILED, new LinkedHashMap<>(ArrayMapHelper.toMap(new String[]{
                                            "stepId", headerStep.stepId, "flowId", elementId
                                    })));
                                }
                                trackStoryGroupShown();
                                loadStoriesView(widget);
                            }
                        });
                    } else {
                        trackStoryGroupShown();
                        loadStoriesView(widget);
                    }
                    break;
                }
            }
        } else {
            handleNoWidget();
        }
    }

    public final void renderGroupedWidgets(List<WidgetData> widgets) {
        // Renders two or more widgets as one strip. Each widget must carry a flowStep, since its
        // stepId is read without a null check.
        debugLogWithCode(AnalyticsCode.PL_W_LOAD_GROUPED_VIEW, "renderGroupedWidgets", "widgetCount=" + widgets.size());
        // The first widget's renderConfig governs the animation of the whole strip.
        renderConfig = widgets.get(0).renderConfig;
        final List<FlowStep> flowSteps = new ArrayList<>();
        for (WidgetData data : widgets) {
            widgetIds.add(data.widgetId);
            stepIds.add(data.flowStep.stepId);
            flowSteps.add(data.flowStep);
        }
        // Resources for every step are fetched together, and one callback covers the whole group.
        ResourceLoader.loadFlowSteps(getContext(), flowSteps, new ResourceLoader.ResourceLoaderListener() {
            public void onLoaded() {
                debugLogWithCode(AnalyticsCode.PL_W_RESOURCE_LOADED, "renderGroupedWidgets_onResourceLoaded", "Resources loaded for grouped widgets");
                loadGroupedView(flowSteps, widgets);
                resetPreloadedHeight();
                trackWidgetGroupShown();
            }

            public void onError(String error) {
                debugLogWithCode(AnalyticsCode.PL_W_RESOURCE_FAILED, "renderGroupedWidgets_onResourceFailed", "FAILED: " + error);
                DebugHelper.log("Failed to load widget resources: " + error);
                DebugHelper.sendDebugEvent(DebugCode.PL_E_RESOURCE_LOADING_FAILED, ArrayMapHelper.toMap(new String[]{
                        "stepId", stepIds.toString(), "flowId", elementId
                }));
                DebugHelper.trackAnalytics(AnalyticsCode.PL_E_RESOURCE_LOADING_FAILED, new LinkedHashMap<>(ArrayMapHelper.toMap(new String[]{
                        "stepId", stepIds.toString(), "flowId", elementId
                })));
                clearState();
                resetPreloadedHeight();
                if (widgetListener != null) {
                    logZeroHeightCallback("renderGroupedWidgets_onResourceFailed");
                    widgetListener.onWidgetReady(0, 0);
                }
            }
        });

        // Grouped widgets poll only under the global dynamic-refresh flag, at the global interval
        // rather than a per-widget one.
        if (Plotline.getInstance().getShouldRefreshDynamicWidgets()) {
            if (refreshHandler == null) {
                refreshHandler = new Handler(Looper.getMainLooper());
            }
            runRefreshLoop(Plotline.getInstance().getDynamicWidgetRefreshIntervalInMilliseconds());
        }
    }

    public final void handleNoWidget() {
        // Collapses the view: IDs are cleared, the preload is removed, and (0, 0) is reported.
        // Polling continues under the dynamic-refresh flag, so a widget configured later can still
        // appear.
        debugLogWithCode(AnalyticsCode.PL_W_NO_WIDGET_CONFIGURED, "noWidgetConfigured", "NO WIDGET FOUND - will call onWidgetReady(0, 0)");
        DebugHelper.log("No widget configured for " + elementId);
        clearState();
        resetPreloadedHeight();
        if (widgetListener != null) {
            logZeroHeightCallback("noWidgetConfigured");
            widgetListener.onWidgetReady(0, 0);
        }

        if (Plotline.getInstance().getShouldRefreshDynamicWidgets()) {
            if (refreshHandler == null) {
                refreshHandler = new Handler(Looper.getMainLooper());
            }
            runRefreshLoop(Plotline.getInstance().getDynamicWidgetRefreshIntervalInMilliseconds());
        }
    }

    public final void trackStoryGroupShown() {
        // Keyed by elementId alone, the same key trackWidgetGroupShown uses, so at most one group
        // show event is sent per elementId per process.
        if (!shownEvents.contains(elementId)) {
            EventTracker.trackEvent("STORY_GROUP", elementId, null, null, "show", "", false, null, null, null, null);
            shownEvents.add(elementId);
        }
    }

    public final void trackWidgetGroupShown() {
        if (!shownEvents.contains(elementId)) {
            EventTracker.trackEvent("WIDGET_GROUP", elementId, null, null, "show", "", false, null, null, null, null);
            shownEvents.add(elementId);
        }
    }

    // ==================== LOAD VIEW METHODS ====================

    public final void loadStoriesView(WidgetData widget) {
        // Stories without a header reuse the header path with a null header.
        loadStoriesWithHeader(widget, null);
    }

    public final void loadStoriesWithHeader(WidgetData widget, FlowStep headerStep) {
        // Builds the stories content on the main looper, optionally stacked under a header view.
        // It is added only when the widget's clientElementId matches this widget's elementId.
        debugLogWithCode(AnalyticsCode.PL_W_LOAD_STORIES_VIEW, "loadStoriesView_START", "hasHeader=" + (headerStep != null));

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            debugLog("loadStoriesView_HANDLER", "On main thread");

            // The loader and min height are removed before the new content is added.
            resetPreloadedHeight();

            if (headerStep != null) {
                LinearLayout wrapper = new LinearLayout(getContext());
                wrapper.setOrientation(VERTICAL);
                wrapper.setLayoutParams(new LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT
                ));

                // Action handler for the header. The effect name selects a side effect, and
                // afterwards any non-null effect is tracked as a click.
                View headerView = FlowViewFactory.createView(getContext(), headerStep, (stepId, type, effect, value, platform, shouldEndResource, didCallFromWebView) -> {
                    String redirectUrl = null;

                    if (effect != null) {
                        switch (effect) {
                            // REWARD performs no action here. For ANDROID it only records value as
                            // redirectUrl for the click event.
                            case "REWARD":
                                if (value != null && platform.equals("ANDROID")) {
                                    redirectUrl = value;
                                }
                                break;
                            case "IDENTIFY_USER":
                                if (value != null) {
                                    try {
                                        // value must be a JSON object string. A parse error is
                                        // logged, and the click is still tracked below.
                                        Plotline.identify(new JSONObject(value));
                                    } catch (Exception e) {
                                        DebugHelper.logException(e);
                                    }
                                }
                                break;
                            case "REDIRECT":
                                // Opens value as a URI with ACTION_VIEW from the host activity,
                                // only for ANDROID.
                                if (value != null && platform.equals("ANDROID")) {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(value));
                                        Track.getActivity(getContext()).startActivity(intent);
                                    } catch (Exception e) {
                                        DebugHelper.logException(e);
                                    }
                                }
                                break;
                            case "COPY_TEXT":
                                if (value != null) {
                                    try {
                                        // value is JSON with copyText and copyToast keys. A
                                        // missing key throws, which skips both the copy and the
                                        // toast.
                                        JSONObject jsonObject = new JSONObject(value);
                                        Activity activity = Track.getActivity(getContext());
                                        ClipboardManager clipboard =
                                                (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText("Plotline", jsonObject.getString("copyText"));
                                        clipboard.setPrimaryClip(clip);
                                        Toast.makeText(activity, jsonObject.getString("copyToast"), Toast.LENGTH_LONG).show();
                                    } catch (Exception e) {
                                        DebugHelper.logException(e);
                                    }
                                }
                                break;
                            case "REQUEST_PUSH_PERMISSION":
                                if (value != null) {
                                    try {
                                        PlotlinePush.requestPushPermission(Track.getActivity(getContext()));
                                    } catch (Exception e) {
                                        DebugHelper.logException(e);
                                    }
                                }
                                break;
                            case "TRACK_EVENT":
                                if (value != null) {
                                    try {
                                        // value is JSON with a required eventName and an optional
                                        // properties object, forwarded to Plotline.track.
                                        JSONObject valueMap = new JSONObject(value);
                                        String eventName = valueMap.getString("eventName");
                                        JSONObject metaData = new JSONObject();
                                        if (valueMap.has("properties")) {
                                            metaData = valueMap.getJSONObject("properties");
                                        }
                                        Plotline.track(eventName, metaData);
                                    } catch (Exception e) {
                                        DebugHelper.logException(e);
                                    }
                                }
                                break;
                            case "CALLBACK":
                                // Each key is passed as a string to the redirect listener, since
                                // getString coerces non-string values. Nothing is sent when no
                                // listener is registered.
                                if (value != null && platform.equals("ANDROID")) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(value);
                                        if (Plotline.getInstance().getPlotlineRedirectListener() != null) {
                                            HashMap<String, String> map = new HashMap<>();
                                            for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
                                                String key = it.next();
                                                String data = jsonObject.getString(key);
                                                map.put(key, data);
                                            }
                                            Plotline.getInstance().getPlotlineRedirectListener().onPlotlineRedirect(map);
                                        }
                                    } catch (Exception e) {
                                        DebugHelper.logException(e);
                                    }
                                }
                                break;
                            case "REDIRECT_TO_SETTINGS":
                                if (value != null) {
                                    try {
                                        PlotlinePush.redirectToSettings(Track.getActivity(getContext()));
                                    } catch (Exception e) {
                                        DebugHelper.logException(e);
                                    }
                                }
                                break;
                        }
                    }

                    if (effect != null) {
                        // END and REDIRECTANDEND mark the click as ending. Every other effect,
                        // including unknown names, is tracked as a plain click.
                        EventTracker.trackEvent(widget.widgetId, headerStep.stepId, headerStep, widget.flowId, "click",
                                type,
                                effect.equals("END") || effect.equals("REDIRECTANDEND"),
                                redirectUrl,
                                effect,
                                value,
                                trackingParams);
                    }
                });

                // A null header is left out, and the stories still show below it.
                if (headerView != null) {
                    wrapper.addView(headerView);
                }

                StoriesView storiesView = new StoriesView(getContext(), widget);
                wrapper.addView(storiesView);

                contentView = wrapper;
            } else {
                StoriesView storiesView = new StoriesView(getContext(), widget);
                contentView = storiesView;
            }

            if (contentView == null) {
                debugLog("loadStoriesView", "STORIES VIEW IS NULL");
                if (widgetListener != null) {
                    logZeroHeightCallback("loadStoriesView_viewNull");
                    widgetListener.onWidgetReady(0, 0);
                }
                return;
            }

            debugLogWithCode(AnalyticsCode.PL_W_REMOVE_ALL_VIEWS, "loadStoriesView", "BEFORE removeAllViews() - childCount=" + getChildCount());
            removeAllViews();
            debugLogWithCode(AnalyticsCode.PL_W_REMOVE_ALL_VIEWS, "loadStoriesView", "AFTER removeAllViews() - childCount=" + getChildCount());

            // Content is added only when the data was meant for this elementId. Otherwise the IDs
            // are cleared and (0, 0) is reported.
            if (widget.clientElementId != null && elementId != null && widget.clientElementId.equals(elementId)) {
                // The stories grow to widget.scale dp when animation applies.
                boolean animationStarted = animateAddChild(contentView, widget.scale);
                // padding is read as top, right, bottom, left, converted from dp, and then applied
                // in setPadding's left, top, right, bottom order.
                int paddingTop = (int) DimensionUtils.dpToPx(widget.storyGroup.storyStep.padding[0]);
                int paddingRight = (int) DimensionUtils.dpToPx(widget.storyGroup.storyStep.padding[1]);
                int paddingBottom = (int) DimensionUtils.dpToPx(widget.storyGroup.storyStep.padding[2]);
                int paddingLeft = (int) DimensionUtils.dpToPx(widget.storyGroup.storyStep.padding[3]);
                contentView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                // Without the animation, SingleLayoutListener reports the size after the first
                // layout. With it, the animation's end reports the size instead.
                if (!animationStarted) {
                    contentView.getViewTreeObserver().addOnGlobalLayoutListener(new SingleLayoutListener(this));
                }
            } else {
                debugLog("loadStoriesView", "clientElementId MISMATCH - clearing and calling onWidgetReady(0, 0)");
                clearState();
                if (widgetListener != null) {
                    logZeroHeightCallback("loadStoriesView_elementIdMismatch");
                    widgetListener.onWidgetReady(0, 0);
                }
            }
        });
    }

    public void loadView(FlowStep step, double preloadHeight) {
        // Builds a single step's view on the main looper and swaps it in. It is called on the
        // first load and again whenever synced values change.
        debugLogWithCode(AnalyticsCode.PL_W_LOAD_VIEW, "loadView_START", "preloadHeight=" + preloadHeight + " stepId=" + (step != null ? step.stepId : "null"));

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            try {
                debugLog("loadView_HANDLER", "Building content view on main thread");

                // Uses the same effect dispatch as the header handler. Click tracking here uses
                // this widget's first widgetId, flowId and trackingParams as they are at the
                // moment of the click.
                contentView = FlowViewFactory.createView(getContext(), step, (stepId, type, effect, value, platform, shouldEndResource, didCallFromWebView) -> {
                    String redirectUrl = null;
                    if (effect != null) {
                        switch (effect) {
                            case "REWARD":
                                if (value != null && platform.equals("ANDROID")) {
                                    redirectUrl = value;
                                }
                                break;
                            case "IDENTIFY_USER":
                                if (value != null) {
                                    try {
                                        Plotline.identify(new JSONObject(value));
                                    } catch (Exception e) {
                                        DebugHelper.logException(e);
                                    }
                                }
                                break;
                            case "REDIRECT":
                                if (value != null && platform.equals("ANDROID")) {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(value));
                                        Track.getActivity(getContext()).startActivity(intent);
                                    } catch (Exception e) {
                                        DebugHelper.logException(e);
                                    }
                                }
                                break;
                            case "COPY_TEXT":
                                if (value != null) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(value);
                                        Activity activity = Track.getActivity(getContext());
                                        ClipboardManager clipboard =
                                                (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText("Plotline", jsonObject.getString("copyText"));
                                        clipboard.setPrimaryClip(clip);
                                        Toast.makeText(activity, jsonObject.getString("copyToast"), Toast.LENGTH_LONG).show();
                                    } catch (Exception e) {
                                        DebugHelper.logException(e);
                                    }
                                }
                                break;
                            case "REQUEST_PUSH_PERMISSION":
                                if (value != null) {
                                    try {
                                        PlotlinePush.requestPushPermission(Track.getActivity(getContext()));
                                    } catch (Exception e) {
                                        DebugHelper.logException(e);
                                    }
                                }
                                break;
                            case "TRACK_EVENT":
                                if (value != null) {
                                    try {
                                        JSONObject valueMap = new JSONObject(value);
                                        String eventName = valueMap.getString("eventName");
                                        JSONObject metaData = new JSONObject();
                                        if (valueMap.has("properties")) {
                                            metaData = valueMap.getJSONObject("properties");
                                        }
                                        Plotline.track(eventName, metaData);
                                    } catch (Exception e) {
                                        DebugHelper.logException(e);
                                    }
                                }
                                break;
                            case "CALLBACK":
                                if (value != null && platform.equals("ANDROID")) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(value);
                                        if (Plotline.getInstance().getPlotlineRedirectListener() != null) {
                                            HashMap<String, String> map = new HashMap<>();
                                            for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
                                                String key = it.next();
                                                String data = jsonObject.getString(key);
                                                map.put(key, data);
                                            }
                                            Plotline.getInstance().getPlotlineRedirectListener().onPlotlineRedirect(map);
                                        }
                                    } catch (Exception e) {
                                        DebugHelper.logException(e);
                                    }
                                }
                                break;
                            case "REDIRECT_TO_SETTINGS":
                                if (value != null) {
                                    try {
                                        PlotlinePush.redirectToSettings(Track.getActivity(getContext()));
                                    } catch (Exception e) {
                                        DebugHelper.logException(e);
                                    }
                                }
                                break;
                        }
                    }

                    if (effect != null) {
                        // Falls back to an empty widget ID once clearState has emptied the list.
                        String widgetId = "";
                        if (!widgetIds.isEmpty()) {
                            widgetId = widgetIds.get(0);
                        }
                        EventTracker.trackEvent(widgetId, step.stepId, step, flowId, "click",
                                type,
                                effect.equals("END") || effect.equals("REDIRECTANDEND"),
                                redirectUrl,
                                effect,
                                value,
                                trackingParams);
                    }
                });

                if (contentView == null) {
                    debugLog("loadView", "VIEW IS NULL - calling onWidgetReady(0, 0)");
                    if (widgetListener != null) {
                        logZeroHeightCallback("loadView_viewNull");
                        widgetListener.onWidgetReady(0, 0);
                    }
                    return;
                }

                debugLogWithCode(AnalyticsCode.PL_W_REMOVE_ALL_VIEWS, "loadView", "BEFORE removeAllViews() - childCount=" + getChildCount());
                // Removes the previous content and any loader child before the new view is added.
                removeAllViews();
                debugLogWithCode(AnalyticsCode.PL_W_REMOVE_ALL_VIEWS, "loadView", "AFTER removeAllViews() - childCount=" + getChildCount());

                // step may be null here, in which case the mismatch branch runs.
                if (step != null && step.clientElementId != null && elementId != null && step.clientElementId.equals(elementId)) {
                    debugLog("loadView", "Adding view with transition, clientElementId matches");
                    // preloadHeight is the widget's scale, passed in by renderSingleWidget.
                    boolean animationStarted = animateAddChild(contentView, preloadHeight);
                    if (!animationStarted) {
                        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new SingleLayoutListener(this));
                    }
                } else {
                    debugLog("loadView", "clientElementId MISMATCH - clearing and calling onWidgetReady(0, 0)");
                    clearState();
                    if (widgetListener != null) {
                        logZeroHeightCallback("loadView_elementIdMismatch");
                        widgetListener.onWidgetReady(0, 0);
                    }
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        });
    }

    public void loadGroupedView(List<FlowStep> flowSteps, List<WidgetData> widgets) {
        // Builds the swipe strip on the main looper: one row with a column for each step, 10dp
        // gaps, and styles taken from the first step.
        debugLogWithCode(AnalyticsCode.PL_W_LOAD_GROUPED_VIEW, "loadGroupedView_START", "stepCount=" + flowSteps.size());

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            try {
                debugLog("loadGroupedView_HANDLER", "Building swipe strip on main thread");

                GridSettings gridSettings = new GridSettings();
                gridSettings.rows = 1;
                gridSettings.columns = flowSteps.size();
                gridSettings.horizontalGap = 10;
                gridSettings.verticalGap = 10;

                // An empty list throws here and lands in the catch block, which reports (0, 0).
                FlowStep firstStep = flowSteps.get(0);
                contentView = buildSwipeStrip(getContext(), firstStep.styleSet.styles, flowSteps, gridSettings, widgets);

                if (contentView == null) {
                    debugLog("loadGroupedView", "SWIPE STRIP VIEW IS NULL");
                    if (widgetListener != null) {
                        logZeroHeightCallback("loadGroupedView_viewNull");
                        widgetListener.onWidgetReady(0, 0);
                    }
                    return;
                }

                debugLogWithCode(AnalyticsCode.PL_W_REMOVE_ALL_VIEWS, "loadGroupedView", "BEFORE removeAllViews() - childCount=" + getChildCount());
                removeAllViews();
                debugLogWithCode(AnalyticsCode.PL_W_REMOVE_ALL_VIEWS, "loadGroupedView", "AFTER removeAllViews() - childCount=" + getChildCount());

                // buildSwipeStrip has just set groupedHeight, so the grow animation targets the
                // strip height.
                boolean animationStarted = animateAddChild(contentView, groupedHeight);
                if (!animationStarted) {
                    // GroupedLayoutListener also restores the saved scroll offset after it reports
                    // the size.
                    contentView.getViewTreeObserver().addOnGlobalLayoutListener(new GroupedLayoutListener(this));
                }
            } catch (Exception e) {
                // On any failure, (0, 0) is reported, and then the scroll is restored, the IDs are
                // cleared and the preload is dropped.
                debugLog("loadGroupedView_EXCEPTION", e.getMessage());
                DebugHelper.logException(e);
                if (widgetListener != null) {
                    logZeroHeightCallback("loadGroupedView_exception");
                    widgetListener.onWidgetReady(0, 0);
                }
                restoreScrollPosition();
                clearState();
                resetPreloadedHeight();
            }
        });
    }

    /**
     * Adds child either directly or after growing this view from 0 to preloadHeight dp over 300ms.
     * It returns true only when the animation starts, which tells callers not to add their own
     * layout listener, because the child is added when the animation ends.
     */
    public final boolean animateAddChild(View child, double preloadHeight) {
        try {
            // Animates only with a preload-enabled renderConfig and a positive height. When
            // animateOnce is set, an elementId that has already animated is not animated again.
            boolean shouldAnimate = renderConfig != null && renderConfig.preloadEnabled && preloadHeight > 0
                    && (!animatedIds.containsKey(elementId) || !renderConfig.animateOnce);
            if (shouldAnimate) {
                ViewGroup.LayoutParams lp = getLayoutParams();
                // The original height param is restored after the child is added, so the view
                // wraps its content again.
                int originalHeightParam = lp != null ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT;
                // The target is in pixels. For example, a 120dp preload is converted with
                // DimensionUtils.dpToPx and truncated to int.
                int targetHeight = (int) DimensionUtils.dpToPx((float) preloadHeight);
                ViewGroup.LayoutParams lpZero = getLayoutParams();
                if (lpZero != null) {
                    lpZero.height = 0;
                    setLayoutParams(lpZero);
                }

                ValueAnimator anim = ValueAnimator.ofInt(0, targetHeight);
                anim.setDuration(300);

                // Every frame reports the current animated height, so the host can follow the
                // growth.
                anim.addUpdateListener(animation -> {
                    int val = (int) animation.getAnimatedValue();
                    ViewGroup.LayoutParams frameParams = getLayoutParams();
                    if (frameParams != null) {
                        frameParams.height = val;
                        setLayoutParams(frameParams);
                    }

                    if (widgetListener != null) {
                        int widthDp = (int) DimensionUtils.pxToDp(getWidth());
                        int heightDp = (int) DimensionUtils.pxToDp(val);
                        DebugHelper.log("Transition Height: " + widthDp + " " + heightDp);
                        widgetListener.onWidgetReady(widthDp, heightDp);
                    }
                });

                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Recorded first, so animateOnce blocks repeats even if a later step here
                        // throws.
                        animatedIds.put(elementId, true);
                        // Measures at the current width with an unconstrained height to get the
                        // content's natural size, which can differ from the animated target.
                        int widthSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY);
                        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

                        child.measure(widthSpec, heightSpec);
                        int realWidth = child.getMeasuredWidth();
                        int realHeight = child.getMeasuredHeight();

                        if (child.getLayoutParams() instanceof MarginLayoutParams) {
                            MarginLayoutParams marginParams = (MarginLayoutParams) child.getLayoutParams();
                            realWidth += marginParams.leftMargin + marginParams.rightMargin;
                            realHeight += marginParams.topMargin + marginParams.bottomMargin;
                        }
                 
                        int widthDp = (int) DimensionUtils.pxToDp(realWidth);
                        int heightDp = (int) DimensionUtils.pxToDp(realHeight);
                        DebugHelper.log("Transition Height Final:" + widthDp + ", " + heightDp);
                        if (widgetListener != null) {
                            widgetListener.onWidgetReady(widthDp, heightDp);
                        }

                        // Posted so the child is added after this end callback returns. With
                        // EXPAND_AND_FADE, the child starts transparent and fades in over 200ms.
                        post(() -> {
                            if (renderConfig.animationType.equals("EXPAND_AND_FADE")) {
                                child.setAlpha(0f);
                            }
                            addView(child);
                            if (renderConfig.animationType.equals("EXPAND_AND_FADE")) {
                                 child.animate().alpha(1f).setDuration(200).start();
                            }
                            ViewGroup.LayoutParams restoredParams = getLayoutParams();
                            if (restoredParams != null) {
                                restoredParams.height = originalHeightParam;
                                setLayoutParams(restoredParams);
                            }
                        });

                    }
                });

                anim.start();
                return true;
            } else {
                // With no animation, the child appears immediately and the caller handles the size
                // report.
                addView(child);
            }
        } catch (Exception e) {
            // On an exception, the child is still added without animation, and false is returned.
            addView(child);
            DebugHelper.logException(e);
        }
        return false;
    }

    // ==================== SWIPE STRIP & SCROLL ====================

    public final View buildSwipeStrip(Context context, WidgetStyles widgetStyles, List<FlowStep> stepList, GridSettings gridSettings, List<WidgetData> widgetDataList) {
        double maxHeight = 0;
        // maxHeight is the strip height in dp, and a cached groupedHeight takes priority.
        if (groupedHeight > 0) {
            maxHeight = groupedHeight;
        } else {
            // Otherwise the strip height is the smallest widget scale times the element's scale
            // factor, which is 0.85 when none is set. For example, scales 180 and 200 give 180 ×
            // 0.85 = 153dp.
            double defaultHeight = Double.POSITIVE_INFINITY;
            for (WidgetData widget : widgetDataList) {
                defaultHeight = Math.min(defaultHeight, widget.scale);
            }
            // An empty widget list leaves defaultHeight at infinity, so maxHeight stays 0.
            if (defaultHeight != Double.POSITIVE_INFINITY) {
                Double scaleFactor = Plotline.getInstance().getGroupedWidgetScaleFactors().get(elementId);
                if (scaleFactor == null) {
                    scaleFactor = 0.85;
                }
                groupedHeight = defaultHeight * scaleFactor;
                maxHeight = groupedHeight;
            }
        }

        LinearLayout verticalStack = new LinearLayout(context);
        verticalStack.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams verticalLP = new ViewGroup.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        );
        verticalStack.setLayoutParams(verticalLP);

        // Zero columns yields no strip, and loadGroupedView then reports (0, 0).
        if (gridSettings.columns == 0) {
            return null;
        }

        int totalItems = stepList.size();
        int itemsPerRow = gridSettings.columns;
        // Rows round up, so 5 steps in 2 columns give 3 rows. loadGroupedView always uses a single
        // row holding every step.
        int numOfRows = (int) Math.ceil((double) totalItems / itemsPerRow);

        int currentIndex = 0;
        for (int row = 0; row < numOfRows; row++) {
            LinearLayout rowLayout = new LinearLayout(context);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            ViewGroup.LayoutParams rowLayoutParams = new ViewGroup.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
            );
            rowLayout.setLayoutParams(rowLayoutParams);

            for (int col = 0; col < itemsPerRow; col++) {
                // Cells past the last step in the final row stay empty.
                if (currentIndex < totalItems) {
                    FlowStep step = stepList.get(currentIndex);
                    WidgetData widgetData = widgetDataList.get(currentIndex);
                    // Uses the same effect dispatch again, but clicks are tracked against this
                    // card's own widgetData rather than the widget-level fields.
                    View card = FlowViewFactory.createView(context, step, (stepId, type, effect, value, platform, shouldEndResource, didCallFromWebView) -> {
                        String redirectUrl = null;

                        if (effect != null) {
                            switch (effect) {
                                case "REWARD":
                                    if (value != null && platform.equals("ANDROID")) {
                                        redirectUrl = value;
                                    }
                                    break;
                                case "IDENTIFY_USER":
                                    if (value != null) {
                                        try {
                                            Plotline.identify(new JSONObject(value));
                                        } catch (Exception e) {
                                            DebugHelper.logException(e);
                                        }
                                    }
                                    break;
                                case "REDIRECT":
                                    if (value != null && platform.equals("ANDROID")) {
                                        try {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setData(Uri.parse(value));
                                            Track.getActivity(context).startActivity(intent);
                                        } catch (Exception e) {
                                            DebugHelper.logException(e);
                                        }
                                    }
                                    break;
                                case "COPY_TEXT":
                                    if (value != null) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(value);
                                            Activity activity = Track.getActivity(context);
                                            ClipboardManager clipboard =
                                                    (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                            ClipData clip = ClipData.newPlainText("Plotline", jsonObject.getString("copyText"));
                                            clipboard.setPrimaryClip(clip);
                                            Toast.makeText(activity, jsonObject.getString("copyToast"), Toast.LENGTH_LONG).show();
                                        } catch (Exception e) {
                                            DebugHelper.logException(e);
                                        }
                                    }
                                    break;
                                case "REQUEST_PUSH_PERMISSION":
                                    if (value != null) {
                                        try {
                                            PlotlinePush.requestPushPermission(Track.getActivity(context));
                                        } catch (Exception e) {
                                            DebugHelper.logException(e);
                                        }
                                    }
                                    break;
                                case "TRACK_EVENT":
                                    if (value != null) {
                                        try {
                                            JSONObject valueMap = new JSONObject(value);
                                            String eventName = valueMap.getString("eventName");
                                            JSONObject metaData = new JSONObject();
                                            if (valueMap.has("properties")) {
                                                metaData = valueMap.getJSONObject("properties");
                                            }
                                            Plotline.track(eventName, metaData);
                                        } catch (Exception e) {
                                            DebugHelper.logException(e);
                                        }
                                    }
                                    break;
                                case "CALLBACK":
                                    if (value != null && platform.equals("ANDROID")) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(value);
                                            if (Plotline.getInstance().getPlotlineRedirectListener() != null) {
                                                HashMap<String, String> map = new HashMap<>();
                                                for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
                                                    String key = it.next();
                                                    String data = jsonObject.getString(key);
                                                    map.put(key, data);
                                                }
                                                Plotline.getInstance().getPlotlineRedirectListener().onPlotlineRedirect(map);
                                            }
                                        } catch (Exception e) {
                                            DebugHelper.logException(e);
                                        }
                                    }
                                    break;
                                case "REDIRECT_TO_SETTINGS":
                                    if (value != null) {
                                        try {
                                            PlotlinePush.redirectToSettings(Track.getActivity(context));
                                        } catch (Exception e) {
                                            DebugHelper.logException(e);
                                        }
                                    }
                                    break;
                            }
                        }

                        if (effect != null) {
                            EventTracker.trackEvent(widgetData.widgetId, step.stepId, step, widgetData.flowId, "click",
                                    type,
                                    effect.equals("END") || effect.equals("REDIRECTANDEND"),
                                    redirectUrl,
                                    effect,
                                    value,
                                    widgetData.trackingParams);
                        }
                    });
                    currentIndex++;

                    // If one card fails to build, the whole strip is discarded.
                    if (card == null) {
                        return null;
                    }

                    // Cards send their own show events, keyed widgetId_stepId like single widgets.
                    String uniqueId = widgetData.widgetId + "_" + step.stepId;
                    if (!shownEvents.contains(uniqueId)) {
                        EventTracker.trackEvent(widgetData.widgetId, step.stepId, step, widgetData.flowId, "show", "", false, null, null, null, widgetData.trackingParams);
                        shownEvents.add(uniqueId);
                    }

                    // Each card is maxHeight tall and maxHeight × step.scale wide, in dp. For
                    // example, 153 × 1.5 gives 229.5dp before conversion. The weight of 1 shares
                    // any spare width equally among the cards.
                    LinearLayout.LayoutParams cardLayoutParams = new LinearLayout.LayoutParams(
                            (int) DimensionUtils.dpToPx((float) maxHeight * step.scale),
                            (int) DimensionUtils.dpToPx((float) maxHeight),
                            1.0f
                    );

                    // Stretches the card's first child to fill the card.
                    if (card instanceof ViewGroup) {
                        ViewGroup inner = (ViewGroup) card;
                        if (inner.getChildCount() > 0) {
                            View childInner = inner.getChildAt(0);
                            childInner.setLayoutParams(new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT
                            ));
                        }
                    }

                    // Starts from the step's own margins, with index 1 as right and 3 as left.
                    // Cards after the first replace the left margin with the horizontal gap, and
                    // only the last column keeps its right margin.
                    int rightMargin = (int) DimensionUtils.dpToPx((float) step.styleSet.margins[1]);
                    int leftMargin = (int) DimensionUtils.dpToPx((float) step.styleSet.margins[3]);

                    if (col != 0) {
                        leftMargin = (int) DimensionUtils.dpToPx((float) gridSettings.horizontalGap);
                    }

                    if (col != itemsPerRow - 1) {
                        rightMargin = 0;
                    }

                    int topMargin;
                    // Only rows after the first get the vertical gap on top.
                    if (row != 0) {
                        topMargin = (int) DimensionUtils.dpToPx((float) gridSettings.verticalGap);
                    } else {
                        topMargin = 0;
                    }

                    cardLayoutParams.setMargins(leftMargin, topMargin, rightMargin, 0);

                    card.setLayoutParams(cardLayoutParams);
                    rowLayout.addView(card);
                }
            }
            verticalStack.addView(rowLayout);
        }

        if (StringHelper.isNotEmpty(widgetStyles.backgroundColor)) {
            verticalStack.setBackgroundColor(Color.parseColor(widgetStyles.backgroundColor));
        }

        float stripHeight = (float) maxHeight;
        // Sizes the stack through FlowViewFactory, with 0 for the horizontal value and the strip
        // height scaled vertically.
        FlowViewFactory.applyDimensions(verticalStack, FlowViewFactory.scaleHorizontal(context, 0f),
                FlowViewFactory.scaleVertical(context, stripHeight));

        HorizontalScrollView scrollView = new HorizontalScrollView(context);
        // The tag lets saveScrollPosition and restoreScrollPosition find this view later through
        // findViewWithTag.
        scrollView.setTag("PL_SwipeStripScrollView_" + elementId);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) DimensionUtils.dpToPx(stripHeight)
        ));
        scrollView.addView(verticalStack);
        return scrollView;
    }

    public final void saveScrollPosition() {
        // Saves the offset only when the strip can scroll, meaning its content is wider than the
        // viewport. Otherwise, or on any error, the offset is 0.
        try {
            HorizontalScrollView scrollView = findViewWithTag("PL_SwipeStripScrollView_" + elementId);
            if (scrollView != null) {
                View childStack = scrollView.getChildAt(0);
                if (childStack != null && childStack.getWidth() > scrollView.getWidth()) {
                    scrollX = scrollView.getScrollX();
                } else {
                    scrollX = 0;
                }
            } else {
                scrollX = 0;
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
            scrollX = 0;
        }
    }

    public final void restoreScrollPosition() {
        // A saved offset of 0 has nothing to restore.
        if (scrollX <= 0) {
            return;
        }

        final HorizontalScrollView scrollView = findViewWithTag("PL_SwipeStripScrollView_" + elementId);
        if (scrollView == null) {
            return;
        }

        // Posted so the widths come from a finished layout. The offset is clamped to what the new
        // strip allows: for example, a 1200px stack in a 400px view allows at most 800, so a saved
        // 950 becomes 800 and is stored back.
        scrollView.post(() -> {
            try {
                View horizontalStack = scrollView.getChildAt(0);
                if (horizontalStack != null) {
                    int maxScroll = Math.max(0, horizontalStack.getWidth() - scrollView.getWidth());
                    int clampedScroll = Math.min(Math.max(scrollX, 0), maxScroll);
                    scrollView.scrollTo(clampedScroll, 0);
                    scrollX = clampedScroll;
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        });
    }

    public final void resetScrollPosition() {
        scrollX = 0;
    }

    // ==================== PRELOAD HEIGHT ====================

    public void setPreloadedHeight(String loaderUrl) {
        // Reserves the element's preloaded height as the minimum height, optionally with a looping
        // Lottie loader of that height. It is skipped unless preload is enabled and the Plotline
        // instance holds a positive height for elementId.
        try {
            debugLogWithCode(AnalyticsCode.PL_W_SET_PRELOADED_HEIGHT, "setPreloadedHeight_START", "loaderUrl=" + loaderUrl + " shouldPreload=" + isPreloadEnabled());

            if (!isPreloadEnabled()) {
                return;
            }
            if (!Plotline.getInstance().getPreloadedHeights().containsKey(elementId)) {
                return;
            }

            Double height = Plotline.getInstance().getPreloadedHeights().get(elementId);
            if (height == null) {
                return;
            }
            // Written as !(height > 0), so NaN is rejected as well as zero and negative values.
            if (!(height > 0)) {
                return;
            }
            debugLog("setPreloadedHeight", "Setting minHeight to " + height + "dp");
            DebugHelper.log("[Preloaded Height] Setting preloaded height " + height);
            setMinimumHeight((int) DimensionUtils.dpToPx(height.floatValue()));

            // No loader is created for a null or empty URL. A loader from an earlier call is kept
            // in that case.
            if (loaderUrl != null && !loaderUrl.isEmpty()) {
                loaderView = new LottieAnimationView(getContext());
                loaderView.setRepeatCount(LottieDrawable.INFINITE);
                LottieCache.loadAnimation(getContext(), loaderView, loaderUrl);
                LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, (int) DimensionUtils.dpToPx(height.floatValue()));
                lp.gravity = Gravity.CENTER;
                loaderView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                loaderView.setLayoutParams(lp);
                loaderView.playAnimation();
                addView(loaderView);
            }

            // For the FLUTTER framework, the loader's laid-out size is reported once, so the host
            // sees the reserved space.
            if (loaderView != null && Plotline.getInstance().getFramework().equals("FLUTTER")) {
                loaderView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        // loaderView may have been removed and nulled before this layout pass, and
                        // then nothing is reported.
                        if (loaderView != null) {
                            loaderView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) loaderView.getLayoutParams();
                            int width = loaderView.getWidth() + mlp.leftMargin + mlp.rightMargin;
                            int height = loaderView.getHeight() + mlp.topMargin + mlp.bottomMargin;
                            int widthDp = (int) DimensionUtils.pxToDp(width);
                            int heightDp = (int) DimensionUtils.pxToDp(height);
                            DebugHelper.log("Plotline Widget:" + widthDp + ", " + heightDp);
                            if (widgetListener != null) {
                                widgetListener.onWidgetReady(widthDp, heightDp);
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public void resetPreloadedHeight() {
        // Undoes setPreloadedHeight. The minimum height returns to 0 only when a positive
        // preloaded height exists, and any loader is removed and forgotten.
        try {
            debugLogWithCode(AnalyticsCode.PL_W_RESET_PRELOADED_HEIGHT, "resetPreloadedHeight_START", "shouldPreload=" + isPreloadEnabled());

            if (!isPreloadEnabled()) {
                return;
            }
            if (Plotline.getInstance().getPreloadedHeights().containsKey(elementId)) {
                Double height = Plotline.getInstance().getPreloadedHeights().get(elementId);
                if (height != null && height > 0) {
                    debugLog("resetPreloadedHeight", "SETTING minHeight TO ZERO - was " + height + "dp - THIS CAN CAUSE SCROLL JUMP!");
                    DebugHelper.log("[Preloaded Height] Resetting preloaded height " + height);
                    setMinimumHeight(0);
                }
            }
            if (loaderView != null) {
                debugLog("resetPreloadedHeight", "Removing widgetLoader view");
                removeView(loaderView);
                loaderView = null;
            }
            debugLog("resetPreloadedHeight_END", "minHeight now=" + getMinimumHeight());
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Schedules one change check delay ms from now, cancelling any earlier pending one so that
     * only one tick is queued. It does nothing when no handler exists, for example after detach.
     */
    public void runRefreshLoop(int delay) {
        if (refreshHandler != null) {
            try {
                if (refreshRunnable != null) {
                    refreshHandler.removeCallbacks(refreshRunnable);
                }
                refreshRunnable = () -> {
                    intervalFunction(delay);
                };
                refreshHandler.postDelayed(refreshRunnable, delay);
            } catch (Exception e) {
               DebugHelper.logException(e);
            }
        }
    }

    // ==================== REFRESH WIDGET ====================

    public void reload() {
        debugLogWithCode(AnalyticsCode.PL_W_RELOAD, "reload", "calling renderView(false)");
        // Keeps the current content on screen until the new data arrives.
        renderView(false);
    }

    public void refreshWidget() {
        try {
            // A host-set reloadCallback replaces the built-in reload completely.
            debugLogWithCode(AnalyticsCode.PL_W_REFRESH_WIDGET, "refreshWidget", "widgetReloadCallback=" + (reloadCallback != null));
            final WidgetReloadCallback listener = reloadCallback;
            if (listener != null) {
                listener.onReload();
            } else {
                reload();
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public void clearState() {
        // Forgets what is on screen. contentView, renderConfig and trackingParams are kept.
        try {
            widgetIds.clear();
            stepIds.clear();
            storyIds.clear();
            flowId = null;
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public void intervalFunction(int delay) {
        // One tick of the loop. It reschedules itself while nothing has changed. On a change it
        // hands over to refreshWidget, and the render paths start a new loop when refresh applies.
        checkForWidgetChange(didWidgetChange -> {
            if (didWidgetChange) {
                try {
                    refreshWidget();
                } catch (Exception e) {
                   DebugHelper.logException(e);
                }
            } else {
                try {
                    runRefreshLoop(delay);
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }
        });
    }

    // ==================== CHECK FOR WIDGET CHANGE ====================

    public void checkForWidgetChange(PlotlineWidgetChangeListener listener) {
        // Reloads the data and tells the listener whether it differs from the recorded IDs.
        TaskRunner.execute(new WidgetDataLoader(getContext(), elementId, widgetList -> {
            // No widgets always counts as a change, even when nothing was shown before, so an
            // empty widget that is polling re-renders on every tick.
            if (widgetList.isEmpty()) {
                if (listener != null) {
                    listener.didWidgetChange(true);
                }
            } else if (widgetList.size() > 1) {
                // Grouped data is compared by its set of step IDs only, ignoring order and widget
                // IDs. For example, shown {s1, s2} and new {s2, s1} is no change.
                Set<String> stepIdSet = new HashSet<>();
                for (WidgetData widgetData : widgetList) {
                    FlowStep step = widgetData.flowStep;
                    if (step != null) {
                        stepIdSet.add(step.stepId);
                    }
                }
                if (listener != null) {
                    listener.didWidgetChange(!stepIds.equals(stepIdSet));
                }
            } else {
                WidgetData widgetData = widgetList.get(0);
                // Data without a step or stories counts as a change, so the render path collapses
                // the view.
                if (widgetData == null || (widgetData.flowStep == null && !widgetData.storyGroup.hasStories)) {
                    if (listener != null) {
                        listener.didWidgetChange(true);
                    }
                    return;
                }
                switch (widgetData.widgetType) {
                    case "DEFAULT":
                        if (listener != null) {
                            // Counts as changed unless widgetIds is exactly [widgetId] and stepIds
                            // is exactly {stepId}.
                            boolean didWidgetChange = !widgetIds.equals(Collections.singletonList(widgetData.widgetId)) || (widgetData.flowStep != null && !stepIds.equals(Collections.singleton(widgetData.flowStep.stepId)));
                            listener.didWidgetChange(didWidgetChange);
                        }
                        break;
                    case "STORIES":
                        // With legacy material, the listener is not called, so an interval tick
                        // ends here without rescheduling.
                        if (Plotline.getInstance().getShouldUseLegacyMaterial()) {
                            return;
                        }
                        Set<String> set = AnalyticsTracker.toIdSet(widgetData.storyGroup.storyIds);
                        if (!storyIds.equals(set) && listener != null) {
                            listener.didWidgetChange(true);
                        } else if (listener != null) {
                            listener.didWidgetChange(false);
                        }
                        break;
                }
            }
        }));
    }

    // ==================== SCROLL & DIMENSIONS ====================

    public void reportDimensions() {
        // Re-measures the current content and reports its natural size again. It is skipped
        // without a listener or content, and nothing is reported unless both dimensions are
        // positive.
        if (widgetListener == null || contentView == null) {
            return;
        }
        // Posted so the width is that of a completed layout.
        contentView.post(() -> {
            try {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
                int widthSpec = MeasureSpec.makeMeasureSpec(contentView.getWidth(), MeasureSpec.EXACTLY);
                int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                contentView.measure(widthSpec, heightSpec);
                int width = contentView.getMeasuredWidth() + mlp.leftMargin + mlp.rightMargin;
                int height = contentView.getMeasuredHeight() + mlp.topMargin + mlp.bottomMargin;

                int widthDp = (int) DimensionUtils.pxToDp(width);
                int heightDp = (int) DimensionUtils.pxToDp(height);

                if (widthDp > 0 && heightDp > 0) {
                    DebugHelper.log("Plotline Widget re-measure:" + widthDp + ", " + heightDp);
                    widgetListener.onWidgetReady(widthDp, heightDp);
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        });
    }

    // ==================== LISTENERS ====================

    public RenderCallback renderListener = new RenderCallback() {
        // Render requests through this callback run the default renderView(), with preloading.
        @Override
        public void requestRender() {
            renderView();
        }
    };

    public interface RenderRequestListener {
        void onRenderRequested();
    }

    /**
     * Returns the shared static set itself, so any additions by a caller affect every widget.
     */
    public static HashSet<String> getShownEvents() {
        return shownEvents;
    }

    public void setWidgetReloadCallback(WidgetReloadCallback callback) {
        this.reloadCallback = callback;
    }

    public void registerCallback() {
        // Subscribes to the global widget-ready callback through a weak reference, so the
        // subscription does not keep the widget alive. Once the widget is collected, the callback
        // does nothing.
        try {
            WeakReference<PlotlineWidget> currentWidgetRef = new WeakReference<>(PlotlineWidget.this);
            Plotline.getInstance().registerWidgetReadyCallback(() -> {
                PlotlineWidget widgetRef = currentWidgetRef.get();
                if (widgetRef != null) {
                    widgetRef.checkForWidgetChange(didWidgetChange -> {
                        if (didWidgetChange) {
                            // Reset so that buildSwipeStrip recomputes the strip height from the
                            // new widgets' scales.
                            widgetRef.groupedHeight = 0;
                            widgetRef.refreshWidget();
                        }
                    });
                }
            });
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    // ==================== SETTERS ====================

    public void setPlotlineWidgetListener(PlotlineWidgetListener widgetListener) {
        this.widgetListener = widgetListener;
    }

    public void setElementId(String elementId) {
        // Switches to the new element and re-renders at once, with preloading.
        try {
            debugLogWithCode(AnalyticsCode.PL_W_SET_ELEMENT_ID, "setElementId", "newElementId=" + elementId);
            DebugHelper.log("setElementId called for " + elementId);
            this.elementId = elementId;
            setTag(elementId);
            renderView();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        debugLogWithCode(AnalyticsCode.PL_W_DETACHED_FROM_WINDOW, "onDetachedFromWindow", "DETACHING - widget leaving view tree");
        super.onDetachedFromWindow();
        // Drops every pending refresh tick along with the handler. A later render path that
        // enables refresh creates a new handler.
        try {
            if (refreshHandler != null) {
                refreshHandler.removeCallbacksAndMessages(null);
                refreshHandler = null;
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
