package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

/**
 * Reads and writes the widget cache rows.
 */
@Dao
public interface WidgetDataDao {
    @Query("SELECT * FROM widget_data WHERE elementId = :elementId LIMIT 1")
    WidgetDataEntity getByElementId(String elementId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(WidgetDataEntity entity);

    @Query("DELETE FROM widget_data")
    void clear();
}
