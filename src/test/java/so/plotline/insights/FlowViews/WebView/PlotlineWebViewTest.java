/*
 * Robolectric tests of PlotlineWebView, inside a widget step and on its own. The first test
 * renders a step with an inline HTML page and a URL page and finishes each load by hand. It then
 * checks what each view loaded, a bridge click, full-screen video in a dialog, and that detaching
 * leaves the preloaded views alive. The second test checks that the bridge uses the listener and
 * flow step current at click time, and that detaching destroys only views not marked preloaded.
 */
package so.plotline.insights.FlowViews.WebView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import so.plotline.insights.*;
import so.plotline.insights.Models.*;

public class PlotlineWebViewTest extends SdkHarness {

    static PlotlineWebView.JsBridge bridge(PlotlineWebView view) {
        // The bridge is the object registered under the JavaScript name Plotline; the cast fails
        // if another type was registered.
        return (PlotlineWebView.JsBridge) shadowOf(view).getJavascriptInterface("Plotline");
    }

    @Test
    public void webViewStepShowsPagesPassesClicksAndPlaysVideoFullScreen() throws Exception {
        initSdk();
        String base = StandIn.base(), html = "<html><body>Hi</body></html>";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlotlineWidget widget = widget(activity, "home_web");
        activity.setContentView(widget);
        waitFor(() -> !sizes.isEmpty());
        WidgetData data = new WidgetData(new JSONObject(("{'widgetId':'w_web','clientElementId':'home_web','scale':150,"
                + "'flowStep':{'stepId':'s_web','clientElementId':'home_web','contentLayout':{'children':[{'type':'WEBVIEW','content':'" + html + "','webConfig':{'baseUrl':'~'},'height':80},"
                + "{'type':'WEBVIEW','content':'~/page.html','height':80}]}}}").replace("~", base)));
        widget.renderSingleWidget(false, data);
        List<ContentLayout> pages = data.flowStep.contentLayout.children;
        for (ContentLayout page : pages) {
            waitFor(() -> page.preloadedWebView != null);
            // onPageFinished is called by hand because Robolectric's WebView loads no pages.
            shadowOf(page.preloadedWebView).getWebViewClient().onPageFinished(page.preloadedWebView, "");
        }
        waitFor(this::reportedNonZero);
        PlotlineWebView inline = pages.get(0).preloadedWebView, remote = pages.get(1).preloadedWebView;
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(inline).getLastLoadDataWithBaseURL();
        // Joining data and base URL checks both arguments of loadDataWithBaseURL in one assertion.
        assertEquals(html + base, loaded.data + loaded.baseUrl);
        assertEquals(base + "/page.html", shadowOf(remote).getLastLoadedUrl());
        assertTrue(inline.isAttachedToWindow() && remote.isAttachedToWindow());

        // One TRACK_EVENT click sends two events: the named web_clicked event and a generic click
        // event.
        bridge(remote).onClick("BUTTON", "TRACK_EVENT", "{\"eventName\":\"web_clicked\"}", "ANDROID", false, false);
        String events = receivedEvents();
        assertEquals(1, count(events, "\"eventName\":\"web_clicked\""));
        assertEquals(1, count(events, "\"eventName\":\"click\""));

        WebChromeClient chrome = shadowOf(inline).getWebChromeClient();
        View video = new View(activity);
        AtomicBoolean hidden = new AtomicBoolean();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        chrome.onShowCustomView(video, () -> hidden.set(true));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The video view sits in the dialog's decor view; hiding it dismisses the dialog and runs
        // the callback given to onShowCustomView.
        assertSame(dialog.getWindow().getDecorView(), video.getParent());
        chrome.onHideCustomView();
        assertFalse(dialog.isShowing());
        assertTrue(hidden.get());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation()); // the lock is restored

        activity.setContentView(new FrameLayout(activity));
        // Replacing the content detaches the widget, but neither preloaded page view is destroyed.
        assertFalse(inline.isAttachedToWindow() || shadowOf(inline).wasDestroyCalled() || shadowOf(remote).wasDestroyCalled());
    }

    @Test
    public void bridgeReachesTheListenerSetAtClickTimeAndDetachDestroysOnlyUnpreloadedViews() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContentLayout page = new ContentLayout(new JSONObject().put("type", "WEBVIEW").put("content", "http://127.0.0.1/page.html"));
        PlotlineWebView view = new PlotlineWebView(activity, page), preloaded = new PlotlineWebView(activity, page);
        List<String> clicks = new ArrayList<>();
        // This click comes before any listener is set and records nothing; only the second click
        // reaches the listener.
        bridge(view).onClick("BUTTON", "REDIRECT", "app://x", "ANDROID", false, true);
        view.setActionListener((stepId, type, effect, value, platform, end, web) ->
                clicks.add(stepId + " " + type + " " + effect + " " + value + " " + platform + " " + end + " " + web));
        FlowStep current = new FlowStep();
        current.stepId = "s_now";
        EventAction.getInstance().flowStep = current;
        bridge(view).onClick("BUTTON", "REDIRECT", "app://x", "ANDROID", false, true);
        // The first argument is the id of the flow step current when the click arrives.
        assertEquals("[s_now BUTTON REDIRECT app://x ANDROID false true]", clicks.toString());

        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        preloaded.setPreloaded(true);
        parent.addView(view);
        parent.addView(preloaded);
        // Detaching destroys the plain view, removes its bridge and loads about:blank, while the
        // preloaded view stays intact.
        parent.removeAllViews();
        assertTrue(shadowOf(view).wasDestroyCalled());
        assertNull(shadowOf(view).getJavascriptInterface("Plotline"));
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
        assertFalse(shadowOf(preloaded).wasDestroyCalled());

        // Its owner destroys a preloaded view, and a repeated call does nothing.
        preloaded.destroyWebView();
        assertTrue(shadowOf(preloaded).wasDestroyCalled());
        preloaded.loadUrl(page.content);
        preloaded.destroyWebView();
        // The second destroyWebView did nothing: the URL loaded after the first destroy is still
        // the last one.
        assertEquals(page.content, shadowOf(preloaded).getLastLoadedUrl());
    }
}
