/*
 * Checks how LottieCache fills and serves Lottie animations. A widget and a FlowViewFactory card
 * take their composition from the cache. Direct loads through loadAnimationWithCallback call back
 * without filling the cache. preloadAnimation fills a cache bounded at twenty entries. Loads
 * finish asynchronously, so each step counts callbacks in the shared calls counter and waits on
 * the main looper until the count rises.
 */
package so.plotline.insights.Helpers;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieCompositionFactory;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import so.plotline.insights.*;
import so.plotline.insights.Database.ClearWidgetDataTask;
import so.plotline.insights.FlowViews.FlowViewFactory;
import so.plotline.insights.Models.FlowStep;

public class LottieCacheTest extends SdkHarness {
    /**
     * JUnit builds a new test instance per method, so this counter starts at zero in each test;
     * every wait compares against its running total, which carries over from step to step.
     */
    final AtomicInteger calls = new AtomicInteger();

    /**
     * Depth-first search that returns the first LottieAnimationView at or under the view, or null
     * if there is none; for a non-ViewGroup the loop condition fails at once.
     */
    static LottieAnimationView findLottie(View view) {
        if (view instanceof LottieAnimationView) return (LottieAnimationView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            LottieAnimationView found = findLottie(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The counter is read before the preload starts, so the wait ends on this preload's callback
     * and not an earlier one; calls to this method therefore complete one after another in order.
     */
    void preload(Activity activity, String url) {
        int before = calls.get();
        LottieCache.getInstance().preloadAnimation(activity, url, calls::incrementAndGet);
        waitFor(() -> calls.get() > before);
    }

    @Test
    public void lottieLoadsIntoViewsAndThroughTheCacheIntoWidgets() throws Exception {
        initSdk();
        String url = StandIn.base() + "/lottie/loader.json";
        // The URL is spliced in after the single-quoted JSON is built; the layout has two LOTTIE
        // children, one with the served file and a height of 32, and one with empty content.
        JSONArray widgets = new JSONArray().put(new JSONObject(("{'widgetId':'w_l','clientElementId':'home_lottie','flowStep':{'stepId':'s_l',"
                + "'clientElementId':'home_lottie','contentLayout':{'children':[{'type':'LOTTIE','content':'URL','height':32},"
                + "{'type':'LOTTIE','content':''}]}}}").replace("URL", url)));
        // ClearWidgetDataTask replaces the widget cache and runs on the worker executor, as the
        // SDK does its database work.
        background(() -> new ClearWidgetDataTask(widgets).doInBackground());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlotlineWidget widget = widget(activity, "home_lottie");
        activity.setContentView(widget);
        // A nonzero size report is the sign that the widget has rendered; only then is its Lottie
        // view checked for a composition.
        waitFor(this::reportedNonZero);
        assertNotNull(findLottie(widget).getComposition());
        // With the loader library's own cache cleared, only LottieCache can give a view its animation at once.
        LottieCompositionFactory.clearCache(activity);
        FlowStep step = new FlowStep(new JSONObject().put("contentLayout", new JSONObject().put("type", "LOTTIE").put("content", url)));
        View card = FlowViewFactory.createView(activity, step, null);
        // assertSame shows that the card's view holds the very composition object stored in
        // LottieCache, not a newly parsed copy.
        assertSame(LottieCache.getInstance().getCachedComposition(url), findLottie(card).getComposition());
        assertNotNull(findLottie(card).getComposition());

        LottieAnimationView view = new LottieAnimationView(activity);
        // The "?direct" query makes a URL that is not in the cache, so this load has to fetch;
        // calls is still 0 in this test, so the wait is for this one callback.
        LottieCache.loadAnimationWithCallback(activity, view, url + "?direct", calls::incrementAndGet);
        waitFor(() -> calls.get() == 1);
        assertNotNull(view.getComposition());
    }

    @Test
    public void onlyPreloadFillsTheCacheOfTwentyAndAFailedPreloadStillCallsBack() throws Exception {
        initSdk();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String url = StandIn.base() + "/lottie/loader.json?n=", missing = StandIn.base() + "/lottie/missing.json";
        // One good and one missing URL are loaded directly; both call back, yet the cache stays
        // empty, so only preloading stores entries.
        LottieCache.loadAnimationWithCallback(activity, new LottieAnimationView(activity), url + "view", calls::incrementAndGet);
        LottieCache.loadAnimationWithCallback(activity, new LottieAnimationView(activity), missing, calls::incrementAndGet);
        waitFor(() -> calls.get() == 2);
        assertEquals(0, LottieCache.getInstance().cache.size());

        // i runs from 0 to 20, giving 21 preloads into a cache of twenty, so the oldest key,
        // url+0, is evicted and the newest, url+20, stays.
        for (int i = 0; i <= 20; i++) preload(activity, url + i);
        assertEquals(20, LottieCache.getInstance().cache.size());
        assertNull(LottieCache.getInstance().getCachedComposition(url + 0));
        assertNotNull(LottieCache.getInstance().getCachedComposition(url + 20));

        // An empty URL and a missing file are preloaded; the wait on the counter shows that
        // callbacks still arrive, and the missing URL leaves no entry behind.
        LottieCache.getInstance().preloadAnimation(activity, "", calls::incrementAndGet);
        LottieCache.getInstance().preloadAnimation(activity, missing, calls::incrementAndGet);
        waitFor(() -> calls.get() == 24);
        assertNull(LottieCache.getInstance().getCachedComposition(missing));
    }
}
