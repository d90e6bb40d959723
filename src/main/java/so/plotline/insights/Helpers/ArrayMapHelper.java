/*
 * Turns a flat alternating key/value array into an ArrayMap.
 */
package so.plotline.insights.Helpers;

import android.util.ArrayMap;

import java.util.Map;

/**
 * Builds a map from alternating keys and values: {"k1", "v1", "k2", "v2"}.
 */
public class ArrayMapHelper {
    public static Map<String, String> toMap(String[] pairs) {
        Map<String, String> map = new ArrayMap<>();
        // The i + 1 bound drops an unpaired last key, so {"a","1","b"} gives {a=1}. A repeated key
        // keeps its last value.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }
}
