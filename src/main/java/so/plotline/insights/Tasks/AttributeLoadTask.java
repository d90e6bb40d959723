/*
 * Loads stored attribute rows for two key lists off the main thread and gives them to a listener
 * on the main thread. The constructor keeps the keys and listener, doInBackground fills the two
 * lists through the attribute DAO, and onPostExecute hands them over. The lists start empty and
 * are replaced only when a read succeeds, so missing keys or a failed read leave an empty list.
 */
package so.plotline.insights.Tasks;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.Database.AttributeEntry;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

/**
 * Reads the stored attribute rows for keys and event keys and hands both lists (never null) to the listener on the main thread.
 */
public class AttributeLoadTask extends AsyncTask<Void, Void, Void> {
    public interface Listener {
        void onLoaded(List<AttributeEntry> attributes, List<AttributeEntry> events);
    }

    public final List<String> keys;
    public final List<String> eventKeys;
    public final Listener listener;
    public List<AttributeEntry> attributes = new ArrayList<>();
    public List<AttributeEntry> events = new ArrayList<>();

    public AttributeLoadTask(List<String> keys, List<String> eventKeys, Listener listener) {
        this.keys = keys;
        this.eventKeys = eventKeys;
        this.listener = listener;
    }

    @Override
    public Void doInBackground(Void... voids) {
        // Both reads share one try block, so if the attribute read throws, the event read is
        // skipped and events stays empty.
        try {
            if (keys != null && !keys.isEmpty())
                attributes = new ArrayList<>(Plotline.getInstance().getDb().attributeDao().getByKeys(keys));
            if (eventKeys != null && !eventKeys.isEmpty())
                events = new ArrayList<>(Plotline.getInstance().getDb().attributeDao().getByKeys(eventKeys));
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // A null listener is allowed; the loaded rows are then simply discarded.
        if (listener != null) {
            listener.onLoaded(attributes, events);
        }
    }
}
