/*
 * Static helpers that read, write and wipe string values in one app-private shared-preferences
 * file; writes use apply, so they show at once in memory and reach disk later.
 */
package mx.weltalor.asert;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

    private static final String PREFERENCES_NAME = "asert";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getSharedPreferenceString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static void setSharedPreferenceString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * Removes every key in the file, not only the user fields.
     */
    public static void clear(Context context) {
        getPreferences(context).edit().clear().apply();
    }
}
