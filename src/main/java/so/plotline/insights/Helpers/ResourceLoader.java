/*
 * Loads and caches the assets that flow steps, slides and question modals need, and reports
 * completion through ResourceLoaderListener callbacks. Each per-kind loader handles the first
 * entry of its list, removes it when done and calls itself again, so a list is loaded one item at
 * a time and is emptied as it goes, with onLoaded called once nothing is left. loadStepResources,
 * loadSlideResources and loadQuestionResources nest these loaders in a fixed order.
 * loadStepsConcurrently, loadLiquidAttributesForSteps and loadStepsResources instead start one job
 * per step at once and report once, after every job has loaded or at the first error. Downloads
 * and measurements run as AsyncTasks through TaskRunner, and web views advance from their page
 * callbacks.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import so.plotline.insights.Database.AttributeEntry;
import so.plotline.insights.FlowViews.LottieLoadListener;
import so.plotline.insights.FlowViews.MediaHelper;
import so.plotline.insights.FlowViews.ResourceExtractor;
import so.plotline.insights.FlowViews.Stories.StoryVideoCallback;
import so.plotline.insights.FlowViews.WebView.PlotlineWebView;
import so.plotline.insights.Models.ContentLayout;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.FontResource;
import so.plotline.insights.Models.Question;
import so.plotline.insights.Models.Slide;
import so.plotline.insights.Models.SlideItem;
import so.plotline.insights.Models.VideoMedia;
import so.plotline.insights.Modal.ModalResourceUtils;
import so.plotline.insights.Network.ContentFetcher;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.AttributeLoadTask;
import so.plotline.insights.Tasks.TaskRunner;

/**
 * Utility class for loading resources
 */
public class ResourceLoader {

    /**
     * Completion contract for every loader. onError defaults to logging only, so an implementation
     * that overrides just onLoaded never passes errors on.
     */
    public interface ResourceLoaderListener {
        void onLoaded();

        default void onError(String error) {
            DebugHelper.log(error);
        }
    }



    public static void loadImages(Context context, List<String> resourceStrings,
                                  ResourceLoaderListener resourceLoaderListener) {
        // A null listener turns the call into a no-op, and nothing is loaded.
        if (resourceLoaderListener == null) return;
        if (resourceStrings == null || resourceStrings.size() == 0) {
            resourceLoaderListener.onLoaded();
            return;
        }

        // Only the head URL is requested; the rest follow through recursion once it finishes.
        final String imageUrl = resourceStrings.get(0);
        MediaHelper.loadImage(imageUrl, context, new MediaHelper.MediaLoadCallback() {
            @Override
            public void onLoaded() {
                // Removes one occurrence per load. With ["a", "a"], "a" is loaded, one copy is
                // removed, "a" is loaded again, and the list empties before onLoaded. If the URL
                // has vanished from the list, the chain stops here and reports loaded at once.
                if (resourceStrings.contains(imageUrl)) {
                    resourceStrings.remove(imageUrl);
                    ResourceLoader.loadImages(context, resourceStrings, resourceLoaderListener);
                } else {
                    resourceLoaderListener.onLoaded();
                }
            }

            @Override
            public void onFailed() {
                DebugHelper.log("Image Failed for resource: " + imageUrl);
                // With image failure disabled, a failed image is passed over like a loaded one and
                // the URLs after it are still attempted.
                if (Plotline.getInstance().getShouldEnableImageFail()) {
                    resourceLoaderListener.onError("Failed to load image: " + imageUrl);
                } else {
                    onLoaded();
                }
            }
        });
    }

    /**
     * Downloads one step's audio file in the background. It reports onLoaded after doInBackground
     * returns, whether or not the download succeeded, and it never calls onError.
     */
    public static class AudioDownloadTask extends AsyncTask<Void, Void, Void> {
        public Context context = null;
        public ResourceLoaderListener resourceLoaderListener;
        public String audioUrl;
        public FlowStep flowStep;

