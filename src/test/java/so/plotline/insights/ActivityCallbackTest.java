/*
 * Robolectric tests of the SDK's activity lifecycle handling, driven by real activity controllers
 * and the main looper clock. Helpers set up a Home activity, advance the main looper by a given
 * number of milliseconds, count the screen events the server received, and press back through the
 * dispatcher, reporting whether the activity finished. The tests cover screen tracking on resume,
 * back-press interception, orientation changes, pause callbacks and the delayed session end.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.ref.WeakReference;
import java.time.Duration;

import so.plotline.insights.Crash.BreadcrumbLogger;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Tasks.ElementSearchTask;

public class ActivityCallbackTest extends SdkHarness {
    public static class Home extends FragmentActivity {
    }

    int calls;
    /**
     * Counter shared by the pause and session end callbacks. JUnit makes a new instance for each
     * test, so it starts at zero.
     */
    final Runnable call = () -> calls++;

    static ActivityController<Home> home() {
        return Robolectric.buildActivity(Home.class).setup();
    }

    static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static int screenEvents() throws Exception {
        return count(receivedEvents(), "\"isScreenEvent\":true");
    }

    static boolean back(FragmentActivity activity) {
        activity.getOnBackPressedDispatcher().onBackPressed();
        // isFinishing is true only when the press reached the activity's default back handling;
        // false means the SDK's listener consumed it.
        return activity.isFinishing();
    }

    @Test
    public void resumeTracksTheActivityNameOrTheCurrentPage() throws Exception {
        initSdk();
        Plotline.getInstance().setFramework("FLUTTER");
        home(); // no page reported yet: nothing tracked
        Plotline.trackPage("CartPage");
        home();
        Plotline.getInstance().setFramework("NATIVE");
        home();
        String events = receivedEvents();
        // The two CartPage events come from the two FLUTTER resumes after the page was reported,
        // and the class-name event comes from the NATIVE resume. The breadcrumbs record the class
        // name for all three resumes.
        assertEquals(2, count(events, "\"eventName\":\"CartPage\""));
        assertEquals(1, count(events, "\"eventName\":\"ActivityCallbackTest$Home\""));
        assertEquals("[ActivityCallbackTest$Home, ActivityCallbackTest$Home, ActivityCallbackTest$Home]",
                BreadcrumbLogger.screens.toString());
    }

    @Test
    public void backPressSendsAScreenEventAndPassesThroughOrIsConsumed() throws Exception {
        initSdk();
        Plotline.getInstance().studyShown = true;
        Home consuming = home().get();
        assertFalse(back(consuming));
        // After waiting 200 ms, the listener intercepts the second press again, unlike
        // backPressRules, where a quick second press passes through.
        idle(200);
        assertFalse(back(consuming));
        assertEquals(1 + 2, screenEvents()); // one resume, two presses
        Plotline.getInstance().studyShown = false;
        ActivityController<Home> home = home().pause().resume(); // the user came back once
        int before = screenEvents();
        assertTrue(back(home.get()));
        assertEquals(before + 1, screenEvents()); // one press, one event
    }

    @Test
    public void backPressRules() throws Exception {
        initSdk();
        Plotline.getInstance().studyShown = true;
        Home home = home().get();
        assertFalse(back(home));
        assertTrue(back(home)); // within 200 ms the listener is off: back reaches the activity
        Plotline.getInstance().setShouldPassthroughBackClicked(true);
        assertTrue(back(home().get()));
        Plotline.getInstance().setShouldDisableBackPressedListener(true);
        Home plain = home().get();
        assertTrue(back(plain));
        assertEquals(3 + 2, screenEvents()); // three resumes, two intercepted presses
    }

    @Test
    public void onlyARealOrientationChangeSendsAScreenEvent() throws Exception {
        initSdk();
        Configuration config = new Configuration(app.getResources().getConfiguration());
        int portrait = Configuration.ORIENTATION_PORTRAIT, landscape = Configuration.ORIENTATION_LANDSCAPE;
        // Two events are expected: the switch to landscape and the switch back. Repeated values
        // send nothing, and the first value counts as no change.
        for (int orientation : new int[]{portrait, portrait, landscape, landscape, portrait}) {
            config.orientation = orientation;
            app.onConfigurationChanged(config);
        }
        assertEquals(2, screenEvents());
    }

    @Test
    public void pauseSendsAScreenEventCancelsTheSearchAndRunsCallbacks() throws Exception {
        initSdk();
        ActivityCallback callback = Plotline.getInstance().activityCallback;
        // A cleared weak reference is registered next to a live one. The live callback still runs
        // on both pauses, which gives two calls.
        callback.addPauseCallback(new WeakReference<>(null));
        callback.addPauseCallback(new WeakReference<>(call));
        ElementSearchTask search = Plotline.getInstance().elementSearchTask = new ElementSearchTask();
        ActivityController<Home> home = home().pause();
        FlowStep step = EventAction.getInstance().flowStep = new FlowStep();
        // This step, with dismissDelay -1, is current during the second pause, and the count of
        // three shows that pause sends no screen event.
        step.dismissDelay = -1;
        home.resume().pause();
        assertEquals(3, screenEvents()); // two resumes, the first pause
        assertTrue(search.isCancelled());
        assertEquals(2, calls);
    }

    @Test
    public void sessionEndsAfterTheLastStopUnlessAnActivityStartsAgain() throws Exception {
        initSdk();
        Plotline.getInstance().activityCallback.addSessionEndCallback(new WeakReference<>(call));
        ActivityController<Home> home = home();
        // A false sendNow queues this event, so it reaches the server only when the session end
        // uploads the batch.
        EventAction.getInstance().tracker.sendEvent("queued", null, null, null, null, false, false);
        home.pause().stop();
        idle(100);
        home.restart(); // back within 200 ms: the session goes on
        idle(300);
        assertEquals(0, calls);
        assertFalse(receivedEvents().contains("queued"));
        home.stop();
        // 200 ms after the last stop, the session end callback has run once, the session count is
        // zero and the queued event has been uploaded.
        idle(200);
        assertEquals(1, calls);
        assertEquals(0, Plotline.getInstance().sessionCount);
        assertTrue(receivedEvents().contains("queued"));
    }

    @Test
    public void sessionEndRule() throws Exception {
        initSdk();
        Plotline.getInstance().activityCallback.addSessionEndCallback(new WeakReference<>(call));
        ActivityController<Home> first = home(), second = home();
        first.pause().stop();
        idle(300); // one activity still started
        second.recreate(); // rotation: a new activity starts right after the old one stops
        idle(300);
        assertEquals(0, calls);
        second.pause().stop();
        // At 199 ms, one short of the delay, the callback has not run; the next millisecond fires
        // it, which pins the delay at exactly 200 ms.
        idle(199);
        assertEquals(0, calls);
        idle(1);
        assertEquals(1, calls);
    }
}
