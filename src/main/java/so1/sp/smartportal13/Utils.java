/*
 * Static helpers for an Android app that read device facts (debug flag, store version, phone
 * number), build custom-layout AlertDialogs, launch popup activities through Intent extras, look
 * up contact names, compute delays to clock times, and handle action bar titles, file sharing,
 * bitmap overlays and camera capture. Every dialog builder follows the same steps: inflate a
 * layout through the Context cast to Activity, set it as the dialog view, pass both to
 * removeFrameOfCustomDialog, fill and wire the views, make the dialog non-cancelable, and return
 * it without showing it. Most int-id overloads turn -1 ids into empty strings and then delegate to
 * a String overload, so the dialog logic lives in a few methods.
 */
package so1.sp.smartportal13;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Helpers such as removeFrameOfCustomDialog, getColoredTitle, copyFileWithCompleteAction and
 * getDebugPhoneNumber are not declared here and there are no static imports, so the unqualified
 * calls to them resolve to this superclass.
 */
public class Utils extends com.quariren.lib.Utils {
    /**
     * One instance shared by the whole class, created when the class loads; initFileLog is the
     * only code here that touches it, and Logging does not use it.
     */
    static FileLog fileLog = new FileLog();

    public static boolean isDebug(Context context) {
        boolean debuggable = false;
        // The manifest flag is read only on SDK 16 and below; on later versions the method returns
        // false without looking at the flags.
        if (Build.VERSION.SDK_INT <= 16) {
            try {
                ApplicationInfo appinfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                debuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
            } catch (NameNotFoundException e) {/*debuggable variable will remain false*/}
        }
        return debuggable;
    }

