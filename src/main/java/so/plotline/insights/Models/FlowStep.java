/*
 * Holds one flow step parsed from JSON, together with state that is filled in while its resources
 * load. The JSON constructor sets the identity, flags, layout, styles, audio URL and values list.
 * attributeMap, liquidAttributes and valueMap start empty and are not read from JSON.
 */
package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One step of a flow: its layout, styles and the state its resources fill in while loading.
 */
public class FlowStep {
    public String stepId;
    public String flowId;
    public String source;
    public String clientElementId;
    /**
     * These defaults apply to the no-argument constructor; the JSON constructor repeats them as
     * its fallbacks.
     */
    public boolean active = true;
    public boolean allowMultiple;
    public boolean isPushPermissionStep;
    public boolean hasExternalContent;
    public String externalContentUrl;
    public ContentLayout contentLayout;
    public StyleSet styleSet = new StyleSet(null);
    public float scale = 1;
    public String audioUrl;
    public boolean audioDownloading;
    public Map<String, String> attributeMap = new HashMap<>();
    public List<String> liquidAttributes = new ArrayList<>();
    public List<String> values = new ArrayList<>();
    public Map<String, String> valueMap = new HashMap<>();
    /**
     * A boxed Integer, but both constructors leave it non-null, at 0 unless the JSON gives a
     * value.
     */
    public Integer dismissDelay = 0;

    public FlowStep() {
    }

    public FlowStep(JSONObject json) {
        // optString without a default gives an empty string, not null, when the id is missing.
        stepId = json.optString("stepId");
        flowId = json.optString("flowId");
        source = json.optString("source", "WIDGET");
        clientElementId = json.optString("clientElementId", null);
        active = json.optBoolean("active", true);
        allowMultiple = json.optBoolean("allowMultiple", false);
        isPushPermissionStep = json.optBoolean("isPushPermissionStep", false);
        hasExternalContent = json.optBoolean("hasExternalContent", false);
        externalContentUrl = json.optString("externalContentUrl", null);
        JSONObject layout = json.optJSONObject("contentLayout");
        contentLayout = layout != null ? new ContentLayout(layout) : null;
        styleSet = new StyleSet(json.optJSONObject("styleSet"));
        scale = (float) json.optDouble("scale", 1);
        audioUrl = json.optString("audioUrl", null);
        // True exactly when the JSON supplies an audio URL, false otherwise.
        audioDownloading = audioUrl != null;
        JSONArray keys = json.optJSONArray("values");
        for (int i = 0; keys != null && i < keys.length(); i++) {
            // optString turns non-string entries into their string form, so [1, "a"] gives ["1",
            // "a"].
            values.add(keys.optString(i));
        }
        dismissDelay = json.optInt("dismissDelay", 0);
    }

    static double[] readFour(JSONArray array) {
        double[] four = new double[4];
        // Reads at most four entries. A missing or short array leaves the rest at 0 and extra
        // entries are ignored, so [8, 4] gives {8, 4, 0, 0}.
        for (int i = 0; array != null && i < 4 && i < array.length(); i++) {
            four[i] = array.optDouble(i, 0);
        }
        return four;
    }

    public static class StyleSet {
        public WidgetStyles styles;
        /** top, right, bottom, left in dp */
        public double[] margins;

        public StyleSet(JSONObject json) {
            // A null json still builds a StyleSet, with WidgetStyles built from null and all four
            // margins at 0.
            styles = new WidgetStyles(json != null ? json.optJSONObject("styles") : null);
            margins = readFour(json != null ? json.optJSONArray("margins") : null);
        }
    }
}
