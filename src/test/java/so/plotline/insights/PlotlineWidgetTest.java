package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import so.plotline.insights.Database.ClearWidgetDataTask;
import so.plotline.insights.Database.WidgetDataEntity;

public class PlotlineWidgetTest extends SdkHarness {

    @Test
    public void cachedDefaultWidgetIsBuiltAndReportsItsSize() throws Exception {
        Plotline.getInstance().initializeDb(app);
        ClearWidgetDataTask task = new ClearWidgetDataTask(new JSONArray("[{widgetId:'w1', widgetType:'DEFAULT', clientElementId:'banner',"
                + " flowStep:{stepId:'s1', clientElementId:'banner', contentLayout:{type:'CONTAINER', children:["
                + "{type:'TEXT', content:'Hello'}, {type:'BUTTON', content:'Go', effect:'TRACK_EVENT'}]}}}]"));
        WidgetDataEntity cached = background(() -> {
            task.doInBackground();
            return Plotline.getInstance().getDb().widgetDataDao().getByElementId("banner");
        });
        assertTrue(cached.widgetsJson.contains("w1"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlotlineWidget widget = widget(activity, "banner");
        activity.setContentView(widget);
        waitFor(this::reportedNonZero);

        assertEquals("[Hello, Go]", texts(widget).toString());
        assertTrue(PlotlineWidget.shownEvents.contains("w1_s1"));
    }
}
