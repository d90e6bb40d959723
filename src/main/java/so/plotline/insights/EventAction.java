package so.plotline.insights;

import android.app.Activity;

import java.lang.ref.WeakReference;

import so.plotline.insights.Models.FlowStep;

/**
 * Holds the tracker, the current flow step, the current screen name and the last resumed
 * activity, and defines the click listener that widget views report their actions to.
 */
public class EventAction {
    public static EventAction instance;
    public static String screenName = "";
    public static WeakReference<Activity> resumedActivity = new WeakReference<>(null);

    public Track tracker;
    public FlowStep flowStep;

    /**
     * A click in widget content or a web page. type is the element's type (or the web page's
     * action), effect and value say what to do, platform limits some effects to "ANDROID".
     */
    public interface ActionListener {
        void onAction(String stepId, String type, String effect, String value, String platform, boolean shouldEnd, boolean fromWebView);
    }

    public static synchronized EventAction getInstance() {
        if (instance == null) {
            instance = new EventAction();
        }
        return instance;
    }

    public static String getScreenName() {
        return screenName;
    }

    /** The activity is held weakly, so a finished activity is not kept alive. */
    public static void onActivityResumed(Activity activity) {
        resumedActivity = new WeakReference<>(activity);
    }

    public static String getCurrentStepId() {
        FlowStep step = getInstance().flowStep;
        return step != null ? step.stepId : null;
    }
}
