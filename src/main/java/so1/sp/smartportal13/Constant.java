/*
 * Holds app-wide values: preference keys, broadcast action strings, storage paths, file naming
 * parts and placeholder profile drawables. It also has a few non-final static fields that act as
 * mutable state shared across the process. Paths built from DIRECTORY_PATH are fixed once, when
 * the class is first loaded.
 */
package so1.sp.smartportal13;

import android.os.Environment;

import java.io.File;

public class Constant {
  /**
   * Hour and minute of the scheduled SMS, here 13:00.
   */
  public static final int RESERVE_SMS_HOUR = 13;
  public static final int RESERVE_SMS_MINUTE = 0;

  public static final String SMART_MSG_PATH = "smart_msg";
  public static final String TAG = "SmartPortal";
  public static final String ADMIN_SOCO = "soco";
  public static final int ADMIN_TALK_THREAD_ID = -5;
  /**
   * Non-final statics such as this one, url, versionName, versionCode, the screen sizes and
   * phoneNumber are shared by all code in the process and return to these initial values when the
   * process restarts.
   */
  public static boolean doPushNotify;

  public static final String EVENT_WIFI_LAST_TIME = "event_wifi_last_time";
  public static final String  EVENT_WIFI_SHOW_SET= "event_wifi_show_set";
  public static final String EVENT_WIFI_SET = "event_wifi_set";
  public static final String EVENT_ACTION_WIFI = "smartportal13.ACTION_WIFI";

  /**
   * Action strings are matched as exact text, so senders and receivers must both use these
   * constants.
   */
  public static final String WG_ACTION_REFRESH = "so1.sp.smartportal13.ACTION_REFRESH";
  public static final String WG_ACTION_NEXT = "so1.sp.smartportal13.ACTION_NEXT";
  public static final String WG_ACTION_REFRESH_CANCEL = "so1.sp.smartportal13.ACTION_REFRESH_CANCEL";

  public static final String WG_ACTION_CHANGE_IMG = "so1.sp.smartportal13.ACTION_CHANGE_IMG";

  public static final String WG_ACTION_WRITE = "so1.sp.smartportal13.ACTION_WRITE";

  public static final String WG_ACTION_SHOW_POST = "so1.sp.smartportal13.ACTION_SHOW_POST";
  public static final String WG_ACTION_GOTO_TALK = "so1.sp.smartportal13.ACTION_GOTO_TALK";
  public static final String WG_ACTION_GOTO_APPLY = "so1.sp.smartportal13.ACTION_GOTO_APPLY";

  public static final String WG_ACTION_GOTO_FIVE = "so1.sp.smartportal13.ACTION_GOTO_FIVE";
  public static final String WG_ACTION_GOTO_ROULETTE = "so1.sp.smartportal13.ACTION_GOTO_ROULETTE";

  public static String url = "https://portal.example";
  public static boolean isTestForSales = false;

  /**
   * Read once at class load, so a later change in external storage is not reflected in this path
   * or in the paths built from it.
   */
  public static final String DIRECTORY_PATH = Environment.getExternalStorageDirectory().
			   	getAbsolutePath();
  /**
   * Example: with an external directory of /storage/emulated/0 this becomes
   * /storage/emulated/0/upload/photo.
   */
  public static final String DIRECTORY_PHOTO_PATH
               = DIRECTORY_PATH + File.separator + "upload" + File.separator + "photo";
  public static String versionName = null;
  public static int versionCode = 0;
  public static int screenWidth;
  public static int screenHeight;

  public static String phoneNumber;

  /**
   * Seven placeholder drawables, so an index into this array must stay within 0 to 6.
   */
  public static int[] noProfileImgs = {
    R.drawable.profile_01, R.drawable.profile_02, R.drawable.profile_03, R.drawable.profile_04, 
    R.drawable.profile_05, R.drawable.profile_06, R.drawable.profile_07
      };

  /**
   * These talk paths are relative; the code that uses them chooses the base directory they are
   * joined to.
   */
  public static final String PROFILE_PATH = "talk" + File.separator + "profile";
  public static final String TALK_IMG_PATH = "talk" + File.separator + "img" + File.separator + "threads";
  public static final String TALK_MOV_PATH = "SmartPortal" + File.separator + "talk"+ File.separator + "mov" + File.separator + "threads";

  public static final String TALK_TMP_PREFIX = "tmp";
  public static final String CAPTURE_IMG_PREFIX = "IMG_";
  public static final String CAPTURE_MOV_PREFIX = "MOV_";
  public static final String CAPTURE_IMG_EXT = ".jpg";
  public static final String CAPTURE_MOV_EXT = ".mp4";

  public static final String MECON_PKG = "com.apps.mecon";
  public static final String MECON_PATH = DIRECTORY_PATH + File.separator + "me_con/Mecon";
  public static final String GALLERY_PATH = DIRECTORY_PATH + File.separator + "Pictures";

}
