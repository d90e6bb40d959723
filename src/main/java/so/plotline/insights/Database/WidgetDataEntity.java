package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * One cache row: the served widgets of one client element, as JSON array text, and when they were stored.
 */
@Entity(tableName = "widget_data")
public class WidgetDataEntity {
    @PrimaryKey
    @NonNull
    public String elementId = "";
    public String widgetsJson;
    public long timestamp;

    public WidgetDataEntity() {
    }

    @Ignore
    public WidgetDataEntity(@NonNull String elementId, String widgetsJson, long timestamp) {
        this.elementId = elementId;
        this.widgetsJson = widgetsJson;
        this.timestamp = timestamp;
    }
}
