/*
 * Callback a widget calls once its content has been measured.
 */
package so.plotline.insights.FlowViews;

/**
 * Told the size in dp of what a widget shows; (0, 0) when it shows nothing.
 */
public interface PlotlineWidgetListener {
    void onWidgetReady(int width, int height);
}
