package so.plotline.insights.FlowViews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieDrawable;

import java.io.File;
import java.util.Map;
import java.util.regex.Matcher;

import so.plotline.insights.EventAction;
import so.plotline.insights.FlowViews.WebView.PlotlineWebView;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.LottieCache;
import so.plotline.insights.Helpers.TypefaceLoader;
import so.plotline.insights.Models.ContentLayout;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.VideoMedia;

/**
 * Builds the view of a flow step from its layout tree, wrapped in a card styled by the step.
 */
public class FlowViewFactory {

    /**
     * The step's card: a FrameLayout holding the built tree, with LinearLayout margin params.
     * Null for a missing step or layout, or when building fails.
     */
    public static View createView(Context context, FlowStep step, EventAction.ActionListener listener) {
        try {
            if (step == null || step.contentLayout == null) return null;
            View tree = buildNode(context, step, step.contentLayout, listener);
            if (tree == null) return null;
            FrameLayout card = new FrameLayout(context);
            card.addView(tree);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (step.styleSet != null) {
                double[] m = step.styleSet.margins;
                if (m != null && m.length >= 4) {
                    params.setMargins((int) DimensionUtils.dpToPx(m[3]), (int) DimensionUtils.dpToPx(m[0]),
                            (int) DimensionUtils.dpToPx(m[1]), (int) DimensionUtils.dpToPx(m[2]));
                }
                if (step.styleSet.styles != null) setBackground(card, step.styleSet.styles.backgroundColor);
            }
            card.setLayoutParams(params);
            return card;
        } catch (Exception e) {
            DebugHelper.logException(e);
            return null;
        }
    }

