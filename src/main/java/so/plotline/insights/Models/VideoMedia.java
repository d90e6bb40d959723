/*
 * Reads a video's url and size from JSON. Two static helpers pick the URL to play for a layout and
 * tell streaming playlists apart from plain files.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

public class VideoMedia {
    public String url;
    public int width;
    public int height;
    public boolean hasError;

    public VideoMedia(JSONObject json) {
        url = json.optString("url");
        // A missing width or height reads as 0.
        width = json.optInt("width", 0);
        height = json.optInt("height", 0);
    }

    /**
     * The video's own URL, or the layout's content when the layout has no video media.
     */
    public static String getVideoUrl(ContentLayout layout) {
        // An empty URL counts as absent, so it falls through to the layout's content just as a
        // null one does.
        if (layout.videoMedia != null && layout.videoMedia.url != null && !layout.videoMedia.url.isEmpty()) {
            return layout.videoMedia.url;
        }
        return layout.content;
    }

    /** Streaming playlists are played from the network and never downloaded. */
    public static boolean isRemoteVideo(String url) {
        // The URL is lowercased and any query is dropped before the match, so "a/v.M3U8?t=1"
        // becomes "a/v.m3u8" and counts as remote.
        return url != null && url.toLowerCase().split("\\?")[0].endsWith(".m3u8");
    }
}
