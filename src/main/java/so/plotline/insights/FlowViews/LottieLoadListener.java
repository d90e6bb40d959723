package so.plotline.insights.FlowViews;

/**
 * Told when a Lottie preload ends, whether or not the animation reached the cache.
 */
public interface LottieLoadListener {
    void onLoaded();
}
