package so.plotline.insights.Database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

/**
 * Checks cohort conditions {attribute, operator, value} against two maps, then the stored attributes (background thread).
 */
public class CohortMatcher {

    /**
     * True for null or empty cohorts; otherwise every condition must hold. A value is looked up in
     * first, then second, then the stored attributes. A missing attribute fails every operator but
     * NOT_EXISTS. A malformed cohort list does not match.
     */
    public static boolean matches(JSONArray cohorts, String id, Map<String, String> first, Map<String, String> second) {
        if (cohorts == null || cohorts.length() == 0) return true;
        boolean result = true;
        try {
            Map<String, String> values = new HashMap<>();
            List<String> storedKeys = new ArrayList<>();
            for (int i = 0; i < cohorts.length(); i++) {
                JSONObject condition = cohorts.optJSONObject(i);
                if (condition == null) return false;
                String attribute = condition.optString("attribute");
                if (first != null && first.containsKey(attribute)) values.put(attribute, first.get(attribute));
                else if (second != null && second.containsKey(attribute)) values.put(attribute, second.get(attribute));
                else if (!storedKeys.contains(attribute)) storedKeys.add(attribute);
            }
            if (!storedKeys.isEmpty() && Plotline.getInstance().getDb() != null) {
                for (AttributeEntry entry : Plotline.getInstance().getDb().attributeDao().getByKeys(storedKeys)) {
                    values.put(entry.key, entry.value);
                }
            }
            for (int i = 0; i < cohorts.length() && result; i++) {
                JSONObject condition = cohorts.getJSONObject(i);
                result = holds(values.get(condition.optString("attribute")),
                        condition.optString("operator").toUpperCase(), condition.optString("value"));
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
            result = false;
        }
        DebugHelper.log("Cohort check for " + id + ": " + result);
        return result;
    }

    static boolean holds(String actual, String operator, String expected) {
        if (operator.equals("NOT_EXISTS")) return actual == null;
        if (actual == null) return false;
        switch (operator) {
            case "EXISTS":
                return true;
            case "EQUALS":
                return same(actual, expected);
            case "NOT_EQUALS":
                return !same(actual, expected);
            case "CONTAINS":
                return actual.contains(expected);
            case "GREATER_THAN":
                return compare(actual, expected) > 0;
            case "LESS_THAN":
                return compare(actual, expected) < 0;
            default:
                return false;
        }
    }

    // Equal as text, or as numbers when both sides are numbers ("10" equals "10.0").
    static boolean same(String actual, String expected) {
        if (actual.equals(expected)) return true;
        Double a = toNumber(actual), b = toNumber(expected);
        return a != null && b != null && a.doubleValue() == b.doubleValue();
    }

    // Numeric comparison; 0 (neither greater nor less) when either side is not a number.
    static int compare(String actual, String expected) {
        Double a = toNumber(actual), b = toNumber(expected);
        return a == null || b == null ? 0 : Double.compare(a, b);
    }

    static Double toNumber(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return null;
        }
    }
}
