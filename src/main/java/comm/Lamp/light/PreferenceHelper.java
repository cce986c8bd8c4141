/*
 * Static wrappers that open the named private preferences file on every call, then write or read
 * one int, String or boolean under a key. Writes go through apply, so a later read sees the value
 * at once while the disk write finishes in the background.
 */
package comm.Lamp.light;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores values in the SharedPreferences file named by fileName, so they outlive the activity.
 */
public class PreferenceHelper {

    private static SharedPreferences preferences(Context context, String fileName) {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public static void put(Context context, String fileName, String key, int value) {
        preferences(context, fileName).edit().putInt(key, value).apply();
    }

    public static void put(Context context, String fileName, String key, String value) {
        preferences(context, fileName).edit().putString(key, value).apply();
    }

    public static void put(Context context, String fileName, String key, boolean value) {
        preferences(context, fileName).edit().putBoolean(key, value).apply();
    }

    /**
     * Returns defaultValue when the key is absent; a key stored as another type makes getInt throw
     * ClassCastException.
     */
    public static int get(Context context, String fileName, String key, int defaultValue) {
        return preferences(context, fileName).getInt(key, defaultValue);
    }

    public static boolean get(Context context, String fileName, String key, boolean defaultValue) {
        return preferences(context, fileName).getBoolean(key, defaultValue);
    }
}
