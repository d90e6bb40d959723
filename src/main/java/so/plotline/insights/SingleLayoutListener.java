/*
 * Reports the size of a PlotlineWidget's single-step or stories content to its listener after the
 * first global layout, for content added without the grow animation. It removes itself first so
 * that only one report is sent. It then adds contentView's margins to its width and height,
 * converts both to dp, logs them, and calls onWidgetReady when a listener is set.
 */
package so.plotline.insights;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Helpers.DebugHelper;

public class SingleLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final PlotlineWidget widget;

    public SingleLayoutListener(PlotlineWidget widget) {
        this.widget = widget;
    }

    @Override
    public void onGlobalLayout() {
        widget.contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) widget.contentView.getLayoutParams();
        int width = widget.contentView.getWidth() + mlp.leftMargin + mlp.rightMargin;
        int height = widget.contentView.getHeight() + mlp.topMargin + mlp.bottomMargin;
        int widthDp = (int) DimensionUtils.pxToDp(width);
        int heightDp = (int) DimensionUtils.pxToDp(height);
        widget.debugLog("loadView_onGlobalLayout", "widthDp=" + widthDp + " heightDp=" + heightDp);
        DebugHelper.log("Plotline Widget:" + widthDp + ", " + heightDp);
        if (widget.widgetListener != null) {
            widget.widgetListener.onWidgetReady(widthDp, heightDp);
        }
    }
}
