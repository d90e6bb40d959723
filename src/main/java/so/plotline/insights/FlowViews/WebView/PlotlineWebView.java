/*
 * Shows one flow step's web content and reports taps from the page back to the host. The
 * constructor sets up JavaScript, DOM storage and autoplay, loads the content and registers a
 * JsBridge under the name Plotline. The page's onClick calls pass through dispatchAction to the
 * listener stored by setActionListener, with the step id taken from EventAction rather than from
 * the page. CustomChromeClient moves fullscreen video into a dialog over myActivity, saving the
 * activity's system UI visibility and requested orientation on show and restoring them on hide.
 * Teardown runs once, either on detach or, for a preloaded view, through an explicit
 * destroyWebView call.
 */
package so.plotline.insights.FlowViews.WebView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import so.plotline.insights.EventAction;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.ContentLayout;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;
import so.plotline.insights.Track;

public class PlotlineWebView extends WebView {
    public EventAction.ActionListener listener;
    /**
     * When true, detaching from a window leaves the view alive so it can be attached again, and
     * teardown then needs an explicit destroyWebView call.
     */
    public boolean preloaded = false;
    public boolean destroyed = false;
    /**
     * Resolved from the constructor's context; the chrome client reads and changes this activity's
     * window and orientation.
     */
    public Activity myActivity;
    public CustomChromeClient myChromeClient;

    @SuppressLint("SetJavaScriptEnabled")
    public PlotlineWebView(@NonNull Context context, ContentLayout contentLayout) {
        super(context);
        myActivity = Track.getActivity(context);
        // Set javascript-enabled
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true); // needed for storage
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Lets page media start without a tap; the setting exists only from API 17, hence the
            // version check.
            getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        myChromeClient = new CustomChromeClient();
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.setWebChromeClient(myChromeClient);

