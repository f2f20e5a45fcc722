package com.quariren.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

/**
 * Shared static helpers. The app's own Utils extends this class. Every copy helper runs its
 * action on the calling thread before it returns, because callers submit right after the call.
 */
public class Utils {
	/**
	 * Images copied with copyBitmapFileWithCompleteAction are decoded at a power-of-two scale that
	 * keeps their longer side between this and twice this.
	 */
	static final int COPY_IMAGE_PX = 1024;

	public static boolean isDebug(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * No test number is kept, so a debug build without a line number stays without one.
	 */
	public static String getDebugPhoneNumber(Context context) {
		return "";
	}

	public static boolean isInternetConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// ---- files and folders

	/**
	 * True for folders too.
	 */
	public static boolean existFile(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * relPath is relative to the app's files folder.
	 */
	public static void createFolderInFiles(Context context, String relPath) {
		new File(context.getFilesDir(), relPath).mkdirs();
	}

	public static void createFolderInExternal(Context context, String absPath) {
		new File(absPath).mkdirs();
	}

	/**
	 * A null or missing file is left alone.
	 */
	public static void deleteRecursive(File file) {
		if(file == null || !file.exists())
			return;
		File[] children = file.listFiles();
		if(children != null) {
			for(File child : children)
				deleteRecursive(child);
		}
		file.delete();
	}

	/**
	 * Moves everything under src into the folder dst, keeping the sub-folders. src itself stays;
	 * a missing src moves nothing.
	 */
	public static void moveRecursive(File src, String dst) {
		File[] children = src.listFiles();
		if(children == null)
			return;
		new File(dst).mkdirs();
		for(File child : children) {
			File to = new File(dst, child.getName());
			if(child.isDirectory())
				moveRecursive(child, to.getPath());
			else if(!child.renameTo(to) && copyFile(child, to))
				child.delete();
		}
	}

	static boolean copyFile(File src, File dst) {
		dst.getAbsoluteFile().getParentFile().mkdirs();
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			byte[] buf = new byte[8192];
			int n;
			while((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return true;
		} catch (IOException e) {
			Log.e(Constant.TAG, "Utils, copy failed:" + src + " -> " + dst + ", " + e);
			return false;
		} finally {
			try { if(in != null) in.close(); if(out != null) out.close(); } catch (IOException e) {}
		}
	}

	/**
	 * A byte copy. onDone may be null; it runs even when the copy failed, because callers also
	 * end their progress and preview in it.
	 */
	public static void copyFileWithCompleteAction(File src, File dst, Runnable onDone) {
		copyFile(src, dst);
		if(onDone != null)
			onDone.run();
	}

	/**
	 * Writes src to dst scaled down (see COPY_IMAGE_PX) and turned upright by its EXIF
	 * orientation. A GIF, or a file that does not decode, is copied byte for byte.
	 */
	public static void copyBitmapFileWithCompleteAction(File src, File dst, Runnable onDone) {
		String path = src.getAbsolutePath();
		Bitmap bm = null;
		if(!path.toLowerCase().endsWith(".gif"))
			bm = readBmFromFile(path, sampleSize(path, 1, COPY_IMAGE_PX), true);
		if(bm == null || !writeBmToFile(bm, dst.getAbsolutePath(), 90))
			copyFile(src, dst);
		if(bm != null)
			bm.recycle();
		if(onDone != null)
			onDone.run();
	}

	/**
	 * A movie is sent as it is, so there is nothing to convert: this only runs onDone.
	 */
	public static void copyMovieFileWithCompleteAction(File file, Runnable onDone) {
		if(onDone != null)
			onDone.run();
	}

	/**
	 * Never null: "" when the type is unknown.
	 */
	public static String getMimeType(String path) {
		String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		if(mime == null)
			mime = URLConnection.guessContentTypeFromName(path);
		return mime != null ? mime : "";
	}

	// ---- bitmaps

	/**
	 * A path ending in .png is written as PNG, anything else as JPEG. The parent folder is made
	 * when missing.
	 */
	public static boolean writeBmToFile(Bitmap bm, String path, int quality) {
		File f = new File(path);
		f.getAbsoluteFile().getParentFile().mkdirs();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(f);
			return bm.compress(path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, out);
		} catch (IOException e) {
			Log.e(Constant.TAG, "Utils, writeBmToFile failed:" + path + ", " + e);
			return false;
		} finally {
			try { if(out != null) out.close(); } catch (IOException e) {}
		}
	}

	public static boolean writeByteArryToFile(byte[] data, String path) {
		if(data == null || path == null)
			return false;
		File f = new File(path);
		f.getAbsoluteFile().getParentFile().mkdirs();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(f);
			out.write(data);
			return true;
		} catch (IOException e) {
			Log.e(Constant.TAG, "Utils, writeByteArryToFile failed:" + path + ", " + e);
			return false;
		} finally {
			try { if(out != null) out.close(); } catch (IOException e) {}
		}
	}

	public static Bitmap readBmFromFile(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * Decodes at 1/sampleSize of the full size; with upright, it is turned by its EXIF orientation.
	 */
	public static Bitmap readBmFromFile(String path, int sampleSize, boolean upright) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = sampleSize;
		Bitmap bm = BitmapFactory.decodeFile(path, opts);
		if(bm == null || !upright)
			return bm;
		int degrees = so1.sp.smartportal13.Exif.getOrientation(path);
		if(degrees == 0)
			return bm;
		Matrix m = new Matrix();
		m.postRotate(degrees);
		Bitmap rotated = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
		if(rotated != bm)
			bm.recycle();
		return rotated;
	}

	/**
	 * The power-of-two multiple of sample that brings the longer side down to between maxPx and
	 * twice maxPx (or leaves a smaller image at sample).
	 */
	static int sampleSize(String path, int sample, int maxPx) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int size = Math.max(sample, 1);
		while(Math.max(opts.outWidth, opts.outHeight) / (size * 2) >= maxPx)
			size *= 2;
		return size;
	}

