/*
 * Reads a widget's background color. It stays null when either the JSON or the key is absent.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

public class WidgetStyles {
    public String backgroundColor;

    public WidgetStyles(JSONObject json) {
        backgroundColor = json != null ? json.optString("backgroundColor", null) : null;
    }
}
