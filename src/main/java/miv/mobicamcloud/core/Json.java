package miv.mobicamcloud.core;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * JSON util class
 */

public class Json {

  /** Parses a JSON string into a {@link HashMap} */
  public static HashMap<String, Object> fromJson(String JSONString) {
    // Uses the static gson and mapType fields, which are both set when the class loads, before any
    // call can reach here.
    return gson.fromJson(JSONString, mapType);
  }

  /**
   * convert {@link Object} into {@link String} Json
   *
   * @param v {@link Object} you want convert
   * @return deserializable {@link String}
   */
  public static String toJson(Object v) {
    StringBuffer sb = new StringBuffer();
    appendValue(v, sb);
    return sb.toString();
  }

  /** convert v into {@link StringBuffer} */
  private static void appendValue(Object v, StringBuffer sb) {
    if (v == null) {
      sb.append("null");
      return;
    }
    if (v instanceof String) {
      appendString((String) v, sb);
      return;
    }

    // A Json instance is appended through its toString, so its stored text is embedded raw, not
    // quoted.
    if (v instanceof Integer || v instanceof Boolean || v instanceof Long || v instanceof Json || v instanceof Byte) {
      sb.append(v);
      return;
    }

    if (v instanceof Double) {
      Double d = (Double) v;
      // Whole doubles print without a fraction: 1.0 gives "1", while 2.5 gives "2.5".
      if (d - d.longValue() == 0) {   // 1.0 -> "1"
        sb.append(d.longValue());
      } else {
        String s = d.toString();
        if (s.endsWith(".0")) { // strip a trailing ".0"
          s = s.substring(0, s.length() - 2);
        }
        sb.append(s);
      }
      return;
    }

    // Map is tested before Set and List. Keys are written with toString, quoted and escaped.
    if (v instanceof Map) {
      Map<Object, Object> map = (Map) v;
      Set<Map.Entry<Object, Object>> set = map.entrySet();
      sb.append('{');
      for (Map.Entry<Object, Object> entry : set) {
        appendString(String.valueOf(entry.getKey()), sb);
        sb.append(':');
        appendValue(entry.getValue(), sb);
        sb.append(',');
      }
      // The trailing comma is dropped only when something was written, so an empty map gives "{}".
      if (map.size() > 0) {
        sb.setLength(sb.length() - 1);
      }
      sb.append('}');
      return;
    }

    if (v instanceof Set) {
      sb.append('[');
      Set<Object> stuff = (Set) v;
      for (Object it : stuff) {
        appendValue(it, sb);
        sb.append(',');
      }
      if (stuff.size() > 0) {
        sb.setLength(sb.length() - 1);
      }
      sb.append(']');
      return;
    }

    if (v instanceof List) {
      sb.append('[');
      List<Object> stuff = (List) v;
      for (Object it : stuff) {
        appendValue(it, sb);
        sb.append(',');
      }
      if (stuff.size() > 0) {
        sb.setLength(sb.length() - 1);
      }
      sb.append(']');
      return;
    }

    if (v instanceof Object[]) {
      sb.append('[');
      for (Object it : (Object[]) v) {
        appendValue(it, sb);
        sb.append(',');
      }
      if (((Object[]) v).length > 0) {
        sb.setLength(sb.length() - 1);
      }
      sb.append(']');
      return;
    }

    // Any other type, including Float, Short and primitive arrays, is written as a quoted string
    // of its toString().
    appendString(v.toString(), sb);
  }

  private static Type mapType = new com.google.gson.reflect.TypeToken<HashMap<String, Object>>() {}.getType();

  @Override
  public String toString() {
    return json;
  }

  private String json;

  public Json(Object v) {
    // A String argument is kept as already formatted JSON. Anything else is serialized once, here.
    json = v instanceof String ? (String) v : toJson(v);
  }

  private static com.google.gson.Gson gson = new com.google.gson.Gson();

  private static final String[] ESCAPES = new String[128];

  static {
    // control characters, quote and backslash must be escaped

    for (int i = 0; i <= 0x1f; i++) {
      ESCAPES[i] = String.format("\\u%04x", i);
    }

    ESCAPES[0x22] = "\\\"";
    ESCAPES[0x5c] = "\\\\";

    ESCAPES[0x0009] = "\\t";
    ESCAPES[0x0008] = "\\b";
    ESCAPES[0x000a] = "\\n";
    ESCAPES[0x000d] = "\\r";
    ESCAPES[0x000c] = "\\f";
  }

  private static void appendString(String s, StringBuffer sb) {
    sb.append("\"");
    int last = 0;
    for (int i = 0, len = s.length(); i < len; i++) {
      char c = s.charAt(i);
      String esc;
      // Runs that need no escape are copied in a single append. For input a"b, this appends a,
      // then \", then b.
      if (c < 128) {
        esc = ESCAPES[c];
        if (esc == null)
          continue;
      } else if (c == 0x2028)
        esc = "\\u2028";
      else if (c == 0x2029)
        esc = "\\u2029";
      else
        continue;
      if (last < i)
        sb.append(s, last, i);
      sb.append(esc);
      last = i + 1;
    }
    int len = s.length();
    if (last < len) {
      sb.append(s, last, len);
    }
    sb.append("\"");
  }
}
