/*
 * Continues loading a step once its external content has been resolved. It reads
 * flowStep.contentLayout, extracts every kind of asset the layout needs and logs how many of each
 * there are. It then starts the image stage, passing a ResourceChainListener that carries the
 * remaining lists. The fields are public so that ResourceChainListener can read the context, step,
 * id and final listener from this object. An error from the content fetch goes straight to the
 * caller's listener.
 */
package so.plotline.insights.Helpers;

import android.content.Context;

import java.util.List;

import so.plotline.insights.FlowViews.ResourceExtractor;
import so.plotline.insights.Models.ContentLayout;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.FontResource;

public class ExternalContentListener implements ResourceLoader.ResourceLoaderListener {
    /**
     * Caller's listener. It gets the final onLoaded from the Lottie stage of the chain, and it
     * gets errors from the fetch or from the image stage.
     */
    public final ResourceLoader.ResourceLoaderListener listener;
    public final Context context;
    public final FlowStep flowStep;
    /**
     * Used only in timing logs; loadStepResources builds it as flowId/stepId.
     */
    public final String elementId;
    public ExternalContentListener(String elementId,
                                   FlowStep flowStep,
                                   Context context,
                                   ResourceLoader.ResourceLoaderListener listener) {
        this.elementId = elementId;
        this.flowStep = flowStep;
        this.context = context;
        this.listener = listener;
    }
    @Override
    public void onLoaded() {
        DebugHelper.log("PLW_TIMING [RES_EXTERNAL_CONTENT_END] elementId=" + elementId);
        // We have the content layout at this point, threfore let's load other assets
        List<String> imageResources = ResourceExtractor.getImageUrls(flowStep.contentLayout);
        List<FontResource> fontResources = ResourceExtractor.getFontResources(flowStep.contentLayout);
        List<ContentLayout> videoResources = ResourceExtractor.getVideos(flowStep.contentLayout);
        List<String> attributeResources = ResourceExtractor.getLiquidAttributes(flowStep.contentLayout);
        List<String> lottieResources = ResourceExtractor.getLottieFiles(flowStep.contentLayout);
        List<ContentLayout> contentLayouts = ResourceExtractor.getWebViews(flowStep.contentLayout);
        String audioUrl = flowStep.audioUrl;
        DebugHelper.log("PLW_TIMING [RES_COUNTS] elementId=" + elementId
                + " images=" + imageResources.size()
                + " fonts=" + fontResources.size()
                + " videos=" + videoResources.size()
                + " attrs=" + attributeResources.size()
                + " lottie=" + lottieResources.size()
                + " webviews=" + contentLayouts.size()
                + " audio=" + (audioUrl != null && !audioUrl.isEmpty()));

        DebugHelper.log("PLW_TIMING [RES_IMAGES_START] elementId=" + elementId
                + " count=" + imageResources.size());
        // The extracted lists are handed over and consumed, because each loader removes entries as
        // they finish.
        ResourceLoader.loadImages(context, imageResources, new ResourceChainListener(this, fontResources,
                videoResources, audioUrl, attributeResources, contentLayouts, lottieResources));

    }
    @Override
    public void onError(String error) {
        listener.onError(error);
    }
}