	/**
	 * A decode of about maxPx on the longer side, starting from 1/sample; null if it does not
	 * decode.
	 */
	public static Bitmap smallBitmap(String path, int sample, int maxPx) {
		return readBmFromFile(path, sampleSize(path, sample, maxPx), false);
	}

	/**
	 * An upright, centre-cropped width x height thumbnail; null if it does not decode.
	 */
	public static Bitmap thumbnailBitmap(String path, int width, int height) {
		Bitmap bm = readBmFromFile(path, sampleSize(path, 1, Math.max(width, height)), true);
		if(bm == null)
			return null;
		return ThumbnailUtils.extractThumbnail(bm, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	// ---- camera and image loaders

	/**
	 * Asks the camera app for a photo in DCIM/Camera and returns that file; the result comes to
	 * the activity's onActivityResult with requestCode. context must be an Activity.
	 */
	public static File callCamera(Context context, int requestCode) {
		File photoFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/Camera/" + System.currentTimeMillis() + ".jpg");
		photoFile.getParentFile().mkdirs();
		// A file:// Uri is refused from API 24 on, so the app's FileProvider hands it out there.
		Uri uri = Build.VERSION.SDK_INT >= 24
				? FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", photoFile)
				: Uri.fromFile(photoFile);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		((Activity) context).startActivityForResult(intent, requestCode);
		return photoFile;
	}

	/**
	 * Cancels a task still running under key, then stores and starts the new one.
	 */
	public static void addImageLoaderTaskAndExec(HashMap<String, ImageLoaderTask> taskMap, String key, ImageLoaderTask task) {
		ImageLoaderTask old = taskMap.put(key, task);
		if(old != null && old != task)
			old.cancel(true);
		task.execute("");
	}

	public static void clearImageLoaderTask(HashMap<String, ImageLoaderTask> taskMap) {
		for(ImageLoaderTask task : taskMap.values())
			task.cancel(true);
		taskMap.clear();
	}

	// ---- coloured text (colours are colour resource ids; -1 keeps the default colour)

	static void appendColored(Context context, SpannableStringBuilder sb, CharSequence text, int colorId) {
		int start = sb.length();
		sb.append(text);
		if(colorId != -1)
			sb.setSpan(new ForegroundColorSpan(context.getResources().getColor(colorId)), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	public static Spanned getColoredText(Context context, String text, int colorId) {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		appendColored(context, sb, text, colorId);
		return sb;
	}

	/**
	 * A countStrId of -1 gives the title alone.
	 */
	public static Spanned getColoredTitle(Context context, int titleStrId, int titleColorId, int countStrId, int countColorId, int count) {
		return getColoredTitle(context, context.getString(titleStrId), titleColorId, countStrId == -1 ? null : context.getString(countStrId), countColorId, count);
	}

	/**
	 * The title, then countFormat (which holds its own leading space) filled with count in its
	 * own colour. A null countFormat gives the title alone.
	 */
	public static Spanned getColoredTitle(Context context, String title, int titleColorId, String countFormat, int countColorId, int count) {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		appendColored(context, sb, title, titleColorId);
		if(countFormat != null)
			appendColored(context, sb, String.format(countFormat, count), countColorId);
		return sb;
	}

	public static Spanned getColoredTitleWithTwoValue(Context context, String title, int titleColorId, String format, int formatColorId, int value1, int value2) {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		appendColored(context, sb, title, titleColorId);
		appendColored(context, sb, String.format(format, value1, value2), formatColorId);
		return sb;
	}

	// ---- dates

	/**
	 * The time of day in the device's 12 or 24 hour form.
	 */
	public static String formatTime(Context context, Date date) {
		return DateFormat.getTimeFormat(context).format(date);
	}

	/**
	 * "Today" for the current day, else the date with its weekday.
	 */
	public static CharSequence formatDayWithToday(Context context, Date date) {
		if(isEqualDay(date, new Date()))
			return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS);
		return DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);
	}

	public static boolean isEqualDay(Date d1, Date d2) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
		return f.format(d1).equals(f.format(d2));
	}

	public static boolean isEqualMinute(Date d1, Date d2) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmm");
		return f.format(d1).equals(f.format(d2));
	}

