package miv.mobicamcloud.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * preference util class
 */

public class Prefs {

  /**
   * Null until init runs, so every other method throws NullPointerException before that.
   */
  private static SharedPreferences prefs;

  public static int getInt(PrefKey key, String subkey, int defaultValue) {
    // Key and subkey are joined with no separator: TOKEN with subkey "abc" is stored as
    // "TOKENabc". This means SAVE_GOOD_IP with subkey "_FLAG" hits the same entry as
    // SAVE_GOOD_IP_FLAG.
    return prefs.getInt(key.toString() + subkey, defaultValue);
  }

  public static String getString(PrefKey key) {
    // Returns null when the key is absent.
    return prefs.getString(key.toString(), null);
  }

  public static String getString(PrefKey key, String subkey, String defaultValue) {
    return prefs.getString(key.toString() + subkey, defaultValue);
  }


  public static void commit() {
    prefs.edit().commit();
  }

  public static void init(Context context) {
    prefs = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
  }

  public static void putString(PrefKey key, String value) {
    // apply updates memory at once and writes to disk in the background, so a following get
    // already sees the new value.
    prefs.edit().putString(key.toString(), value).apply();
  }

  public static void putBoolean(PrefKey key, boolean defaultValue) {
    prefs.edit().putBoolean(key.toString(), defaultValue).apply();
  }

  public static boolean putBoolean(PrefKey key, String subkey, boolean defaultValue) {
    prefs.edit().putBoolean(key.toString() + subkey, defaultValue).apply();
    // Returns the value just stored, so a caller can set and test it in one expression.
    return defaultValue;
  }

  public static void remove(PrefKey key, String subkey) {
    prefs.edit().remove(key.toString() + subkey).apply();
  }

  public static void putInt(PrefKey key, String subkey, int defaultValue) {
    prefs.edit().putInt(key.toString() + subkey, defaultValue).apply();
  }

  public static void putString(PrefKey key, String subkey, String defaultValue) {
    prefs.edit().putString(key.toString() + subkey, defaultValue).apply();

  }

  public static boolean getBoolean(PrefKey key) {
    return getBoolean(key, false);
  }

  public static boolean getBoolean(PrefKey key, String subkey, boolean defaultValue) {
    return prefs.getBoolean(key.toString() + subkey, defaultValue);
  }

  public static boolean getBoolean(PrefKey key, boolean defaultValue) {
    return prefs.getBoolean(key.toString(), defaultValue);
  }

  public static void remove(PrefKey key) {
    prefs.edit().remove(key.toString()).apply();
  }

  public static boolean contains(PrefKey key, String subkey) {
    return prefs.contains(key.toString() + subkey);
  }

  public static boolean contains(PrefKey key) {
    return prefs.contains(key.toString());
  }
}
