/*
 * Acts as the completion listener for loading the steps' external content, then drives a strictly
 * sequential resource pipeline. onLoaded gathers every step's resources with ResourceExtractor
 * into combined lists, then chains the ResourceLoader calls so that each stage starts only after
 * the previous one reports done. The outer listener is handed only to loadStepsResources, the last
 * stage.
 */
package so.plotline.insights.Helpers;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.FlowViews.ResourceExtractor;
import so.plotline.insights.Models.ContentLayout;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.FontResource;

/**
 * Runs once every step's external content is resolved. It then loads the resources of all the
 * steps' layouts: images, fonts, videos, liquid attributes, web views, Lottie, and finally each
 * step's audio, before it tells the listener. An image error goes straight to the listener.
 */
public class FlowStepsResourceListener implements ResourceLoader.ResourceLoaderListener {
    public final List<FlowStep> flowSteps;
    public final Context context;
    public final ResourceLoader.ResourceLoaderListener listener;

    public FlowStepsResourceListener(List<FlowStep> flowSteps, Context context, ResourceLoader.ResourceLoaderListener listener) {
        this.flowSteps = flowSteps;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onLoaded() {
        List<String> images = new ArrayList<>();
        List<FontResource> fonts = new ArrayList<>();
        List<ContentLayout> videos = new ArrayList<>();
        List<String> attributes = new ArrayList<>();
        List<ContentLayout> webViews = new ArrayList<>();
        List<String> lottieFiles = new ArrayList<>();
        // Images, videos, web views and Lottie files are concatenated across steps without
        // deduplication. Fonts are deduplicated only within each step, while liquid keys are
        // merged across all steps.
        for (FlowStep step : flowSteps) {
            // A step whose contentLayout is null contributes nothing, because the extractor
            // returns empty lists for a null tree.
            images.addAll(ResourceExtractor.getImageUrls(step.contentLayout));
            fonts.addAll(ResourceExtractor.getFontResources(step.contentLayout));
            videos.addAll(ResourceExtractor.getVideos(step.contentLayout));
            for (String key : ResourceExtractor.getLiquidAttributes(step.contentLayout)) {
                // Keeps each key once across steps, in first-seen order. Steps using [name] and
                // [name, city] give [name, city].
                if (!attributes.contains(key)) attributes.add(key);
            }
            webViews.addAll(ResourceExtractor.getWebViews(step.contentLayout));
            lottieFiles.addAll(ResourceExtractor.getLottieFiles(step.contentLayout));
        }
        // Only image loading has its own error path. The later stages take single-method callbacks
        // that only continue the chain.
        ResourceLoader.loadImages(context, images, new ResourceLoader.ResourceLoaderListener() {
            @Override
            public void onLoaded() {
                // The order is fixed: fonts, videos, liquid attributes, web views, Lottie, then
                // the per-step resources. Each stage captures the lists built above, so those
                // lists must not be reused elsewhere while the chain runs.
                ResourceLoader.loadFonts(context, fonts, () ->
                        ResourceLoader.loadVideos(context, videos, () ->
                                ResourceLoader.loadLiquidAttributesForSteps(context, attributes, flowSteps, () ->
                                        ResourceLoader.loadWebViews(context, webViews, () ->
                                                ResourceLoader.loadLottieFiles(context, lottieFiles, () ->
                                                        ResourceLoader.loadStepsResources(context, flowSteps, listener))))));
            }

            @Override
            public void onError(String error) {
                listener.onError(error);
            }
        });
    }

    @Override
    public void onError(String error) {
        // Forwards an external-content failure unchanged. In that case none of the resources above
        // are loaded.
        listener.onError(error);
    }
}
