package so.plotline.insights.Database;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/**
 * The SDK's Room database: the widget cache and the stored user attributes.
 */
@Database(entities = {WidgetDataEntity.class, AttributeEntry.class}, version = 1, exportSchema = false)
public abstract class PlotlineDatabase extends RoomDatabase {
    public abstract WidgetDataDao widgetDataDao();

    public abstract AttributeDao attributeDao();
}
