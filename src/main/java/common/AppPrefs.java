/*
 * Keeps the app's settings in a private preferences file named after the package; a read returns
 * the given default when its key is missing, and a put is handed to apply without waiting for the
 * disk write.
 */
package common;

import android.content.Context;
import android.content.SharedPreferences;

/* The app's settings, in one preferences file; each put is applied at once. */
public class AppPrefs {
    public static AppPrefs instance;

    public final SharedPreferences preferences;
    public final int mode;

    public AppPrefs(final Context context, final int mode) {
        this.mode = mode;
        preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * The default comes before the key, the reverse of SharedPreferences.getInt.
     */
    public int getInt(final int def, final String key) {
        return preferences.getInt(key, def);
    }

    public void putInt(final int value, final String key) {
        preferences.edit().putInt(key, value).apply();
    }

    /**
     * Unlike putInt, the key comes first here.
     */
    public void putLong(final String key, final long value) {
        preferences.edit().putLong(key, value).apply();
    }
}
