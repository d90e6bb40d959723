/*
 * Collects the resources a question modal needs. It gathers each question's layout tree, runs the
 * matching ResourceExtractor method over it and concatenates the results. Fonts are the exception:
 * they come from the SDK configuration rather than from the questions.
 */
package so.plotline.insights.Modal;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.FlowViews.ResourceExtractor;
import so.plotline.insights.Models.ContentLayout;
import so.plotline.insights.Models.FontResource;
import so.plotline.insights.Models.Question;
import so.plotline.insights.Plotline;

/**
 * Lists the resources of a question modal, in question order, as new mutable lists.
 */
public class ModalResourceUtils {

    /** Every question layout's images, then the thank-you image when there is one. */
    public static List<String> getImageUrls(List<Question> questions, String thankYouImageUrl) {
        List<String> urls = new ArrayList<>();
        for (ContentLayout layout : layouts(questions)) {
            urls.addAll(ResourceExtractor.getImageUrls(layout));
        }
        // The thank-you image goes last and is skipped when null or empty.
        if (thankYouImageUrl != null && !thankYouImageUrl.isEmpty()) urls.add(thankYouImageUrl);
        return urls;
    }

    /** The fonts listed in the config. */
    public static List<FontResource> getFontResources() {
        List<FontResource> fonts = Plotline.getInstance().getFonts();
        // Returns a copy, so a loader consuming the list leaves the configured list intact. A null
        // configuration gives an empty list.
        return fonts != null ? new ArrayList<>(fonts) : new ArrayList<>();
    }

    public static List<String> getLottieFiles(List<Question> questions) {
        List<String> urls = new ArrayList<>();
        for (ContentLayout layout : layouts(questions)) {
            // Nothing is deduplicated across questions, so a file used by two questions is listed
            // twice.
            urls.addAll(ResourceExtractor.getLottieFiles(layout));
        }
        return urls;
    }

    public static List<ContentLayout> getWebViews(List<Question> questions) {
        List<ContentLayout> webViews = new ArrayList<>();
        for (ContentLayout layout : layouts(questions)) {
            webViews.addAll(ResourceExtractor.getWebViews(layout));
        }
        return webViews;
    }

    static List<ContentLayout> layouts(List<Question> questions) {
        List<ContentLayout> layouts = new ArrayList<>();
        // A null question list, null questions and questions without a layout are all skipped, so
        // the extractors never receive a null root from here.
        if (questions == null) return layouts;
        for (Question question : questions) {
            if (question != null && question.layout != null) layouts.add(question.layout);
        }
        return layouts;
    }
}
