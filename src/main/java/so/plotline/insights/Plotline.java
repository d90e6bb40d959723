/*
 * Holds the SDK's shared state in one lazily created singleton: host settings, session state, and
 * the flags and maps filled from the served config. The host first sets the API base URL and
 * options, then calls init. init keeps the application context, opens the database and starts
 * ConfigTask. ConfigTask fetches the config in the background and stores its values and widgets.
 * Back on the main thread it marks the SDK initialized, renders registered widgets after the first
 * success, and runs every widget-ready callback. Other classes read the stored values through the
 * getters.
 */
package so.plotline.insights;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;

import androidx.room.Room;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import so.plotline.insights.Database.AttributeEntry;
import so.plotline.insights.Database.ClearWidgetDataTask;
import so.plotline.insights.Database.PlotlineDatabase;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.WidgetStateRegistry;
import so.plotline.insights.Models.FontResource;
import so.plotline.insights.Network.ContentFetcher;
import so.plotline.insights.Network.EventTracker;
import so.plotline.insights.Network.EventsBatchUploader;
import so.plotline.insights.Tasks.ElementSearchTask;
import so.plotline.insights.Tasks.TaskRunner;

/**
 * The SDK's entry point. init keeps the application context, opens the database, registers the
 * lifecycle callbacks and fetches the user's config, whose flags and widgets the rest of the SDK
 * reads through this singleton.
 */
public class Plotline {
    /**
     * Assigned lazily by getInstance on its first call.
     */
    public static Plotline instance;

    public interface PlotlineRedirectListener {
        void onPlotlineRedirect(HashMap<String, String> data);
    }

    public Context context;
    public String apiBaseUrl;
    public String apiKey;
    public String userId;
    public PlotlineDatabase db;
    public ActivityCallback activityCallback;
    public EventsBatchUploader eventsBatchUploader;
    public ElementSearchTask elementSearchTask;
    public PlotlineRedirectListener plotlineRedirectListener;
    /**
     * A copy-on-write list, so ConfigTask can iterate it while another thread registers a callback
     * without a ConcurrentModificationException. No code here ever removes a callback.
     */
    public final List<Runnable> widgetReadyCallbacks = new CopyOnWriteArrayList<>();

    // Set by the host app
    public boolean shouldEnableDebug = false;
    public String framework = "NATIVE";
    public boolean shouldDisableBackPressedListener = false;
    public boolean shouldPassthroughBackClicked = false;

    // State
    public volatile boolean initialized = false;
    public String currentPage = "";
    public boolean studyShown = false;
    /**
     * Counts page reports from trackPage until resetSessionCount sets it back to 0.
     */
    public int sessionCount = 0;
    public long totalRamInMB = 0;

    // Served in the user's config
    public boolean shouldEnableDebugEvents = false;
    public List<String> metricEvents = new ArrayList<>();
    public String metricEventsType = "";
    public List<String> enabledAnalyticsCodes = new ArrayList<>();
    public boolean shouldEnableImageFail = false;
    public boolean isTestUser = false;
    public boolean shouldUseLegacyMaterial = false;
    public Map<String, Boolean> shouldAnimateMap = new HashMap<>();
    public Map<String, Double> preloadedHeights = new HashMap<>();
    public Map<String, Double> groupedWidgetScaleFactors = new HashMap<>();
    public boolean shouldRefreshDynamicWidgets = false;
    /**
     * Overwritten by the config's value. 60000 applies until then and whenever the key is absent.
     */
    public int dynamicWidgetRefreshIntervalInMilliseconds = 60000;
    public List<FontResource> fonts = new ArrayList<>();

    /**
     * Synchronized so that two threads calling at once cannot create two instances.
     */
    public static synchronized Plotline getInstance() {
        if (instance == null) {
            instance = new Plotline();
        }
        return instance;
    }

