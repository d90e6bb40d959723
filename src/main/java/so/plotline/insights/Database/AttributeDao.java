package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

/**
 * Reads and writes the stored user attributes.
 */
@Dao
public interface AttributeDao {
    @Query("SELECT * FROM attributes WHERE `key` IN (:keys)")
    List<AttributeEntry> getByKeys(List<String> keys);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsert(List<AttributeEntry> entries);
}
