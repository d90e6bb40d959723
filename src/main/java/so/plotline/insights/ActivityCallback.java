/*
 * Watches activity lifecycle and configuration changes to follow which screen is in front and when
 * the app leaves and returns to the foreground. On each resume it records the current activity,
 * reports the screen, installs a back-press hook and runs the registered resume callbacks; on each
 * pause it may send a screen event and then runs the pause callbacks. Starts and stops keep a
 * count of started activities. When that count falls to zero, a task delayed by 200 ms marks the
 * app as backgrounded and ends the session, unless a new start cancels the task first. Callback
 * lists hold weak references, so a Runnable that has been garbage-collected is skipped.
 */
package so.plotline.insights;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import so.plotline.insights.Activities.PlotlinePushActivity;
import so.plotline.insights.Crash.BreadcrumbLogger;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.FlowStep;

public class ActivityCallback implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    /**
     * Copy-on-write lists let callbacks be added or removed while another list is being iterated,
     * without a ConcurrentModificationException; each loop sees a snapshot of its list.
     */
    public List<WeakReference<Runnable>> resumeCallbacks = new CopyOnWriteArrayList<>();
    public List<WeakReference<Runnable>> pauseCallbacks = new CopyOnWriteArrayList<>();
    public List<WeakReference<Runnable>> sessionEndCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Orientation seen at the previous configuration change. It stays UNDEFINED until the first
     * change, so that first change only records a baseline and sends no event.
     */
    public int lastOrientation = Configuration.ORIENTATION_UNDEFINED;

    public Activity currentActivity;
    /**
     * Activities started but not yet stopped; zero means none is visible.
     */
    public int activityStartCount = 0;
    public boolean isInBackground = true;
    /**
     * Kept so that onActivityStarted can cancel the delayed background task before it runs.
     */
    public Runnable pendingBackgroundRunnable = null;
    public final Handler sessionHandler = new Handler(Looper.getMainLooper());
    /**
     * Hook registered on the most recently resumed FragmentActivity; it is removed before a new
     * one is added.
     */
    public OnBackPressedCallback backPressedCallback = null;
    public Activity getCurrentActivity() {
        return currentActivity;
    }
    public void addResumeCallback(WeakReference<Runnable> callback) {
        try {
            resumeCallbacks.add(callback);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
    /**
     * Removal matches by identity because WeakReference does not override equals, so the caller
     * must pass the same WeakReference object it added, not a new wrapper around the same
     * Runnable.
     */
    public void removeResumeCallback(WeakReference<Runnable> callback) {
        try {
            resumeCallbacks.remove(callback);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
    public void addPauseCallback(WeakReference<Runnable> callback) {
        try {
            pauseCallbacks.add(callback);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
    public void removePauseCallback(WeakReference<Runnable> callback) {
        try {
            pauseCallbacks.remove(callback);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
    public void addSessionEndCallback(WeakReference<Runnable> callback) {
        try {
            sessionEndCallbacks.add(callback);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
    public void removeSessionEndCallback(WeakReference<Runnable> callback) {
        try {
            sessionEndCallbacks.remove(callback);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
    /**
     * Sends an event only when the tracker exists and reports itself active; exceptions are
     * logged, not thrown.
     */
    public static void sendScreenEvent() {
        try {
            if (EventAction.getInstance().tracker != null && EventAction.getInstance().tracker.isActive()) {
                EventAction.getInstance().tracker.sendEvent(EventAction.getScreenName(), null, null, null, null, true, true);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public void trackActivityScreen(Activity activity) {
        try {
            // The field is set before the null check, so passing null clears the current activity.
            currentActivity = activity;
            if (currentActivity == null)
                return;
            BreadcrumbLogger.logScreen(currentActivity.getLocalClassName());
            // Native apps report the activity class name as the page; other frameworks report
            // Plotline's current page name, and report nothing when that name is empty.
            if (Plotline.getInstance().getFramework().equals("NATIVE")) {
                Plotline.trackPage(currentActivity.getLocalClassName());
            } else if (!Plotline.getInstance().getCurrentPage().isEmpty()) {
                Plotline.trackPage(Plotline.getInstance().getCurrentPage());
            }

            EventAction.onActivityResumed(activity);
            DebugHelper.log("Activity onResume:" + activity.getLocalClassName());

            if (activity instanceof FragmentActivity && !Plotline.getInstance().getShouldDisableBackPressedListener()) {
                final FragmentActivity fragmentActivity = (FragmentActivity) activity;

                // Without this removal, each resume would stack one more callback on the
                // activity's dispatcher.
                if (backPressedCallback != null) backPressedCallback.remove();
                fragmentActivity.getOnBackPressedDispatcher().addCallback(backPressedCallback = new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        // The back press is swallowed only while a study is shown and passthrough
                        // is turned off.
                        boolean shouldConsumeBackClick = !Plotline.getInstance().getShouldPassthroughBackClicked() &&
                                Plotline.getInstance().getStudyShown();

                        sendScreenEvent();

                        // Disabling first makes the fragmentActivity.onBackPressed() call below go
                        // on to the next callback or the default behaviour, instead of coming back
                        // into this handler and recursing.
                        setEnabled(false);

                        if(!shouldConsumeBackClick) {
                            try {
                                fragmentActivity.onBackPressed();
                            } catch (Exception e) {
                                DebugHelper.logException(e);
                            }
                        }

                        // Re-enables the hook after 200 ms; a second press inside that window is
                        // not intercepted.
                        new Handler().postDelayed(() -> {
                            try {
                                setEnabled(true);
                            } catch (Exception e){
                                DebugHelper.logException(e);
                            }
                        }, 200);
                    }
                });
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Builds a new list that is empty when there is no current activity or it is not a
     * FragmentActivity.
     */
    public List<Fragment> getFragments() {
        List<Fragment> fragmentList = new ArrayList<>();
        try {
            Activity activity = currentActivity;
            if (activity != null && activity instanceof FragmentActivity) {
                fragmentList.addAll(((FragmentActivity) activity).getSupportFragmentManager().getFragments());
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return fragmentList;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        try {
            // A stop followed by a start within 200 ms cancels the pending background task, so
            // that pair does not end the session.
            activityStartCount++;
            if (isInBackground) {
                isInBackground = false;
            }
            if (pendingBackgroundRunnable != null) {
                sessionHandler.removeCallbacks(pendingBackgroundRunnable);
                pendingBackgroundRunnable = null;
            }
        } catch (Exception e) {}
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        try {
            int currentOrientation = newConfig.orientation;
            // Example: going from portrait to landscape sends a screen event, while a change that
            // keeps the same orientation sends none.
            if (lastOrientation != Configuration.ORIENTATION_UNDEFINED &&
                    currentOrientation != lastOrientation) {
                sendScreenEvent();
            }
            lastOrientation = currentOrientation;
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    @Override
    public void onLowMemory() {

    }

    @Override
    public void onTrimMemory(int level) {

    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // PlotlinePushActivity is skipped here and in onActivityPaused, but its starts and stops
        // still change activityStartCount.
        if (activity instanceof PlotlinePushActivity)
            return;
        trackActivityScreen(activity);

        try {
            // Callbacks whose Runnable was collected are skipped but stay in the list; an
            // exception in one callback stops the rest of the pass.
            for (WeakReference<Runnable> ref : resumeCallbacks) {
                Runnable run = ref.get();
                if (run != null) {
                    run.run();
                }
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        if (activity instanceof PlotlinePushActivity)
            return;
        try {
            FlowStep flowStep = EventAction.getInstance().flowStep;
            // A screen event is sent unless the current flow step has a dismiss delay of -1.
            if (flowStep == null || !flowStep.dismissDelay.equals(-1))
                sendScreenEvent();

            if (Plotline.getInstance().getElementSearchTask() != null) {
                Plotline.getInstance().getElementSearchTask().setCancelled(true);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        // A separate try block means a failure above still lets the pause callbacks run.
        try {
            for (WeakReference<Runnable> ref : pauseCallbacks) {
                Runnable run = ref.get();
                if (run != null) {
                    run.run();
                }
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        try {
            activityStartCount--;
            // Example: when the count goes from 1 to 0, a task is posted. A start 150 ms later
            // removes it; if no start comes, at 200 ms isInBackground becomes true and
            // handleSessionExpired runs.
            if (activityStartCount == 0) {
                pendingBackgroundRunnable = () -> {
                    try {
                        isInBackground = true;
                        handleSessionExpired();
                    } catch (Exception e) {}
                };
                sessionHandler.postDelayed(pendingBackgroundRunnable, 200);
            }
        } catch (Exception e) {}
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {

    }

    /**
     * Resets the session count, asks the batch uploader (when one exists) to upload events, then
     * runs the live session-end callbacks. Any exception silently skips the remaining steps.
     */
    public final void handleSessionExpired() {
        try {
            Plotline.getInstance().resetSessionCount();
            if (Plotline.getInstance().getEventsBatchUploader() != null)
                Plotline.getInstance().getEventsBatchUploader().uploadEvents();

            for (WeakReference<Runnable> ref : sessionEndCallbacks) {
                Runnable run = ref.get();
                if (run != null) {
                    run.run();
                }
            }
        } catch (Exception e) {}
    }
}
