package so.plotline.insights.Database;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

/**
 * Replaces the widget cache with the given widgets: one row per client element, stamped now. An empty array only clears.
 */
public class ClearWidgetDataTask extends AsyncTask<Void, Void, Void> {
    public final JSONArray widgets;

    public ClearWidgetDataTask(JSONArray widgets) {
        this.widgets = widgets;
    }

    @Override
    public Void doInBackground(Void... voids) {
        try {
            // Group in served order; a widget without an element id (top level or in its step) is not cached.
            Map<String, JSONArray> byElement = new LinkedHashMap<>();
            for (int i = 0; widgets != null && i < widgets.length(); i++) {
                JSONObject widget = widgets.optJSONObject(i);
                if (widget == null) continue;
                String elementId = widget.optString("clientElementId", null);
                JSONObject step = widget.optJSONObject("flowStep");
                if ((elementId == null || elementId.isEmpty()) && step != null)
                    elementId = step.optString("clientElementId", null);
                if (elementId == null || elementId.isEmpty()) continue;
                if (!byElement.containsKey(elementId)) byElement.put(elementId, new JSONArray());
                byElement.get(elementId).put(widget);
            }
            long now = System.currentTimeMillis();
            List<WidgetDataEntity> rows = new ArrayList<>();
            for (Map.Entry<String, JSONArray> entry : byElement.entrySet()) {
                rows.add(new WidgetDataEntity(entry.getKey(), entry.getValue().toString(), now));
            }
            PlotlineDatabase db = Plotline.getInstance().getDb();
            WidgetDataDao dao = db.widgetDataDao();
            db.runInTransaction(() -> {
                dao.clear();
                for (WidgetDataEntity row : rows) dao.insert(row);
            });
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return null;
    }
}
