/*
 * Hook a host implements to take over refreshing a widget.
 */
package so.plotline.insights.FlowViews;

/**
 * Set by the host to handle a widget refresh itself instead of the widget's own reload.
 */
public interface WidgetReloadCallback {
    void onReload();
}
