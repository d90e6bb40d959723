/*
 * Holds one font entry from the config: its name and url, read as empty strings when the keys are
 * missing.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

public class FontResource {
    public String name;
    public String url;

    public FontResource(JSONObject json) {
        name = json.optString("name");
        url = json.optString("url");
    }
}
