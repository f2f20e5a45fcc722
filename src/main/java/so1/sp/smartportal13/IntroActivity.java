/*
 * Runs the splash step: it records the app version and compares it with the version from
 * MarketVersionChecker off the main thread. It then gathers permissions, the phone number and the
 * device id, and sends an auth request. The reply reaches readJsonAuth through handler, either
 * from onSubmit or from an ACTION_AUTH broadcast caught by introReceiver. readJsonAuth saves the
 * member fields, makes sure GpsService runs, and opens MainActivity on the site's portal URL. A
 * failed request or an unreadable reply shows a popup that closes the activity.
 */
package so1.sp.smartportal13;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.File;

import org.json.JSONObject;

import so1.sp.smartportal13.event.GpsService;

public class IntroActivity extends BaseActivity implements View.OnClickListener {
    /* Access to principal's information permission */
    private static final int MY_PERMISSIONS_REQUEST = 1;
    /**
     * checkPermissionsAndStart requests the whole list in one call on Android M and later; on
     * older versions no request is made.
     */
    static final String[] PERMISSIONS = new String[] {
            "android.permission.READ_PHONE_STATE",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.CAMERA",
            "android.permission.CHANGE_NETWORK_STATE",
            "com.android.launcher.permission.INSTALL_SHORTCUT",
            "android.permission.READ_CONTACTS",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.RECEIVE_BOOT_COMPLETED",
            "android.permission.REORDER_TASKS",
            "android.permission.VIBRATE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.WRITE_SETTINGS"
    };