	// ---- notifications and other apps

	/**
	 * The launcher badge broadcast that launchers supporting it read.
	 */
	public static void updateIconBadge(Context context, int count) {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if(launch == null || launch.getComponent() == null)
			return;
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
		context.sendBroadcast(intent);
	}

	/**
	 * Cancels the talk notification if it is for threadId. The push code stores the shown
	 * notification's id under "pushID" and its thread under "pushThreadId".
	 */
	public static void cancelPushByThreadId(Context context, long threadId) {
		if(AbSetting.getLong(context, "pushThreadId") == threadId) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(AbSetting.getInt(context, "pushID"));
		}
	}

	public static boolean isInstalledPkg(Context context, String pkg) {
		try {
			context.getPackageManager().getPackageInfo(pkg, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Starts the app's launcher activity with extras, which may be null.
	 */
	public static void runAppFromPkg(Context context, String pkg, Bundle extras) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
		if(intent == null)
			return;
		if(extras != null)
			intent.putExtras(extras);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * The store's page of pkg, in the store app or else in a browser.
	 */
	public static void viewMarket(Context context, String pkg) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
			context.startActivity(intent);
		}
	}

	/**
	 * The system settings page of the Play Store app, where it can be enabled or updated.
	 */
	public static void runGooglePlayStoreSettings(Context context) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.android.vending"));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * May be called from any thread (the web page's script bridge calls it from its own); the
	 * copy is done on the main thread.
	 */
	public static void copyToClipboardText(final Context context, final String text) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				cm.setPrimaryClip(ClipData.newPlainText("text", text));
			}
		});
	}

	/**
	 * Copies, then vibrates for vibMs after delayMs, so the user feels the copy.
	 */
	public static void copyToClipboardTextWithVib(Context context, String text, int delayMs, long vibMs) {
		copyToClipboardText(context, text);
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if(vibrator != null)
			vibrator.vibrate(new long[] {delayMs, vibMs}, -1);
	}

	public static void shareText(Context context, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
	}

	// ---- views

	public static void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static float convertDpToPixel(float dp, Context context) {
		return dp * context.getResources().getDisplayMetrics().densityDpi / 160f;
	}

	/**
	 * Called after setView and before show: the dialog keeps only the custom view, with no frame,
	 * padding or background of its own.
	 */
	public static void removeFrameOfCustomDialog(AlertDialog dlg, View view) {
		dlg.setView(view, 0, 0, 0, 0);
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
	}

	/**
	 * Sets the icon of a tab view: the first ImageView in it.
	 */
	public static void setLayoutIcon(View tabView, int drawableId) {
		ImageView iv = (ImageView) findFirst(tabView, ImageView.class);
		if(iv != null)
			iv.setImageResource(drawableId);
	}

	/**
	 * Sets the label of a tab view: the first TextView in it.
	 */
	public static void setLayoutText(View tabView, int stringId) {
		TextView tv = (TextView) findFirst(tabView, TextView.class);
		if(tv != null)
			tv.setText(stringId);
	}

	static View findFirst(View view, Class<?> cls) {
		if(cls.isInstance(view))
			return view;
		if(view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for(int i = 0; i < group.getChildCount(); i++) {
				View found = findFirst(group.getChildAt(i), cls);
				if(found != null)
					return found;
			}
		}
		return null;
	}

	// ---- file orders

	public static class NameAsc implements Comparator<File> {
		@Override
		public int compare(File f1, File f2) {
			return f1.getName().compareTo(f2.getName());
		}
	}

	/**
	 * Newest first.
	 */
	public static class ModifiedDate implements Comparator<File> {
		@Override
		public int compare(File f1, File f2) {
			return Long.compare(f2.lastModified(), f1.lastModified());
		}
	}
}
