/*
 * Holds one cancellation flag that one thread sets and another polls; volatile makes each write
 * visible to the polling thread.
 */
package so.plotline.insights.Tasks;

/**
 * An element search in progress; it holds the flag that stops it when its screen leaves the foreground.
 */
public class ElementSearchTask {
    private volatile boolean cancelled;

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