        // Content counts as inline HTML only when it holds both "<html>" and "</html>". Anything
        // else is loaded as a URL. contentLayout.content must be non-null.
        if(contentLayout.content.contains("<html>") && contentLayout.content.contains("</html>")) {
            // inline HTML is loaded as text/html, utf8 encoding, with the step's base url
            this.loadDataWithBaseURL(contentLayout.webConfig.baseUrl, contentLayout.content, "text/html", "UTF-8", null);
        } else {
            this.loadUrl(contentLayout.content);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging is only switched on here, when the SDK's debug flag is set; nothing
            // in this class switches it off again.
            if (Plotline.getInstance().getShouldEnableDebug()) WebView.setWebContentsDebuggingEnabled(true);
        }
        // Page scripts call window.Plotline.onClick; destroyWebView removes the interface under
        // this same name.
        this.addJavascriptInterface(new JsBridge(context, this::dispatchAction), "Plotline");
    }

    /**
     * Receives every click the page reports; while it is null, dispatchAction drops them.
     */
    public void setActionListener(EventAction.ActionListener listener) {
        this.listener = listener;
    }

    public void setPreloaded(boolean preloaded) {
        this.preloaded = preloaded;
    }

    /**
     * The flag is set before teardown starts, so a repeat call does nothing even if an earlier
     * step threw. The page is blanked before the bridge is removed and the view destroyed.
     */
    public void destroyWebView() {
        if (destroyed) return;
        destroyed = true;
        try {
            stopLoading();
            onPause();
            loadUrl("about:blank");
            removeJavascriptInterface("Plotline");
            destroy();
        } catch (Exception ex) {
            DebugHelper.logException(ex);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        try {
            super.onDetachedFromWindow();
            // A preloaded view can be detached and re-attached, so only non-preloaded views are
            // torn down here, and the destroyed check stops teardown from repeating.
            if (!preloaded && !destroyed) {
                destroyWebView();
            }
        } catch (Exception ex) {
            DebugHelper.logException(ex);
        }
    }

    /**
     * Bridge between plotline analytics and the calls that the webview sends
     */
    public class JsBridge {
        public WebViewListener listener;
        public Context context;

        /**
         * Bridge between plotline analytics and the calls that the webview sends
         *
         * @param c Context
         */
        public JsBridge(Context c, WebViewListener listener) {
            context = c;
            this.listener = listener;
        }

        /**
         * Called by page JavaScript on a WebView-owned thread rather than the main thread, so the
         * listener also runs there; exceptions are logged and not passed back to the page.
         */
        @JavascriptInterface
        public void onClick(String action, String deeplink, String device_types, String app_versions, boolean postDismiss, boolean endFlow) {
            try {
                if (listener != null) {
                    listener.onAction(EventAction.getCurrentStepId(), action, deeplink, device_types, app_versions, postDismiss, endFlow);
                }
            } catch (Exception ex) {
                DebugHelper.logException(ex);
            }
        }
    }

    /**
     * JsBridge passes primitive booleans, which are boxed into these Boolean parameters and
     * unboxed again for the listener.
     */
    public void dispatchAction(String parentId, String action, String deeplink, String device_types, String app_versions, Boolean postDismiss, Boolean endFlow) {
        if (this.listener != null)
            this.listener.onAction(parentId, action, deeplink, device_types, app_versions, postDismiss, endFlow);
    }

    public interface WebViewListener {
        /**
         * Fired when the web page reports a click through the JavaScript bridge
         */
        void onAction(String parentId, String action, String deeplink, String deviceTypes, String appVersions, boolean disableDismiss, boolean shouldEndFlow);
    }

    public class CustomChromeClient extends WebChromeClient {
        public View customView;
        public CustomViewCallback customViewCallback;
        /**
         * Captured from the activity on show and written back on hide, so leaving fullscreen
         * returns the activity to its prior state.
         */
        public int savedSystemUiVisibility;
        public int savedOrientation;
        public AlertDialog fullScreenDialog;

        /**
         * Dismisses the dialog first so the video leaves the screen, then restores the saved
         * visibility and orientation, and only then tells WebView the custom view is hidden.
         */
        @Override
        public void onHideCustomView() {
            try {
                if (fullScreenDialog != null) {
                    fullScreenDialog.dismiss();
                    fullScreenDialog = null;
                }
                myActivity.getWindow().getDecorView().setSystemUiVisibility(savedSystemUiVisibility);
                myActivity.setRequestedOrientation(savedOrientation);
                customViewCallback.onCustomViewHidden();
                customView = null;
            } catch (Exception ex) {
                DebugHelper.logException(ex);
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            try {
                // A show request while one is already displayed closes the current one and does
                // not display the new view.
                if (customView != null) {
                    onHideCustomView();
                    return;
                }
                customView = view;
                savedSystemUiVisibility = myActivity.getWindow().getDecorView().getSystemUiVisibility();
                savedOrientation = myActivity.getRequestedOrientation();
                customViewCallback = callback;
                AlertDialog.Builder b = new AlertDialog.Builder(myActivity, R.style.FullScreenDialogStyle);
                // Back presses cannot cancel the dialog, so leaving fullscreen goes through
                // onHideCustomView.
                b.setCancelable(false);
                fullScreenDialog = b.create();
                ((FrameLayout) fullScreenDialog.getWindow().getDecorView()).addView(customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                // The video fills the dialog window.
                Window window = fullScreenDialog.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams layoutParams = window.getAttributes();
                    layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                    layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
                }
                fullScreenDialog.show();
                fullScreenDialog.getWindow().getDecorView().getRootView().setSystemUiVisibility(3846);
                // Orientation follows the user's rotation while the video is fullscreen; the saved
                // orientation is restored on hide.
                myActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            } catch (Exception ex) {
                DebugHelper.logException(ex);
            }
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            // A new ARGB_8888 bitmap starts fully transparent, so videos without a poster show
            // nothing instead of WebView's default poster.
            return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        }
    }
}
