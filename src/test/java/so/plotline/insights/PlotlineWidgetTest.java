/*
 * Checks that a widget for a cached element renders the identified user's text, sends one show
 * event across a reload, and can be garbage collected once its activity is destroyed.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.ref.WeakReference;

public class PlotlineWidgetTest extends SdkHarness {

    @Test
    public void defaultWidgetIsBuiltFromTheCacheAndShownOnce() throws Exception {
        initSdk();
        Plotline.identify(new JSONObject().put("firstName", "Ada"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlotlineWidget widget = widget(activity, "home_banner");
        activity.setContentView(widget);
        waitFor(this::reportedNonZero);

        assertEquals("[Hello Ada, your offer is ready, Open offer]", texts(widget).toString());
        // reload() leads to another size report; waiting for a second entry makes sure the reload
        // ran before events are counted, and the show event must still appear only once.
        widget.reload();
        waitFor(() -> sizes.size() > 1);
        String events = receivedEvents();
        assertEquals(1, count(events, "\"eventName\":\"show\""));
        assertTrue(events.contains("s_banner"));
    }

    /**
     * A method of its own, so that no local variable in the test keeps the activity or widget
     * reachable; only the WeakReference leaves.
     */
    WeakReference<PlotlineWidget> shownOnAScreenThatIsThenClosed() {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        PlotlineWidget widget = widget(screen.get(), "home_banner");
        screen.get().setContentView(widget);
        waitFor(this::reportedNonZero);
        screen.pause().stop().destroy();
        Robolectric.buildActivity(Activity.class).setup(); // the user goes on to another screen
        return new WeakReference<>(widget);
    }

    @Test
    public void aWidgetIsFreedOnceItsScreenIsGone() throws Exception {
        initSdk();
        WeakReference<PlotlineWidget> widget = shownOnAScreenThatIsThenClosed();
        waitFor(() -> {
            // System.gc is only a request, so it is repeated on every poll until the reference
            // clears or waitFor times out after 10 s.
            System.gc();
            return widget.get() == null; // the widget-ready callback that it registers holds it weakly
        });
    }
}
