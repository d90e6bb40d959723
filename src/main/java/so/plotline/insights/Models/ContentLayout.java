/*
 * Parses one layout node from JSON and recurses into its children, so a single constructor call
 * builds the whole tree. Missing fields get defaults: type CONTAINER, platform ANDROID,
 * orientation VERTICAL and numeric sizes 0. Absent strings and objects become null, except
 * webConfig, which always exists. preloadedWebView is never set by parsing.
 */
package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.FlowViews.WebView.PlotlineWebView;

/**
 * A node of a step's layout tree. type is CONTAINER, TEXT, IMAGE, BUTTON, VIDEO, LOTTIE or
 * WEBVIEW; content is the text, the media URL, or the HTML or URL of a web view.
 */
public class ContentLayout {
    public String type;
    /**
     * Starts empty, so tree walkers can iterate it even when the JSON has no children array.
     */
    public List<ContentLayout> children = new ArrayList<>();
    public String content;
    public WebConfig webConfig;
    public VideoMedia videoMedia;
    public FontResource font;
    public String effect;
    public String value;
    public String platform;
    public String orientation;
    public String backgroundColor;
    public String textColor;
    public float textSize;
    public float width;
    public float height;
    public float padding;
    public PlotlineWebView preloadedWebView;

    public ContentLayout(JSONObject json) {
        type = json.optString("type", "CONTAINER");
        JSONArray list = json.optJSONArray("children");
        for (int i = 0; list != null && i < list.length(); i++) {
            // optJSONObject returns null for an entry that is not an object, and the recursive
            // constructor then throws on json.optString. Every child entry must therefore be a
            // JSON object.
            children.add(new ContentLayout(list.optJSONObject(i)));
        }
        content = json.optString("content", null);
        // webConfig is always created, with a null baseUrl when the key is missing.
        webConfig = new WebConfig(json.optJSONObject("webConfig"));
        JSONObject video = json.optJSONObject("videoMedia");
        videoMedia = video != null ? new VideoMedia(video) : null;
        JSONObject fontJson = json.optJSONObject("font");
        font = fontJson != null ? new FontResource(fontJson) : null;
        effect = json.optString("effect", null);
        value = json.optString("value", null);
        platform = json.optString("platform", "ANDROID");
        orientation = json.optString("orientation", "VERTICAL");
        backgroundColor = json.optString("backgroundColor", null);
        textColor = json.optString("textColor", null);
        // optDouble falls back to 0 for a missing or non-numeric value, and the double is then
        // narrowed to float.
        textSize = (float) json.optDouble("textSize", 0);
        width = (float) json.optDouble("width", 0);
        height = (float) json.optDouble("height", 0);
        padding = (float) json.optDouble("padding", 0);
    }

    public static class WebConfig {
        public String baseUrl;

        public WebConfig(JSONObject json) {
            baseUrl = json != null ? json.optString("baseUrl", null) : null;
        }
    }
}