        public AudioDownloadTask(Context context, String audioUrl,
                                 ResourceLoaderListener resourceLoaderListener,
                                 FlowStep flowStep) {
            this.context = context;
            this.resourceLoaderListener = resourceLoaderListener;
            this.audioUrl = audioUrl;
            this.flowStep = flowStep;
        }
        @Override
        public Void doInBackground(Void... voids) {
            try {
                String audioLocalPath = MediaHelper.getAudioPath(context, audioUrl);
                // With no local path nothing is fetched and audioDownloading keeps its value, but
                // the listener is still told the audio is loaded.
                if (audioLocalPath == null) return null;
                File file = new File(audioLocalPath);
                if (file.exists()) {
                    file.delete();
                }
                downloadFile(audioUrl, audioLocalPath);
                // Cleared only after a complete download; any exception skips this line and leaves
                // the flag as it was.
                flowStep.audioDownloading = false;
            } catch (Exception e) {
                // Do nothing
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread once the background work ends, so the next stage of a chain
            // starts there.
            resourceLoaderListener.onLoaded();
        }
    }

    /**
     * Streams the URL body into the local path with a plain GET, deleting any existing file first.
     * A null path returns without making a request. Network and I/O errors propagate to the
     * caller, after the streams are closed and the partial file is deleted.
     */
    public static void downloadFile(String videoUrl, String videoLocalPath) throws Exception {
        if (videoLocalPath == null) return;
        File file = new File(videoLocalPath);
        if (file.exists()) {
            file.delete();
        }
        URL url = new URL(videoUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.connect();

        // The file is opened before the response stream, so an HTTP error status thrown by
        // getInputStream still reaches the catch and the empty file is deleted.
        try (FileOutputStream fos = new FileOutputStream(file);
             InputStream is = connection.getInputStream()) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) != -1) {
                fos.write(buffer, 0, length);
            }
        } catch (Exception e) {
            file.delete();
            throw e;
        } finally {
            connection.disconnect();
        }
    }

    public static void loadAudio(Context context, String url, FlowStep flowStep, ResourceLoaderListener resourceLoaderListener) {
        // A missing URL completes synchronously on the caller's thread; otherwise completion comes
        // from the task's onPostExecute.
        if (url == null || url.isEmpty()) {
            resourceLoaderListener.onLoaded();
        } else {
            TaskRunner.execute(new AudioDownloadTask(context, url, resourceLoaderListener, flowStep));
        }
    }

    public static void loadWebViews(Context context, List<ContentLayout> contentLayouts,
                                    ResourceLoaderListener resourceLoaderListener) {
        // Web views are preloaded one at a time. The head layout gets a PlotlineWebView stored on
        // it, and the next layout starts only from that view's page-finished callback.
        if (contentLayouts.size() == 0) {
            resourceLoaderListener.onLoaded();
            return;
        }
        PlotlineWebView preloadWebView;
        try {
            preloadWebView = new PlotlineWebView(context, contentLayouts.get(0));
        } catch (Exception e) {
            // A layout whose view cannot be built is dropped without a preloadedWebView, and the
            // chain moves on to the next one.
            DebugHelper.logException(e);
            contentLayouts.remove(0);
            ResourceLoader.loadWebViews(context, contentLayouts, resourceLoaderListener);
            return;
        }

        preloadWebView.setPreloaded(true);

        // The view is stored on the layout object taken from the caller's list.
        contentLayouts.get(0).preloadedWebView = preloadWebView;

        // The chain advances only from the page's first onPageFinished, so a page that never
        // finishes holds back the remaining layouts and the listener.
        preloadWebView.setWebViewClient(new WebViewClient() {
            // Per-view flag. onPageFinished can fire more than once for a page, for example across
            // redirects, and without this check one page would remove two layouts.
            boolean finished = false;

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (finished) return;
                finished = true;
                // Assumes the head of the list is still this view's layout, as nothing else in
                // this chain removes from it.
                contentLayouts.remove(0);
                ResourceLoader.loadWebViews(context, contentLayouts, resourceLoaderListener);
            }
        });
    }

    public static void loadLottieFiles(Context context, List<String> lottieUrls, ResourceLoaderListener resourceLoaderListener) {
        if (resourceLoaderListener == null) return;
        if (lottieUrls == null || lottieUrls.isEmpty()) {
            resourceLoaderListener.onLoaded();
            return;
        }

        String lottieUrl = lottieUrls.get(0);
        // The chain advances only when this listener's onLoaded fires, and the URL is then removed
        // as in loadImages.
        LottieCache.getInstance().preloadAnimation(context, lottieUrl, new LottieLoadListener() {
            @Override
            public void onLoaded() {
                if (lottieUrls.contains(lottieUrl)) {
                    lottieUrls.remove(lottieUrl);
                    ResourceLoader.loadLottieFiles(context, lottieUrls, resourceLoaderListener);
                } else {
                    resourceLoaderListener.onLoaded();
                }
            }
        });
    }

    /**
     * Uses the same consume-and-recurse pattern as loadImages, one StoryVideoTask per layout. A
     * failed video sets hasError and the chain goes on, so a video problem never stops it.
     */
    public static void loadVideos(Context context, List<ContentLayout> contentLayouts,
                                  ResourceLoaderListener resourceLoaderListener) {
        if (contentLayouts.size() == 0) {
            resourceLoaderListener.onLoaded();
            return;
        }
        ContentLayout contentLayout = contentLayouts.get(0);
        StoryVideoTask storyVideoTask = new StoryVideoTask(context, VideoMedia.getVideoUrl(contentLayout), new StoryVideoCallback() {
            @Override
            public void onLoaded(String videoPath, int videoHeight, int videoWidth) {
                // Measured size is stored on the layout's videoMedia. The callback receives height
                // before width, matching how onPostExecute calls it.
                contentLayout.videoMedia.width = videoWidth;
                contentLayout.videoMedia.height = videoHeight;
                contentLayout.videoMedia.hasError = false;
                contentLayouts.remove(0);
                ResourceLoader.loadVideos(context, contentLayouts, resourceLoaderListener);
            }

            @Override
            public void onError(Exception e) {
                contentLayout.videoMedia.hasError = true;
                contentLayouts.remove(0);
                ResourceLoader.loadVideos(context, contentLayouts, resourceLoaderListener);
            }
        });
        // Callbacks arrive from the task's onPostExecute, so each next video starts on the main
        // thread.
        TaskRunner.execute(storyVideoTask);
    }

    public static void loadFonts(Context context, List<FontResource> fontResources, ResourceLoaderListener resourceLoaderListener) {
        if (resourceLoaderListener == null) return;
        if (fontResources == null || fontResources.size() == 0) {
            resourceLoaderListener.onLoaded();
            return;
        }

        FontResource fontResource = fontResources.get(0);
        // The returned typeface is not used here. The chain advances on every callback, and a font
        // already gone from the list ends the chain early with onLoaded.
        TypefaceLoader.loadTypeface(context, fontResource, typeface -> {
            if (fontResources.contains(fontResource)) {
                fontResources.remove(fontResource);
                ResourceLoader.loadFonts(context, fontResources, resourceLoaderListener);
            } else {
                resourceLoaderListener.onLoaded();
            }
        });
    }

    public static void loadLiquidAttributes(Context context, List<String> liquidAttributes,
                                            FlowStep flowStep, ResourceLoaderListener
                                                    resourceLoaderListener) {
        if (resourceLoaderListener == null) return;
        if (liquidAttributes == null || liquidAttributes.isEmpty()) {
            resourceLoaderListener.onLoaded();
            return;
        }

        // One task loads all keys at once. The map is rebuilt from the returned entries, and a
        // repeated key keeps the last value seen.
        TaskRunner.execute(new AttributeLoadTask(liquidAttributes, null, (attributes, events) -> {
            Map<String, String> attrMap = new HashMap<>();
            for (AttributeEntry attr : attributes) {
                attrMap.put(attr.key, attr.value);
            }
            // The step's map is replaced, not merged, so a second call on the same step drops keys
            // from the first call.
            flowStep.attributeMap = attrMap;
            flowStep.liquidAttributes = liquidAttributes;
            resourceLoaderListener.onLoaded();
        }));
    }

    /**
     * Resolves a video's display size. Remote videos are never downloaded; the first advertised
     * size that fits the screen is used. Local videos are downloaded into the cache when missing
     * and then measured. Any exception is reported through the callback's onError.
     */
    public static class StoryVideoTask extends AsyncTask<Void, Void, Void> {

        public StoryVideoCallback storyVideoCallback;
        public Context context;
        public String videoUrl;
        /**
         * Stay 0 when no remote size fits or the size list is empty. Zero passes the screen check
         * in onPostExecute, so such a video is reported loaded at 0x0.
         */
        public int videoWidth = 0;
        public int videoHeight = 0;
        public Exception error = null;
        /**
         * Upper bound on files kept in the storyVideos directory by trimVideoCache.
         */
        public int maxStoredVideos = 15;

        public StoryVideoTask(Context context, String videoUrl,
                              StoryVideoCallback storyVideoCallback) {
            this.context = context;
            this.videoUrl = videoUrl;
            this.storyVideoCallback = storyVideoCallback;
        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                Pair<Integer, Integer> screenSize = MediaHelper.getScreenSize();

                int videoWidth, videoHeight;
                if (VideoMedia.isRemoteVideo(videoUrl)) {
                    List<VideoSizeReader.Size> sizes = VideoSizeReader.getSizes(videoUrl);
                    // Both sides are checked against the larger screen side, so orientation is
                    // ignored. On a 1080x2400 screen, screenMax is 2400, a 1920x1080 size fits,
                    // and 3840x2160 is skipped.
                    int screenMax = Math.max(screenSize.first, screenSize.second);
                    if (!sizes.isEmpty()) {
                        // Pick the first size that fits within the screen
                        for (VideoSizeReader.Size size : sizes) {
                            videoWidth = size.width;
                            videoHeight = size.height;
                            if (videoWidth > screenMax || videoHeight > screenMax)
                                continue;
                            this.videoWidth = videoWidth;
                            this.videoHeight = videoHeight;
                            break;
                        }
                    }
                } else {
                    String videoLocalPath = MediaHelper.getVideoPath(context, videoUrl);
                    File videoFile = new File(videoLocalPath);
                    if (videoLocalPath != null) {
                        if (!videoFile.exists()) {
                            // The cache is trimmed before the new file arrives. With 20 files, 5
                            // are deleted, the download adds one, and 16 remain.
                            trimVideoCache();
                            downloadFile(videoUrl, videoLocalPath);
                        }
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            retriever.setDataSource(videoLocalPath);
                            // A missing width or height makes parseInt throw, which sends control
                            // to the catch and deletes the cached file.
                            this.videoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                            this.videoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                        } finally {
                            // Released on every path, including a parse failure.
                            retriever.release();
                        }
                    }
                }


            } catch (Exception e) {
                // Reported as an error in onPostExecute. A local file that could not be measured
                // is deleted, so it is not taken as cached next time.
                error = e;
                String videoLocalPath = MediaHelper.getVideoPath(context, videoUrl);
                if (videoLocalPath != null && !VideoMedia.isRemoteVideo(videoUrl))
                    new File(videoLocalPath).delete();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                Pair<Integer, Integer> screenSize = MediaHelper.getScreenSize();
                int screenMax = Math.max(screenSize.first, screenSize.second);
                // A background error takes precedence over any size check.
                if (error != null) {
                    this.storyVideoCallback.onError(error);
                    return;
                }
                // Remote sizes were already filtered against the screen, so this mainly rejects
                // local files measured larger than the screen. Those are reported as corrupted
                // rather than loaded.
                if (this.videoWidth > screenMax || this.videoHeight > screenMax) {
                    this.storyVideoCallback.onError(new Exception("Video Corrupted"));
                    return;
                }
                // Remote videos report their URL as the path; local ones report the cache path.
                if(VideoMedia.isRemoteVideo(videoUrl)) {
                    storyVideoCallback.onLoaded(videoUrl, videoHeight, videoWidth);
                } else {
                    String videoPath = MediaHelper.getVideoPath(context, videoUrl);
                    storyVideoCallback.onLoaded(videoPath, videoHeight, videoWidth);
                }
            } catch (Exception e) {
                this.storyVideoCallback.onError(e);
            }
        }

        /**
         * Limits the storyVideos directory to maxStoredVideos entries. Files are sorted newest
         * first by lastModified, and every entry from index maxStoredVideos onward is deleted; 20
         * files means the 5 oldest are removed. If the directory is missing, listFiles returns
         * null, and the resulting exception is only logged.
         */
        public final void trimVideoCache() {
            File storyVideoDirectory = new File(context.getFilesDir(), "storyVideos");

            try {
                File[] files = storyVideoDirectory.listFiles();

                DebugHelper.log("Number of files: " + files.length);
                if (files.length > maxStoredVideos) {
                    Arrays.sort(files, new Comparator<File>() {
                        public int compare(File f1, File f2) {
                            return Long.compare(f2.lastModified(), f1.lastModified());
                        }
                    });
                    List<File> fileList = Arrays.asList(Arrays.copyOfRange(files, maxStoredVideos, files.length));
                    for (File file : fileList) {
                        if (!file.delete()) {
                            DebugHelper.log("Error Removing File:" + file.getPath());
                        }
                    }
                }
            } catch (Exception e) {
                DebugHelper.log("Error reading contents of storyVideos directory: " + e.getMessage());
            }
        }

    }

    /**
     * Fetches the step's layout from externalContentUrl and installs it as flowStep.contentLayout.
     * A step without external content or without a URL completes synchronously and keeps its
     * existing layout.
     */
    public static void loadExternalContent(FlowStep flowStep,
                                           ResourceLoaderListener resourceLoaderListener) {

        if (!flowStep.hasExternalContent) {
            resourceLoaderListener.onLoaded();
            return;
        }

        String url = flowStep.externalContentUrl;
        if (url == null || url.isEmpty()) {
            resourceLoaderListener.onLoaded();
            return;
        }

        ContentFetcher.ContentFetchCallback callback = new ContentFetcher.ContentFetchCallback() {
            @Override
            public void onFetched(JSONObject content, boolean isAborted) {
                // Aborted, empty or layout-less responses each end with onError, and contentLayout
                // is left unchanged.
                if (isAborted) {
                    resourceLoaderListener.onError("Content resolve aborted");
                    return;
                }
                if (content == null) {
                    resourceLoaderListener.onError("Content resolve failed");
                    return;
                }
                JSONObject layoutJson = content.optJSONObject("layout");
                if (layoutJson == null) {
                    resourceLoaderListener.onError("Content resolve failed");
                    return;
                }
                ContentLayout contentLayout = new ContentLayout(layoutJson);
                // Set before posting, so the listener sees the new layout when onLoaded runs.
                flowStep.contentLayout = contentLayout;
                // Success is posted to the main looper, whatever thread the fetcher calls back on.
                // Errors are reported directly on the callback's thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(resourceLoaderListener::onLoaded);

            }
        };
        ContentFetcher.fetch(flowStep, url, callback);
    }

    /**
     * Loads modal question assets in the order images, fonts, web views, Lottie; videos, audio and
     * liquid attributes are not loaded. Only the image stage forwards errors to the caller; the
     * font and web view stages use the default onError.
     */
    public static void loadQuestionResources(Context context, List<Question> questions, String thankYouImageUrl,
                                             ResourceLoaderListener resourceLoaderListener) {
        List<String> imageResources = ModalResourceUtils.getImageUrls(questions, thankYouImageUrl);
        List<FontResource> fontResources = ModalResourceUtils.getFontResources();
        List<String> lottieResources = ModalResourceUtils.getLottieFiles(questions);
        List<ContentLayout> contentLayouts = ModalResourceUtils.getWebViews(questions);

        loadImages(context, imageResources, new ResourceLoaderListener() {
            @Override
            public void onLoaded() {
                loadFonts(context, fontResources, new ResourceLoaderListener() {
                    @Override
                    public void onLoaded() {
                        loadWebViews(context, contentLayouts, new ResourceLoaderListener() {
                            @Override
                            public void onLoaded() {
                                loadLottieFiles(context, lottieResources, resourceLoaderListener);
                            }
                        });
                    }
                });
            }

            @Override
            public void onError(String error) {
                resourceLoaderListener.onError(error);
            }
        });
    }

    public static void loadStepResources(Context context, FlowStep flowStep,
                                         ResourceLoaderListener resourceLoaderListener) {
        // For example, flowId f1 and stepId s2 give "f1/s2".
        String elementId = flowStep != null
                ? flowStep.flowId + "/" + flowStep.stepId
                : "null";
        DebugHelper.log("PLW_TIMING [RES_LOAD_START] elementId=" + elementId
                + " hasExternalContent=" + (flowStep != null && flowStep.hasExternalContent));

        DebugHelper.log("PLW_TIMING [RES_EXTERNAL_CONTENT_START] elementId=" + elementId);
        // External content comes first because the layout it installs is what
        // ExternalContentListener extracts assets from.
        loadExternalContent(flowStep, new ExternalContentListener(elementId, flowStep, context, resourceLoaderListener));
    }

    public static void loadSlideResources(Context context, Slide slide, FlowStep flowStep,
                                          ResourceLoaderListener resourceLoaderListener) {
        // Fresh lists owned by this call, since the loaders remove entries as they go. Assets from
        // the slide layout and from each item layout are concatenated, and duplicates are kept.
        ArrayList<String> imageResources = new ArrayList<>();
        ArrayList<FontResource> fontResources = new ArrayList<>();
        ArrayList<ContentLayout> videoResources = new ArrayList<>();
        ArrayList<String> attributeResources = new ArrayList<>();
        ArrayList<String> lottieResources = new ArrayList<>();
        ArrayList<ContentLayout> contentLayouts = new ArrayList<>();

        if (slide.layout != null) {
            imageResources.addAll(ResourceExtractor.getImageUrls(slide.layout));
            fontResources.addAll(ResourceExtractor.getFontResources(slide.layout));
            videoResources.addAll(ResourceExtractor.getVideos(slide.layout));
            attributeResources.addAll(ResourceExtractor.getLiquidAttributes(slide.layout));
            lottieResources.addAll(ResourceExtractor.getLottieFiles(slide.layout));
            contentLayouts.addAll(ResourceExtractor.getWebViews(slide.layout));
        }

        if (slide.items != null) {
            for (SlideItem item : slide.items) {
                if (item.layout != null) {
                    imageResources.addAll(ResourceExtractor.getImageUrls(item.layout));
                    fontResources.addAll(ResourceExtractor.getFontResources(item.layout));
                    videoResources.addAll(ResourceExtractor.getVideos(item.layout));
                    attributeResources.addAll(ResourceExtractor.getLiquidAttributes(item.layout));
                    lottieResources.addAll(ResourceExtractor.getLottieFiles(item.layout));
                    contentLayouts.addAll(ResourceExtractor.getWebViews(item.layout));
                }

            }
        }

        // Order is images, fonts, videos, liquid attributes, web views, Lottie, with no audio
        // stage. Only the image stage forwards errors to the caller.
        loadImages(context, imageResources, new ResourceLoaderListener() {
            @Override
            public void onLoaded() {
                loadFonts(context, fontResources, new ResourceLoaderListener() {
                    @Override
                    public void onLoaded() {
                        loadVideos(context, videoResources, new ResourceLoaderListener() {
                            @Override
                            public void onLoaded() {
                                // Attribute values are written to the given flowStep, not to the
                                // slide.
                                ResourceLoader.loadLiquidAttributes(context, attributeResources, flowStep, new ResourceLoaderListener() {
                                    @Override
                                    public void onLoaded() {
                                        loadWebViews(context, contentLayouts, new ResourceLoaderListener() {
                                            @Override
                                            public void onLoaded() {
                                                loadLottieFiles(context, lottieResources, resourceLoaderListener);
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });
            }

            @Override
            public void onError(String error) {
                resourceLoaderListener.onError(error);
            }
        });
    }

    /**
     * Only external content is fetched here, for all steps at once. The combined result goes to a
     * FlowStepsResourceListener built with the same steps, context and caller listener.
     */
    public static void loadFlowSteps(Context context, List<FlowStep> flowSteps,
                                     ResourceLoaderListener resourceLoaderListener) {
        FlowStepsResourceListener flowStepsResourceListener =
                new FlowStepsResourceListener(flowSteps, context, resourceLoaderListener);
        loadStepsConcurrently(flowSteps, flowStepsResourceListener);
    }

    public static void loadStepsConcurrently(List<FlowStep> flowSteps,
                                            ResourceLoaderListener resourceLoaderListener) {
        // An empty list completes at once; without this check the count below could never reach
        // its target.
        if (flowSteps.isEmpty()) {
            resourceLoaderListener.onLoaded();
            return;
        }
        // Counters are shared by all the per-step listeners. With 3 steps, the caller's onLoaded
        // fires on the third success, in any order, unless a failure came first. The size is read
        // at callback time, so the list must not change size while loading.
        AtomicInteger completedCount = new AtomicInteger(0);
        AtomicBoolean failed = new AtomicBoolean(false);
        for (FlowStep step : flowSteps) {
            loadExternalContent(step, new ResourceLoaderListener() {
                @Override
                public void onLoaded() {
                    int count = completedCount.incrementAndGet();
                    if (count == flowSteps.size() && !failed.get()) {
                        resourceLoaderListener.onLoaded();
                    }
                }
                @Override
                public void onError(String error) {
                    // compareAndSet makes only the first error reach the caller; later errors and
                    // the final onLoaded are both suppressed.
                    if (failed.compareAndSet(false, true)) {
                        resourceLoaderListener.onError(error);
                    }
                }
            });
        }
    }

    public static void loadLiquidAttributesForSteps(Context context,
                                                   List<String> liquidAttributes,
                                                   List<FlowStep> flowSteps,
                                                   ResourceLoaderListener resourceLoaderListener) {
        // Nothing to load when either list is empty, so the call completes at once.
        if (flowSteps.isEmpty() || liquidAttributes.isEmpty()) {
            resourceLoaderListener.onLoaded();
            return;
        }
        AtomicInteger completedCount = new AtomicInteger(0);
        AtomicBoolean failed = new AtomicBoolean(false);
        for (FlowStep flowStep : flowSteps) {
            // Every step gets the same list object and its own attribute map, as
            // loadLiquidAttributes stores both on the step.
            loadLiquidAttributes(context, liquidAttributes, flowStep, new ResourceLoaderListener() {
                @Override
                public void onLoaded() {
                    int count = completedCount.incrementAndGet();
                    if (count == flowSteps.size() && !failed.get()) {
                        resourceLoaderListener.onLoaded();
                    }
                }
                @Override
                public void onError(String error) {
                    if (failed.compareAndSet(false, true)) {
                        resourceLoaderListener.onError(error);
                    }
                }
            });
        }
    }

    public static void loadStepsResources(Context context, List<FlowStep> flowSteps,
                                          ResourceLoaderListener resourceLoaderListener) {
        if (flowSteps.isEmpty()) {
            resourceLoaderListener.onLoaded();
            return;
        }
        AtomicInteger completedCount = new AtomicInteger(0);
        AtomicBoolean failed = new AtomicBoolean(false);
        for (FlowStep flowStep : flowSteps) {
            // Steps without an audio URL count as done at once, synchronously within this loop.
            loadAudio(context, flowStep.audioUrl, flowStep, new ResourceLoaderListener() {
                @Override
                public void onLoaded() {
                    int count = completedCount.incrementAndGet();
                    if (count == flowSteps.size() && !failed.get()) {
                        resourceLoaderListener.onLoaded();
                    }
                }
                @Override
                public void onError(String error) {
                    if (failed.compareAndSet(false, true)) {
                        resourceLoaderListener.onError(error);
                    }
                }
            });
        }
    }
}
