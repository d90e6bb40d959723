/*
 * Callback for a widget comparison; changed is true when the served widgets differ from those
 * shown.
 */
package so.plotline.insights.Listeners;

/**
 * Told whether the widgets served for an element differ from the ones shown.
 */
public interface PlotlineWidgetChangeListener {
    void didWidgetChange(boolean changed);
}
