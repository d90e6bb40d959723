package so.plotline.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlineWidget;

/**
 * A host app's screen: it points the SDK at its server, starts it, identifies the user and shows
 * three widgets, logging every size they report.
 */
public class ExampleActivity extends Activity {
    public static final String[] ELEMENT_IDS = {"home_banner", "home_stories", "home_strip"};
    public final List<String> reports = new ArrayList<>();
    public final List<PlotlineWidget> widgets = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Plotline.getInstance().setApiBaseUrl(getIntent().getStringExtra("apiBaseUrl"));
        Plotline.init(getApplication(), "example-api-key", "example-user");
        try {
            Plotline.identify(new JSONObject().put("firstName", "Ada"));
        } catch (Exception e) {
            Log.e("Example", "identify", e);
        }
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        for (String elementId : ELEMENT_IDS) {
            PlotlineWidget widget = new PlotlineWidget(this, elementId, (width, height) -> {
                String report = elementId + " onWidgetReady " + width + " x " + height;
                Log.i("Example", report);
                reports.add(report);
            });
            widgets.add(widget);
            screen.addView(widget);
        }
        setContentView(screen);
    }
}
