/*
 * Receives either a playable video path with its size or the exception that stopped resolving it.
 * Note that the height comes before the width.
 */
package so.plotline.insights.FlowViews.Stories;

/**
 * Result of resolving a video: the path to play and its size in px, or the error.
 */
public interface StoryVideoCallback {
    void onLoaded(String videoPath, int videoHeight, int videoWidth);

    void onError(Exception e);
}
