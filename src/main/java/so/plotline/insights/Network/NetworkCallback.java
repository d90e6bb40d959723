/*
 * EventTracker calls this on its sender thread, not on the main thread.
 */
package so.plotline.insights.Network;

/**
 * Outcome of a request to the server: whether it succeeded (2xx) and the response body (null on failure).
 */
public interface NetworkCallback {
    void onResponse(boolean success, String body);
}
