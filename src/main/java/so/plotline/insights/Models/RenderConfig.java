/*
 * Reads a widget's render flags from JSON. When a key is absent, preload and single animation are
 * off and the animation type is EXPAND.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

public class RenderConfig {
    public boolean preloadEnabled;
    public boolean animateOnce;
    public String animationType;

    public RenderConfig(JSONObject json) {
        preloadEnabled = json.optBoolean("preloadEnabled", false);
        animateOnce = json.optBoolean("animateOnce", false);
        animationType = json.optString("animationType", "EXPAND");
    }
}
