/*
 * Drives PlotlineWidget through changes in served widgets, refresh polling, change detection,
 * click effects, cache clearing and live value updates. Tests build widget JSON with w and text,
 * and serve replaces the SDK's widget cache as init would. idle then moves the main looper's clock
 * so that timed refreshes fire. Results are read from the rendered TextViews and the size
 * callbacks. Further checks use the events and identify calls the server received, plus
 * Robolectric shadows for started activities, the clipboard and toasts.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import so.plotline.insights.Database.ClearWidgetDataTask;
import so.plotline.insights.Models.FlowStep;

public class WidgetRefreshClickTest extends SdkHarness {

    /** A DEFAULT widget for the element whose step shows the layout (JSON with single quotes). */
    public static String w(String id, String el, String step, String more, String layout) {
        // org.json accepts the unquoted keys and single quotes; more is spliced before flowStep,
        // so it must end with a comma, as refresh below does; w("w_d","d","s_d","",text("D"))
        // gives widget w_d in flow f_w_d on element d.
        return "{widgetId:'" + id + "',flowId:'f_" + id + "',clientElementId:'" + el + "'," + more
                + "flowStep:{stepId:'" + step + "',clientElementId:'" + el + "',contentLayout:" + layout + "}}";
    }

    public static String text(String content) {
        return "{type:'TEXT',content:'" + content + "'}";
    }

    /** Replaces the widget cache with these widgets, as init does. */
    public static void serve(String... widgets) throws Exception {
        // All widgets go into one array; with no arguments the array is empty and the cache is
        // cleared.
        background(() -> new ClearWidgetDataTask(new JSONArray("[" + String.join(",", widgets) + "]")).doInBackground());
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Wraps checked exceptions in RuntimeException so that database calls can run inside
     * BooleanSupplier lambdas.
     */
    static <T> T get(Callable<T> call) {
        try {
            return call.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static boolean cached(String el) {
        // Reads on the worker executor; true when a row exists for the element.
        return get(() -> background(() -> Plotline.getInstance().getDb().widgetDataDao().getByElementId(el))) != null;
    }

    @Test
    public void widgetsRenderAfterInitAndFollowTheServedWidgets() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        activity.setContentView(root);
        // The widget is attached before initSdk, so it has to render once init has loaded the
        // widgets.
        root.addView(widget(activity, "home_banner"));
        initSdk();
        waitFor(this::reportedNonZero);

        // No element id: nothing until setElementId. Nothing served for "d": (0, 0), until the
        // dynamic poll finds the widget served later.
        Plotline.getInstance().shouldRefreshDynamicWidgets = true;
        // One dynamic poll every 30 s; idle(30000) below moves time forward exactly one interval.
        Plotline.getInstance().dynamicWidgetRefreshIntervalInMilliseconds = 30000;
        List<Integer> heights = new ArrayList<>();
        PlotlineWidget later = new PlotlineWidget(activity, null, (wd, h) -> heights.add(h));
        root.addView(later);
        later.setElementId("d");
        // A list equal to [0] means exactly one report, with zero height, for the unserved
        // element.
        waitFor(() -> heights.equals(List.of(0)));
        String refresh = "refreshEnabled:true,refreshInterval:60000,";
        // This replaces the cache with "d" and "r"; "d" shows up on the next dynamic poll.
        serve(w("w_d", "d", "s_d", "", text("D")), w("w_r", "r", "s1", refresh, text("One")));
        idle(30000);
        waitFor(() -> texts(later).equals(List.of("D")));

        // The widget's own interval: an unchanged widget keeps polling; a change calls the reload
        // callback instead of the widget's own reload (and stops polling); refreshWidget() renders.
        PlotlineWidget polled = widget(activity, "r");
        root.addView(polled);
        waitFor(() -> texts(polled).equals(List.of("One")));
        // An array, so that the lambda can increment it.
        int[] reloads = {0};
        polled.setWidgetReloadCallback(() -> reloads[0]++);
        // With nothing changed, a full interval passes and the widget posts its refresh runnable
        // again, which hasCallbacks detects.
        idle(60000);
        waitFor(() -> polled.refreshHandler.hasCallbacks(polled.refreshRunnable));
        // Same widget id with a new step, s2; the next interval sees the change and calls the
        // reload callback, so "One" stays shown.
        serve(w("w_r", "r", "s2", refresh, text("Two")));
        idle(60000);
        waitFor(() -> reloads[0] == 1);
        assertEquals(List.of("One"), texts(polled));
        // With the callback cleared, refreshWidget renders the new step itself.
        polled.setWidgetReloadCallback(null);
        polled.refreshWidget();
        waitFor(() -> texts(polled).equals(List.of("Two")));
    }

    @Test
    public void aLaterInitRefreshesOnlyTheWidgetsThatChanged() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(root);
        PlotlineWidget banner = widget(activity, "home_banner");
        List<Integer> stripHeights = new ArrayList<>();
        PlotlineWidget strip = new PlotlineWidget(activity, "home_strip", (wd, h) -> stripHeights.add(h));
        root.addView(banner);
        root.addView(strip);
        initSdk();
        // Waits for the banner's first nonzero size and the strip's height under the first user's
        // data.
        waitFor(() -> reportedNonZero() && stripHeights.contains(170));
        idle(1000);
        // The banner's report count and content view are saved; after the second init neither may
        // change, which shows the unchanged banner was not rebuilt.
        int bannerReports = sizes.size();
        View bannerContent = banner.contentView;
        // another user: a third card and smaller scales in the strip, the same banner
        Plotline.init(app, "test-key", "second-user");
        // The strip must show three texts and report its new height before the banner is compared.
        waitFor(() -> texts(strip).size() == 3 && stripHeights.get(stripHeights.size() - 1) == 85);
        idle(1000);
        assertEquals(bannerReports, sizes.size());
        assertSame(bannerContent, banner.contentView);
    }

    @Test
    public void checkForWidgetChangeComparesWithWhatIsShown() throws Exception {
        initSdk();
        // No element id is given; the fields are set by hand to say what is shown: element x,
        // widget w1, step s1.
        PlotlineWidget shown = new PlotlineWidget(Robolectric.buildActivity(Activity.class).setup().get());
        shown.elementId = "x";
        shown.widgetIds.add("w1");
        shown.stepIds.add("s1");
        String multi = "allowMultiple:true,stepId";
        // Served in turn: the same widget and step gives false; a new step, a new widget id,
        // nothing served, two allowMultiple steps, and a STORIES widget with an unshown story each
        // give true.
        String[][] cases = {
                {w("w1", "x", "s1", "", text("a"))},
                {w("w1", "x", "s2", "", text("a"))},
                {w("w2", "x", "s1", "", text("a"))},
                {},
                {w("w1", "x", "s1", "", text("a")).replace("stepId", multi), w("w2", "x", "s2", "", text("b")).replace("stepId", multi)},
                {"{widgetId:'w1',widgetType:'STORIES',clientElementId:'x',flowStep:{stepId:'s'},storyGroup:{stories:[{storyId:'a'}]}}"},
        };
        List<Boolean> changes = new ArrayList<>();
        for (String[] served : cases) check(shown, served, changes);
        assertEquals(List.of(false, true, true, true, true, true), changes);
        // Once s2 and story a are recorded as shown, the STORIES case and the two-step case are
        // expected to report no change.
        shown.stepIds.add("s2");
        shown.storyIds.add("a");
        check(shown, cases[5], changes);
        check(shown, cases[4], changes);
        assertEquals(List.of(false, false), changes.subList(6, 8));
    }

    static void check(PlotlineWidget widget, String[] served, List<Boolean> changes) throws Exception {
        serve(served);
        int before = changes.size();
        // The answer comes back through the callback, so check waits until the list grows.
        widget.checkForWidgetChange(changes::add);
        waitFor(() -> changes.size() > before);
    }

    @Test
    public void clickEffectsActAndAreTrackedAsClicks() throws Exception {
        initSdk();
        List<HashMap<String, String>> redirects = new ArrayList<>();
        Plotline.getInstance().setPlotlineRedirectListener(redirects::add);
        // Each pair is an effect name, which also serves as the button text, and that effect's
        // value.
        String[][] buttons = {{"REWARD", "reward-1"}, {"IDENTIFY_USER", "{\"plan\":\"gold\"}"}, {"REDIRECT", "app:offers"},
                {"COPY_TEXT", "{\"copyText\":\"CODE1\",\"copyToast\":\"Copied\"}"}, {"REQUEST_PUSH_PERMISSION", "yes"},
                {"TRACK_EVENT", "{\"eventName\":\"promo\",\"properties\":{\"n\":1}}"}, {"CALLBACK", "{\"screen\":\"cart\"}"},
                {"REDIRECT_TO_SETTINGS", "yes"}, {"SHAKE", "x"}};
        StringBuilder layout = new StringBuilder("{type:'CONTAINER',children:[");
        for (String[] b : buttons) layout.append("{type:'BUTTON',content:'").append(b[0]).append("',effect:'")
                .append(b[0]).append("',value:'").append(b[1]).append("'},");
        // A final REDIRECT button marked for IOS, after the trailing comma of the loop.
        layout.append("{type:'BUTTON',content:'ios',effect:'REDIRECT',value:'app:ios',platform:'IOS'}]}");
        serve(w("w_c", "c", "s_c", "", layout.toString()));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlotlineWidget widget = widget(activity, "c");
        activity.setContentView(widget);
        // Ten TextViews: nine buttons plus the IOS one.
        waitFor(() -> texts(widget).size() == 10);
        // clickAll clicks depth-first, so clicks happen in button order, and the IOS button is
        // clicked last.
        clickAll(widget);

        JSONArray events = new JSONArray(receivedEvents());
        List<String> clicks = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i), props = event.getJSONObject("properties");
            // Each click becomes effect:redirectUrl:widgetId; in the expected list only REWARD
            // carries a redirectUrl, its value, and the IOS click is still tracked as REDIRECT.
            if (event.getString("eventName").equals("click")) clicks.add(props.getString("effect")
                    + ":" + props.optString("redirectUrl") + ":" + props.getString("widgetId"));
        }
        assertEquals("[REWARD:reward-1:w_c, IDENTIFY_USER::w_c, REDIRECT::w_c, COPY_TEXT::w_c, REQUEST_PUSH_PERMISSION::w_c,"
                + " TRACK_EVENT::w_c, CALLBACK::w_c, REDIRECT_TO_SETTINGS::w_c, SHAKE::w_c, REDIRECT::w_c]", clicks.toString());
        assertTrue(events.toString().contains("\"eventName\":\"promo\",\"properties\":{\"n\":1}"));
        // The IDENTIFY_USER value reaches the server as an identify call containing plan gold.
        waitFor(() -> get(() -> StandIn.received().getJSONArray("identify").toString()).contains("gold"));
        // Started activities come newest first; the redirect for another platform starts none.
        ShadowApplication started = shadowOf(app);
        // Newest first: the notification settings screen, then the permission request, then the
        // app:offers redirect, and nothing more.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getNextStartedActivity().getAction());
        assertTrue(started.getNextStartedActivity().getAction().endsWith("REQUEST_PERMISSIONS"));
        assertEquals("app:offers", started.getNextStartedActivity().getDataString());
        assertNull(started.getNextStartedActivity());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("CODE1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
        // The CALLBACK value reaches the redirect listener as a map.
        assertEquals(List.of(Map.of("screen", "cart")), redirects);
    }

    static void clickAll(View view) {
        // Only TextViews are clicked; every ViewGroup is descended into.
        if (view instanceof TextView) view.performClick();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            clickAll(((ViewGroup) view).getChildAt(i));
        }
    }

    @Test
    public void clearWidgetDataEmptiesTheCache() throws Exception {
        // A clear asked for right before init (the first use of the database) leaves the served widgets.
        StandIn.reset();
        // initSdk is not used here because the clear has to come before init, so the base URL and
        // init are done by hand.
        PlotlineWidget.clearWidgetData(app);
        Plotline.getInstance().setApiBaseUrl(StandIn.base());
        Plotline.init(app, "test-key", "test-user");
        waitFor(() -> Plotline.getInstance().getInitialized());
        assertTrue(cached("home_banner") && cached("home_strip"));
        // A widget made right after a clear, without waiting for it, finds the cache empty.
        PlotlineWidget.clearWidgetData(app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(widget(activity, "home_banner"));
        waitFor(() -> !sizes.isEmpty());
        // The first size report is (0, 0), because the widget found an empty cache.
        assertEquals("[0, 0]", java.util.Arrays.toString(sizes.get(0)));
        assertFalse(cached("home_banner") || cached("home_strip"));
    }

    @Test
    public void liveValuesReRenderTheStep() throws Exception {
        initSdk();
        Plotline.identify(new JSONObject().put("points", "10"));
        // Used as a wait, so that everything sent before the widget is served has reached the
        // server.
        receivedEvents();
        // values names points, which was identified, and missing, which never was, as live values
        // of the step.
        serve(w("w_v", "v", "s_v", "", text("{{points}} points")).replace("stepId", "values:['points','missing'],stepId"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Map<String, String>> builds = new ArrayList<>();
        PlotlineWidget widget = new PlotlineWidget(activity, "v") {
            @Override
            public void loadView(FlowStep step, double preloadHeight) {
                // A copy is stored, because the step's valueMap may change after this build.
                builds.add(new HashMap<>(step.valueMap));
                super.loadView(step, preloadHeight);
            }
        };
        activity.setContentView(widget);
        waitFor(() -> builds.size() == 2);
        // The first build has no values; a second build follows once points is known, and missing
        // never appears.
        assertEquals(List.of(Map.of(), Map.of("points", "10")), builds);
        waitFor(() -> texts(widget).equals(List.of("10 points")));
    }
}