    /**
     * Starts the SDK. The config is fetched in the background; once it is stored, the SDK counts
     * as initialized, every registered widget renders and the widget-ready callbacks run.
     */
    public static void init(Context context, String apiKey, String userId) {
        Plotline plotline = getInstance();
        try {
            // The singleton keeps the application context rather than the caller's, so it never
            // holds on to an activity.
            plotline.context = context.getApplicationContext();
            plotline.apiKey = apiKey;
            plotline.userId = userId;
            // initializeDb builds the database only once, so a repeated init reuses it.
            plotline.initializeDb(plotline.context);
            // The null check stops a repeated init from registering the callbacks twice. A context
            // that is not an Application registers nothing.
            if (plotline.activityCallback == null && plotline.context instanceof Application) {
                plotline.activityCallback = new ActivityCallback();
                ((Application) plotline.context).registerActivityLifecycleCallbacks(plotline.activityCallback);
                ((Application) plotline.context).registerComponentCallbacks(plotline.activityCallback);
            }
            // Each init replaces the tracker that track sends through.
            EventAction.getInstance().tracker = new Track();
            plotline.eventsBatchUploader = new EventsBatchUploader();
            // Started last, once the key, user and database are in place. apiBaseUrl must already
            // be set through setApiBaseUrl, because ConfigTask builds the config URL from it.
            TaskRunner.execute(new ConfigTask());
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Fetches the user's config, stores its flags and replaces the widget cache with the served
     * widgets. Nothing changes when the fetch fails.
     */
    public static class ConfigTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        public Boolean doInBackground(Void... voids) {
            try {
                Plotline p = getInstance();
                // If apiBaseUrl is null, the URL begins with "null" and cannot be opened; if
                // userId is null, URLEncoder throws. Either way the task returns false and the
                // initialized state stays as it was.
                JSONObject config = ContentFetcher.get(p.apiBaseUrl + "/config?userId=" + URLEncoder.encode(p.userId, "UTF-8"));
                p.shouldEnableDebugEvents = config.optBoolean("shouldEnableDebugEvents", false);
                // Lists are replaced whole rather than changed in place, so a list a caller
                // already holds keeps the older values.
                p.metricEvents = toList(config.optJSONArray("metricEvents"));
                p.metricEventsType = config.optString("metricEventsType", "");
                p.enabledAnalyticsCodes = toList(config.optJSONArray("enabledAnalyticsCodes"));
                p.shouldEnableImageFail = config.optBoolean("shouldEnableImageFail", false);
                p.isTestUser = config.optBoolean("isTestUser", false);
                p.shouldUseLegacyMaterial = config.optBoolean("shouldUseLegacyMaterial", false);
                p.shouldRefreshDynamicWidgets = config.optBoolean("shouldRefreshDynamicWidgets", false);
                p.dynamicWidgetRefreshIntervalInMilliseconds = config.optInt("dynamicWidgetRefreshIntervalInMilliseconds", 60000);
                p.shouldAnimateMap = new HashMap<>();
                JSONObject animate = config.optJSONObject("shouldAnimateMap");
                // An absent map leaves the iterator null and the loop empty. A value that is not a
                // boolean reads as false.
                for (Iterator<String> it = animate != null ? animate.keys() : null; it != null && it.hasNext(); ) {
                    String key = it.next();
                    p.shouldAnimateMap.put(key, animate.optBoolean(key));
                }
                p.preloadedHeights = toDoubleMap(config.optJSONObject("preloadedHeights"));
                p.groupedWidgetScaleFactors = toDoubleMap(config.optJSONObject("groupedWidgetScaleFactors"));
                List<FontResource> fonts = new ArrayList<>();
                JSONArray fontArray = config.optJSONArray("fonts");
                for (int i = 0; fontArray != null && i < fontArray.length(); i++) {
                    // getJSONObject throws on an entry that is not an object. The whole task then
                    // returns false, although the fields assigned above keep their new values.
                    fonts.add(new FontResource(fontArray.getJSONObject(i)));
                }
                p.fonts = fonts;
                JSONArray widgets = config.optJSONArray("widgets");
                // An absent widgets key passes an empty array. Calling doInBackground directly
                // runs the cache update synchronously on this thread.
                new ClearWidgetDataTask(widgets != null ? widgets : new JSONArray()).doInBackground();
                return true;
            } catch (Exception e) {
                DebugHelper.logException(e);
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean success) {
            // A failed fetch leaves initialized and the callbacks untouched, so callbacks run only
            // after a successful config.
            if (!success) return;
            Plotline p = getInstance();
            // The first config asks the widgets to render; a later one leaves them to the
            // widget-ready callbacks, which refresh only the widgets that changed.
            boolean firstConfig = !p.initialized;
            p.initialized = true;
            if (firstConfig) WidgetStateRegistry.getInstance().renderAll();
            // Callbacks run after every successful config, first and later alike. Each one is
            // guarded so that a throwing callback does not stop the rest.
            for (Runnable callback : p.widgetReadyCallbacks) {
                try {
                    callback.run();
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }
        }
    }

    /**
     * Returns an empty list for null. Entries that are not strings are converted, so 5 becomes
     * "5".
     */
    public static List<String> toList(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    /**
     * Returns an empty map for null. A value that is not a number reads as NaN, so {"a":"x"} maps
     * a to NaN.
     */
    public static Map<String, Double> toDoubleMap(JSONObject json) {
        Map<String, Double> map = new HashMap<>();
        for (Iterator<String> it = json != null ? json.keys() : null; it != null && it.hasNext(); ) {
            String key = it.next();
            map.put(key, json.optDouble(key));
        }
        return map;
    }

    /**
     * Synchronized together with the null check, so the database is built only once even if init
     * runs on two threads.
     */
    public synchronized void initializeDb(Context context) {
        if (db == null) {
            db = Room.databaseBuilder(context.getApplicationContext(), PlotlineDatabase.class, "plotline.db").build();
        }
    }

    public PlotlineDatabase getDb() {
        return db;
    }

    /** Sends an event with its properties now, through the tracker that init sets. */
    public static void track(String eventName, JSONObject properties) {
        try {
            // Before init there is no tracker, and the event is dropped without a log line.
            Track tracker = EventAction.getInstance().tracker;
            if (tracker != null) {
                tracker.sendEvent(eventName, properties, null, null, null, false, true);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /** Reports a page of a non-native host: it becomes the current page and screen, and a screen event is sent. */
    public static void trackPage(String page) {
        getInstance().currentPage = page;
        EventAction.screenName = page;
        // Each page report adds one to sessionCount.
        getInstance().sessionCount++;
        ActivityCallback.sendScreenEvent();
    }

    /** Stores each attribute for cohorts, liquid text and live values, then sends them to the server. */
    public static void identify(JSONObject attributes) {
        final Plotline plotline = getInstance();
        // The whole step runs on TaskRunner.EXECUTOR because the database write must stay off the
        // main thread.
        TaskRunner.EXECUTOR.execute(() -> {
            try {
                List<AttributeEntry> entries = new ArrayList<>();
                for (Iterator<String> it = attributes.keys(); it.hasNext(); ) {
                    String key = it.next();
                    AttributeEntry entry = new AttributeEntry();
                    entry.key = key;
                    // Every value is stored as text, so 42 becomes "42". The server still receives
                    // the original JSON types.
                    entry.value = attributes.optString(key);
                    entries.add(entry);
                }
                // Before init there is no database, so the values are sent but not stored.
                if (plotline.getDb() != null) {
                    plotline.getDb().attributeDao().upsert(entries);
                }
                // Sent only after the local write; if that write throws, nothing is sent.
                EventTracker.identify(attributes, null);
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        });
    }

    public void registerWidgetReadyCallback(Runnable callback) {
        widgetReadyCallbacks.add(callback);
    }

    public void setTotalRamInMB(Context context) {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            // totalMem is in bytes, and dividing by 1048576 gives whole MB, so 4294967296 becomes
            // 4096.
            totalRamInMB = memoryInfo.totalMem / (1024 * 1024);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public void resetSessionCount() {
        sessionCount = 0;
    }

    /**
     * EventTracker also reads this on every POST, so changing it redirects later requests.
     */
    public void setApiBaseUrl(String apiBaseUrl) {
        this.apiBaseUrl = apiBaseUrl;
    }

    public void setShouldEnableDebug(boolean shouldEnableDebug) {
        this.shouldEnableDebug = shouldEnableDebug;
    }

    public void setFramework(String framework) {
        this.framework = framework;
    }

    public void setPlotlineRedirectListener(PlotlineRedirectListener listener) {
        this.plotlineRedirectListener = listener;
    }

    public void setShouldDisableBackPressedListener(boolean disable) {
        this.shouldDisableBackPressedListener = disable;
    }

    public void setShouldPassthroughBackClicked(boolean passthrough) {
        this.shouldPassthroughBackClicked = passthrough;
    }

    public Context getContext() { return context; }
    public String getApiBaseUrl() { return apiBaseUrl; }
    public String getApiKey() { return apiKey; }
    public String getUserId() { return userId; }
    public String getFramework() { return framework; }
    public String getCurrentPage() { return currentPage; }
    public boolean getShouldDisableBackPressedListener() { return shouldDisableBackPressedListener; }
    public boolean getShouldPassthroughBackClicked() { return shouldPassthroughBackClicked; }
    public boolean getStudyShown() { return studyShown; }
    public ElementSearchTask getElementSearchTask() { return elementSearchTask; }
    public EventsBatchUploader getEventsBatchUploader() { return eventsBatchUploader; }
    public boolean getShouldEnableDebug() { return shouldEnableDebug; }
    /**
     * Returns the live list, not a copy. After a config refresh the field holds a different list
     * from one a caller kept.
     */
    public List<String> getMetricEvents() { return metricEvents; }
    public String getMetricEventsType() { return metricEventsType; }
    public boolean getShouldEnableDebugEvents() { return shouldEnableDebugEvents; }
    public List<String> getEnabledAnalyticsCodes() { return enabledAnalyticsCodes; }
    public boolean getInitialized() { return initialized; }
    public boolean getShouldEnableImageFail() { return shouldEnableImageFail; }
    public boolean getIsTestUser() { return isTestUser; }
    public boolean getShouldUseLegacyMaterial() { return shouldUseLegacyMaterial; }
    public Map<String, Boolean> getShouldAnimateMap() { return shouldAnimateMap; }
    public Map<String, Double> getPreloadedHeights() { return preloadedHeights; }
    public Map<String, Double> getGroupedWidgetScaleFactors() { return groupedWidgetScaleFactors; }
    public boolean getShouldRefreshDynamicWidgets() { return shouldRefreshDynamicWidgets; }
    public int getDynamicWidgetRefreshIntervalInMilliseconds() { return dynamicWidgetRefreshIntervalInMilliseconds; }
    public PlotlineRedirectListener getPlotlineRedirectListener() { return plotlineRedirectListener; }
    public List<FontResource> getFonts() { return fonts; }
}
