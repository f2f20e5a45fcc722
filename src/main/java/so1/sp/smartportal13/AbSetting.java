/*
 * Wraps one private SharedPreferences file with typed put and get helpers, plus shortcuts for the
 * "ID" and "lastPhoneNumber" keys. Every put opens an editor, writes one key and commits. Most
 * getters read with a default and return a fixed value if reading throws. getString has no catch,
 * so its callers decide how to handle a failure.
 */
package so1.sp.smartportal13;

import android.content.Context;
import android.content.SharedPreferences;

public class AbSetting {
    /**
     * Name of the preferences file that every helper here shares; renaming it leaves values stored
     * under the old name unreadable through these helpers.
     */
    private static final String prefName = "sovc";

    public static SharedPreferences getSharedPrefs(Context context) {
        return getPreference(context, prefName, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getPreference(Context context, String name, int mode) {
        return context.getSharedPreferences(name, mode);
    }

    public static void setId(Context context, String id) {
        try {
            putString(context, "ID", id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getId(Context context) {
        try {
            // getString does not catch exceptions itself, so this try is what turns a failure into
            // "".
            return getString(context, "ID", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * int 값을 공유 프리퍼런스에 저장한다.
     */
    public static void putInt(Context context, String key, int value) {
        try {
            SharedPreferences.Editor editor = getSharedPrefs(context).edit();
            editor.putInt(key, value);
            // commit writes synchronously and its boolean result is ignored, so a failed write
            // shows up only when a later read returns the default.
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 공유 프리퍼런스에서 int 값을 retrun한다.
     */
    public static int getInt(Context context, String key) {
        try {
            // A key that was never stored reads as 0, the same as a stored 0.
            return getSharedPrefs(context).getInt(key, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static int getInt(Context context, String key, int defVal) {
        try {
            return getSharedPrefs(context).getInt(key, defVal);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * long 값을 공유 프리퍼런스에 저장한다.
     */
    public static void putLong(Context context, String key, long value) {
        try {
            SharedPreferences.Editor editor = getSharedPrefs(context).edit();
            editor.putLong(key, value);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 공유 프리퍼런스에서 long 값을 return한다.
     */
    public static long getLong(Context context, String key) {
        try {
            return getSharedPrefs(context).getLong(key, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The default is an int widened to long, so a default outside the int range cannot be passed
     * here.
     */
    public static long getLong(Context context, String key, int defVal) {
        try {
            return getSharedPrefs(context).getLong(key, defVal);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * String 값을 공유 프리퍼런스에 담습니다.
     */
    public static void putString(Context context, String key, String value) {
        try {
            SharedPreferences.Editor editor = getSharedPrefs(context).edit();
            editor.putString(key, value);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 공유 프리퍼런스에서 String값을 return 합니다.
     */
    public static String getString(Context context, String key, String defaultValue
    ) {
        // Unlike the typed getters there is no catch, so an exception from reading reaches the
        // caller.
        return getSharedPrefs(context).getString(key, defaultValue);
    }

    public static String getString(Context context, String key) {
        return getString(context, key, "");
    }

    public static String getLastPhoneNumber(Context context) {
        // Returns "" until putLastPhoneNumber has stored a value.
        return getString(context, "lastPhoneNumber", "");
    }

    public static void putLastPhoneNumber(Context context, String s) {
        putString(context, "lastPhoneNumber", s);
    }
}
