package so.plotline.insights.Tasks;

import android.os.AsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the SDK's background work on one shared thread pool.
 */
public class TaskRunner {
    /**
     * A cached pool: tasks that wait on other tasks cannot starve it, and idle threads end after a
     * minute. Daemon threads, so the pool never keeps a process alive.
     */
    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "PlotlineTask");
        thread.setDaemon(true);
        return thread;
    });

    public static void execute(AsyncTask<Void, ?, ?> task) {
        task.executeOnExecutor(EXECUTOR);
    }
}
