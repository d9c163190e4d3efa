package miv.mobicamcloud.core;

import com.google.gson.internal.LinkedTreeMap;

import java.util.Map;

/**
 * Hashmap util class
 */
/**
 * Map에서 Value값을 가져오는 method들을  캡슐화한 class\
 * Value값이 null 일경우 int는 -1, boolean은 false로 변환하는 기능을 포함함.
 */
public class Values {
    /**
     * Map에서 Value를 int형으로 꺼내오는 method
     */
    public static int getInt(final Map<String, Object> map, String key) {
        // Throws NullPointerException when map is null, whereas getMap returns null in that case.
        return asInt(map.get(key));
    }

    /**
     * Map에서 Value를 String형으로 꺼내오는 method.
     */
    public static String getString(LinkedTreeMap<String, Object> map, String key) {
        return asString(map.get(key));
    }

    /**
     * Object에서 String으로 넘겨줌.
     */
    public static String asString(Object o) {
        return o != null ? o.toString() : null;
    }

    public static int asInt(Object o) {
        if (o == null) {
            // A missing value maps to -1, so a stored -1 cannot be told apart from absence.
            return -1;
        }
        if (o instanceof Double) {
            // Truncates toward zero: 3.9 gives 3, and -3.9 gives -3.
            return ((Double) o).intValue();
        } else if (o instanceof Integer) {
            return ((Integer) o).intValue();
        } else if (o instanceof String) {
            String str = (String) o;
            // "5.0" becomes 5. Strings such as "5.5" or "" throw NumberFormatException.
            return Integer.parseInt(str.endsWith(".0") ? str.substring(0, str.length() - 2) : str);
        } else {
            return Integer.parseInt(o.toString());
        }
    }

    public static LinkedTreeMap<String, Object> getMap(LinkedTreeMap<String, Object> map, String key) {
        if(map != null) {
            return (LinkedTreeMap<String, Object>) map.get(key);
        } else {
            return null;
        }
    }

    public static boolean getBoolean(final Map<String, Object> map, String key) {
        return asBoolean(map.get(key));
    }

    public static boolean asBoolean(Object o) {
        // A non-null value that is not a Boolean throws ClassCastException.
        return o != null && (Boolean) o;
    }

    @SuppressWarnings("unchecked")
    public static LinkedTreeMap<String, Object> asMap(Object o) {
        return (LinkedTreeMap<String, Object>) o;
    }
}
