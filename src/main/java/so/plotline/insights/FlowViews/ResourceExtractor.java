/*
 * Walks a layout tree through the shared nodes and collect recursion, then filters the visited
 * nodes into one list per resource kind. Image and Lottie URLs are taken from node content, fonts
 * are deduplicated by name, videos need video media, liquid keys come only from text and button
 * nodes, and web view nodes are returned as they are. Every public method starts a fresh
 * traversal, so calls share no state beyond the static LIQUID pattern.
 */
package so.plotline.insights.FlowViews;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import so.plotline.insights.Models.ContentLayout;
import so.plotline.insights.Models.FontResource;

/**
 * Lists the resources a layout tree needs, depth first in tree order. Every call returns a new
 * mutable list, because the loaders consume what they are given.
 */
public class ResourceExtractor {
    /** A liquid placeholder such as {{ firstName }}; group 1 is the key. */
    public static final Pattern LIQUID = Pattern.compile("\\{\\{([^{}]*)\\}\\}");

    public static List<String> getImageUrls(ContentLayout layout) {
        List<String> urls = new ArrayList<>();
        for (ContentLayout node : nodes(layout, "IMAGE")) {
            // Image nodes with null or empty content are skipped. Duplicate URLs are kept, so an
            // image used twice is listed twice.
            if (node.content != null && !node.content.isEmpty()) urls.add(node.content);
        }
        return urls;
    }

    public static List<FontResource> getFontResources(ContentLayout layout) {
        List<FontResource> fonts = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (ContentLayout node : nodes(layout, null)) {
            // Fonts are deduplicated by name only, and the first node's FontResource wins. A later
            // node with the same name but a different URL is dropped, and the list keeps the order
            // of first appearance.
            if (node.font != null && !names.contains(node.font.name)) {
                names.add(node.font.name);
                fonts.add(node.font);
            }
        }
        return fonts;
    }

    public static List<ContentLayout> getVideos(ContentLayout layout) {
        List<ContentLayout> videos = new ArrayList<>();
        for (ContentLayout node : nodes(layout, "VIDEO")) {
            if (node.videoMedia != null) videos.add(node);
        }
        return videos;
    }

    public static List<String> getLiquidAttributes(ContentLayout layout) {
        List<String> keys = new ArrayList<>();
        for (ContentLayout node : nodes(layout, null)) {
            // Only TEXT and BUTTON nodes are scanned, so placeholders in any other node type are
            // ignored.
            if (node.content == null || !("TEXT".equals(node.type) || "BUTTON".equals(node.type))) continue;
            Matcher matcher = LIQUID.matcher(node.content);
            while (matcher.find()) {
                // Keys are trimmed, so {{ firstName }} and {{firstName}} both give firstName. {{
                // }} trims to empty and is skipped, and a repeated key is listed once, in
                // first-seen order.
                String key = matcher.group(1).trim();
                if (!key.isEmpty() && !keys.contains(key)) keys.add(key);
            }
        }
        return keys;
    }

    public static List<String> getLottieFiles(ContentLayout layout) {
        List<String> urls = new ArrayList<>();
        for (ContentLayout node : nodes(layout, "LOTTIE")) {
            if (node.content != null && !node.content.isEmpty()) urls.add(node.content);
        }
        return urls;
    }

    public static List<ContentLayout> getWebViews(ContentLayout layout) {
        // Returns the traversal's own list directly, which is new on every call, so the caller may
        // mutate it.
        return nodes(layout, "WEBVIEW");
    }

    /** The nodes of the tree of the given type (all nodes for null), depth first. */
    static List<ContentLayout> nodes(ContentLayout layout, String type) {
        List<ContentLayout> found = new ArrayList<>();
        collect(layout, type, found);
        return found;
    }

    static void collect(ContentLayout layout, String type, List<ContentLayout> found) {
        // A null node, whether the root or a child, ends that branch instead of throwing.
        if (layout == null) return;
        // A node is added before its children, which gives pre-order. For CONTAINER[IMAGE a,
        // CONTAINER[IMAGE b]] with type IMAGE, the result is [a, b].
        if (type == null || type.equals(layout.type)) found.add(layout);
        if (layout.children == null) return;
        for (ContentLayout child : layout.children) {
            collect(child, type, found);
        }
    }
}
