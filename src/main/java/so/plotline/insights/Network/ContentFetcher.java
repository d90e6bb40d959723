/*
 * Performs blocking GETs that must return a JSON object, and wraps them in an asynchronous call.
 * fetch runs get on TaskRunner.EXECUTOR and hands the outcome to the main thread. get adds the
 * apiKey header and reads the body through read. EventTracker reuses read and TIMEOUT_MS for its
 * POSTs.
 */
package so.plotline.insights.Network;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONObject;

import so.plotline.insights.FlowViews.MediaHelper;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.TaskRunner;

/**
 * GETs JSON from the server (a step's external content, the config) with the API key header.
 */
public class ContentFetcher {
    /**
     * Serves as both the connect and the read timeout, here and in EventTracker. A stall longer
     * than 15 seconds raises SocketTimeoutException.
     */
    static final int TIMEOUT_MS = 15000;

    public interface ContentFetchCallback {
        void onFetched(JSONObject content, boolean isAborted);
    }

    /**
     * Fetches on a background thread and calls back on the main thread: (json, false) on success,
     * (null, false) on a failure, a non-2xx answer or bad JSON, (null, true) on a timeout.
     */
    public static void fetch(FlowStep step, String url, ContentFetchCallback callback) {
        TaskRunner.EXECUTOR.execute(() -> {
            JSONObject content = null;
            boolean aborted = false;
            try {
                content = get(url);
            } catch (SocketTimeoutException e) {
                aborted = true;
                DebugHelper.log("Content fetch timed out for step " + (step != null ? step.stepId : null));
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
            // Without a callback the result is dropped and nothing is posted to the main thread.
            if (callback == null) return;
            // The values are copied into effectively final locals because the lambda below
            // requires them.
            JSONObject result = content;
            boolean isAborted = aborted;
            new Handler(Looper.getMainLooper()).post(() -> {
                // Exceptions from the callback are caught and logged here, so they do not
                // propagate on the main looper.
                try {
                    callback.onFetched(result, isAborted);
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            });
        });
    }

    /**
     * Blocking GET of an absolute URL; throws on a non-2xx answer or a body that is not a JSON object.
     */
    public static JSONObject get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            String apiKey = Plotline.getInstance().getApiKey();
            // With no API key, the request goes out without the header.
            if (apiKey != null) connection.setRequestProperty("apiKey", apiKey);
            int code = connection.getResponseCode();
            // For example, a 404 throws here, and fetch reports that as (null, false).
            if (code < 200 || code > 299) throw new IOException("GET " + url + " answered " + code);
            return new JSONObject(read(connection.getInputStream()));
        } finally {
            // Runs on every exit, including the throws above.
            connection.disconnect();
        }
    }

    /**
     * Reads a stream to the end as UTF-8 text and closes it.
     */
    static String read(InputStream in) throws Exception {
        return new String(MediaHelper.readBytes(in), "UTF-8");
    }
}
