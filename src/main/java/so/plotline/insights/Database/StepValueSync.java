package so.plotline.insights.Database;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.TaskRunner;

/**
 * Reads the current stored values of a step's live keys off the main thread and delivers them on the main thread.
 */
public class StepValueSync {
    public interface Callback {
        void onValues(Map<String, String> values);
    }

    public final List<String> keys;
    public final Callback callback;

    public StepValueSync(List<String> keys, Callback callback) {
        this.keys = keys;
        this.callback = callback;
    }

    /**
     * Keys without a stored value are left out of the map; a failed read delivers what was read so far.
     */
    public static void start(StepValueSync sync) {
        if (sync == null || sync.callback == null) return;
        TaskRunner.EXECUTOR.execute(() -> {
            Map<String, String> values = new HashMap<>();
            try {
                if (sync.keys != null && !sync.keys.isEmpty()) {
                    for (AttributeEntry entry : Plotline.getInstance().getDb().attributeDao().getByKeys(sync.keys)) {
                        if (entry.value != null) values.put(entry.key, entry.value);
                    }
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    sync.callback.onValues(values);
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            });
        });
    }
}