    /**
     * Set here only below Lollipop, together with CookieSyncManager.
     */
    public static CookieManager cookieManager;
    // Intent action used in broadcast register.
    public static final String ACTION_AUTH = "so1.sp.smartportal13.action.AUTH";
    // Held by this app alone (signature): only its own auth broadcast reaches the receiver.
    static final String PERMISSION_AUTH = "so1.sp.smartportal13.permission.AUTH";
    /**
     * These are Message.what codes that handler switches on to run work on the main thread.
     */
    public static final int REQUEST_AUTH = 100001;
    public static final int REQUEST_LOGIN = 100002;
    public static final int REQUEST_MAIN = 100003;
    public static final int REQUEST_ALERT_AGREE = 100004;
    private String deviceId;
    AlertDialog alertAgree;
    int SDK_INT = Build.VERSION.SDK_INT;
    public static String TAG = "IntroActivity";
    /**
     * Set in onCreate; VersionChecker uses it to build the update dialog and to open the store
     * page.
     */
    public static Context mContext;
    /**
     * readJsonAuth does nothing while this is false. onCreate resets it to true, and because it is
     * static it is shared by every instance.
     */
    static Boolean check_Intent = true;
    Intent main;

    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REQUEST_LOGIN:
                    startActivity(new Intent(IntroActivity.this, LoginActivity.class));
                    finish();
                    break;
                case REQUEST_AUTH:
                    readJsonAuth((String) msg.obj);
                    break;
                case REQUEST_MAIN:
                    main = (Intent) msg.obj;
                    // The intent is kept in main so that mainRunnable, run on this handler 2000 ms
                    // later, can start it and close the splash.
                    handler.postDelayed(mainRunnable, 2000);
                    break;
                case REQUEST_ALERT_AGREE:
                    if (alertAgree != null && alertAgree.isShowing())
                        alertAgree.dismiss();
                    break;
            }
        }
    };

    Runnable mainRunnable = new Runnable() {
        @Override
        public void run() {
            startActivity(main);
            finish();
        }
    };

    boolean isIntroReceiverRegisted = false;
    BroadcastReceiver introReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The reply text travels in the res extra and is handed to handler rather than parsed
            // here, so it takes the same path as an onSubmit reply.
            if (intent.getAction().equals(ACTION_AUTH)) {
                String resultText = intent.getStringExtra("res");
                Message msg = handler.obtainMessage();
                msg.obj = resultText;
                msg.what = REQUEST_AUTH;
                handler.sendMessage(msg);
            }
        }
    };

    /** The portal page of the site id: the page MainActivity opens on. */
    static String siteUrl(String id) {
        return Link.scheme+id+Link.com+"/kor4908217451";
    }

    private void readJsonAuth(String result) {
        if (! check_Intent) return;

        try {
            String id = null;
            JSONObject obj = new JSONObject(result);

            // Like every get call here, the smsmemberyn and temppass reads throw JSONException
            // when the key is absent, which sends the reply to the catch popup.
            int memberyn = obj.getInt("memberyn");
            obj.getInt("smsmemberyn");
            obj.getString("temppass");
            Message msg = handler.obtainMessage();

            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            msg.obj = intent;
            intent.putExtra("memberyn", memberyn);
            // Only memberyn 1 counts as a member. For a member, the user id, the display name (the
            // user id when name is empty), the encrypted id and siteID are stored. Any other value
            // uses the phone number as both id and userid.
            if (memberyn == 1) {
                com.quariren.lib.AbSetting.putString(this, "userid", obj.getString("userid"));
                if(obj.getString("name").equals(""))
                    com.quariren.lib.AbSetting.putString(this, "username", obj.getString("userid"));
                else
                    com.quariren.lib.AbSetting.putString(this, "username", obj.getString("name"));
                com.quariren.lib.AbSetting.putString(this, "encrypt_userid", obj.getString("encrypt_userid"));
                id = obj.getString("siteID");
                Log.e(TAG, "siteID   :   " + id);
                if (id != null) {
                    intent.putExtra("id", id);
                    com.quariren.lib.AbSetting.putString(this, "id", id);
                    AbSetting.setId(getApplicationContext(), id);
                }else{
                    intent.putExtra("id", Constant.phoneNumber);
                    com.quariren.lib.AbSetting.putString(this, "id", Constant.phoneNumber);
                    AbSetting.setId(getApplicationContext(), Constant.phoneNumber);
                }

                // push defaults to 1 when the reply omits it, and the stored value is read back,
                // so doPushNotify is true only for 1.
                com.quariren.lib.AbSetting.putInt(this, "push", obj.has("push") ? obj.getInt("push") : 1);
                Constant.doPushNotify = com.quariren.lib.AbSetting.getInt(this, "push") == 1;

                msg.what = REQUEST_MAIN;
            }else{
                intent.putExtra("id", id = Constant.phoneNumber);
                com.quariren.lib.AbSetting.putString(this, "userid", Constant.phoneNumber);
                msg.what = REQUEST_MAIN;
            }

            //@GPS
            com.quariren.lib.AbSetting.putInt(this, "event_wifi_set", 1);
            Intent static_intent = new Intent("smartportal13.ACTION_WIFI");
            static_intent.putExtra("pkg", this.getPackageName());
            this.sendBroadcast(static_intent);
            boolean chkService = false;
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(100)) {
                if (GpsService.class.getName().equals(service.service.getClassName())) {
                    chkService = true;
                    break;
                }
            }
            if(!chkService) {
                Intent s_intent = new Intent(this, GpsService.class);
                startService(s_intent);
            }
            String siteUrl = siteUrl(id);
            String gubun = getIntent().getStringExtra("gubun");
            // For notice or point launches, the caller's url extra is passed on as noticeUrl,
            // while the url extra itself is set to the portal page.
            if("notice".equals(gubun) || "point".equals(gubun))
                intent.putExtra("noticeUrl", getIntent().getStringExtra("url"));

            intent.putExtra("url", siteUrl);
            startActivity(intent);
            finish();
         }catch (Exception jErr) {
            jErr.printStackTrace();
            Log.e(TAG, "Exception ==> "+jErr.toString());
            Utils.showPopupMsgWithAction(this,
                    R.mipmap.ic_launcher, R.string.app_name, R.string.no_server_network_state,
                    android.R.color.black, new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }).show();
        }
    }

    @Override
    public void onSubmit(Client.Req req, Client.Res res) {
        super.onSubmit(req, res);

        if(res.err != Client.ERR_SUCCESS) {
            Utils.showPopupMsgWithAction(this,
                R.mipmap.ic_launcher, R.string.app_name, R.string.no_network_state,
                android.R.color.black, new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }).show();
            return;
        }

        if (req instanceof Client.ReqGetRecentVer) {
            Log.e("smartportal", "updateCheckTest  Intro -------------");
        }else if (req instanceof Client.ReqAuth) {
            Client.ResAuth resObj = (Client.ResAuth) res;
            Log.e(TAG, "ReqAuth ======> ");
            Log.e(TAG, "intro ======> " + req.getUrl());
            Message msg = handler.obtainMessage();
            msg.obj = resObj.resEntity;
            msg.what = REQUEST_AUTH;
            handler.sendMessage(msg);
        }else if(req instanceof Client.ReqGetEmoPackList){
            Log.e(TAG, "ReqGetEmoPackList ======> ");
            startSubmitWithoutProgress(new Client.ReqGetRecentVer());
        }else if(req instanceof Client.ReqGetEmoList){
            Log.e(TAG, "ReqGetEmoList ======> ");
            startSubmitWithoutProgress(new Client.ReqGetRecentVer());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // compare reads Constant.versionName later, so it must be set before VersionChecker
            // finishes. If the lookup fails, it keeps whatever value it held before.
            Constant.versionCode = pInfo.versionCode;
            Constant.versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {Log.e(TAG, e.getMessage());}

        // The talk folder is wiped while the stored lastLocalVer is below 50946.
        // getPhoneNumAndAuth stores the current version code, so the wipe stops once that stored
        // code reaches 50946.
        if (com.quariren.lib.AbSetting.getInt(this, "lastLocalVer") < 50946)
            Utils.deleteRecursive(new File(this.getFilesDir().getAbsolutePath()+File.separator+"talk"));

        Utils.createFolderInFiles(this, "smart_msg");

        // Below Lollipop, CookieSyncManager must be created before CookieManager.getInstance is
        // used.
        if (SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this);
            cookieManager = CookieManager.getInstance();
            CookieSyncManager.getInstance().startSync();
        }
        mContext = this;
        setContentView(R.layout.activity_intro);

        check_Intent = true;
        // Permissions and auth start only from this task's onPostExecute.
        new VersionChecker().execute();

        findViewById(R.id.close_app).setOnClickListener(this);
    }

    /**
     * Order matters: registGCM copies the phone number and the device id into the auth request, so
     * both are read first. lastLocalVer is saved only after that request is handed to startSubmit.
     */
    private void getPhoneNumAndAuth() {
        Constant.phoneNumber = Utils.getPhoneNumber(this);
        TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        try {
            deviceId = tel.getDeviceId();
        } catch (SecurityException e) { Log.e(TAG, e.getMessage()); } // phone state refused: no device id
        registGCM();
        com.quariren.lib.AbSetting.putInt(this, "lastLocalVer", Constant.versionCode);
    }

    private void getPermissions(String permissions) {
        ActivityCompat.requestPermissions(this, new String[] { permissions }, MY_PERMISSIONS_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Results are walked in order. The first denied permission that still has a rationale is
        // requested again on its own, and the method returns. Denials with no rationale are passed
        // over. For example, if camera is denied once it comes back as a one-item request; if it
        // is then denied for good, the next result reaches getPhoneNumAndAuth.
        if(requestCode == MY_PERMISSIONS_REQUEST) {
            for(int i = 0; i < grantResults.length; i++) {
                if(grantResults[i] == PackageManager.PERMISSION_GRANTED) continue;
                if(ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    Log.e(TAG, "intro onRequestPermissionResult\t\t");
                    getPermissions(permissions[i]); return;
                }
            }
            getPhoneNumAndAuth();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().startSync();
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_AUTH);
        registerReceiver(introReceiver, intentFilter, PERMISSION_AUTH, null);
        // The flag lets onPause and onDestroy skip unregisterReceiver when nothing is registered,
        // because that call throws IllegalArgumentException for a receiver that isn't registered.
        isIntroReceiverRegisted = true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (SDK_INT < Build.VERSION_CODES.LOLLIPOP && CookieSyncManager.getInstance() != null) {
            CookieSyncManager.getInstance().stopSync();
        }

        if(isIntroReceiverRegisted) {
            unregisterReceiver(introReceiver);
            isIntroReceiverRegisted = false;
        }
    }

    @Override
    protected void onDestroy() {
        if(isIntroReceiverRegisted) {
            unregisterReceiver(introReceiver);
            isIntroReceiverRegisted = false;
        }
        super.onDestroy();
    }

    private void registGCM() {
        final String regId = com.quariren.lib.AbSetting.getString(this, "REG_ID");
        // When no REG_ID is stored, introReceiver is registered here as well and the empty value
        // is written back. regId is sent as read in both cases.
        if (regId.equals("")) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_AUTH);
            registerReceiver(introReceiver, intentFilter, PERMISSION_AUTH, null);
            isIntroReceiverRegisted = true;
            com.quariren.lib.AbSetting.putString(IntroActivity.this, "REG_ID", regId);
        }
        Client.ReqAuth req = new Client.ReqAuth();
        req.hp = Constant.phoneNumber;
        req.deviceId = deviceId;
        req.regId = regId;
        startSubmit(req);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.close_app :
                Log.e(TAG, "click Close---------------------------------");
                // Ends the whole process at once, not just this activity.
                System.exit(0);
                finish();
                break;
        }
    }

    private void checkPermissionsAndStart() {
        // Below Android M permissions are granted at install time, so auth starts directly.
        if(SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, MY_PERMISSIONS_REQUEST);
        } else getPhoneNumAndAuth();
    }

    /**
     * Returns 0 when idx is past the end or the part is not a plain integer, so 1.2 and 1.2.0
     * compare as equal.
     */
    private int parseInt(String[] array, int idx) {
        int value = 0;
        if(idx < array.length) {
            try{ value = Integer.parseInt(array[idx]); }
            catch(NumberFormatException e) { Log.e(TAG, e.getMessage()); }
        }
        return value;
    }

    /**
     * Compares the dot-separated parts numerically, left to right, and returns the first
     * difference. Parts missing on either side count as 0. For example, 1.2 against 1.10 gives 2 -
     * 10 = -8, meaning the store version is newer.
     */
    private int compare(String versionName, String versionMarket) {
        String[] version1 = versionName.split("\\.");
        String[] version2 = versionMarket.split("\\.");

        int length = Math.max(version1.length, version2.length);
        for(int i = 0; i < length; i++) {
            int value1 = parseInt(version1, i);
            int value2 = parseInt(version2, i);
            if(value1 != value2) return (value1 - value2);
        }
        return 0;
    }

    private class VersionChecker extends AsyncTask<Void, String, String> {
        @Override
        protected String doInBackground(Void... params) {
            // Stays null when the lookup throws; onPostExecute treats null as no update and
            // carries on with startup.
            String versionMarket = null;

            try {
                versionMarket = MarketVersionChecker.getMarketVersion(getPackageName());
            } catch (Exception e) { Log.e(TAG, e.getMessage()); }

            return versionMarket;
        }

        @Override
        protected void onPostExecute(String versionMarket) {
            super.onPostExecute(versionMarket);

            if(versionMarket != null) {
                // Only a store version newer than the installed one shows the dialog. Its single
                // button opens the store page and closes the activity, so that path doesn't go on
                // to permissions or auth.
                if(compare(Constant.versionName, versionMarket) < 0){
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setIcon(R.mipmap.ic_launcher);
                    builder.setTitle(mContext.getResources().getString(R.string.update_title));
                    builder.setMessage(mContext.getResources().getString(R.string.update_content));
                    builder.setPositiveButton(mContext.getResources().getString(R.string.update), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Utils.viewMarket(mContext, getPackageName());
                            dialog.dismiss();
                            finish();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    checkPermissionsAndStart();
                }
            }else {
                checkPermissionsAndStart();
            }
        }
    }
}
