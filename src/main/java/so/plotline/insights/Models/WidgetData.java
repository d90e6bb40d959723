/*
 * Parses one served widget from JSON into public fields and builds nested holders for its segments
 * and stories. Every nested group constructor accepts null, so segmentGroup, storyGroup and a
 * story group's storyStep always exist. flowStep and renderConfig stay null when their keys are
 * absent. Missing scalar keys fall back to fixed defaults instead of throwing, so a sparse widget
 * object still parses.
 */
package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One widget served for a client element, as the config response and the widget cache hold it.
 */
public class WidgetData {
    public String widgetId;
    public String widgetType;
    public String flowId;
    public String clientElementId;
    public FlowStep flowStep;
    public boolean inTargetGroup;
    public long ttl;
    public JSONArray cohorts;
    public JSONObject customProperties;
    public SegmentGroup segmentGroup;
    public StoryGroup storyGroup;
    public String loaderUrl;
    public JSONObject trackingParams;
    public RenderConfig renderConfig;
    public double scale;
    public boolean refreshEnabled;
    public int refreshInterval;

    public WidgetData(JSONObject json) {
        widgetId = json.optString("widgetId");
        widgetType = json.optString("widgetType", "DEFAULT");
        flowId = json.optString("flowId");
        // Passing null as the fallback keeps an absent id as null instead of an empty string.
        clientElementId = json.optString("clientElementId", null);
        JSONObject step = json.optJSONObject("flowStep");
        flowStep = step != null ? new FlowStep(step) : null;
        // When the flag is absent, the user counts as inside the target group.
        inTargetGroup = json.optBoolean("inTargetGroup", true);
        // Without a served ttl the value is Long.MAX_VALUE, the largest value a long can hold.
        ttl = json.optLong("ttl", Long.MAX_VALUE);
        cohorts = json.optJSONArray("cohorts");
        customProperties = json.optJSONObject("customProperties");
        // Built even when the key is absent: a null argument leaves active false and segments
        // empty.
        segmentGroup = new SegmentGroup(json.optJSONObject("segmentGroup"));
        storyGroup = new StoryGroup(json.optJSONObject("storyGroup"));
        loaderUrl = json.optString("loaderUrl", "");
        trackingParams = json.optJSONObject("trackingParams");
        JSONObject render = json.optJSONObject("renderConfig");
        renderConfig = render != null ? new RenderConfig(render) : null;
        // An absent scale reads as 0.
        scale = json.optDouble("scale", 0);
        refreshEnabled = json.optBoolean("refreshEnabled", false);
        // Defaults to 60000 ms, the same default Plotline uses for
        // dynamicWidgetRefreshIntervalInMilliseconds.
        refreshInterval = json.optInt("refreshInterval", 60000);
    }

    public static class SegmentGroup {
        public boolean active;
        public List<WidgetSegment> segments = new ArrayList<>();

        public SegmentGroup(JSONObject json) {
            if (json == null) return;
            active = json.optBoolean("active", false);
            JSONArray list = json.optJSONArray("segments");
            // The null check sits in the loop condition, so an absent segments array gives an
            // empty list.
            for (int i = 0; list != null && i < list.length(); i++) {
                segments.add(new WidgetSegment(list.optJSONObject(i)));
            }
        }
    }

    public static class StoryGroup {
        public boolean hasStories;
        public List<String> storyIds = new ArrayList<>();
        public List<Story> stories = new ArrayList<>();
        public StoryStep storyStep;

        public StoryGroup(JSONObject json) {
            // Built before the null check, so storyStep exists even when the group JSON is absent.
            storyStep = new StoryStep(json != null ? json.optJSONObject("storyStep") : null);
            if (json == null) return;
            JSONArray list = json.optJSONArray("stories");
            for (int i = 0; list != null && i < list.length(); i++) {
                Story story = new Story(list.optJSONObject(i));
                stories.add(story);
                // storyIds keeps the order of stories, with one id per story.
                storyIds.add(story.storyId);
            }
            // False when the stories array is absent or empty.
            hasStories = !stories.isEmpty();
        }
    }

    public static class Story {
        public String storyId;
        public String title;
        public String imageUrl;

        public Story(JSONObject json) {
            storyId = json.optString("storyId");
            title = json.optString("title");
            // A missing image stays null rather than becoming an empty string.
            imageUrl = json.optString("imageUrl", null);
        }
    }

    public static class StoryStep {
        /** top, right, bottom, left in dp */
        public double[] padding = new double[4];
        public FlowStep.StyleSet styleSet;

        public StoryStep(JSONObject json) {
            if (json == null) return;
            // Replaces the zeroed default array with what FlowStep.readFour returns.
            padding = FlowStep.readFour(json.optJSONArray("padding"));
            JSONObject style = json.optJSONObject("styleSet");
            styleSet = style != null ? new FlowStep.StyleSet(style) : null;
        }
    }
}
