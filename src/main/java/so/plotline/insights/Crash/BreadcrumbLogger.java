package so.plotline.insights.Crash;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the names of the last screens shown, oldest first, for crash reports.
 */
public class BreadcrumbLogger {
    public static final int MAX_BREADCRUMBS = 20;
    public static final List<String> screens = new ArrayList<>();

    public static synchronized void logScreen(String screenName) {
        screens.add(screenName);
        if (screens.size() > MAX_BREADCRUMBS) {
            screens.remove(0);
        }
    }
}
