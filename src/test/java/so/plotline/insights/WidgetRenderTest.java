/*
 * Robolectric tests that check how PlotlineWidget renders cached widget definitions and which
 * sizes it reports. Each test runs initSdk, then may change fields on the Plotline singleton and
 * replace the widget cache through cache(), using compact JSON built by hand or by textWidget().
 * It then shows a widget for a client element id with show() and waits for size reports in sizes.
 * The checks cover texts, dp sizes, minimum heights and the alpha each child had when it was
 * added. addedAlphas is never cleared, so its expected values list every widget shown so far in
 * the test.
 */
package so.plotline.insights;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import so.plotline.insights.Database.ClearWidgetDataTask;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.Stories.StoriesView;

public class WidgetRenderTest extends SdkHarness {
    /**
     * Built lazily by show() and then reused for every widget in the test; the test at 155 uses it
     * directly, which works only because its earlier show("") created it.
     */
    Activity activity;
    /** The alpha of each view as it is added to a widget shown here. */
    final List<Float> addedAlphas = new ArrayList<>();

    /** Replaces the widget cache as init does; ' stands for " and ${base} for the stand-in. */
    void cache(String widgets) throws Exception {
        // Quotes are swapped first, so test strings can use ' instead of escaped double quotes;
        // keys and most values stay unquoted, and org.json's lenient tokenizer reads them as
        // strings or numbers.
        String json = widgets.replace('\'', '"').replace("${base}", StandIn.base());
        // The task is built and its doInBackground is called inside the lambda given to
        // background(), so the JSONArray parse happens there too.
        background(() -> new ClearWidgetDataTask(new JSONArray(json)).doInBackground());
    }

    /** A widget showing its id as text; the extras (ending in ",") go into the widget and its step. */
    static String textWidget(String id, String elementId, String extra, String stepExtra) {
        // Each extra must end in a comma because it is spliced in before the next key; "" adds
        // nothing. For example, textWidget("a", "half", "scale:300,", "allowMultiple:true,") gives
        // {widgetId:w_a,clientElementId:half,scale:300,flowStep:{stepId:s_a,clientElementId:half,allowMultiple:true,contentLayout:{type:TEXT,content:a}}}.
        return "{widgetId:w_" + id + ",clientElementId:" + elementId + "," + extra + "flowStep:{stepId:s_" + id
                + ",clientElementId:" + elementId + "," + stepExtra + "contentLayout:{type:TEXT,content:" + id + "}}}";
    }