    public static boolean isLatest(Context context) {
        boolean isLatest = true;
        try {
            // Any failure from the market lookup, or a version part that is not an integer (such
            // as "1.0-beta"), lands in the generic catch and leaves isLatest true. So the app
            // counts as latest whenever the check cannot be completed.
            String str = MarketVersionChecker.getMarketVersion(context.getPackageName());
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Compared part by part as numbers, a missing part counting as 0. A market "1.10"
            // against an installed "1.9" gives false.
            String[] market = str.split("\\."), installed = packageInfo.versionName.split("\\.");
            // cmp > 0 means the market version is higher. The loop stops at the first part that
            // differs; "1.2" against "1.2.0" runs to the end with cmp 0 and counts as latest.
            int cmp = 0;
            for (int i = 0; cmp == 0 && i < Math.max(market.length, installed.length); i++)
                cmp = Integer.compare(i < market.length ? Integer.parseInt(market[i]) : 0,
                        i < installed.length ? Integer.parseInt(installed[i]) : 0);
            if (cmp <= 0) {
                isLatest = true;
            } else {
                isLatest = false;
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }
        return isLatest;
    }

    public static String getPhoneNumber(Context ctx) {
        // Starts as "" rather than null, so the dash removal and the prefix check below are safe
        // even when both telephony values are null or the lookup throws.
        String phoneNumber = "";
        TelephonyManager telManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            if (telManager.getLine1Number() != null) {
                phoneNumber = telManager.getLine1Number();
            } else if (telManager.getSimSerialNumber() != null) {
                phoneNumber = telManager.getSimSerialNumber();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Normalises to a local format: "+82-10-1234-5678" loses its dashes to "+821012345678",
        // then the "+82" becomes "0", giving "01012345678".
        phoneNumber = phoneNumber.replace("-", "");
        if (phoneNumber.startsWith("+82")) {
            phoneNumber = phoneNumber.replace("+82", "0");
        }
        return phoneNumber;
    }

    /**
     * networkOperator is an out parameter: on success its first element receives the operator
     * name, so the caller must pass an array with at least one element.
     */
    public static String getPhoneNumberWithNetworkOperator(Context ctx, String networkOperator[]) {
        String phoneNumber = null;
        TelephonyManager telManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            phoneNumber = telManager.getLine1Number();
            if (phoneNumber != null && !phoneNumber.isEmpty()) {
                phoneNumber = telManager.getLine1Number();
                // Keeps the last 10 characters and prefixes "0": "+821012345678" gives
                // "1012345678" and then "01012345678". A number shorter than 10 characters makes
                // substring throw; the catch then leaves phoneNumber holding the raw value read
                // just above.
                phoneNumber = phoneNumber.substring(phoneNumber.length() - 10, phoneNumber.length());
                phoneNumber = "0" + phoneNumber;
                networkOperator[0] = telManager.getNetworkOperatorName();
            } else {
                // In a debug build the finally block still runs after this return, and because
                // phoneNumber is empty its own return replaces "" with the debug number.
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (Utils.isDebug(ctx) && (phoneNumber == null || phoneNumber.isEmpty())) {
                return Utils.getDebugPhoneNumber(ctx);
            }
        }
        return phoneNumber;
    }

    public static AlertDialog confirm(Context context, int titleId, int msgId, int btnOkId, int btnCancelId, final Runnable onConfirm) {
        // Delegates with resLayout -1, which selects the default dialog_msg layout, and with no
        // cancel action.
        return confirmWithCancelAction(context, -1, titleId, msgId, btnOkId, null, onConfirm);
    }

    public static AlertDialog confirmWithCancelAction(final Context context, int resLayout, int titleId, int msgId, int btnOkId, final Runnable onCancel, final Runnable onConfirm) {
        // Each -1 id becomes an empty string. The String overload then shows the app name for an
        // empty title and the standard OK label for empty button text, while an empty message
        // stays blank.
        return confirmWithCancelAction(context, resLayout, titleId != -1 ? context.getString(titleId) : "", msgId != -1 ? context.getString(msgId) : "", btnOkId != -1 ? context.getString(btnOkId) : "",
                onCancel, onConfirm);
    }

    public static AlertDialog confirmWithCancelAction(final Context context, int resLayout, String title, String msg, String btnOkText, final Runnable onCancel, final Runnable onConfirm) {
        final AlertDialog dlg = new AlertDialog.Builder(context).create();
        // A Context that is not an Activity throws ClassCastException here. The same cast appears
        // in every dialog builder in this class.
        final View view = ((Activity) context).getLayoutInflater().inflate(resLayout == -1 ? R.layout.dialog_msg : resLayout, null);
        dlg.setView(view);
        removeFrameOfCustomDialog(dlg, view);

        TextView textView = (TextView) view.findViewById(R.id.title);
        if (!title.isEmpty()) {
            textView.setText(title);
        } else {
            textView.setText(R.string.app_name);
        }

        textView = (TextView) view.findViewById(R.id.msg);
        textView.setText(msg);
        textView = (TextView) view.findViewById(R.id.btn_ok);
        textView.setVisibility(View.VISIBLE);
        if (!btnOkText.isEmpty()) {
            textView.setText(btnOkText);
        } else {
            textView.setText(R.string.ok);
        }

        textView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (onConfirm != null) {
                    onConfirm.run();
                }
                dlg.dismiss();
            }
        });
        textView = (TextView) view.findViewById(R.id.btn_cancel);
        textView.setVisibility(View.VISIBLE);
        textView.setText(R.string.cancel);
        // Cancel uses dlg.cancel() rather than dismiss(), so a cancel listener the caller sets on
        // the returned dialog fires only from this button, after onCancel has run.
        textView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (onCancel != null) {
                    onCancel.run();
                }
                dlg.cancel();
            }
        });

        // With cancelable false, the back key and outside touches do not close the dialog, so the
        // two buttons are the only ways out. The returned dialog is not shown yet; the caller must
        // call show().
        dlg.setCancelable(false);
        return dlg;
    }

    public static AlertDialog confirm(final Context context, int titleId, int msgId, int btnOkId, final Runnable onConfirm) {
        return confirmWithCancelAction(context, titleId, msgId, btnOkId, null, onConfirm);
    }

    /**
     * Unlike the String overload, these ids go straight to setText(int) with no -1 handling and
     * the layout is fixed to dialog_msg, so each id must name a real string resource.
     */
    public static AlertDialog confirmWithCancelAction(final Context context, int titleId, int msgId, int btnOkId, final Runnable onCancel, final Runnable onConfirm) {
        final AlertDialog dlg = new AlertDialog.Builder(context).create();
        final View view = ((Activity) context).getLayoutInflater().inflate(R.layout.dialog_msg, null);
        dlg.setView(view);
        removeFrameOfCustomDialog(dlg, view);

        TextView textView = (TextView) view.findViewById(R.id.title);
        textView.setText(titleId);
        textView = (TextView) view.findViewById(R.id.msg);
        textView.setText(msgId);
        textView = (TextView) view.findViewById(R.id.btn_ok);
        textView.setVisibility(View.VISIBLE);
        textView.setText(btnOkId);
        textView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (onConfirm != null) {
                    onConfirm.run();
                }
                dlg.dismiss();
            }
        });
        textView = (TextView) view.findViewById(R.id.btn_cancel);
        textView.setVisibility(View.VISIBLE);
        textView.setText(R.string.cancel);
        textView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (onCancel != null) {
                    onCancel.run();
                }
                dlg.cancel();
            }
        });

        dlg.setCancelable(false);
        return dlg;
    }

    public static AlertDialog showPopupEditMsgWithAction(final Context context, int iconId, int titleId, int msgId, int titleColorId, final Runnable onConfirm) {
        // Resolves the ids, with -1 giving an empty string, and uses the default dialog_edit_msg
        // layout through the resLayout -1 path.
        return showPopupEditMsgWithAction(context, -1, iconId, titleId != -1 ? context.getString(titleId) : "", msgId != -1 ? context.getString(msgId) : "", titleColorId, onConfirm);
    }

    public static AlertDialog showPopupMsgWithAction(final Context context, int iconId, int titleId, int msgId, int titleColorId, final Runnable onConfirm) {
        return showPopupMsgWithAction(context, iconId, titleId != -1 ? context.getString(titleId) : "", msgId != -1 ? context.getString(msgId) : "", titleColorId, onConfirm);
    }

    public static AlertDialog showPopupMsgWithAction(final Context context, int resLayout, int iconId, int titleId, int msgId, int titleColorId, final Runnable onConfirm) {
        return showPopupMsgWithAction(context, resLayout, iconId, titleId != -1 ? context.getString(titleId) : "", msgId != -1 ? context.getString(msgId) : "", titleColorId, onConfirm);
    }

    public static AlertDialog showPopupMsgWithAction(final Context context, int iconId, String title, String msg, int titleColorId, final Runnable onConfirm) {
        return showPopupMsgWithAction(context, -1, iconId, title, msg, titleColorId, onConfirm);
    }

    /**
     * Unlike the confirm builders, an empty title is shown as it is rather than replaced by the
     * app name. An icon appears only when iconId is not -1; otherwise the icon view keeps whatever
     * visibility the layout gives it.
     */
    public static AlertDialog showPopupMsgWithAction(final Context context, int resLayout, int iconId, String title, String msg, int titleColorId, final Runnable onConfirm) {
        final AlertDialog dlg = new AlertDialog.Builder(context).create();
        final View view = ((Activity) context).getLayoutInflater().inflate(resLayout == -1 ? R.layout.dialog_msg : resLayout, null);
        dlg.setView(view);
        removeFrameOfCustomDialog(dlg, view);

        ImageView imageView = (ImageView) view.findViewById(R.id.icon);
        if (iconId != -1) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(iconId);
        }
        TextView textView = (TextView) view.findViewById(R.id.title);
        textView.setText(title);
        if (titleColorId != -1) {
            textView.setTextColor(context.getResources().getColor(titleColorId));
        }
        textView = (TextView) view.findViewById(R.id.msg);
        textView.setText(msg);
        textView = (TextView) view.findViewById(R.id.btn_ok);
        textView.setVisibility(View.VISIBLE);
        textView.setText(R.string.ok);
        textView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (onConfirm != null) {
                    onConfirm.run();
                }
                // Any dismiss listener the caller attached is removed before dismissing. It
                // therefore fires only for dismissals that do not come through this OK button.
                dlg.setOnDismissListener(null);
                dlg.dismiss();
            }
        });
        dlg.setCancelable(false);

        return dlg;
    }

    /**
     * Same wiring as the message dialog, but it inflates dialog_edit_msg, which carries a msgEdit
     * field. onConfirm receives no arguments, so any text it needs must be read by other means.
     */
    public static AlertDialog showPopupEditMsgWithAction(final Context context, int resLayout, int iconId, String title, String msg, int titleColorId, final Runnable onConfirm) {
        final AlertDialog dlg = new AlertDialog.Builder(context).create();
        final View view = ((Activity) context).getLayoutInflater().inflate(resLayout == -1 ? R.layout.dialog_edit_msg : resLayout, null);
        dlg.setView(view);
        removeFrameOfCustomDialog(dlg, view);

        ImageView imageView = (ImageView) view.findViewById(R.id.icon);
        if (iconId != -1) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(iconId);
        }
        TextView textView = (TextView) view.findViewById(R.id.title);
        textView.setText(title);
        if (titleColorId != -1) {
            textView.setTextColor(context.getResources().getColor(titleColorId));
        }
        textView = (TextView) view.findViewById(R.id.msg);
        textView.setText(msg);
        EditText editText = (EditText) view.findViewById(R.id.msgEdit);

        textView = (TextView) view.findViewById(R.id.btn_ok);
        textView.setVisibility(View.VISIBLE);
        textView.setText(R.string.ok);
        textView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (onConfirm != null) {
                    onConfirm.run();
                }
                dlg.setOnDismissListener(null);
                dlg.dismiss();
            }
        });
        dlg.setCancelable(false);

        return dlg;
    }

    public static AlertDialog showPopupListWithAction(Context context, int resTitle, int titleColorId, ArrayList<String> values, Runnable[] actions) {
        Log.i("showPopupListWithAction", "showPopupListWithAction 1============> ");
        // Copies the list into an array of the same size so the array overload can back the
        // adapter.
        String[] valueArr = new String[values.size()];
        values.toArray(valueArr);
        return showPopupListWithAction(context, resTitle, titleColorId, valueArr, actions);
    }

    public static AlertDialog showPopupListWithAction(Context context, int titleId, int titleColorId, final String[] values, final Runnable[] actions) {
        Log.i("showPopupListWithAction", "showPopupListWithAction 2============> ");
        final AlertDialog dlg = new AlertDialog.Builder(context).create();
        final View view = ((Activity) context).getLayoutInflater().inflate(R.layout.dialog_list, null);
        dlg.setView(view);
        removeFrameOfCustomDialog(dlg, view);
        System.out.println("titleId ====>" + titleId);
        TextView textView = (TextView) view.findViewById(R.id.title);
        // The title is always the upload label, regardless of titleId
        textView.setText("업로드");
        if (titleColorId != -1) {
            textView.setTextColor(context.getResources().getColor(titleColorId));
        }
        ListView listView = (ListView) view.findViewById(R.id.list);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.dialog_item, R.id.text, values);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Items map to actions by position, so actions must be at least as long as values;
                // clicking a row with no matching action throws ArrayIndexOutOfBoundsException.
                actions[position].run();
                dlg.dismiss();
            }
        });
        // The cancel button only closes the dialog; no action runs, unlike a list selection.
        TextView btnCancel = (TextView) view.findViewById(R.id.btn_cancel);
        btnCancel.setText(R.string.cancel);
        btnCancel.setVisibility(View.VISIBLE);
        btnCancel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dlg.cancel();
            }
        });
        dlg.setCancelable(false);

        return dlg;
    }

    /**
     * Takes a Spanned message so that styled text keeps its spans in the message view. Like the
     * confirm builders, it falls back to the app name when the title is empty.
     */
    public static AlertDialog showPopupMsgWithAction(final Context context, int resLayout, int iconId, String title, Spanned msg, int titleColorId, final Runnable onConfirm) {
        final AlertDialog dlg = new AlertDialog.Builder(context).create();
        final View view = ((Activity) context).getLayoutInflater().inflate(resLayout == -1 ? R.layout.dialog_msg : resLayout, null);
        dlg.setView(view);
        removeFrameOfCustomDialog(dlg, view);

        ImageView imageView = (ImageView) view.findViewById(R.id.icon);
        if (iconId != -1) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(iconId);
        }
        TextView textView = (TextView) view.findViewById(R.id.title);
        if (!title.isEmpty()) {
            textView.setText(title);
        } else {
            textView.setText(R.string.app_name);
        }
        if (titleColorId != -1) {
            textView.setTextColor(context.getResources().getColor(titleColorId));
        }
        textView = (TextView) view.findViewById(R.id.msg);
        textView.setText(msg);
        textView = (TextView) view.findViewById(R.id.btn_ok);
        textView.setVisibility(View.VISIBLE);
        textView.setText(R.string.ok);

        textView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (onConfirm != null) {
                    onConfirm.run();
                }
                dlg.setOnDismissListener(null);
                dlg.dismiss();
            }
        });
        dlg.setCancelable(false);

        return dlg;
    }

    public static AlertDialog showPopupListAndImageWithAction(Context context, int titleId, int titleColorId, Bitmap bmp, String[] values, final Runnable[] actions) {
        final AlertDialog dlg = new AlertDialog.Builder(context).create();
        final View view = ((Activity) context).getLayoutInflater().inflate(R.layout.dialog_list, null);
        dlg.setView(view);
        removeFrameOfCustomDialog(dlg, view);

        TextView textView = (TextView) view.findViewById(R.id.title);
        // The title id goes straight to setText(int), so it must be a real string resource; -1 is
        // not handled here.
        textView.setText(titleId);
        if (titleColorId != -1) {
            textView.setTextColor(context.getResources().getColor(titleColorId));
        }
        // Show the image above the list
        ImageView imageView = (ImageView) view.findViewById(R.id.img);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageBitmap(bmp);

        // The divider is revealed together with the image so the picture is separated from the
        // list below it.
        view.findViewById(R.id.img_divider).setVisibility(View.VISIBLE);

        ListView listView = (ListView) view.findViewById(R.id.list);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.dialog_item, R.id.text, values);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                actions[position].run();
                dlg.dismiss();
            }
        });
        TextView btnClose = (TextView) view.findViewById(R.id.btn_cancel);
        // Same cancel button as the plain list dialog, but labelled Close; it runs no action.
        btnClose.setText(R.string.close);
        btnClose.setVisibility(View.VISIBLE);
        btnClose.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dlg.cancel();
            }
        });
        dlg.setCancelable(false);

        return dlg;
    }

    public static void showPopup(Context context, int drawableId, int checkboxTxt, String key, boolean showForResult, int requestCode) {
        Intent naviIntent = new Intent(context, PopupActivity.class);
        naviIntent.putExtra("popupImg", drawableId);
        // The checkbox text and its skip key are added as a pair and only when checkboxTxt is not
        // -1, so the receiving activity sees either both extras or neither.
        if (checkboxTxt != -1) {
            naviIntent.putExtra("chkText", checkboxTxt);
            naviIntent.putExtra("skipKey", key);
        }

        // Launching for a result needs an Activity context, so the cast throws for any other
        // Context. A plain start works from any Context.
        if (showForResult) {
            ((Activity) context).startActivityForResult(naviIntent, requestCode);
        } else {
            context.startActivity(naviIntent);
        }
    }

    public static void showPopup(Context context, String title, int iconId, int textId, int checkboxTxt, String key, boolean showForResult, int requestCode) {
        Intent intent = new Intent(context, PopupActivity.class);
        // Text and icon are sent as resource ids while the title is sent as a ready String.
        intent.putExtra("popupText", textId);
        intent.putExtra("icon", iconId);
        intent.putExtra("title", title);
        if (checkboxTxt != -1) {
            intent.putExtra("chkText", checkboxTxt);
            intent.putExtra("skipKey", key);
        }

        if (showForResult) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent);
        }
    }

    public static void showPopupMsgOnLocked(Context context, int iconId, int titleId, int msgId, int titleColorId, String url, int requestCode) {
        // Both ids are resolved with getString, so neither may be -1 in this overload.
        showPopupMsgOnLocked(context, iconId, context.getString(titleId), context.getString(msgId), titleColorId, url, requestCode);
    }

    public static void showPopupMsgOnLocked(Context context, int iconId, String title, String msg, int titleColorId, String url, int requestCode) {
        Intent intent = new Intent(context, PopupOnLockedActivity.class);
        intent.putExtra("iconId", iconId);
        intent.putExtra("title", title);
        intent.putExtra("msg", msg);
        intent.putExtra("titleColorId", titleColorId);
        intent.putExtra("url", url);
        // NEW_TASK lets the popup start from a non-Activity context, and CLEAR_TOP removes any
        // activities above an existing instance of the popup activity in its task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A requestCode of -1 selects a plain start; any other value needs an Activity context for
        // startActivityForResult.
        if (requestCode != -1) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Reuses the lock-screen popup for a location notice: the location text travels in "msg", the
     * time in the "url" extra, the title is empty, and "gps" marks the case.
     */
    public static void showPopupMsgOnLocked(Context context, String loc, String time) {
        Intent intent = new Intent(context, PopupOnLockedActivity.class);
        intent.putExtra("msg", loc);
        intent.putExtra("title", "");
        intent.putExtra("url", time);
        intent.putExtra("gps", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static String getNameByPhone(Context context, String phoneNum) {
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                , ContactsContract.CommonDataKinds.Phone.NUMBER
                , ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};

        // No selection is passed, so every phone row in the contacts provider is scanned in Java
        // rather than filtered by the query.
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                String phone = cursor.getString(1);
                // Dashes are stripped before an exact comparison. A stored "010-1234-5678" matches
                // a phoneNum of "01012345678", but a stored "+82 10…" form does not, so callers
                // should pass the dash-free local form.
                phone = phone.replace("-", "");
                String name = cursor.getString(2);
                if (phone.equals(phoneNum)) {
                    // The cursor is closed before the early return because the method returns from
                    // inside the loop.
                    cursor.close();
                    return name;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        // When no row matches, including when there are no contacts at all, the localised noname
        // string is returned instead of null.
        return context.getString(R.string.noname);
    }

    /**
     * The target is always tomorrow at hour:minutes with seconds and milliseconds cleared, even if
     * that clock time is still ahead today. For example, time 22:30 with hour 7 and minutes 0
     * targets 07:00 the next day, giving 8.5 hours, or 30,600,000 ms.
     */
    public static long getIntervalMillisAtTomorrow(long time, int hour, int minutes) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);

        Calendar tomorrowCal = Calendar.getInstance();
        tomorrowCal.setTimeInMillis(time);
        tomorrowCal.set(Calendar.SECOND, 0);
        tomorrowCal.set(Calendar.MILLISECOND, 0);
        tomorrowCal.set(Calendar.MINUTE, minutes);
        tomorrowCal.set(Calendar.HOUR_OF_DAY, hour);
        // The date is advanced after the time fields are set, so the day rolls over correctly
        // across month and year ends in the default time zone.
        tomorrowCal.add(Calendar.DATE, 1);

        return tomorrowCal.getTimeInMillis() - cal.getTimeInMillis();
    }

    /**
     * Targets hour:00 on the same day, so the result is negative once that hour has passed. For
     * example, time 15:20 with hour 9 gives −6 h 20 min, or −22,800,000 ms.
     */
    public static long getIntervalMillisAtHour(long time, int hour) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);

        Calendar targetCal = Calendar.getInstance();
        targetCal.setTimeInMillis(time);
        targetCal.set(Calendar.SECOND, 0);
        targetCal.set(Calendar.MILLISECOND, 0);
        targetCal.set(Calendar.MINUTE, 0);
        targetCal.set(Calendar.HOUR_OF_DAY, hour);

        return targetCal.getTimeInMillis() - cal.getTimeInMillis();
    }

    public static void setActionBarTitle(FragmentActivity context, int strTitleId, int countId, int count) {
        // Passes the title and count, plus the color_6 and talk_cnt_color resources, to
        // getColoredTitle. The context must be a BaseActionBarActivity, or the cast on the next
        // line throws.
        Spanned cntTxt = getColoredTitle(context, strTitleId, R.color.color_6, countId, R.color.talk_cnt_color, count);
        ((BaseActionBarActivity) context).getSupportActionBar().setTitle(cntTxt);
    }

    public static void setActionBarTitle(FragmentActivity context, String title, String countFormat, int count) {
        // String variant of the overload above: countFormat replaces the count resource id and
        // goes to the String overload of getColoredTitle.
        Spanned cntTxt = getColoredTitle(context, title, R.color.color_6, countFormat, R.color.talk_cnt_color, count);
        ((BaseActionBarActivity) context).getSupportActionBar().setTitle(cntTxt);
    }

    public static void shareFile(Context context, String path, Runnable showShareToast) {
        File tempFile = null;
        try {
            // The temp file keeps the source extension. For path "/x/a.jpg" the suffix is
            // "_share.jpg", so the copy is named "SmartProtal<random>_share.jpg" in the external
            // cache. path must contain a '.', since substring(-1) throws an exception that is not
            // an IOException and so escapes this method.
            File copiedFile = File.createTempFile("SmartProtal", "_share" + path.substring(path.lastIndexOf(".")), context.getExternalCacheDir());
            copyFileWithCompleteAction(new File(path), copiedFile, null);
            tempFile = copiedFile;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // tempFile stays null when creating or copying the file threw an IOException. In that case
        // the chooser is skipped and the caller's fallback runnable runs.
        if (tempFile != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(tempFile));
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));

        } else {
            if (showShareToast != null) {
                showShareToast.run();
            }
        }
    }

    public static Bitmap overlayMark(Bitmap base, Bitmap mark) {
        // The chat rows pass a video thumbnail, which is null when none can be made: the mark
        // alone stands for the video then.
        if (base == null) {
            return mark;
        }
        Bitmap bmOverlay = Bitmap.createBitmap(base.getWidth(), base.getHeight(), base.getConfig());
        // The mark is doubled in size without filtering and centred. For a 200×200 base and a
        // 24×24 mark, the scaled mark is 48×48 and is drawn at x = y = 100 − 24 = 76. A scaled
        // mark larger than the base gives negative offsets and is clipped.
        Bitmap scaledMark = Bitmap.createScaledBitmap(mark, mark.getWidth() * 2, mark.getHeight() * 2, false);
        int x = base.getWidth() / 2 - scaledMark.getWidth() / 2;
        int y = base.getHeight() / 2 - scaledMark.getHeight() / 2;
        Paint alphaPaint = new Paint();
        // Alpha 125 out of 255 draws the mark at roughly half opacity over the base.
        alphaPaint.setAlpha(125);
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(base, 0f, 0f, null);
        canvas.drawBitmap(scaledMark, x, y, alphaPaint);
        // base is always recycled because bmOverlay is a new bitmap, so callers must not use base
        // after this call. The original mark is left alone; only its scaled copy is recycled.
        if (base != bmOverlay) {
            base.recycle();
        }
        if (scaledMark != bmOverlay) {
            scaledMark.recycle();
        }
        return bmOverlay;
    }

    static public void initFileLog(Context context) {
        // Must be called with a valid Context before fileLog is used elsewhere; this class itself
        // only initialises it.
        fileLog.initialize(context);
    }

    // File logging is disabled; this is a no-op
    static public void Logging(String log) {
    }

    public static String getAppPackageName(Context ctx) {
        // A null context gives an empty string rather than a NullPointerException. openCamera,
        // however, would then build the authority ".fileprovider".
        return (ctx != null) ? ctx.getPackageName() : "";
    }

    public static File openCamera(Context ctx, int requestCode) {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The file name is the current time in milliseconds, so captures taken in different
        // milliseconds get distinct files in the shared DCIM/Camera folder.
        File photoFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/Camera/" + System.currentTimeMillis() + ".jpg");
        // The authority must equal the one declared for the app's FileProvider, and that
        // provider's paths must cover this file, or getUriForFile throws IllegalArgumentException.
        Uri photoURI = FileProvider.getUriForFile(ctx, getAppPackageName(ctx) + ".fileprovider", photoFile);

        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        ((Activity) ctx).startActivityForResult(cameraIntent, requestCode);
        // The camera app writes the picture through photoURI. The returned File is the caller's
        // only handle to read that picture when the result for requestCode arrives.
        return photoFile;
    }

    public static String getRecommender(Context ctx) {
        // Returns a fixed string whatever ctx is passed.
        return ("recommender0000");
    }
}
