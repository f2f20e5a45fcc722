/*
 * Shows a dimmed popup with either a text message (icon, title and close button) or a tappable
 * image, chosen from intent extras, plus an optional "don't show again" checkbox whose state is
 * saved under a key the caller supplies. It also handles server responses delivered through
 * onSubmit: it chains a VIP card lookup into a card URL request, and it closes on a run-count
 * update or a network error. A download helper queues files with the system DownloadManager, and a
 * broadcast receiver opens a finished download through a view intent, using a FileProvider content
 * URI on Android M and later. Dialogs it shows are cancelled in onStop.
 */
package so1.sp.smartportal13;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quariren.lib.WeakRefHandler;

import java.io.File;
import java.util.List;

public class PopupActivity extends BaseActivity implements View.OnClickListener, WeakRefHandler.IOnHandlerMessage {

    /**
     * Static parts of the device phone number, filled by getPhoneNumber and shared by every
     * instance; they keep their earlier values when the number has an unexpected length.
     */
    static public String phone1;
    static public String phone2;
    static public String phone3;
    public static boolean isPopupListDlg = false;
    /**
     * Kept as fields so onStop can cancel them and handleMessage can dismiss the confirmation
     * dialog.
     */
    AlertDialog popupMsgDlg, confirmDlg;
    /**
     * Settings key for the checkbox state; it is only set when a chkText extra is present.
     */
    String skipKey;
    String numberData = null;
    String msgData = null;
    Context mCon;
    Context mContext;
    /**
     * Message codes handled in handleMessage.
     */
    static final int MSG_SEND_MMS = 1;
    static final int MSG_FINISH = 2;
    public String vipUrl = "";
    WeakRefHandler handler = new WeakRefHandler(this);
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SEND_MMS:
                confirmDlg.dismiss();
                Toast.makeText(getBaseContext(), "MMS 지원안함.", Toast.LENGTH_SHORT).show();
                finish();
                break;
            case MSG_FINISH:
                finish();
                break;
        }
    }

    /**
     * Returns the app label: the string resource when labelRes is set, otherwise the literal
     * nonLocalizedLabel stored in ApplicationInfo.
     */
    public String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        Log.e("update","context        "+applicationInfo);
        if (applicationInfo == null) {
            return null;
        }
        int stringId = applicationInfo.labelRes;
        // A labelRes of 0 means there is no resource id, so the label was given as plain text.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup);
        mCon = getBaseContext();

        getApplicationName(mCon);

        Utils.Logging("PopupActivity onCreate");
        System.out.println("PopupActivity onCreate  =======> 1111 ");
        // -1 marks a missing extra, so at least one of popupText or popupImg must be supplied.
        int resTextId = getIntent().getIntExtra("popupText", -1);
        int resImgId = getIntent().getIntExtra("popupImg", -1);
        Utils.Logging("PopupActivity 1");
        System.out.println("PopupActivity onCreate  =======> 222");

        if (resTextId == -1 && resImgId == -1) {
            // finish() only schedules the close, so the rest of the setup below still runs for
            // this intent.
            finish();
        }
        Utils.Logging("PopupActivity 2");
        System.out.println("PopupActivity onCreate  =======> 3333");
        getPhoneNumber(this);
        mContext = this;
        // Before Ice Cream Sandwich the window blurs what lies behind it; later versions dim it to
        // half brightness instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                    WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        } else {
            getWindow().setDimAmount(0.5f);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            Log.e("PhoneStateReceiver", "아센보다 큼.");
        }
        Log.e("PhoneStateReceiver", "아센보다 작음.");
        // Text takes priority: when both extras are present, only the text layout is shown and
        // popupImg is ignored.
        if (resTextId != -1) {
            View layoutVw = findViewById(R.id.popup_text);
            layoutVw.setVisibility(View.VISIBLE);

            ImageView iconVw = (ImageView) findViewById(R.id.icon);
            TextView titleVw = (TextView) findViewById(R.id.title);
            TextView msgVw = (TextView) findViewById(R.id.msg);

            TextView btnVw = (TextView) findViewById(R.id.btn_ok);
            btnVw.setVisibility(View.VISIBLE);
            btnVw.setText(R.string.close);
            btnVw.setOnClickListener(this);
            int resIcon = getIntent().getIntExtra("icon", -1);
            String resTitle = getIntent().getStringExtra("title");

            iconVw.setVisibility(View.VISIBLE);
            iconVw.setImageResource(resIcon);
            titleVw.setTextColor(getResources().getColor(R.color.top_background));
            titleVw.setText(resTitle);
            msgVw.setText(resTextId);

        } else if (resImgId != -1) {

            // Tapping the image closes the popup (see onClick).
            ImageView imgVw = (ImageView) findViewById(R.id.popup_img);
            imgVw.setOnClickListener(this);
            imgVw.setImageResource(resImgId);
            imgVw.setVisibility(View.VISIBLE);
        }
        Utils.Logging("PopupActivity 3");
        int resId = getIntent().getIntExtra("chkText", -1);
        // The checkbox needs both a text resource and a non-empty skipKey; a chkText extra without
        // a skipKey makes onCreate throw.
        if (resId != -1) {
            CheckBox chkVw = (CheckBox) findViewById(R.id.chk);
            chkVw.setVisibility(View.VISIBLE);
            chkVw.setOnClickListener(this);
            skipKey = getIntent().getStringExtra("skipKey");
            if (resId == -1 || skipKey == null || skipKey.isEmpty()) {
                throw new RuntimeException("need skipKey and text resource identifier");
            }
            chkVw.setText(resId);
        }
        Utils.Logging("PopupActivity 4");
    }


    /**
     * Listens for DownloadManager completion broadcasts and opens the finished file; a missing
     * download id extra reads as 0.
     */
    BroadcastReceiver attachmentDownloadCompleteReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                openDownloadedAttachment(context, downloadId);
            }
        }
    };



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // the exception is swallowed here.
        try {
            unregisterReceiver(attachmentDownloadCompleteReceive);
        } catch (Exception e) {

        }

        ActivityManager activitymanager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> alltasks = activitymanager.getRunningTasks(100);
        for (ActivityManager.RunningTaskInfo aTask : alltasks) {
            if(aTask.baseActivity.getClassName().equals(WebPageActivity.class.getName()))
            {
                break;
            }
        }
    }

    /**
     * Splits the device number into the three static parts. An 11-digit "01234567890" gives "012",
     * "3456", "7890", and a 10-digit "0123456789" gives "012", "345", "6789". A null number raises
     * an exception that is caught and printed, which leaves the parts unchanged.
     */
    public void getPhoneNumber(Context context) {
        String myPhoneNumber = Utils.getPhoneNumberWithNetworkOperator(context, new String[]{""});
        try {
            if (myPhoneNumber.length() == 11) {
                phone1 = myPhoneNumber.substring(0, 3);
                phone2 = myPhoneNumber.substring(3, 7);
                phone3 = myPhoneNumber.substring(7, 11);
            } else if (myPhoneNumber.length() == 10) {
                phone1 = myPhoneNumber.substring(0, 3);
                phone2 = myPhoneNumber.substring(3, 6);
                phone3 = myPhoneNumber.substring(6, 10);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSubmit(Client.Req req, Client.Res res) {
        super.onSubmit(req, res);

        if (res.err != Client.ERR_SUCCESS) {
            Log.e("SmartPortal", "PopupActivity, submit error:" + res.err);
            popupMsgDlg = Utils.showPopupMsgWithAction(this, R.mipmap.ic_launcher, R.string.app_name, R.string.no_network_state, android.R.color.black, new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
            popupMsgDlg.show();
        } else {
            if (req instanceof Client.ReqMsgRecommender) {
                Log.d("SmartPortal", "PopupActivity, resEntity:" + ((Client.ResMsgRecommender) res).resEntity);
            } else if (req instanceof Client.ReqCardUrlSet) {
                Client.ReqCardUrlSet reqCard = (Client.ReqCardUrlSet) req;
                int popupImgId = Integer.valueOf(reqCard.obj.toString());
            } else if (req instanceof Client.ReqVipCardUrlSet) {
                Client.ReqVipCardUrlSet reqVip = (Client.ReqVipCardUrlSet) req;
                Client.ResVipCardUrlSet resVip = (Client.ResVipCardUrlSet) res;
                Client.ReqCardUrlSet reqCardUrlSet = new Client.ReqCardUrlSet();

                reqCardUrlSet.obj = reqVip.obj;
                reqCardUrlSet.vipUrl = resVip.url;
                reqCardUrlSet.sender = Constant.phoneNumber;
                reqCardUrlSet.recipient = reqVip.recipient;
                reqCardUrlSet.type = 3;
                reqCardUrlSet.pkg = this.getPackageName();
                startSubmit(reqCardUrlSet);
            } else if (req instanceof Client.ReqGetAppRunCount) {
            } else if (req instanceof Client.ReqSetAppRunCount) {
                // A completed run-count update closes the popup.
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                finish();
                return;
            case R.id.chk:
                CheckBox box = (CheckBox) findViewById(R.id.chk);
                // When checked, the current time is stored under skipKey; when unchecked, the
                // value is reset to 0. Either way the popup closes.
                if (box.isChecked()) {
                    AbSetting.putLong(this, skipKey, System.currentTimeMillis());
                } else {
                    AbSetting.putLong(this, skipKey, 0L);
                }
                finish();
                break;
            case R.id.popup_img:
                finish();
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling any dialog still showing and dropping the reference keeps dialogs from
        // outliving the stopped activity's window.
        if (popupMsgDlg != null && popupMsgDlg.isShowing()) {
            popupMsgDlg.cancel();
            popupMsgDlg = null;
        }
        if (confirmDlg != null && confirmDlg.isShowing()) {
            confirmDlg.cancel();
            confirmDlg = null;
        }
    }

    /**
     * A null or empty URL does nothing. Otherwise the file is saved under the public Downloads
     * directory with the given name, and a notification stays visible after the download
     * completes.
     */
    public void downloadFile(Activity act,String url,String filename) {
        try {
            if (url != null && !url.isEmpty()) {
                Uri source = Uri.parse(url);
                DownloadManager.Request request = new DownloadManager.Request(source);
                request.setMimeType(getMimeType(source.toString()));
                request.setTitle(filename);
                request.setDescription("Downloading attachment..");
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                DownloadManager manager = (DownloadManager) act.getSystemService(Context.DOWNLOAD_SERVICE);
                manager.enqueue(request);
            }
        } catch (IllegalStateException e) {
            Toast.makeText(act,"Please insert an SD card to download file",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Looks up the MIME type from the URL's file extension; an unknown extension gives null, which
     * leaves the request without an explicit type.
     */
    private String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }



    /**
     * Reads the download's row by id. Nothing is opened when there is no row, when the status is
     * not successful or when the local URI is null, and the cursor is closed in every case.
     */
    private void openDownloadedAttachment(final Context context, final long downloadId){
        DownloadManager manager = (DownloadManager) context.getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = manager.query(query);
        if(cursor.moveToFirst()){

            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            String downloadMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
            if((downloadStatus == DownloadManager.STATUS_SUCCESSFUL) && downloadLocalUri != null){
                openDownloadedAttachment(context, Uri.parse(downloadLocalUri), downloadMimeType);
            }
        }
        cursor.close();
    }

    /**
     * On M and later only file URIs are handled: they are turned into a FileProvider content URI
     * and opened with read permission granted, while other schemes open nothing. Before M the file
     * is opened directly as an APK install intent, whatever its downloaded MIME type was.
     */
    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        Uri contentUri;
        if(attachmentUri!=null) {
            // Get Content Uri.
            Log.e("PhoneStateReceiver", "-------------------------- openDownloadedAttachment ");
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Log.e("PhoneStateReceiver", "android  " + attachmentUri);
                    Log.e("PhoneStateReceiver", "android  " + attachmentMimeType);
                    if (ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {
                        // FileUri - Convert it to contentUri.
                        File file = new File(attachmentUri.getPath());
                        Log.e("PhoneStateReceiver", "file  " + file);
                        // Must match a FileProvider authority declared for the app, or
                        // getUriForFile throws IllegalArgumentException.
                        String AUTHORITY = "so1.sp.smartportal13.kor4908217451fileprovider";
                        contentUri = FileProvider.getUriForFile(context, AUTHORITY, file);
                        Log.e("PhoneStateReceiver", "0000000000000  Uri " + contentUri);
                        Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
                        Log.e("PhoneStateReceiver", "111111111111111111111111111111" + attachmentMimeType);
                        openAttachmentIntent.setDataAndType(contentUri, attachmentMimeType);
                        Log.e("PhoneStateReceiver", "222222222222222222222222222 ");
                        // Without this grant, the app that receives the intent could not read the
                        // content URI.
                        openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Log.e("PhoneStateReceiver", "3333333333333333333333333333333 ");
                        context.startActivity(openAttachmentIntent);
                        Log.e("PhoneStateReceiver", "a----------------------");
                    }
                }else{
                    Log.e("PhoneStateReceiver", "android M 보다 작음 ");
                    Uri data = Uri.fromFile(new File(attachmentUri.getPath()));
                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    installIntent.setDataAndType(data, "application/vnd.android.package-archive");
                    installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(installIntent);
                    Log.e("PhoneStateReceiver", "android M 보다 작음 ");
                }
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "Eception   "+ e, Toast.LENGTH_LONG).show();
            }
        }
    }
}
