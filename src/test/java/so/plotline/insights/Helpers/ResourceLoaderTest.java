/*
 * Exercises ResourceLoader's staged loading of flow steps, questions, slides, plain image lists
 * and concurrent step batches, using files served by StandIn. Attributes, external content, fonts,
 * videos, audio and images are finished first. Then web views are preloaded, and the test finishes
 * their pages by hand. Only after that do Lottie files load and the listener's single onLoaded
 * arrive. Rec gathers completions and error messages so tests can wait on either. Failure handling
 * follows Plotline's shouldEnableImageFail flag, and a concurrent batch reports either one
 * completion or only its first error.
 */
package so.plotline.insights.Helpers;

import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import java.io.File;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import so.plotline.insights.*;
import so.plotline.insights.Database.ClearWidgetDataTask;
import so.plotline.insights.FlowViews.MediaHelper;
import so.plotline.insights.Models.*;
import so.plotline.insights.Tasks.TaskRunner;

/**
 * Robolectric sets up the device screen from these qualifiers for every test in the class.
 */
@Config(qualifiers = "w1080dp-h2400dp")
public class ResourceLoaderTest extends SdkHarness {
    /**
     * Kept with the "~/" prefix; it is concatenated into JSON that then goes through j, which
     * swaps in the server address.
     */
    static final String FONT = "~/fonts/sample.ttf";

    /**
     * Callbacks can arrive on worker threads while the test thread polls, hence the atomic counter
     * and the copy-on-write list.
     */
    static class Rec implements ResourceLoader.ResourceLoaderListener {
        final AtomicInteger loaded = new AtomicInteger();
        final List<String> errors = new CopyOnWriteArrayList<>();
        public void onLoaded() { loaded.incrementAndGet(); }
        public void onError(String error) { errors.add(error); }
    }

    /** JSON written with single quotes; "~/" is the stand-in's address. */
    static String j(String json) throws Exception {
        return json.replace("~/", StandIn.base() + "/");
    }

    static FlowStep step(String json) throws Exception {
        return new FlowStep(new JSONObject(j(json)));
    }

    static ContentLayout layout(String json) throws Exception {
        return new ContentLayout(new JSONObject(j(json)));
    }

    /**
     * Calls the registered client's onPageFinished directly; this is how a test lets a preloaded
     * web view finish, which releases the loader's next stage.
     */
    static void finishPage(WebView view) { shadowOf(view).getWebViewClient().onPageFinished(view, ""); }

    /**
     * Polls the attribute table on the worker executor until firstName is stored, so later loads
     * that fill attributeMap find "Ada"; an exception during a poll counts as not yet.
     */
    void identifyAda() throws Exception {
        Plotline.identify(new JSONObject().put("firstName", "Ada"));
        waitFor(() -> {
            try { return !background(() -> Plotline.getInstance().getDb().attributeDao().getByKeys(List.of("firstName"))).isEmpty(); } catch (Exception e) { return false; }
        });
    }

