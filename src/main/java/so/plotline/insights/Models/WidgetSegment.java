/*
 * Reads a segment's id and its cohorts array from JSON. An absent cohorts key leaves that field
 * null.
 */
package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetSegment {
    public String id;
    public JSONArray cohorts;

    public WidgetSegment(JSONObject json) {
        id = json.optString("id");
        cohorts = json.optJSONArray("cohorts");
    }
}
