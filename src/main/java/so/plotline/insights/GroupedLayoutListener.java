/*
 * Reports the grouped swipe strip's laid-out size once, for strips added without the grow
 * animation, and then restores the saved horizontal scroll offset. loadGroupedView registers it on
 * contentView. On the first global layout it unregisters itself, adds the margins to contentView's
 * width and height, converts both to dp and passes them to onWidgetReady when a listener is set.
 */
package so.plotline.insights;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Helpers.DebugHelper;

public class GroupedLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final PlotlineWidget widget;

    public GroupedLayoutListener(PlotlineWidget widget) {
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
        widget.debugLog("loadGroupedView_onGlobalLayout", "widthDp=" + widthDp + " heightDp=" + heightDp);
        DebugHelper.log("Plotline Widget:" + widthDp + ", " + heightDp);
        if (widget.widgetListener != null) {
            widget.widgetListener.onWidgetReady(widthDp, heightDp);
        }
        widget.restoreScrollPosition();
    }
}
