/*
 * Holds two executors built from one daemon thread factory. execute sends AsyncTasks to a
 * single-thread executor, so they run strictly in the order queued, while EXECUTOR is a public
 * cached pool for other work.
 */
package so.plotline.insights.Tasks;

import android.os.AsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs the SDK's tasks in order on one thread, and other background work on a shared pool.
 */
public class TaskRunner {
    /** Daemon threads, so no executor here ever keeps a process alive. */
    private static final ThreadFactory THREADS = r -> {
        Thread thread = new Thread(r, "PlotlineTask");
        thread.setDaemon(true);
        return thread;
    };

    /**
     * A cached pool: tasks that wait on other tasks cannot starve it, and idle threads end after a
     * minute.
     */
    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(THREADS);

    /** One thread, so a task queued earlier (a cache clear) always finishes before a later one (a fill or a read). */
    private static final ExecutorService SERIAL = Executors.newSingleThreadExecutor(THREADS);

    /** Runs the tasks one at a time, in the order they are queued. */
    public static void execute(AsyncTask<Void, ?, ?> task) {
        // executeOnExecutor bypasses AsyncTask's default executor, so the order depends only on
        // SERIAL. As with any AsyncTask, the call must come from the main thread, and a task can
        // be run only once.
        task.executeOnExecutor(SERIAL);
    }
}
