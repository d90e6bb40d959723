/*
 * Fetches an HLS playlist over HTTP and scans it line by line for RESOLUTION attributes, turning
 * each into a Size. getSizes does all of this on the calling thread, so on Android it has to be
 * called off the main thread. The connection is closed in the finally block whether or not parsing
 * succeeds.
 */
package so.plotline.insights.Helpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the advertised video sizes (RESOLUTION=WxH) of an HLS master playlist, in playlist order.
 */
public class VideoSizeReader {
    private static final Pattern RESOLUTION = Pattern.compile("RESOLUTION=(\\d+)x(\\d+)");

    public static class Size {
        public int width;
        public int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Blocking GET of the playlist; throws on a network error or a non-2xx answer. A playlist with
     * no RESOLUTION attributes gives an empty list.
     */
    public static List<Size> getSizes(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("GET");
            // Each timeout is 15 seconds, so a stalled connect or read ends in an exception
            // instead of blocking forever.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) throw new IOException("GET " + url + " answered " + code);
            List<Size> sizes = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    Matcher matcher = RESOLUTION.matcher(line);
                    // Only the first RESOLUTION on a line counts, and lines without one, such as
                    // segment URIs, are skipped. A line with RESOLUTION=1280x720 adds width 1280
                    // and height 720.
                    if (matcher.find())
                        sizes.add(new Size(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2))));
                }
            }
            return sizes;
        } finally {
            connection.disconnect();
        }
    }
}
