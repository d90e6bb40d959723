package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * One stored user attribute (key and its value as text), read by cohorts, liquid attributes and live values.
 */
@Entity(tableName = "attributes")
public class AttributeEntry {
    @PrimaryKey
    @NonNull
    public String key = "";
    public String value;

    public AttributeEntry() {
    }

    @Ignore
    public AttributeEntry(@NonNull String key, String value) {
        this.key = key;
        this.value = value;
    }
}
