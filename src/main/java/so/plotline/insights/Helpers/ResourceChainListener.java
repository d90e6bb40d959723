/*
 * Runs the rest of a step's asset loading after its images are in: fonts, videos, audio, liquid
 * attributes, web views and Lottie files. Each stage is started from the previous stage's
 * completion callback, so they load strictly one after another. It holds the asset lists that
 * ExternalContentListener extracted, and it reads the context, step, id and caller's listener from
 * that parent. Only the last stage reports to the caller's listener, so that onLoaded means the
 * whole step is ready.
 */
package so.plotline.insights.Helpers;

import android.content.Context;

import java.util.List;

import so.plotline.insights.Models.ContentLayout;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.FontResource;

public class ResourceChainListener implements ResourceLoader.ResourceLoaderListener {
    public final List<ContentLayout> videoResources;
    public final String audioUrl;
    public final List<FontResource> fontResources;
    public final List<String> attributeResources;
    public final List<ContentLayout> contentLayouts;
    public final List<String> lottieResources;
    /**
     * Source of context, flowStep, elementId and the final listener, which are read when onLoaded
     * runs.
     */
    public final ExternalContentListener parent;

    public ResourceChainListener(ExternalContentListener parent,
                                 List<FontResource> fontResources,
                                 List<ContentLayout> videoResources,
                                 String audioUrl,
                                 List<String> attributeResources,
                                 List<ContentLayout> contentLayouts,
                                 List<String> lottieResources) {
        this.parent = parent;
        this.fontResources = fontResources;
        this.videoResources = videoResources;
        this.audioUrl = audioUrl;
        this.attributeResources = attributeResources;
        this.contentLayouts = contentLayouts;
        this.lottieResources = lottieResources;
    }

    @Override
    public void onLoaded() {
        DebugHelper.log("PLW_TIMING [RES_IMAGES_END/FONTS_START] elementId=" + parent.elementId);
        Context context = parent.context;
        String elementId = parent.elementId;
        FlowStep flowStep = parent.flowStep;
        ResourceLoader.ResourceLoaderListener listener = parent.listener;
        // Load the remaining assets one after another: fonts, videos, audio, liquid attributes, web views, Lottie
        ResourceLoader.loadFonts(context, fontResources, () -> {
            DebugHelper.log("PLW_TIMING [RES_FONTS_END/VIDEO_START] elementId=" + elementId);
            ResourceLoader.loadVideos(context, videoResources, () -> {
                DebugHelper.log("PLW_TIMING [RES_VIDEO_END/AUDIO_START] elementId=" + elementId);
                // Audio gets the step so its download task can clear flowStep.audioDownloading.
                ResourceLoader.loadAudio(context, audioUrl, flowStep, () -> {
                    DebugHelper.log("PLW_TIMING [RES_AUDIO_END/LIQUID_START] elementId=" + elementId);
                    ResourceLoader.loadLiquidAttributes(context, attributeResources, flowStep, () -> {
                        DebugHelper.log("PLW_TIMING [RES_LIQUID_END/WEBVIEWS_START] elementId=" + elementId);
                        ResourceLoader.loadWebViews(context, contentLayouts, () -> {
                            DebugHelper.log("PLW_TIMING [RES_WEBVIEWS_END/LOTTIE_START] elementId=" + elementId);
                            // The caller's listener is passed directly, so no further callback
                            // runs after the Lottie stage.
                            ResourceLoader.loadLottieFiles(context, lottieResources, listener);
                        });
                    });
                });
            });
        });
    }


    @Override
    public void onError(String error) {
        // Reached from loadImages when an image fails and image failure is enabled; the later
        // stages are then never started.
        parent.listener.onError(error);
    }
}