    @Test
    public void stepResourcesLoadInOrder() throws Exception {
        initSdk();
        identifyAda();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlowStep external = step("{'hasExternalContent':true,'externalContentUrl':'~/layouts/banner.json'}");
        FlowStep remote = step("{'contentLayout':{'type':'VIDEO','videoMedia':{'url':'~/video/master.m3u8'}}}");
        Rec first = new Rec();
        // Both steps report to one listener, so it must reach two onLoaded calls, one per step.
        ResourceLoader.loadStepResources(activity, external, first);
        ResourceLoader.loadStepResources(activity, remote, first);
        waitFor(() -> first.loaded.get() == 2);
        assertEquals("Ada", external.attributeMap.get("firstName"));
        assertNotNull(MediaHelper.getCachedImage(activity, j("~/images/banner.png")));
        // The sizes are written into the step's own layout objects, which is why the test reads
        // them back from remote.contentLayout.
        assertEquals("1920x1080", remote.contentLayout.videoMedia.width + "x" + remote.contentLayout.videoMedia.height);

        // getVideoPath gives where clip.mp4 will be saved; its parent is the video cache
        // directory, which gets 17 extra files so the load has to trim it.
        String clip = MediaHelper.getVideoPath(activity, j("~/video/clip.mp4")), lottie = j("~/lottie/loader.json");
        File videos = new File(clip).getParentFile();
        for (int i = 0; i < 17; i++) new File(videos, "old" + i).createNewFile();
        // Metadata is registered under the clip's file path, so the shadow retriever reports 640
        // by 360 once the file is there.
        ShadowMediaMetadataRetriever.addMetadata(clip, METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(clip, METADATA_KEY_VIDEO_HEIGHT, "360");
        FlowStep step = step("{'audioUrl':'~/audio/chime.wav','audioDownloading':true,'contentLayout':{'children':["
                + "{'type':'TEXT','content':'Hi','font':{'name':'Sample','url':'" + FONT + "'}},"
                + "{'type':'VIDEO','videoMedia':{'url':'~/video/clip.mp4'}},{'type':'VIDEO','videoMedia':{'url':'~/video/missing.mp4'}},"
                + "{'type':'VIDEO','videoMedia':{'url':'~/video/master.m3u8'}},"
                + "{'type':'WEBVIEW','content':'~/page.html'},{'type':'LOTTIE','content':'~/lottie/loader.json'}]}}");
        Rec rec = new Rec();
        ResourceLoader.loadStepResources(activity, step, rec);
        List<ContentLayout> nodes = step.contentLayout.children;
        // Children are indexed 0 to 5 in JSON order; a preloaded web view on index 4, the WEBVIEW
        // node, means the loader has reached the web view stage.
        waitFor(() -> nodes.get(4).preloadedWebView != null);

        // At the web views: fonts, videos, audio and attributes are done, Lottie has not started.
        assertNotNull(TypefaceLoader.getCachedTypeface("Sample"));
        assertEquals("640x360", nodes.get(1).videoMedia.width + "x" + nodes.get(1).videoMedia.height);
        // Every video is sized; a failed download is an error and leaves no file to be taken as cached.
        assertTrue(nodes.get(2).videoMedia.hasError);
        assertFalse(new File(MediaHelper.getVideoPath(activity, j("~/video/missing.mp4"))).exists());
        assertEquals(1920, nodes.get(3).videoMedia.width);
        // After 17 old files and the downloaded clip, the directory has been trimmed to 15
        // entries.
        assertEquals(15, videos.list().length);
        // The step JSON set audioDownloading to true; it is cleared once the audio file has been
        // written.
        assertFalse(step.audioDownloading);
        assertTrue(new File(MediaHelper.getAudioPath(activity, j("~/audio/chime.wav"))).length() > 0);
        assertNull(LottieCache.getInstance().getCachedComposition(lottie));
        // No onLoaded yet, because the listener fires only after the page finishes and the Lottie
        // stage has run.
        assertEquals(0, rec.loaded.get());

        finishPage(nodes.get(4).preloadedWebView);
        finishPage(nodes.get(4).preloadedWebView); // a page may finish twice
        // Seeing one call and then a cached composition shows that the Lottie stage ran after the
        // page finished.
        waitFor(() -> rec.loaded.get() == 1);
        assertNotNull(LottieCache.getInstance().getCachedComposition(lottie));
    }

    @Test
    public void questionSlideAndFlowStepResources() throws Exception {
        initSdk();
        identifyAda();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Fonts listed on the Plotline instance load with question resources, which is why QFont
        // is cached even though no question layout names it.
        Plotline.getInstance().fonts = Arrays.asList(new FontResource(new JSONObject(j("{'name':'QFont','url':'" + FONT + "'}"))));
        Question image = new Question(), web = new Question();
        image.layout = layout("{'children':[{'type':'IMAGE','content':'~/images/card.png'},{'type':'LOTTIE','content':'~/lottie/loader.json'}]}");
        web.layout = layout("{'type':'WEBVIEW','content':'<html><body>Q</body></html>'}");
        Rec questions = new Rec();
        // The story image URL is passed apart from the questions; one onLoaded covers the whole
        // list, and it comes only after the HTML web view finishes.
        ResourceLoader.loadQuestionResources(activity, Arrays.asList(image, web), j("~/images/story1.png"), questions);
        waitFor(() -> web.layout.preloadedWebView != null);
        finishPage(web.layout.preloadedWebView);
        waitFor(() -> questions.loaded.get() == 1);
        assertNotNull(MediaHelper.getCachedImage(activity, j("~/images/story1.png")));
        assertNotNull(TypefaceLoader.getCachedTypeface("QFont"));
        assertNotNull(LottieCache.getInstance().getCachedComposition(j("~/lottie/loader.json")));

        Slide slide = new Slide();
        SlideItem item = new SlideItem();
        // The {{firstName}} placeholder makes the slide load fill slideStep's attributeMap, and
        // the item's HLS video is sized as it is for steps.
        slide.layout = layout("{'type':'TEXT','content':'Hi {{firstName}}'}");
        item.layout = layout("{'type':'VIDEO','videoMedia':{'url':'~/video/master.m3u8'}}");
        slide.items = Arrays.asList(item);
        FlowStep slideStep = new FlowStep();
        Rec slides = new Rec();
        ResourceLoader.loadSlideResources(activity, slide, slideStep, slides);
        waitFor(() -> slides.loaded.get() == 1);
        assertEquals("Ada", slideStep.attributeMap.get("firstName"));
        assertEquals(1920, item.layout.videoMedia.width);

        // Flow steps: a grouped widget of two steps with external content and audio each.
        JSONArray widgets = new JSONArray();
        // Two widgets on one element with allowMultiple, each with external content and its own
        // audio query, so each step downloads a separate file.
        for (int i = 1; i <= 2; i++) {
            widgets.put(new JSONObject(j("{'widgetId':'w" + i + "','clientElementId':'home_pair','scale':200,'flowStep':{'stepId':'s" + i
                    + "','clientElementId':'home_pair','allowMultiple':true,'hasExternalContent':true,"
                    + "'externalContentUrl':'~/layouts/banner.json','audioUrl':'~/audio/chime.wav?s=" + i + "'}}")));
        }
        background(() -> new ClearWidgetDataTask(widgets).doInBackground());
        PlotlineWidget widget = widget(activity, "home_pair");
        activity.setContentView(widget);
        waitFor(this::reportedNonZero);
        // The external layout's text appears once per step, with the identified name filled in.
        assertEquals(2, count(texts(widget).toString(), "Hello Ada, your offer is ready"));
        for (int i = 1; i <= 2; i++) {
            assertTrue(new File(MediaHelper.getAudioPath(activity, j("~/audio/chime.wav?s=" + i))).exists());
        }
    }

    @Test
    public void failuresFollowTheImageFlagAndOnlyTheFirstErrorIsReported() throws Exception {
        initSdk();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String missing = j("~/images/missing.png"), card = j("~/images/card.png");
        // Image failure off (as served): a failed image is passed over and later images still load.
        Rec images = new Rec();
        // The list is made mutable before it is handed over; with the flag off, the missing image
        // is skipped and the listener still gets one onLoaded.
        ResourceLoader.loadImages(activity, new ArrayList<>(Arrays.asList(missing, card)), images);
        waitFor(() -> images.loaded.get() == 1);
        assertNotNull(MediaHelper.getCachedImage(activity, card));

        // Image failure on: the step fails at its images and no later stage starts.
        Plotline.getInstance().shouldEnableImageFail = true;
        FlowStep step = step("{'audioUrl':'~/audio/chime.wav','contentLayout':{'children':[{'type':'IMAGE','content':'~/images/missing.png'}]}}");
        Rec failed = new Rec();
        ResourceLoader.loadStepResources(activity, step, failed);
        waitFor(() -> !failed.errors.isEmpty());
        // Exactly one error, naming the URL; the audio file never appears, so the audio stage did
        // not start.
        assertEquals("[Failed to load image: " + missing + "]", failed.errors.toString());
        assertFalse(new File(MediaHelper.getAudioPath(activity, j("~/audio/chime.wav"))).exists());

        // Concurrent external content: loaded once when all resolve, else the first error only.
        String ok = "{'hasExternalContent':true,'externalContentUrl':'~/layouts/banner.json'}", bad = ok.replace("banner", "none");
        Rec all = new Rec(), some = new Rec();
        ResourceLoader.loadStepsConcurrently(Arrays.asList(step(ok), step(ok)), all);
        FlowStep resolved = step(ok);
        // all gets two resolving steps; some gets one resolving step and two failing ones.
        ResourceLoader.loadStepsConcurrently(Arrays.asList(resolved, step(bad), step(bad)), some);
        // The wait also needs the shared executor to be idle, and the main looper is then drained,
        // so late callbacks from the failing batch are posted before both listeners are read.
        waitFor(() -> all.loaded.get() == 1 && resolved.contentLayout != null
                && ((ThreadPoolExecutor) TaskRunner.EXECUTOR).getActiveCount() == 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // some gets no onLoaded and a single error, even though two of its steps failed.
        assertEquals("1 0 [Content resolve failed]", all.loaded.get() + " " + some.loaded.get() + " " + some.errors);
    }
}
