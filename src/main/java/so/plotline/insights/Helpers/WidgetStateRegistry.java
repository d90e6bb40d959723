/*
 * Process-wide singleton that holds weak references to render callbacks, so registering a widget
 * does not keep it alive. Callers register a reference they built themselves. renderAll later
 * walks the list and prunes cleared references as it goes.
 */
package so.plotline.insights.Helpers;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The render callbacks of the live widgets, held weakly. renderAll asks each widget still alive
 * to render and forgets the collected ones.
 */
public class WidgetStateRegistry {
    public static final WidgetStateRegistry INSTANCE = new WidgetStateRegistry();
    /**
     * Copy-on-write lets renderAll remove entries while it iterates. The loop walks a snapshot, so
     * a removal neither throws nor skips elements.
     */
    public final List<WeakReference<RenderCallback>> callbacks = new CopyOnWriteArrayList<>();

    public static WidgetStateRegistry getInstance() {
        return INSTANCE;
    }

    public void register(WeakReference<RenderCallback> callback) {
        callbacks.add(callback);
    }

    /** Runs on the caller's thread; widgets render on the main thread. */
    public void renderAll() {
        for (WeakReference<RenderCallback> ref : callbacks) {
            RenderCallback callback = ref.get();
            if (callback == null) {
                callbacks.remove(ref);
                continue;
            }
            try {
                // A widget that throws is logged, and the remaining widgets still render.
                callback.requestRender();
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
    }
}