    /** The view of one node and its children; null for a node that shows nothing. */
    static View buildNode(Context context, FlowStep step, ContentLayout node, EventAction.ActionListener listener) {
        View view;
        String type = node.type != null ? node.type : "CONTAINER";
        switch (type) {
            case "CONTAINER":
                LinearLayout container = new LinearLayout(context);
                container.setOrientation("HORIZONTAL".equals(node.orientation) ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
                for (ContentLayout child : node.children) {
                    View childView = child != null ? buildNode(context, step, child, listener) : null;
                    if (childView != null) container.addView(childView);
                }
                view = container;
                break;
            case "TEXT":
                view = styleText(new TextView(context), step, node);
                break;
            case "BUTTON":
                Button button = new Button(context);
                button.setAllCaps(false);
                view = styleText(button, step, node);
                break;
            case "IMAGE":
                ImageView image = new ImageView(context);
                image.setAdjustViewBounds(true);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                MediaHelper.setImage(image, node.content);
                view = image;
                break;
            case "VIDEO":
                view = buildVideo(context, node);
                break;
            case "LOTTIE":
                if (node.content == null || node.content.isEmpty()) return null;
                LottieAnimationView lottie = new LottieAnimationView(context);
                lottie.setRepeatCount(LottieDrawable.INFINITE);
                LottieComposition composition = LottieCache.getInstance().getCachedComposition(node.content);
                if (composition != null) {
                    lottie.setComposition(composition);
                    lottie.playAnimation();
                } else {
                    LottieCache.loadAnimation(context, lottie, node.content);
                }
                view = lottie;
                break;
            case "WEBVIEW":
                PlotlineWebView webView = node.preloadedWebView;
                if (webView != null) {
                    if (webView.getParent() instanceof ViewGroup) ((ViewGroup) webView.getParent()).removeView(webView);
                } else {
                    if (node.content == null || node.content.isEmpty()) return null;
                    webView = new PlotlineWebView(context, node);
                }
                webView.setActionListener(listener);
                view = webView;
                break;
            default:
                return null;
        }
        if (view == null) return null;
        setBackground(view, node.backgroundColor);
        int padding = (int) DimensionUtils.dpToPx(node.padding);
        view.setPadding(padding, padding, padding, padding);
        applyDimensions(view, DimensionUtils.dpToPx(node.width), DimensionUtils.dpToPx(node.height));
        if (node.effect != null && !node.effect.isEmpty()) {
            view.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onAction(step.stepId, node.type, node.effect, node.value, node.platform,
                            "END".equals(node.effect) || "REDIRECTANDEND".equals(node.effect), false);
                }
            });
        }
        return view;
    }

    static TextView styleText(TextView text, FlowStep step, ContentLayout node) {
        text.setText(fillLiquid(node.content, step));
        if (node.textColor != null && !node.textColor.isEmpty()) {
            try {
                text.setTextColor(Color.parseColor(node.textColor));
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
        if (node.textSize > 0) text.setTextSize(TypedValue.COMPLEX_UNIT_SP, node.textSize);
        Typeface typeface = node.font != null ? TypefaceLoader.getCachedTypeface(node.font.name) : null;
        if (typeface != null) text.setTypeface(typeface);
        return text;
    }

    /** The text with each {{key}} replaced by the step's live value, else its attribute, else "". */
    static String fillLiquid(String content, FlowStep step) {
        if (content == null) return "";
        Matcher matcher = ResourceExtractor.LIQUID.matcher(content);
        StringBuffer filled = new StringBuffer();
        while (matcher.find()) {
            String key = matcher.group(1).trim();
            String value = lookup(step.valueMap, key);
            if (value == null) value = lookup(step.attributeMap, key);
            matcher.appendReplacement(filled, Matcher.quoteReplacement(value != null ? value : ""));
        }
        matcher.appendTail(filled);
        return filled.toString();
    }

    static String lookup(Map<String, String> map, String key) {
        return map != null ? map.get(key) : null;
    }

    /**
     * A frame as wide as it may be and as tall as the video's aspect ratio gives (16:9 while the
     * size is unknown), playing the downloaded file or, failing that, the remote URL muted in a
     * loop.
     */
    static View buildVideo(Context context, ContentLayout node) {
        VideoMedia media = node.videoMedia;
        String url = VideoMedia.getVideoUrl(node);
        if (media == null || media.hasError || url == null || url.isEmpty()) return null;
        final boolean fixedHeight = node.height > 0;
        FrameLayout frame = new FrameLayout(context) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                if (!fixedHeight && MeasureSpec.getMode(widthSpec) != MeasureSpec.UNSPECIFIED) {
                    int width = MeasureSpec.getSize(widthSpec);
                    boolean known = media.width > 0 && media.height > 0;
                    int height = known ? width * media.height / media.width : width * 9 / 16;
                    widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                    heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                }
                super.onMeasure(widthSpec, heightSpec);
            }
        };
        VideoView video = new VideoView(context);
        String path = VideoMedia.isRemoteVideo(url) ? null : MediaHelper.getVideoPath(context, url);
        video.setVideoPath(path != null && new File(path).exists() ? path : url);
        video.setOnPreparedListener(player -> {
            player.setLooping(true);
            player.setVolume(0f, 0f);
            video.start();
        });
        video.setOnErrorListener((player, what, extra) -> {
            DebugHelper.log("Video failed: " + url + " (" + what + ", " + extra + ")");
            return true;
        });
        frame.addView(video, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return frame;
    }

    static void setBackground(View view, String color) {
        if (color == null || color.isEmpty()) return;
        try {
            view.setBackgroundColor(Color.parseColor(color));
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /** Sets the view's size in px; a side given as 0 wraps its content. */
    public static void applyDimensions(View view, float width, float height) {
        int w = width > 0 ? Math.round(width) : ViewGroup.LayoutParams.WRAP_CONTENT;
        int h = height > 0 ? Math.round(height) : ViewGroup.LayoutParams.WRAP_CONTENT;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(w, h);
        } else {
            params.width = w;
            params.height = h;
        }
        view.setLayoutParams(params);
    }

    public static Float scaleHorizontal(Context context, Float dp) {
        return toPx(context, dp);
    }

    public static Float scaleVertical(Context context, Float dp) {
        return toPx(context, dp);
    }

    static Float toPx(Context context, Float dp) {
        return (dp != null ? dp : 0f) * context.getResources().getDisplayMetrics().density;
    }
}
