/*
 * Loads Lottie animations from URLs, either straight into a view or ahead of time into a shared
 * in-memory cache keyed by URL. loadAnimation and loadAnimationWithCallback start a network task
 * and apply the result to the given view without reading or filling the cache. preloadAnimation
 * stores each successful composition under its URL, then calls the listener; a failed load calls
 * the same listener without storing anything, so callers waiting on it continue either way. Start,
 * success and failure of preloads are reported through DebugHelper's widget lifecycle tracking,
 * while formatLog lines only reach logcat when debugging is enabled.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.util.LruCache;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieListener;
import com.airbnb.lottie.LottieTask;

import java.util.HashMap;
import java.util.Map;

import so.plotline.insights.FlowViews.LottieLoadListener;

public class LottieCache {
    
    // Reported in the preload logs; a failed preload notifies the listener too
    private static final boolean ENABLE_FAILURE_LISTENER_FIX = true;
    /**
     * The capacity of 20 counts entries, since LruCache's default size for each entry is one;
     * adding a 21st URL evicts the least recently used, after which getCachedComposition returns
     * null for it.
     */
    public LruCache<String, LottieComposition> cache;

    /**
     * The JVM creates INSTANCE when this holder class is first used, so the shared cache exists
     * only after the first getInstance call; the public constructor still allows separate
     * instances, each with its own cache.
     */
    public static class SingletonHolder {
        public static final LottieCache INSTANCE = new LottieCache();

        public static LottieCache getInstance() {
            return INSTANCE;
        }
    }

    public LottieCache() {
        cache = new LruCache<>(20);
    }

    public static LottieCache getInstance() {
        return SingletonHolder.getInstance();
    }

    /**
     * Example: formatLog("preloadAnimation", null, null) gives "[preloadAnimation] url=null | ",
     * because a null url prints as null and a null note as empty text.
     */
    public static void formatLog(String method, String url, String additionalInfo) {
        String log = String.format("[%s] url=%s | %s", method, url, additionalInfo != null ? additionalInfo : "");
        DebugHelper.log("LottieCacheDebug: " + log);
    }

    public static void loadAnimation(Context context, LottieAnimationView view, String url) {
        loadAnimationWithCallback(context, view, url, null);
    }

    /**
     * onLoaded runs after the composition is applied and playing, after a load failure, or when
     * starting the task throws, so a caller waiting on it is released in each of these cases; a
     * null callback is skipped.
     */
    public static void loadAnimationWithCallback(Context context, LottieAnimationView view, String url, Runnable onLoaded) {
        try {
            formatLog("loadAnimationFromUrl_START", url, "Loading animation for view");

            LottieTask<LottieComposition> task = LottieCompositionFactory.fromUrl(context, url);
            task.addListener(result -> {
                formatLog("loadAnimationFromUrl_SUCCESS", url, "Animation loaded");
                view.setComposition(result);
                view.playAnimation();
                if (onLoaded != null) onLoaded.run();
            });

            task.addFailureListener(ex -> {
                String errorMsg = ex != null ? ex.getMessage() : "Unknown error";
                formatLog("loadAnimationFromUrl_FAILURE", url, "FAILED: " + errorMsg);
                DebugHelper.log("LottieCache: Failed to load animation from URL: " + url);

                if (onLoaded != null) onLoaded.run();
            });

        } catch (Exception ex) {
            formatLog("loadAnimationFromUrl_EXCEPTION", url, "Exception: " + ex.getMessage());
            DebugHelper.logException(ex);
            if (onLoaded != null) onLoaded.run();
        }
    }

    public void cacheComposition(String url, LottieComposition composition) {
        cache.put(url, composition);
    }

    public LottieComposition getCachedComposition(String url) {
        return cache.get(url);
    }

    public void preloadAnimation(Context context, final String url, final LottieLoadListener lottieLoadedListener) {
        try {
            // A null or empty URL only logs; the listener is not called, so nothing waiting on it
            // is notified.
            if (url != null && !url.isEmpty()) {
                formatLog("preloadAnimation_START", url, "ENABLE_FAILURE_LISTENER_FIX=" + ENABLE_FAILURE_LISTENER_FIX);
                
                Map<String, Object> startParams = new HashMap<>();
                startParams.put("url", url);
                startParams.put("fixEnabled", ENABLE_FAILURE_LISTENER_FIX);
                DebugHelper.trackWidgetLifecycle(AnalyticsCode.PL_W_LOTTIE_PRELOAD_START, startParams);
                
                // Log if it's a .lottie file (might not work with LottieCompositionFactory)
                if (url.toLowerCase().endsWith(".lottie")) {
                    formatLog("preloadAnimation", url, "DETECTED .lottie FORMAT - may have limited support!");
                }

                // Attempt to load
                LottieTask<LottieComposition> task = LottieCompositionFactory.fromUrl(context, url);
                task.addListener(new LottieListener<LottieComposition>() {
                    @Override
                    public void onResult(LottieComposition composition) {
                        // Success case - always notify
                        formatLog("preloadAnimation_SUCCESS", url, "Lottie loaded successfully");
                        Map<String, Object> successParams = new HashMap<>();
                        successParams.put("url", url);
                        DebugHelper.trackWidgetLifecycle(AnalyticsCode.PL_W_LOTTIE_PRELOAD_SUCCESS, successParams);
                        // Stored before onLoaded so the listener can already read the composition
                        // through getCachedComposition.
                        cacheComposition(url, composition);
                        lottieLoadedListener.onLoaded();
                    }
                });

                // On failure the listener is notified without caching, so the chain goes on
                task.addFailureListener(error -> {
                    String errorMsg = error != null ? error.getMessage() : "Unknown error";
                    formatLog("preloadAnimation_FAILURE", url, "Calling onLoaded() without a composition. Error: " + errorMsg);
                    
                    Map<String, Object> failureParams = new HashMap<>();
                    failureParams.put("url", url);
                    failureParams.put("error", errorMsg);
                    failureParams.put("fixEnabled", ENABLE_FAILURE_LISTENER_FIX);
                    failureParams.put("callbackCalled", true);
                    DebugHelper.trackWidgetLifecycle(AnalyticsCode.PL_W_LOTTIE_PRELOAD_FAILURE, failureParams);
                    
                    lottieLoadedListener.onLoaded();
                });

            } else {
                formatLog("preloadAnimation", url, "URL is null or empty, skipping");
            }
        } catch (Exception ex) {
            // Exceptions while starting the preload are only logged; as with an empty URL, the
            // listener is not called.
            formatLog("preloadAnimation_EXCEPTION", url, "Exception: " + ex.getMessage());
            DebugHelper.logException(ex);
        }
    }
}
