/*
 * Implemented by widgets so that WidgetStateRegistry.renderAll can redraw them.
 */
package so.plotline.insights.Helpers;

/** A widget that can be asked to render again. */
public interface RenderCallback {
    void requestRender();
}
