/*
 * Reads and writes int, long and string values by key in one private SharedPreferences file. Each
 * put opens an editor and commits synchronously. Int and long accessors catch any exception, print
 * it and fall back to 0; string reads let exceptions through.
 */
package com.quariren.lib;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class AbSetting {
	/**
	 * Name of the preferences file used by every accessor below except getPreference.
	 */
	static private final String prefName = "sovc";
	/**
	 * General accessor for any file name and mode; the rest of the class goes through
	 * getSharedPrefs.
	 */
	public static SharedPreferences getPreference(Context context, String prefName, int mode) {
		return context.getSharedPreferences(prefName, mode);
	}
	public static SharedPreferences getSharedPrefs(Context context) {
		return getPreference(context, prefName, Context.MODE_PRIVATE);
	}
	public static void putInt(Context context, String key, int val) {
		try {
			SharedPreferences.Editor edit = getSharedPrefs(context).edit();
			edit.putInt(key, val);
			// commit() writes synchronously and blocks the calling thread until the value is
			// stored.
			edit.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static int getInt(Context context, String key) {
		try {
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
	public static void putLong(Context context, String key, long val) {
		try {
			SharedPreferences.Editor edit = getSharedPrefs(context).edit();
			edit.putLong(key, val);
			edit.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static long getLong(Context context, String key) {
		try {
			return getSharedPrefs(context).getLong(key, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	/**
	 * The int default is widened to long.
	 */
	public static long getLong(Context context, String key, int defVal) {
		try {
			return getSharedPrefs(context).getLong(key, defVal);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	public static void putString(Context context, String key, String val) {
		try {
			SharedPreferences.Editor edit = getSharedPrefs(context).edit();
			edit.putString(key, val);
			edit.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static String getString(Context context, String key, String defVal) {
		// Not wrapped in try, so a ClassCastException from a key holding a non-string value
		// reaches the caller.
		return getSharedPrefs(context).getString(key, defVal);
	}
	public static String getString(Context context, String key) {
		// A missing key gives "".
		return getString(context, key, "");
	}
	public static String getLastPhoneNumber(Context context) {
		return getString(context, "lastPhoneNumber", "");
	}
	public static void putLastPhoneNumber(Context context, String phoneNumber) {
		putString(context, "lastPhoneNumber", phoneNumber);
	}
}
