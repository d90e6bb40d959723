/*
 * Gives each test a fresh SDK. resetSdk clears static singletons, registries and caches, and
 * initSdk starts the SDK against the StandIn server. waitFor then drives the main looper while
 * worker threads finish. Widgets built through widget() add each reported size to sizes, and
 * reportedNonZero scans that list to tell when a real size was produced. receivedEvents, count and
 * texts turn server and view state into strings for assertions.
 */
package so.plotline.insights;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import so.plotline.insights.Crash.BreadcrumbLogger;
import so.plotline.insights.Database.WidgetDataLoader;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.LottieCache;
import so.plotline.insights.Helpers.WidgetStateRegistry;
import so.plotline.insights.Tasks.TaskQueue;

/** Resets the SDK's process-wide state around each test and waits for the SDK's async work. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkHarness {
    public Application app;
    /**
     * One entry per size callback, in order, shared by every widget made with widget() in this
     * test instance.
     */
    public final List<int[]> sizes = new ArrayList<>();

    @Before
    public void resetSdk() {
        app = RuntimeEnvironment.getApplication();
        // With the static instances nulled, the next getInstance builds fresh state, so flags set
        // in one test do not carry into the next.
        Plotline.instance = null;
        EventAction.instance = null;
        EventAction.screenName = "";
        PlotlineWidget.shownEvents.clear();
        PlotlineWidget.animatedIds.clear();
        WidgetDataLoader.failedSteps.clear();
        WidgetDataLoader.notifiedWidgetIds.clear();
        WidgetDataLoader.assignedTargetWidgetIds.clear();
        DebugHelper.sentEvents.clear();
        TaskQueue.drainEvents();
        // The Lottie cache is a process-wide singleton, so it is emptied to let cache-size
        // assertions start from zero.
        LottieCache.getInstance().cache.evictAll();
        WidgetStateRegistry.getInstance().callbacks.clear();
        BreadcrumbLogger.screens.clear();
    }

    @After
    public void closeDb() {
        // Closes the database only when this test created an instance that opened one.
        if (Plotline.instance != null && Plotline.instance.db != null) Plotline.instance.db.close();
    }

    /** Starts the SDK the way a host app does, against the stand-in server, and waits for its config. */
    public void initSdk() throws Exception {
        // Events an earlier test left in the one sender thread go nowhere while no base URL is set.
        java.util.concurrent.CountDownLatch drained = new java.util.concurrent.CountDownLatch(1);
        so.plotline.insights.Network.EventTracker.sendEvents(null, (sent, body) -> drained.countDown());
        // The callback comes after any earlier events queued on the sender thread, so awaiting it
        // makes sure they are gone before the server's record is reset.
        drained.await();
        StandIn.reset();
        // The base URL must be set before init, which contacts the server.
        Plotline.getInstance().setApiBaseUrl(StandIn.base());
        Plotline.init(app, "test-key", "test-user");
        waitFor(() -> Plotline.getInstance().getInitialized());
    }

    /**
     * The events the stand-in has received, once everything sent before this call has arrived:
     * events leave one at a time in order, so a marker event sent now arrives last.
     */
    public static String receivedEvents() throws Exception {
        // nanoTime makes the marker unique, so an earlier call's marker cannot end the wait.
        String marker = "marker-" + System.nanoTime();
        Plotline.track(marker, null);
        waitFor(() -> {
            try {
                return StandIn.received().toString().contains(marker);
            } catch (Exception e) {
                return false;
            }
        });
        return StandIn.received().getJSONArray("events").toString();
    }

    public static int count(String text, String part) {
        // A limit of -1 keeps trailing empty strings, so a match at the very end is counted:
        // "a,b," split on "," gives 3 parts, a count of 2; Pattern.quote makes part match
        // literally.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /** Runs the main looper, 10 ms at a time, until the condition holds (at most 10 s). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Asserting before each idle makes the loop fail with "timed out" once 10 s have
            // passed.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                // Idling runs only main-looper tasks, so the short sleep gives worker threads time
                // to progress.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the call on a worker thread, as the SDK runs its database work, and returns its result. */
    public static <T> T background(java.util.concurrent.Callable<T> call) throws Exception {
        // Blocks until the call finishes; Future.get rethrows a failure wrapped in
        // ExecutionException.
        return so.plotline.insights.Tasks.TaskRunner.EXECUTOR.submit(call).get();
    }

    public PlotlineWidget widget(android.content.Context context, String elementId) {
        return new PlotlineWidget(context, elementId, (w, h) -> sizes.add(new int[]{w, h}));
    }

    public boolean reportedNonZero() {
        // Zero-size reports, as for an element with nothing cached, do not count.
        for (int[] size : sizes) if (size[0] > 0 && size[1] > 0) return true;
        return false;
    }

    /** Every text shown under the view, depth first. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