    PlotlineWidget show(String elementId) {
        // Later shows replace the content view of this same activity, so the previously shown
        // widget is detached.
        if (activity == null) activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlotlineWidget widget = widget(activity, elementId);
        // Records each child's alpha at the moment it is added, before any animation changes it:
        // 0.0 means the child starts transparent and fades in, and 1.0 means it appears at once.
        widget.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            public void onChildViewAdded(View parent, View child) {
                addedAlphas.add(child.getAlpha());
            }

            public void onChildViewRemoved(View parent, View child) {
            }
        });
        activity.setContentView(widget);
        return widget;
    }

    static int dp(int px) {
        // The int cast truncates toward zero, so a px value that converts to 89.7 dp compares as
        // 89.
        return (int) DimensionUtils.pxToDp(px);
    }

    /** The laid-out size of a widget's child in dp, margins included. */
    static int[] sizeDp(View view) {
        // Assumes the child's layout params are MarginLayoutParams, otherwise this throws
        // ClassCastException. Margins are summed in px before the single conversion, so rounding
        // happens only once; for example, if pxToDp halved, a 300 px child with 10 px margins
        // would give dp(320) = 160.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        return new int[]{dp(view.getWidth() + lp.leftMargin + lp.rightMargin), dp(view.getHeight() + lp.topMargin + lp.bottomMargin)};
    }

    @Test
    public void storiesShowWithAndWithoutHeaderButNotWithLegacyMaterial() throws Exception {
        initSdk();
        PlotlineWidget withHeader = show("home_stories");
        waitFor(this::reportedNonZero);
        assertEquals("[New arrivals, Deals]", texts(withHeader).toString());
        // With a header, the stories view is the first child of a container rather than the
        // content view itself (compare 91).
        assertTrue(((ViewGroup) withHeader.contentView).getChildAt(0) instanceof StoriesView);

        cache("[{widgetId:w_st,widgetType:STORIES,clientElementId:more,flowStep:{stepId:s_st},storyGroup:{stories:"
                + "[{storyId:a,title:A},{storyId:b,title:B}]}}]");
        // Clearing sizes makes reportedNonZero wait for the new widget instead of passing on the
        // earlier widget's reports.
        sizes.clear();
        PlotlineWidget plain = show("more");
        waitFor(this::reportedNonZero);
        assertTrue(plain.contentView instanceof StoriesView);
        assertEquals("[A, B]", texts(plain).toString());

        Plotline.getInstance().shouldUseLegacyMaterial = true;
        sizes.clear();
        PlotlineWidget legacy = show("more");
        // A negative check needs time to pass. It first waits until the widget has a flowId, then
        // idles the main looper for a second so that any delayed render would already have
        // happened.
        waitFor(() -> legacy.flowId != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, legacy.getChildCount());
        assertTrue(sizes.isEmpty());
    }

    @Test
    public void groupedWidgetsFormOneStripThatKeepsItsScrollOffset() throws Exception {
        initSdk();
        PlotlineWidget widget = show("home_strip");
        waitFor(this::reportedNonZero);
        // The strip's scroll view is tagged with a fixed prefix plus the element id.
        HorizontalScrollView strip = widget.findViewWithTag("PL_SwipeStripScrollView_home_strip");
        assertEquals("[Card 1, Card 2]", texts(strip).toString());
        assertEquals(170, sizes.get(sizes.size() - 1)[1]);

        strip.scrollTo(100, 0);
        // The wait needs a new scroll view instance (again != strip); otherwise the old, detached
        // view, which still holds offset 100, would satisfy it at once.
        widget.reload();
        waitFor(() -> {
            View again = widget.findViewWithTag("PL_SwipeStripScrollView_home_strip");
            return again != null && again != strip && again.getScrollX() == 100;
        });
        String events = receivedEvents();
        // one show for the group and one per card, across the re-render
        for (String id : new String[]{"home_strip", "s_strip_1", "s_strip_2"}) {
            // Each step id must appear exactly once even though the widget rendered twice, so the
            // reload must not send the shows again.
            assertEquals(1, count(events, "\"stepId\":\"" + id + "\""));
        }
    }

    @Test
    public void stripHeightIsTheSmallestScaleTimesTheElementFactor() throws Exception {
        initSdk();
        Plotline.getInstance().groupedWidgetScaleFactors.put("half", 0.5);
        String multi = "allowMultiple:true,";
        // Elements half and plain each get two widgets. For half the smallest scale is 100, and
        // 100 × 0.5 = 50 dp. plain has no entry in groupedWidgetScaleFactors, and its expected 170
        // is checked against its smallest scale of 200.
        cache("[" + textWidget("a", "half", "scale:300,", multi) + "," + textWidget("b", "half", "scale:100,", multi) + ","
                + textWidget("c", "plain", "scale:300,", multi) + "," + textWidget("d", "plain", "scale:200,", multi) + "]");
        for (String[] c : new String[][]{{"half", "50"}, {"plain", "170"}}) {
            sizes.clear();
            show(c[0]);
            waitFor(this::reportedNonZero);
            // Only the first report after clearing is checked.
            assertEquals(Integer.parseInt(c[1]), sizes.get(0)[1]);
        }
    }

    @Test
    public void nothingToShowOrAFailedResourceReportsZeroAndTheStepIsSkippedAfterwards() throws Exception {
        initSdk();
        // No widget is cached for an empty element id, so the first report is expected to be {0,
        // 0}.
        show("");
        waitFor(() -> !sizes.isEmpty());
        assertArrayEquals(new int[]{0, 0}, sizes.get(0));

        // a failing widget holding a preloaded height above a good one: it reports (0, 0) on the main
        // thread and the good one still lays out
        Plotline.getInstance().preloadedHeights.put("promo", 100.0);
        // promo has two widgets: one whose external layout URL points to a file the server does
        // not have, and a text fallback. good has a plain text widget.
        cache("[{widgetId:w_bad,clientElementId:promo,flowStep:{stepId:s_bad,clientElementId:promo,"
                + "hasExternalContent:true,externalContentUrl:'${base}/layouts/missing.json'}},"
                + textWidget("Fallback", "promo", "", "") + "," + textWidget("Good", "good", "", "") + "]");
        sizes.clear();
        List<String> promoSizes = new ArrayList<>();
        // Built directly with its own callback, not through show() or widget(), so each report is
        // recorded as "width,height,onMainThread" and no alpha is recorded.
        PlotlineWidget widget = new PlotlineWidget(activity, "promo",
                (w, h) -> promoSizes.add(w + "," + h + "," + Looper.getMainLooper().isCurrentThread()));
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(widget);
        column.addView(widget(activity, "good"));
        activity.setContentView(column);
        waitFor(() -> !promoSizes.isEmpty());
        // Only one report arrives, and it is 0,0 on the main thread even though a preloaded height
        // of 100 is set.
        assertEquals("[0,0,true]", promoSizes.toString());
        waitFor(this::reportedNonZero);
        promoSizes.clear();
        // After the failure, the reload must skip the failing step and render the fallback with a
        // non-zero size.
        widget.reload();
        waitFor(() -> !promoSizes.isEmpty() && !promoSizes.get(0).startsWith("0,"));
        assertEquals("[Fallback]", texts(widget).toString());
    }

    @Test
    public void testUserSeesAPlaceholderNamingTheElement() throws Exception {
        initSdk();
        Plotline.getInstance().isTestUser = true;
        PlotlineWidget widget = show("home_banner");
        waitFor(this::reportedNonZero);
        assertEquals("[Plotline Widget: home_banner]", texts(widget).toString());
        // The placeholder's report equals its child's outer size in dp.
        assertArrayEquals(sizeDp(widget.getChildAt(0)), sizes.get(0));
        assertTrue(sizes.get(0)[1] > 40);
    }

    @Test
    public void preloadedHeightAndLoaderHoldTheSpaceThenTheContentExpands() throws Exception {
        initSdk();
        Plotline.getInstance().setFramework("FLUTTER");
        // Widget scale is 90, with a Lottie loader, preload enabled and an external layout that is
        // fetched over HTTP.
        cache("[{widgetId:w_l,clientElementId:home_banner,scale:90,loaderUrl:'${base}/lottie/loader.json',"
                + "renderConfig:{preloadEnabled:true},flowStep:{stepId:s_l,clientElementId:home_banner,"
                + "hasExternalContent:true,externalContentUrl:'${base}/layouts/banner.json'}}]");
        PlotlineWidget widget = show("home_banner");
        // Right after show, before any content arrives, the widget already reserves 120 dp, the
        // same height reported for the loader at 223.
        assertEquals(120, dp(widget.getMinimumHeight()));
        waitFor(() -> widget.getChildCount() > 0 && widget.contentView.getHeight() > 0);
        assertEquals(0, widget.getMinimumHeight());
        // Only one child was added, at full alpha, so this widget does not fade in.
        assertEquals("[1.0]", addedAlphas.toString());
        // EXPAND grows the widget to the widget scale, then reports the content's own size
        assertTrue(sizes.stream().anyMatch(size -> size[1] > 0 && size[1] < 90));
        // The last two reports are the widget scale of 90 dp, followed by the content's own outer
        // size in dp.
        assertEquals(90, sizes.get(sizes.size() - 2)[1]);
        assertArrayEquals(sizeDp(widget.contentView), sizes.get(sizes.size() - 1));

        // the reload's layout is answered only once the loader has been laid out
        CountDownLatch loaderLaidOut = new CountDownLatch(1);
        // Serves the same layout bytes as before, so only the timing of the answer changes.
        byte[] layout = StandIn.get("/layouts/banner.json").getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system choose a free port, which is then read back at 218.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                // Holds the request until the test releases the latch or 10 seconds pass; after a
                // timeout it answers anyway.
                loaderLaidOut.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            exchange.sendResponseHeaders(200, layout.length);
            exchange.getResponseBody().write(layout);
            exchange.close();
        });
        server.start();
        try {
            cache("[{widgetId:w_l,clientElementId:home_banner,scale:90,loaderUrl:'${base}/lottie/loader.json',"
                    + "renderConfig:{preloadEnabled:true},flowStep:{stepId:s_l,clientElementId:home_banner,"
                    + "hasExternalContent:true,externalContentUrl:'http://127.0.0.1:"
                    + server.getAddress().getPort() + "/banner.json'}}]");
            // Clearing here makes sizes.get(0) the reload's first report.
            sizes.clear();
            widget.reload();
            waitFor(() -> widget.loaderView != null && !sizes.isEmpty());
            LottieAnimationView loader = widget.loaderView;
            // While the request is held, the loader alone is reported at the widget's full width
            // and 120 dp.
            assertArrayEquals(new int[]{dp(widget.getWidth()), 120}, sizes.get(0));
            loaderLaidOut.countDown();
            waitFor(() -> widget.loaderView == null);
            // Uses the loader captured before it was removed; it is expected to end up with a
            // loaded composition.
            waitFor(() -> loader.getComposition() != null);
        } finally {
            // Runs in finally, so a failed assertion does not leave the server running; 0 means no
            // wait before stopping.
            server.stop(0);
        }
    }

    @Test
    public void animateOnceAnimatesAnElementOnceThenUsesItsPreloadedHeight() throws Exception {
        initSdk();
        Plotline.getInstance().shouldAnimateMap.put("anim", true);
        Plotline.getInstance().preloadedHeights.put("anim", 80.0);
        // Unfinished renderConfig that the callers close with "true}," or "false},".
        String fade = "renderConfig:{preloadEnabled:true,animationType:EXPAND_AND_FADE,animateOnce:";
        cache("[" + textWidget("a", "anim", "scale:60," + fade + "true},", "") + "]");
        PlotlineWidget first = show("anim");
        // The first animated show reserves no height even though a preloaded height of 80 is set.
        assertEquals(0, first.getMinimumHeight());
        waitFor(() -> first.getChildCount() > 0);
        waitFor(() -> first.getChildAt(0).getAlpha() == 1f);
        assertEquals("[0.0]", addedAlphas.toString());
        // An animated show gives more than two reports, unlike the single report at 251.
        assertTrue(sizes.size() > 2);
        assertTrue(first.isPreloadEnabled());

        sizes.clear();
        PlotlineWidget second = show("anim");
        // With animateOnce, the second show of the element reserves the 80 dp preloaded height,
        // reports once and adds its child at full alpha.
        assertEquals(80, dp(second.getMinimumHeight()));
        waitFor(this::reportedNonZero);
        assertEquals(1, sizes.size());
        assertEquals("[0.0, 1.0]", addedAlphas.toString());

        // Same element, but animateOnce is now false, so the fade runs again and preload is
        // expected to be off.
        cache("[" + textWidget("b", "anim", "scale:60," + fade + "false},", "") + "]");
        sizes.clear();
        PlotlineWidget third = show("anim");
        waitFor(() -> third.getChildCount() > 0);
        assertEquals("[0.0, 1.0, 0.0]", addedAlphas.toString());
        assertTrue(sizes.size() > 2);
        assertFalse(third.isPreloadEnabled());
    }
}
